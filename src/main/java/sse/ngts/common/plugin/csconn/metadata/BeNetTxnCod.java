package sse.ngts.common.plugin.csconn.metadata;

/**
 * <p>
 * BE到CS，BE到BE，BE到JTR串口的交易类型
 * </p>
 * 
 * 
 */
public interface BeNetTxnCod {
	/**
	 * Every transaction code here is a six-character String. Compare the full value with equals,
	 * since many codes share all but one character.
	 */
	public final static String ACP_LOGINRQ = "PLOGIN"; // 通道登录请求
	public final static String ACP_SUCCESS = "PSUCCE"; // 通道登录成功
	public final static String ACP_FAILURE = "PFAILU"; // 通道登录失败

	/**
	 * These differ from the _OTH and _ATP variants only in the last two characters, e.g. PREQRF,
	 * PREQSP, PREQST.
	 */
	public final static String ACP_REQREF = "PREQRF"; // BE到CS数据引用请求消息
	public final static String ACP_DATREF = "PDATRF"; // CSBE到CS数据请求消息
	public final static String ACP_RESREF = "PRESRF"; // CSBE到CS数据引用应答

	public final static String ACP_REQREF_OTH = "PREQSP"; // CS到BE数据请求
	public final static String ACP_DATREF_OTH = "PDATSP"; // CS/BE到BE数据请求
	public final static String ACP_RESREF_OTH = "PRESSP"; // CS/BE到BE数据引用应答

	public final static String ACP_REQREF_ATP = "PREQST"; // CS到allied system, CS to
															// the initiator
															// system of the
															// request
	public final static String ACP_DATREF_ATP = "PDATST";
	public final static String ACP_RESREF_ATP = "PRESST"; // allied system to
															// CS, the initiator
															// system of the
															// request

	public final static String NGTS_BRD_SEQ_NO_ENTER = "3ROBSA"; // 快速恢复识别号写数据库

	/**
	 * NGTS_BRD_SEQ_NO_ENTER, this code, TRAN_REQ_ROB_SYNC and TRAN_REQ_ROB_SYNC_SET all start with
	 * "3ROBS" and differ only in the sixth character (A, I, Y, S). A prefix test would mix them
	 * up.
	 */
	public final static String NGTS_BRD_SEQ_NO_INQUIRE = "3ROBSI"; // 快速恢复识别号查询数据库

	/**
	 * Like the ACP_* codes, the monitor codes begin with 'P', the same character as
	 * NMSG_TYPE_ACP_CONN.
	 */
	public final static String MONITOR_METRIC_TYPE_SYNC = "PMCSYN"; // 监控指标类别同步

	public final static String MONITOR_METRIC_DATA = "PMDATA"; // 监控指标数据

	/**
	 * Message types are single chars, and the digit types are characters, so '3' is the value
	 * 0x33, not 3.
	 */
	public final static char NMSG_TYPE_ACP_CONN = 'P'; // 卫星通道连接消息
	public final static char NMSG_TYPE_APPL_ERROR = 'E'; // 交易拒绝消息说明交易未被接受
																// ex: PSPFLG 状态里面为半开
	public final static char NMSG_TYPE_CONFIRM = 'C'; // 交易确认消息说明交易已被做过并且被接受
	/**
	 * This is the character '0' (0x30), so a zero-filled type byte does not match it.
	 */
	public final static char NMSG_TYPE_ERROR = '0'; // 错误消息
	public final static char NMSG_TYPE_PRIVATE_BCAST = '7'; // 私用广播
	public final static char NMSG_TYPE_PUBLIC_BCAST = '5'; // 公用广播
	public final static char NMSG_TYPE_RECON_NOTICE = 'N'; // 重新连接通知消息
	public final static char NMSG_TYPE_RESERVED = '1'; // 保留
	/**
	 * NMSG_TYPE_CONFIRM also holds 'C', so a received 'C' cannot be told apart by this value
	 * alone. The two also cannot both be case labels in one switch.
	 */
	public final static char NMSG_TYPE_SYNC_CC = 'C'; // CC交易同步
	public final static char NMSG_TYPE_SYNC_OTHER = 'O'; // 其他交易同步
	/**
	 * Request codes here such as "3ROBSY" start with this same '3', and their responses ("2ROBSY")
	 * start with NMSG_TYPE_SYNC_RSPN's '2'.
	 */
	public final static char NMSG_TYPE_SYNC_REQ = '3'; // 同步请求
	/**
	 * This is distinct from NMSG_TYPE_SYNC_REQ despite the near-identical name: the values are 'X'
	 * and '3'.
	 */
	public final static char NMSG_TYPE_SYNC_REQ_ = 'X'; // 系统同步请求
	public final static char NMSG_TYPE_SYNC_RSPN = '2'; // 同步应答
	public final static char NMSG_TYPE_SYSTEM_MGMT = '9'; // 系统管理
	/**
	 * This is a space, so a blank type character matches this constant.
	 */
	public final static char NMSG_TYPE_UNDEFINED = ' '; // 未定义

	/**
	 * Many trailing comments repeat the code's value, so change both together. This code and
	 * TRAN_DEASSIGN_MAILBOX_COD ("9H1MBX") differ only in the third character.
	 */
	public final static String TRAN_ASSIGN_MAILBOX_COD = "9H0MBX"; // 9H0MBX -
																	// 邮箱分配
	public final static String TRAN_ASY_HLD_OQU_COD = "752000"; // 752000 -
																// 篮子认购认赎缺省数量广播
	public final static String TRAN_ASY_OWN_QUO_COD = "750000"; // 750000 -
																// 经纪商自报价广播
	public final static String TRAN_ASY_TRD_CNF_COD = "751000"; // 751000 -
																// 非直投指定交易广播
	public final static String TRAN_BC_MATCH_RANGE_COD = "474000"; // 474000 -
																	// 入盘申报指定范围广播
	public final static String TRAN_BCAST_EI_COD = "543000"; // 543000 - EI广播
																// BRODCST通道
																// *
	public final static String TRAN_BCAST_INTEREST_COD = "9C1_42"; // 9C1_42 -
																	// 查询对方通道所需广播的内模兴趣指示表
	public final static String TRAN_BCAST_NEWS_COD = "411500"; // 411500 -
																// 普通新闻广播
	public final static String TRAN_BCAST_NORM_COD = "411100"; // 411100 -
																// 普通一般广播
	public final static String TRAN_BCAST_OUT_COD = "500000"; // 500000 -
																// 广播发送代码
																// (BE->BCAST)
	public final static String TRAN_BCAST_PRIV_RECOV_COD = "413100"; // 413100
																		// -
																		// 私用可恢复广播
	public final static String TRAN_BCAST_PRIV_RECOV_EOS_COD = "413400"; // 413400
																			// -
																			// 私用可恢复广播
																			// (No
																			// more
																			// quote)
	public final static String TRAN_BCAST_PRIV_RECOV_OUT_COD = "713100"; // 713100
																			// -
																			// 私用可恢复广播BC(BC->BRD)
	public final static String TRAN_BCAST_PRIV_RECOV_TRG_COD = "413300"; // 413300
																			// -
																			// 私用可恢复广播
																			// (BRD->BCAST,
																			// Trigger
																			// code)
	public final static String TRAN_BCAST_PRIV_UNREL_COD = "413200"; // 413200
																		// -
																		// 私用不可恢复广播(BC->BCAST)
	public final static String TRAN_BCAST_PRIV_UNREL_OUT_COD = "713200"; // 713200
																			// -
																			// 私用不可恢复广播BC(BC->BRD)
	public final static String TRAN_BCAST_QREQ_COD = "411200"; // 411200 -
																// 普通要求报价广播
	public final static String TRAN_BCAST_ROB_TRAD_COD = "413500"; // 413500 -
																	// 后台被打包的
																	// 交易、收费
	public final static String TRAN_BCAST_ROB_TRD_EXT_COD = "413501"; // 413501
																		// -
																		// 交易、收费扩展区
	public final static String TRAN_BCAST_SSTA_COD = "411600"; // 411600 -
																// 普通系统状况广播
	public final static String TRAN_BCAST_STAT_COD = "411400"; // 411400 -
																// 普通状况广播
	public final static String TRAN_BCAST_TICK_COD = "411300"; // 411300 -
																// 普通每笔成交广播

	public final static String TRAN_BOF_EO_STTL_PRC = "430201"; // 430201 -
																// BOF: 期权结算价
	public final static String TRAN_BOF_IN_COD = "430000"; // 430000 - 后台接入
															// 结算价代码
	public final static String TRAN_BOF_STS_PRC_COD = "420001"; // 420001 -
																// BOF: 结算价
	public final static String TRAN_BOF_STTL_PRC_COD = "430200"; // 430200 - BOF :
																	// 现结算价
	public final static String TRAN_CC_REQ_BCAST_LOGON = "3COBLG"; // 3COBLG -
																	// JTR广播频道登录
																	// (CC->CS)
	public final static String TRAN_CC_REQ_INQ_BCST_AUTH_COD = "3C752I";

	/**
	 * Each TRAN_CC_* code is its non-CC counterpart with the second character changed to 'C', e.g.
	 * 3O752M becomes 3C752M and 3ROBX1 becomes 3COBX1. A handler matching one does not match the
	 * other.
	 */
	public final static String TRAN_CC_REQ_MOD_BCST_AUTH_COD = "3C752M";

	/**
	 * Its response is TRAN_CC_RSP_ROB_REXMIT_START ("2COBX1"); only the leading 3 or 2 separates
	 * request from response.
	 */
	public final static String TRAN_CC_REQ_ROB_REXMIT_START = "3COBX1";

	public final static String TRAN_CC_REQ_ROB_REXMIT_SYNC = "3COBX2";

	/**
	 * Its response is TRAN_CC_RSP_ROB_SYNC ("2COBSY").
	 */
	public final static String TRAN_CC_REQ_ROB_SYNC = "3COBSY"; // 快速恢复识别号同步请求(CC->CS)

	/**
	 * Answers TRAN_CC_REQ_BCAST_LOGON ("3COBLG"). The tail "COBLG" differs from the non-CC pair's
	 * "ROBLG" in one character.
	 */
	public final static String TRAN_CC_RSP_BCAST_LOGON = "2COBLG"; // 2COBLG -
																	// JTR广播频道登录
																	// (CS->CC)
																	// : 3 additional
																	// bytes
																	// (status
																	// work + 2
																	// byte
																	// error
																	// code)

	public final static String TRAN_CC_RSP_ROB_REXMIT_START = "2COBX1";

	/**
	 * Response to TRAN_CC_REQ_ROB_REXMIT_SYNC ("3COBX2").
	 */
	public final static String TRAN_CC_RSP_ROB_REXMIT_SYNC = "2COBX2";

	public final static String TRAN_CC_RSP_ROB_SYNC = "2COBSY"; // 快速恢复识别号同步应答(CS->CC)

	/**
	 * Codes made only of digits are still Strings. Match them with equals rather than as numbers,
	 * since the same set holds values like "9C1_15" and "4E050P".
	 */
	public final static String TRAN_CLR_BOF_BCAST_COD = "420000"; // 420000 -
																	// 清算的BOF广播
	public final static String TRAN_CLR_DIS_MAINT_COD = "424000"; // 424000 -
																	// 配股
	public final static String TRAN_CLR_DIS_STL_COD = "425000"; // 425000 -
																// 分红派息
	public final static String TRAN_CLR_OPEN_INT_COD = "423000"; // 423000 -
																	// 期权未平仓合约数量
	public final static String TRAN_CLR_POS_COD = "422000"; // 422000 - 清算的
															// 持仓变动广播
	public final static String TRAN_CLR_POS_EXT_COD = "422001"; // 422001 -
																// 持仓规则
	public final static String TRAN_CLR_SETT_PRC_COD = "421000"; // 421000 -
																	// 期权结算价
	public final static String TRAN_CONN_CHECK_CS_COD = "9C1_15"; // 9C1_15 -
																	// 与其他CS进行主机级对接

	public final static String TRAN_CONN_KICK_OUT_COD = "9C1_16"; // 9C1_16 -
																	// 通道断开的处理

	public final static String TRAN_CRS_ASYN_COD = "416000"; // 416000 - Cross
																// Market
																// Gateway通道
	public final static String TRAN_DEASSIGN_MAILBOX_COD = "9H1MBX"; // 9H1MBX -
																		// 邮箱取消分配

	public final static String TRAN_DEC_BOF_LG_CONF_COD = "730100"; // 730100 -
																	// 银证转账的登录确认广播
	public final static String TRAN_DEC_BOF_OUT_COD = "730000"; // 730000 -
																// 银证转账代码
																// （BOF专用）
	public final static String TRAN_DEC_PR_TRD_BK_COD = "432500"; // 432500 -
																	// 后附信息广播频道
	public final static String TRAN_DEC_PR_TRD_IN_COD = "432000"; // 432000 -
																	// 后台接入的
																	// JTR交易代码
	public final static String TRAN_DEC_PR_TRD_OUT_COD = "732000"; // 732000 -
																	// JTR交易广播通道
	public final static String TRAN_DEC_PTC_LG_CONF_COD = "732100"; // 732100 -
																	// JTR登录确认广播
																	// (BRDCST)
	public final static String TRAN_DEC_RPT_OUT_COD = "731000"; // 731000 -
																// 可恢复JTR广播
	public final static String TRAN_DIS_BCAST_COD = "412100"; // 412100 - 断开广播
	public final static String TRAN_DIS_BMRKT_COD = "412300"; // 412300 - 关闭市场
	public final static String TRAN_DIS_BSSTA_COD = "412400"; // 412400 -
																// 系统状况描述

	public final static String TRAN_DIS_BSTAT_COD = "412200"; // 412200 - 设置系统状况

	/**
	 * Differs from TRAN_RECON_UD_CS_COD ("9C1_12") only in the last character.
	 */
	public final static String TRAN_DISCON_UD_CS_COD = "9C1_13"; // 9C1_13 -
																	// DISCONNECT
																	// UD CS

	public final static String TRAN_FE_THROTTLE_CONFIG_1 = "9T42_1"; // :
																		// THROTTLE
																		// CONFIG
																		// MESSAGE
																		// FROM
																		// FE
																		// FOR
																		// JTR

	public final static String TRAN_FE_THROTTLE_CONFIG_N = "9T42_N"; // :
																		// Format
																		// TRANCOD
																		// for
																		// Thr
																		// Config
																		// msg
																		// for
																		// BE__
																		// (This
																		// is
																		// a
																		// TRANCOD
																		// prototype)

	public final static String TRAN_MASS_QUO_DEL_COD = "422002"; // 422002 -
																	// Mass
																	// quote
																	// response
																	// msg to JTR
																	// FDP
	public final static String TRAN_MASS_QUO_DEL_DETAIL = "422003"; // 422003 -
																	// Prepare
																	// the detail
																	// records
																	// for this
																	// class of
																	// quotes

	public final static String TRAN_MATCH_ASN_COD = "440000"; // 440000 -
																// MATCH_ASN

																// Match
																// Sessionname

	public final static String TRAN_MONI_ARCH_DATA_COD = "9M4_00"; // 9M4_00 -
																	// 将数据传送到归档MONI上
	public final static String TRAN_MONI_DATA_COD = "9M0_00"; // 9M0_00 - 向Moni发送交易数据
																// (无报警)
	public final static String TRAN_MONI_MGMT_ALL_COD = "9M1_00"; // 9M1_00 -
																	// 向Moni模块发送消息
	public final static String TRAN_MONI_MGMT_ONE_COD = "9M2_00"; // 9M2_00 -
																	// 向一个MONI模块发送消息
	public final static String TRAN_MONI_THRESHOLD = "9M3_00"; // 9M3_00 -
																// 修改交易阈值
	public final static String TRAN_NRCV_BCAST_OUT_COD = "500100"; // 500100 -
																	// Non-Recoverable
																	// BC Sub Mgr
																	// 广播频道发送代码
																	// (BC -> CS)
	public final static String TRAN_RECON_UD_CS_COD = "9C1_12"; // 9C1_12 -
																// RECONNECT UD
																// CS
	public final static String TRAN_REQ_BCAST_LOGON = "3ROBLG"; // 3ROBLG -
																// JTR广播通道登录
																// (BE->CC)
																// : 4 additional
																// bytes
	public final static String TRAN_REQ_BCAST_LOGON_NXTA = "3ROBLA"; // 3ROBLA -
																		// JTR广播通道上下条通道登录
																		// (BE->CC)
																		// :
																		// 广播频道登录信息
																		// (NXTA通道)*
	public final static String TRAN_REQ_BCAST_LOGON_NXTB = "3ROBLB"; // 3ROBLB -
																		// JTR广播通道上下条通道登录
																		// (BE->CC)
																		// :
																		// 广播频道登录信息
																		// (NXTB通道)*
	public final static String TRAN_REQ_CA_PERF_LOG_COD = "3D081I"; // - CA性能监控队列查询
																	// Observemongo
																	// Queue
																	// Inquiry

	public final static String TRAN_REQ_EI_FDP_CONN_COD = "9E0112"; // 9E0112 -
																	// 实验室测试用
																	// Config msg
																	// type for
																	// EI FDP

	public final static String TRAN_REQ_INQ_BCST_AUTH_COD = "3O752I"; // - BC广播频道授权/取消授权查询交易代码

	/**
	 * Its response is TRAN_RES_INQ_CA_IMKT_COD ("2G031I"), named with RES_ where most responses
	 * use RSP_.
	 */
	public final static String TRAN_REQ_INQ_CA_IMKT_COD = "3G031I"; // - 交易查询代码

	/**
	 * Differs from TRAN_REQ_SPM_INQ_USER_COD ("3C506O") by a single digit.
	 */
	public final static String TRAN_REQ_INQ_USR_COD = "3C507O"; // - When user
																// is logged in
																// and if some
																// other user
																// tries to
																// login then
																// this request
																// should be
																// sent out

	public final static String TRAN_REQ_JTR_CHG_PWR_COD = "3C101M"; // 3C101M -
																	// 更改JTR
																	// NT/SPM密码(NT/SPM->CS)
																	// /SPM
																	// 至CS交易
																	// :
																	// change_power_request
	public final static String TRAN_REQ_JTR_LOGIN_COD = "3C100O"; // 3C100O -
																	// 登录交易(NT/SPM->CS)
																	// /SPM 至CS交易
																	// :
																	// login_request
	public final static String TRAN_REQ_JTR_LOGOUT_COD = "X00114"; // X00114 -
																	// request
																	// for JTR
																	// logout
																	// (CC->CS)
	public final static String TRAN_REQ_JTR_RST_PWR_COD = "3C103M"; // 3C103M -
																	// 重设密码(JTR)(SPM->CS)
																	// /SPM至CS交易
																	// : reset
																	// password
																	// request
	public final static String TRAN_REQ_MOD_BCST_AUTH_COD = "3O752M"; // - BC授权/取消授权修改代码

	/**
	 * Answered by TRAN_RES_NRCV_BRD_AUTH_COD ("2NRCVB").
	 */
	public final static String TRAN_REQ_NRCV_BRD_AUTH_COD = "3NRCVB"; // - BC广播频道授权查询
																		// Inquiry
																		// msg
																		// for
																		// public
																		// bcast
																		// authority

	public final static String TRAN_REQ_ROB_REXMIT_START = "3ROBX1"; // 3ROBX1 -
																		// JTR广播信息重发请求
																		// (CC->CS)

	public final static String TRAN_REQ_ROB_REXMIT_START_SET = "3ROBX3"; // Message
																			// to
																			// inquire
																			// the
																			// msg
																			// rexmit
																			// started
																			// or
																			// not.

	public final static String TRAN_REQ_ROB_REXMIT_SYNC = "3ROBX2"; // 3ROBX2 -
																	// JTR广播信息同步重送请求(CC->CS)

	public final static String TRAN_REQ_ROB_REXMIT_SYNC_SET = "3ROBX4"; // Message
																		// to
																		// set
																		// the
																		// retransmission
																		// flag
																		// on
																		// all
																		// the
																		// channels

	public final static String TRAN_REQ_ROB_SYNC = "3ROBSY"; // 快速恢复识别号同步请求(CC->CS)
	
	/**
	 * Answered by TRAN_RSP_ROB_SYNC_SET ("2ROBSS"). It differs from TRAN_REQ_ROB_SYNC only in the
	 * last character.
	 */
	public final static String TRAN_REQ_ROB_SYNC_SET = "3ROBSS";
	
	/**
	 * The 3C10x codes are told apart by digit and final letter: login 3C100O, SPM password change
	 * 3C100M, time 3C100I, this one 3C102O, SPM reset 3C102M.
	 */
	public final static String TRAN_REQ_SPM_APP_COD = "3C102O"; // 3C102O -
																// 应用交易请求(SPM->CS)
																// /
																// apply_trans_request
	public final static String TRAN_REQ_SPM_CHG_PWR_COD = "3C100M"; // 3C100M -
																	// 更改SPM密码(SPM->SPM)
																	// 交易:
																	// change_power_spm_request
	public final static String TRAN_REQ_SPM_INQ_USER_COD = "3C506O"; // 3C506O -
																		// 当前使用该SPM的
																		// 消息(CS->SPM)
																		// 交易:
																		// inquire_user_request
	public final static String TRAN_REQ_SPM_RST_PWR_COD = "3C102M"; // 3C102M -
																	// 确定重设SPM密码
																	// (SPM->SPM)
																	// 交易: challenge_power_spm_reponse

	public final static String TRAN_REQ_TIME_COD = "3C100I"; // 3C100I -
																// 时间查询请求
																// (TIME)

	public final static String TRAN_RES_CA_PERF_LOG_COD = "2D081I"; // - CA性能监控队列查询
																	// Observemongo
																	// Queue
																	// Inquiry

	public final static String TRAN_RES_INQ_CA_IMKT_COD = "2G031I"; // - 交易查询代码

	public final static String TRAN_RES_NRCV_BRD_AUTH_COD = "2NRCVB"; // -
																		// public
																		// Broadcast
																		// Authority

	public final static String TRAN_RSP_BCAST_LOGON = "2ROBLG"; // 2ROBLG -
																// JTR广播通道登录
																// (CS->CC)
																// : 6 additional
																// bytes

	public final static String TRAN_RSP_BCAST_LOGON_NXTA = "2ROBLA"; // 2ROBLA -
																		// JTR广播通道上下条通道登录
																		// (CS->CC)
																		// :
																		// 广播通道登录信息(NXTA通道)*
	public final static String TRAN_RSP_BCAST_LOGON_NXTB = "2ROBLB"; // 2ROBLB -
																		// JTR广播通道上下条通道登录
																		// (CS->CC)
																		// :
																		// 广播通道登录信息(NXTB通道)*
	public final static String TRAN_RSP_ROB_REXMIT_START = "2ROBX1"; // 2ROBX1 -
																		// JTR广播信息重发响应
																		// (CS->CC)

	public final static String TRAN_RSP_ROB_REXMIT_START_SET = "2ROBX3"; // Response
																			// for
																			// the
																			// message
																			// to
																			// inquire
																			// the
																			// rexmit
																			// message
																			// rexmited
																			// or
																			// not

	public final static String TRAN_RSP_ROB_REXMIT_SYNC = "2ROBX2"; // 2ROBX2 -
																	// JTR广播信息重发响应，用于模拟器
																	// (CS->CC)

	public final static String TRAN_RSP_ROB_REXMIT_SYNC_SET = "2ROBX4"; // Response
																		// after
																		// setting
																		// the
																		// rexmittion
																		// flag
																		// on
																		// all
																		// the
																		// channels

	public final static String TRAN_RSP_ROB_SYNC = "2ROBSY"; // 快速恢复识别号同步应答(CS->CC)
	
	public final static String TRAN_RSP_ROB_SYNC_SET = "2ROBSS";

	/**
	 * Shares its trailing comment with TRAN_RTNG_HD_COD, but the values differ in the second
	 * character ('C' here, 'H' there).
	 */
	public final static String TRAN_RTNG_CS_COD = "9C0_20"; // 9C0_20 - 路由信息
	public final static String TRAN_RTNG_HD_COD = "9H0_20"; // 9H0_20 - 路由信息

	/**
	 * Shares the "9H0" start with the mailbox and routing codes; only the last three characters
	 * differ.
	 */
	public final static String TRAN_SEND_BCAST_SRV_UPDATE = "9H0BCA"; // 9H0BCA -
																		// 通知UD更新广播服地址

	public final static String TRAN_STOP_ACP_UD_COD = "9U0_10"; // 9U0_10 -
																// 新接收的ACP通道的停止进程

	public final static String TRAN_STOP_ACP0_CS_COD = "9C0_10"; // 9C0_10 -
																	// CC的停止进程
	public final static String TRAN_STOP_ACP0_EI_COD = "9E0_10"; // 9E0_10 - EI
																	// 给家的停止进程

	public final static String TRAN_STOP_ACP1_EI_COD = "9E1_10"; // 9E1_10 - EI
																	// FDP的停止进程

	public final static String TRAN_STOP_APPL_HD_COD = "9H8_10"; // 9H8_10 -
																	// 应用进程
	public final static String TRAN_STOP_ASIM_HD_COD = "9H6_13"; // 9H6_13 -
																	// 停止ASIM
	public final static String TRAN_STOP_ASPRC_HD_COD = "9H6_10"; // 9H6_10 -
																	// 停止PRC_H
	public final static String TRAN_STOP_SYIM_HD_COD = "9H4_13"; // 9H4_13 -
																	// 停止SYIM
	public final static String TRAN_STOP_SYPRC_HD_COD = "9H4_10"; // 9H4_10 -
																	// 停止SYNC_PRC
																	// 进程

	public final static String TRAN_STTL_PRC_BOF_SENT_COD = "430210"; // -
																		// 已经由BOF发过来,正等着退错误和限价

	public final static String TRAN_TK_DIS_OUT_COD = "743000"; // 743000 -
																// TickerDis 广播频道发送代码
																// (ER -> CS)
	public final static String TRAN_TK_OUT_COD = "740000"; // 740000 - 开市前价差
															// 广播频道发送代码
	public final static String TRAN_TK_RPT_IN_COD = "441000"; // 441000 -
																// Tick_Rpt进程接收代码
																// (CFRTNGSVR-->CS)
	public final static String TRAN_TK_SEGA_DEL_COD = "442900"; // 442900 -
																// 成交行情价差请求
	public final static String TRAN_TK_SEGA_OUT_COD = "745000"; // 745000 -
																// Ticker-SEGA
																// 广播频道发送代码
																// (ER
																// -->CS)
	public final static String TRAN_TK_SEGA_RECV_COD = "442500"; // 442500 -
																	// 成交行情重发接收
	public final static String TRAN_TK_SEGA_SEND_COD = "442000"; // 442000 -
																	// 成交行情重发请求
	public final static String TRAN_TK_TDS_OUT_COD = "744000"; // 744000 -
																// TickerTDS
																// 广播频道发送代码
																// (ER -> CS)(Ticker_Disp
																// send code)
	public final static String TRAN_TRIGGER_CHG_STAT_COD = "4E050P"; // 4E050P -
																		// 合约状态更新请求
																		// (MTS->ticker_rpt)

	public final static String TRAN_TRD_GTS_RESP = "2O640I"; // 2O640I -
																// 应答CS拣单(CS->ML)
																// 不需要组发状态的应答，并且不切主机模式

	public final static String TRAN_TRD_PRIVATE_BCAST = "70345E"; // 70345E -
																	// 交易私用广播
																	// -仅用于广播

}
