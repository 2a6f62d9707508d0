/*
 * Logs a trader session onto a communication server over one of several link pairs, then sends
 * packaged requests over the resulting connection. connect walks the links in order and retries
 * each one up to retryTimes times. Each attempt runs up to three calls that must stay in this
 * order: loginMd obtains a ticket and the server-side ids, loginUd uses them to open the
 * BeNetConnector, and loginConfirm confirms the ticket over MD. Values learned at login are kept
 * in fields, and missId and connId are stamped onto every packet built by createPkgData. Progress
 * and failures are reported as events on the shared chain service.
 */
package sse.ngts.common.plugin.csconn;

import java.net.BindException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.mina.common.RuntimeIOException;

import sse.ngts.common.core.ISession;
import sse.ngts.common.core.exception.TimeOutException;
import sse.ngts.common.core.framework.chain.ChainServiceImpl;
import sse.ngts.common.core.framework.chain.Event;
import sse.ngts.common.core.framework.chain.SimpleEvent;
import sse.ngts.common.core.util.HexUtils;
import sse.ngts.common.core.util.ValidityUtil;
import sse.ngts.common.plugin.csconn.exception.MDException;
import sse.ngts.common.plugin.csconn.md.IMDConnector;
import sse.ngts.common.plugin.csconn.md.MDConnector;
import sse.ngts.common.plugin.csconn.metadata.BcastLogonReqData;
import sse.ngts.common.plugin.csconn.metadata.BcastSubItem;
import sse.ngts.common.plugin.csconn.metadata.BeNetData;
import sse.ngts.common.plugin.csconn.metadata.BeNetDataAdapter;
import sse.ngts.common.plugin.csconn.metadata.BeNetPkgData;
import sse.ngts.common.plugin.csconn.metadata.LoginData;
import sse.ngts.common.plugin.csconn.metadata.LoginSuccessData;
import sse.ngts.common.plugin.csconn.msg.BeNetMsgReqRsp;
import sse.ngts.common.plugin.csconn.msg.BeNetReqRspPairMsg;
import sse.ngts.common.plugin.csconn.msg.BeNetShtData;
import sse.ngts.common.plugin.csconn.msg.LSBeNetMsgReqRsp;
import sse.ngts.common.plugin.csconn.msg.MSBeNetMsgReqRsp;
import sse.ngts.common.plugin.csconn.msg.Telegram;
import sse.ngts.common.plugin.csconn.msg.VSBeNetMsgReqRsp;
import sse.ngts.common.plugin.csconn.ud.BeNetConnector;
import sse.ngts.common.plugin.csconn.util.BeNetUtils;

public class CsConnection extends AbstractCsConnection{
	private static final Logger log = Logger.getLogger(CsConnection.class);
	/**
	 * Upper bound on reqNum for the short-order (VS) packet format; any larger request number
	 * falls back to the MS format.
	 */
	public static final long MAX_RESUBMIT_NO = VSBeNetMsgReqRsp.MAX_RESUBMIT_NO;
	/**
	 * Matches an eleven-character user name: five digits, then "000", then a number from 000 to
	 * 127 (0xx, 10x to 11x, or 120 to 127). For example "12345000127" matches and "12345000128"
	 * does not.
	 */
	private static Pattern patternPbuForShortOrd = Pattern.compile("\\d{5}0{3}((0\\d{2})|(1[01]\\d)|(12[0-7]))");
	
	// envionment number
	private byte envNo;
	/**
	 * Live UD connection; it is set to null whenever a failed attempt closes it, so every user
	 * must check for null.
	 */
	private BeNetConnector bnc;
	private short connId;
	private short missId, csId;
	private String password;
	/**
	 * Attempts per link in connect; if it is zero, the inner loop never runs and every link is
	 * reported as failed.
	 */
	private int retryTimes; // logon times

	/**
	 * Default timeout for submit overloads that take none; connect overwrites it with the timeout
	 * of the link being tried.
	 */
	private int timeout = 50; // timeout
	/**
	 * Cookie returned by the last successful MD login; loginMd sends it when the caller passes no
	 * cookie.
	 */
	private byte[] cookie = null;
	private String bizDate;
	private ISession session;
	/**
	 * Queue size reported by MD at login; it stays 1 until a login succeeds.
	 */
	private int qSize = 1;
	/**
	 * Throttle value reported by MD; it is published as an EID_UPD_THROTTLE event after a
	 * successful connect.
	 */
	private int throttle;
	/**
	 * Guards against concurrent connect calls; it is set inside the synchronized block but cleared
	 * outside it, so it is volatile for visibility.
	 */
	private volatile boolean isConnecting = false;
	private String suggestUpdVer;
	/**
	 * Filled only after a successful connect, from the link pair that succeeded.
	 */
	private String csIP;
	private String localIP;

	/**
	 * The field starts null, so a new BeNetConnector is always created here.
	 */
	protected CsConnection(ISession session) {
		setSession(session);
		if (bnc == null) {
			bnc = new BeNetConnector(session, this);
		}
	}

	@Override
	public boolean connect(String[][] links, int[] timeout, byte[] ck,
			String appId) {
		// Only the busy check and the setting of isConnecting are under the lock; the slow login
		// work below runs unlocked, so a second caller is rejected rather than queued.
		synchronized (this) {
			if (isConnecting) {
				log.error(session.getName() + "is connecting, no need to re-login.");
				return false;
			}
		
			if (null==links || null==timeout || links.length==0 || timeout.length==0) {
				return false;
			}
		
			// Each links[i] pairs with timeout[i]; on any argument failure, false is returned
			// before isConnecting is set.
			if (links.length!=timeout.length) {
				// links and timeout must have same length.
				return false;
			}
		
			// 生成connId
			connId = BeNetUtils.createConnId();
			log.debug(session.getName() + " connId=" + connId);

			// From here on, isConnecting stays true until the link loop ends, and every failure
			// inside the loop is caught so it is reset.
			isConnecting = true;
		}
		boolean successed = false;
		int i = 0;
		int step = 0;
		String linkPrefix = "";
		// The !successed guard stops the loop after a success, but only after i++ has run, so the
		// winning link is links[i - 1] below.
		for (i = 0; !successed && i < links.length; i++) {
			
			// Drops any connection left from the previous link before switching links.
			if (null!=bnc && bnc.isConnected()) {
				bnc.close();
				bnc=null;
			}
			
			// The first link is labelled primary and every later link backup in the alert texts.
			linkPrefix = i == 0 ? "主" : "备";
			for (int j = 0; !successed && j < retryTimes; j++) {
				// The per-link timeout is stored in the field so later submit calls use the
				// timeout of the link that finally succeeded.
				this.timeout = timeout[i];

				if (null!=bnc && bnc.isConnected()) {
					bnc.close();
					bnc=null;
				}
				
				try {
					// step records how far the attempt got: 0 in MD login, 1 in UD login, 2 in
					// confirmation; the alert after the loop reads it.
					step = 0;
					log.info(session.getName() + " " + links[i][0] + "/"
							+ links[i][1] + " start to connect[round" + (j)
							+ "]");
					byte[] tkt = loginMd(links[i][0], links[i][1], this.timeout,
							ck, appId);
					// A null ticket or a false result from a later stage moves on to the next
					// retry of the same link.
					if (tkt == null) {
						continue;
					}
					step = 1;
					if (!loginUd(links[i][0], links[i][1], this.timeout, tkt)) {
						continue;
					}
					step = 2;
					if (!loginConfirm(links[i][0], links[i][1], this.timeout,
							tkt)) {
						continue;
					}

					// Reaching this line means all three stages passed; the break after the try
					// then leaves the retry loop.
					successed = true;
				} catch (MDException e) {
					String txt = "交易员登录失败(MD)," + e.getMessage();
					Event event = new SimpleEvent(
							CsConnEID.EID_DISP_HOST_EVENT, CsConnErrCode.FE_ERROR_CONN_MD,
							session.getName(), txt);
					ChainServiceImpl.getInstance().getChain().fireEvent(event);
					log.warn(session.getName() + txt, e);
					// MD拒绝登录时不再重试当前链路
					break;
				} catch (RuntimeIOException e) {
					// A RuntimeIOException caused by BindException means the local address could
					// not be bound, so a distinct IP error code is fired; other I/O causes get the
					// generic I/O code. Either way the same link is retried.
					StringBuffer sb = new StringBuffer();
					if (e.getCause() instanceof BindException) {
						sb.append(linkPrefix + "链路(" + links[i][1] + "-->"
								+ links[i][0] + ")绑定本地IP失败" + "(" + (j + 1)
								+ ")");
						sb.append(",请检查localIp项");
						Event event = new SimpleEvent(
								CsConnEID.EID_DISP_HOST_EVENT,
								CsConnErrCode.FE_ERROR_CONN_IP,
								session.getName(), sb.toString());
						ChainServiceImpl.getInstance().getChain()
								.fireEvent(event);
					} else {
						sb.append(linkPrefix + "链路(" + links[i][1] + "-->"
								+ links[i][0] + ")连接失败");
						Event event = new SimpleEvent(
								CsConnEID.EID_DISP_HOST_EVENT,
								CsConnErrCode.FE_ERROR_CONN_IO, session.getName(),
								sb.toString());
						ChainServiceImpl.getInstance().getChain()
								.fireEvent(event);
					}
					log.warn(session.getName() + sb.toString(), e);
					continue;
				} catch (TimeOutException e) {
					String txt = linkPrefix + "链路(" + links[i][1] + "-->"
							+ links[i][0] + ")连接超时";
					Event event = new SimpleEvent(
							CsConnEID.EID_DISP_HOST_EVENT,
							CsConnErrCode.FE_ERROR_CONN_TIMEOUT, session.getName(), txt);
					ChainServiceImpl.getInstance().getChain()
							.fireEvent(event);
					log.warn(session.getName() + txt, e);
					continue;
				} catch (Throwable e) {
					String txt = linkPrefix + "链路(" + links[i][1] + "-->"
							+ links[i][0] + ")登录失败";
					Event event = new SimpleEvent(
							CsConnEID.EID_DISP_HOST_EVENT, CsConnErrCode.FE_ERROR_CONN,
							session.getName(), txt);
					ChainServiceImpl.getInstance().getChain().fireEvent(event);
					log.warn(session.getName() + txt, e);
					continue;
				}finally{
					// Any attempt that did not succeed closes and discards its UD connector, so
					// the next attempt or loginUd builds a fresh one.
					if (!successed && null!=bnc && bnc.isConnected()) {
						bnc.close();
						bnc=null;
					}
				}

				// 成功，跳出多次尝试的循环
				break;
			}
			
			// Fired once per link that ran out of retries; "UD" is shown only when step was 1, so
			// both MD failures (step 0) and confirmation failures (step 2) are labelled MD.
			if (!successed) {
				String alert = linkPrefix + "链路(" + links[i][0] + "["
						+ (step == 1 ? "UD" : "MD") + "]/" + links[i][1]
						+ ")尝试失败";
				Event event = new SimpleEvent(CsConnEID.EID_DISP_HOST_EVENT,
						CsConnErrCode.FE_ERROR_CONN, session.getName(), alert);
				ChainServiceImpl.getInstance().getChain()
						.fireEvent(event);
				log.warn(session.getName() + alert);
			}
		}
		// Cleared on both success and failure so a later connect can run.
		isConnecting = false;

		if (successed) {
			// For example, if the backup link at index 1 succeeds, i has become 2, so links[1] is
			// used, and linkPrefix still holds that link's label.
			String txt = ("成功连接到" + linkPrefix + "链路(" + links[i - 1][0] + "->" + links[i - 1][1] + ")");
			Event event = new SimpleEvent(CsConnEID.EID_DISP_HOST_EVENT,
					null, session.getName(), txt);
			ChainServiceImpl.getInstance().getChain()
					.fireEvent(event);
			log.info(session.getName() + txt);
			
			// Index 0 of a link pair is the server IP and index 1 is the local IP; both are stored
			// and then published to listeners.
			csIP = links[i-1][0];
			localIP = links[i-1][1];
			Map<String, String> ips = new HashMap<String, String>();
			ips.put("csIP", csIP);
			ips.put("localIP", localIP);
			Event ipEvent = new SimpleEvent(CsConnEID.EID_UPD_CS_IP, ips, session.getName(), null);
			ChainServiceImpl.getInstance().getChain().fireEvent(ipEvent);
			
			Event throttleEvent = new SimpleEvent(CsConnEID.EID_UPD_THROTTLE, throttle, session.getName(), null);
			ChainServiceImpl.getInstance().getChain().fireEvent(throttleEvent);
			
		} else {
			// Only a total failure across all links fires EID_CONN_HOST_FAIL; individual link
			// failures were already reported above.
			Event event = new SimpleEvent(CsConnEID.EID_CONN_HOST_FAIL, null, session.getName(), null);
			ChainServiceImpl.getInstance().getChain().fireEvent(event);
		}
		return successed;
	}

	/**
	 * Returns the MD ticket, or throws MDException when MD refuses the login. It stores csId,
	 * missId, bizDate, qSize, throttle, cookie and suggestUpdVer, which loginUd and createPkgData
	 * depend on.
	 */
	private byte[] loginMd(String csIp, String upLink, int timeout,
			byte[] ck, String appId) throws Exception {
		IMDConnector mdc = getMDConnector();
		mdc.init(csIp, upLink, envNo, timeout);

		// A null cookie from the caller falls back to the one saved by the previous successful
		// login.
		if (ck == null) {
			ck = cookie;
		}
		Telegram tg = Telegram.createMDAskForCsReq(
				getUsername(), password, appId, ck);

		int retry = 0;

		Telegram answer = null;
		// The do-while sends at least once, and resends only while MD answers CM_ALREADY_CONNECTED
		// or CM_COOKIE_DISCON_PARTNER, up to getMdRetryTimes rounds. Any other answer ends the
		// loop at once.
		do {
			answer = mdc.send(tg);

			if (answer == null) {
				throw new Exception(session.getName()
						+ " Telgram answer is null");
			}

			log.info(session.getName() + " Login MD TxnCod [round" + retry
					+ "]:" + answer.getTxnCod());
			if (answer.getTxnCod() != Telegram.CM_ALREADY_CONNECTED
					&& answer.getTxnCod() != Telegram.CM_COOKIE_DISCON_PARTNER) {
				break;
			}

			try {
				// Waits the larger of the configured retry interval and the link timeout. For
				// example, an interval of 1000 and a timeout of 50 give a wait of 1000.
				Thread.sleep(Math.max(CsConnCfg.getInstance().getMdRetryIntval(), timeout));
			} catch (InterruptedException e) {
				// Restores the interrupt flag and stops retrying; the last answer is then judged
				// below like any other.
				Thread.currentThread().interrupt();
				break;
			}
			retry++;

		} while (retry < CsConnCfg.getInstance().getMdRetryTimes());

		// Still being busy after the last retry also ends here as an MDException, which makes
		// connect give up on this link.
		if (answer.getTxnCod() != Telegram.CM_OK) {
			throw new MDException("txnCod=" + answer.getTxnCod(), answer.getTxnCod());
		}

		Telegram.CmdMissData data = answer.getCmdMissData();
		log.debug(session.getName() + " Login MD ComplCod: "
				+ data.getComplCod());
		if (data.getComplCod() == Telegram.CmdMissData.CM_OK) {
			// 登陆通信服务器MD成功后，保存返回的CS机信息
			csId = data.getCsId();
			missId = data.getMissId();
			// Only the local parameter is reassigned, so the server address from MD is used just
			// for the log line below.
			csIp = BeNetUtils.getIpAddr(data.getCsIpAddr());
			bizDate = new String(data.getBusDate());
			qSize = data.getQSize();
			throttle = data.getThrottle();
			cookie = data.getCookie();
			// (0,9) is compid
			// (9,16) is versionid
			suggestUpdVer = new String(data.getApplId(), 9, 7);
			log.info(session.getName() + " Update VersionInfo： " + suggestUpdVer);
			log.info(session.getName() + " Communication Server: " + csIp);
			log.info(session.getName() + " Login MD CsId: " + csId);
			log.info(session.getName() + " Login MD MISS Id: " + missId);
			log.info(session.getName() + " Login MD EXCH DATE: " + bizDate);
			log.info(session.getName() + " Login MD QSIZE: " + qSize);
			log.info(session.getName() + " Login MD THROTTLE: " + throttle);
			log.debug(session.getName() + " Ticket: "
					+ HexUtils.byteArrayToHex(data.getTicket()));
			
			// Publishes the new cookie so listeners can keep it for the next login.
			Event event = new SimpleEvent(CsConnEID.EID_COOKIE_RCV,
					cookie, session.getName(), null);
			ChainServiceImpl.getInstance().getChain().fireEvent(event);
			
			return data.getTicket();

		} else {
			// A version rejection carries the minimum accepted version, read from the same byte
			// range, in the exception message.
			if (data.getComplCod() == Telegram.CmdMissData.INVLD_FE_VERSION) {
				String version = new String(data.getApplId(), 9, 7);
				String msg = "可接入交易系统的最低版本号为["+version+"]";
				throw new MDException(msg, data.getComplCod());
			}
			throw new MDException(data.getComplCod());
		}
	}

	/**
	 * Must run after loginMd, because the UD init and the PLOGIN message use the csId and missId
	 * stored there together with its ticket. It returns true only when the reply is an unpackaged
	 * PSUCCE message.
	 */
	private boolean loginUd(String csIp, String upLink, int timeout,
			byte[] ticket) throws Exception {

		// connect may have set bnc to null, so it is recreated; an existing connection is closed
		// before init reuses the object.
		if (bnc == null) {
			bnc = new BeNetConnector(session, this);
		}

		if (bnc.isConnected()) {
			bnc.close();
		}

		bnc.init(csIp, upLink, missId, envNo, timeout);

		LoginData ld = LoginData.getLoginMsg(csId, missId, ticket);
		BeNetMsgReqRsp bnmReq = new BeNetMsgReqRsp("PLOGIN", ld, true);
		bnmReq.setArchFlg(0L);
		bnmReq.setPbu(getPbu());

		BeNetMsgReqRsp bnm = (BeNetMsgReqRsp) bnc
				.send(bnmReq).getResponse();

		// A null or packaged response is treated as a failed UD login rather than an error.
		if (bnm == null || bnm.isPackaged()) {
			log.info(session.getName() + ", Login UD Fail, " + bnm);
			return false;
		} else {
			log.info(session.getName() + " Login UD TxnCod: " + new String(bnm.getTxnCod()));
			if (!BeNetUtils.cmpTxnCod("PSUCCE",
					bnm.getTxnCod())) {
				log.error(session.getName() + " Login UD failed,TxnCod="
						+ new String(bnm.getTxnCod()));
				return false;
			} else {
				LoginSuccessData data = (LoginSuccessData) bnm.getData();
				byte[] wanIpAddr = data.getIpAddress();
				log.info(session.getName() + " wanIpAddr=" + BeNetUtils.getIpAddr(wanIpAddr));

				return true;
			}
		} 
	}

	/**
	 * Confirms the ticket with MD on a fresh MD connector after UD login; it succeeds only if an
	 * answer arrives with CM_OK.
	 */
	private boolean loginConfirm(String csIp, String upLink, int timeout,
			byte[] ticket) throws Exception {

		Telegram tgReq = Telegram.createMDConfirmReq(missId, ticket);
		MDConnector mdc = new MDConnector(session);
		mdc.init(csIp, upLink, envNo, timeout);

		Telegram answer = mdc.send(tgReq);

		if (answer != null) {
			Telegram.CmdMissData cmd = answer.getCmdMissData();
			log.info(session.getName() + " CS MD confirmation TxnCod: "
					+ answer.getTxnCod());
			log.info(session.getName() + " CS MD confirmed CsId: "
					+ cmd.getCsId());
			log.debug(session.getName() + " Ticket: "
					+ HexUtils.byteArrayToHex(cmd.getTicket()));

			if (answer.getTxnCod() != Telegram.CM_OK) {
				return false;
			}
		} else {
			return false;
		}
		return true;
	}

	@Override
	public BeNetReqRspPairMsg submit(short setId, short isix, short rid,
			long reqNum, BeNetData reqData, boolean isSync) throws TimeOutException, Exception {

		// Every shorter overload fills in the current timeout field and a null header extension,
		// then ends in one of the two full submit methods below.
		return submit(setId, isix, rid, reqNum, reqData, isSync, timeout);
	}

	@Override
	public BeNetReqRspPairMsg submit(short setId, short isix, short rid,
			long reqNum, byte[] reqData, boolean isSync) throws TimeOutException, Exception {
		return submit(setId, isix, rid, reqNum, reqData, isSync, timeout);
	}

	@Override
	public BeNetReqRspPairMsg submit(short setId, short isix, short rid,
			long reqNum, BeNetData reqData, boolean isSync, int timeout) throws TimeOutException, Exception  {
		return submit(setId, isix, rid, reqNum, null, reqData, isSync, timeout);
	}

	@Override
	public BeNetReqRspPairMsg submit(short setId, short isix, short rid,
			long reqNum, byte[] reqData, boolean isSync, int timeout) throws TimeOutException, Exception {
		return submit(setId, isix, rid, reqNum, null, reqData, isSync, timeout);
	}

	@Override
	public BeNetReqRspPairMsg submit(short setId, short isix, short rid,
			long reqNum, HdrExtInfo hdrExt, byte[] reqData, boolean isSync, int timeout)
			throws TimeOutException, Exception {

		if (log.isDebugEnabled()) {
			log.debug(session.getName() + "_" + reqNum + " submitting(RID=" + rid + ",reqNum=" + reqNum + ",setId=" + setId + ",isix=" + isix
					+ "): []" + ", sync =" + isSync);
		}
		// The packet is built before the null-connector check, so null request bytes throw
		// IllegalArgumentException even when not connected.
		BeNetPkgData data = createPkgData(reqNum, hdrExt, rid, setId, isix,
				reqData, isSync);
		if (null==bnc) {
			log.debug("bnc is null");
			// Returns null instead of throwing when there is no UD connection, so callers must
			// handle a null result.
			return null;
		}
		return bnc.send(data, timeout);
	}
	
	@Override
	public BeNetReqRspPairMsg submit(short setId, short isix, short rid,
			long reqNum, HdrExtInfo hdrExt, BeNetData reqData, boolean isSync,int timeout)
			throws TimeOutException, Exception {
		if (log.isDebugEnabled()) {
			log.debug(session.getName() + "_" + reqNum + " submitting(RID=" + rid + ",reqNum=" + reqNum + ",setId=" + setId + ",isix=" + isix
					+ "): []" + ", sync = " + isSync);
		}
		BeNetPkgData data = createPkgData(reqNum, hdrExt, rid, setId, isix,
				reqData, isSync);
		if (null==bnc) {
			log.debug("bnc is null");
			return null;
		}
		return bnc.send(data, timeout);
	}
		
	/**
	 * Wraps raw bytes in a BeNetDataAdapter so both submit paths share one packet builder.
	 */
	private BeNetPkgData createPkgData(long reqNum, HdrExtInfo hdrExt,
			short reqId, short setId, short isix, byte[] reqData, boolean isSync) {
		if(null==reqData){
			//如果报文为空,则抛出异常
			throw new IllegalArgumentException(session.getName() + " reqData null");
		}
		
		BeNetData data = new BeNetDataAdapter(reqData);
		return createPkgData(reqNum, hdrExt, reqId, setId, isix,
				data, isSync);

	}
	
	/**
	 * reqId  接口映射号
	 * setId    报文序号
	 * isix             表索引， 如果没有用0
	 * data     请求报文Data
	 * isSync   是否需要返回ACK
	 * */
	private BeNetPkgData createPkgData(long reqNum, HdrExtInfo hdrExt,
			short reqId, short setId, short isix, BeNetData data, boolean isSync) {

		// Platform 0 selects between VS and MS packets; any other platform builds an LS packet,
		// which needs ATP header fields.
		if (CsConnContext.getInstance().getPlatform() == 0) {

			// The VS format is used only when reqNum is at most MAX_RESUBMIT_NO and the session
			// name matches the short-order pattern; otherwise MS is used.
			if (isValidForShortOrd(session.getName(),
					reqNum)) {

				// 有效的，那么是 VS报文的规则。
				VSBeNetMsgReqRsp vsbnmrr = new VSBeNetMsgReqRsp(
						BeNetShtData.DIRECTION_REQUEST, data, isSync);
				vsbnmrr.init((short) -1, reqId, setId, isix, missId, connId);
				vsbnmrr.init(session.getName(), reqNum);
				return vsbnmrr;
			}
			// 否则，也是 MS报文的规则。
			MSBeNetMsgReqRsp msbnmrr = new MSBeNetMsgReqRsp(BeNetShtData.DIRECTION_REQUEST, data, isSync);
			msbnmrr.init((short) -1, reqId, setId, isix, missId, connId,
					session.getName(), reqNum);
			return msbnmrr;
		} else {
			// A missing extension defaults to an empty ATPHdrExtInfo, but an extension of any
			// other type is rejected.
			if (hdrExt == null) {
				hdrExt = new ATPHdrExtInfo();
			}
			if (!(hdrExt instanceof ATPHdrExtInfo)) {
				throw new IllegalArgumentException(session.getName()
						+ " The argument hdrExt is not ATPHdrExtInfo, but ["
						+ hdrExt + "]");
			}

			ATPHdrExtInfo atpHdrExt = (ATPHdrExtInfo) hdrExt;
			LSBeNetMsgReqRsp lsbnmrr = new LSBeNetMsgReqRsp(BeNetShtData.DIRECTION_REQUEST,
					data, isSync);
			lsbnmrr.init((short) -1, reqId, setId, isix, missId, connId,
					session.getName(), reqNum, atpHdrExt.getBizpbu(),
					atpHdrExt.getReff());
			return lsbnmrr;
		}

	}


	/**
	 * 发送9C1_42组播注册请求，订阅指定市场和组播类型的行情。
	 * 
	 * @param txnCod
	 * @param setId
	 * @param marketId
	 * @param bcastType
	 * @throws TimeOutException
	 */

	public boolean subscribe(String txnCod, short setId,
			String marketId, String bcastType) throws TimeOutException {

		// Returns false only when there is no UD connection; otherwise it returns true once
		// sendDirectly returns, and no response is inspected here.
		if (null==bnc) {
			log.debug("bnc is null");
			return false;
		}
		// Subscribes exactly one market and broadcast type, under the PBU taken from the first
		// five characters of the session name.
		BcastSubItem bsi = new BcastSubItem(getPbu(), marketId, bcastType);
		
		List<BcastSubItem> list = new ArrayList<BcastSubItem>();
		list.add(bsi);
		BcastLogonReqData blrd = new BcastLogonReqData(CsConnConstant.MISS_GROUP_ID,
				CsConnConstant.LONG_TC_TYPE, 1, list);
		BeNetMsgReqRsp bnmReq = new BeNetMsgReqRsp("9C1_42", blrd, true);
		bnmReq.setPbu(getPbu());
		bnmReq.setMkt(marketId);
		bnmReq.setEnvNo(getEnvNo());
		bnmReq.setMissId(getMissId());
		bnmReq.setWstnId(CsConnConstant.XWAN_FAKE_WSTN_ID);
		bnmReq.setConnId(connId);
		bnmReq.setSetId(setId);

		sendDirectly(bnmReq);

		return true;
	}

	/**
	 * Checks the request number first, then the full session name against patternPbuForShortOrd.
	 * For example, user "12345000001" with reqNum 10 passes if 10 is at most MAX_RESUBMIT_NO.
	 */
	private static boolean isValidForShortOrd(String user, long reqNum) {
		if (reqNum > MAX_RESUBMIT_NO) {
			return false;
		}

		Matcher m = CsConnection.patternPbuForShortOrd.matcher(user);
		if (!m.matches()) {
			return false;
		}
		return true;

	}

	/**
	 * Sends a force-logout telegram over MD to each link in turn and returns true on the first
	 * CM_OK answer. A link that throws is logged and skipped, and false means no link accepted.
	 * The live UD connection is not touched.
	 */
	@Override
	public boolean forceLogout(String[][] links, int[] timeouts, String appId)
			throws Exception {
		//如果链路、超时、envNo或appId无效，则抛出IllegalArgumentException
		if (!ValidityUtil.isValid(links) || !ValidityUtil.isValid(timeouts)
				 || envNo<0 || !ValidityUtil.isValid(appId)) {
			throw new IllegalArgumentException(session.getName()
					+ " the parameter can't be null!");
		}
		
		if(links.length!=timeouts.length) {
			// links and timeout must have same length.
			throw new IllegalArgumentException(session.getName()
					+ " The two array length is not equal");
		}
		
		for (int i = 0; i < links.length; i++) {
			// Pairs that do not have exactly two entries are skipped instead of failing the whole
			// call.
			if(links[i].length != 2) {
				// ip-pair 一定要是2个。
				log.error(session.getName() + " The ip-pair is not 2, but " + links[i].length + " ; so continue.");
				continue;
			}
			String csIp = links[i][0];
			String localIp = links[i][1];
			int timeout = timeouts[i];
			try{
				Telegram telegram = Telegram.createForceLogout(getUsername(),
						password, appId);
				int result = sendTelegram(csIp, localIp, timeout, envNo,
						telegram);
				if(result == Telegram.CM_OK) {
					return true;
				}
			}catch (Exception e) {
				StringBuffer sb = new StringBuffer();
				sb.append("链路(" + links[i][1] + "-->" + links[i][0]
						+ ")连接失败，尝试下一条链路");
				log.warn(session.getName()+ sb.toString(), e);
			}
		}
		return false;
	}

	/**
	 * Returns the MD transaction code of the answer, or -1 when no answer arrives, so -1 never
	 * equals CM_OK in forceLogout unless CM_OK is -1.
	 */
	private int sendTelegram(String csIP, String localIP, int timeout,
			byte envNo, Telegram telegram) throws Exception {
		MDConnector mdc = new MDConnector(session);
		mdc.init(csIP, localIP, envNo, timeout);

		Telegram answer = mdc.send(telegram);

		if (answer != null) {
			Telegram.CmdMissData cmd = answer.getCmdMissData();
			log.info(session.getName() + " CS MD sendTelegram TxnCod: "
					+ answer.getTxnCod());
			log.info(session.getName() + " CS MD sendTelegram CsId: "
					+ cmd.getCsId());

			return answer.getTxnCod();
		} else {
			return -1;
		}
	}

	@Override
	public BeNetConnector getUDConnector() {
		return bnc;
	}

	/**
	 * False both when no connector exists and when the connector reports closed.
	 */
	@Override
	public boolean isConnected() {
		if(bnc==null) {
			return false;
		}
		return bnc.isConnected();
	}

	@Override
	public String getPassword() {
		return password;
	}

	@Override
	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public int getRetryTimes() {
		return retryTimes;
	}

	@Override
	public void setRetryTimes(int retryTimes) {
		this.retryTimes = retryTimes;
	}

	@Override
	public short getConnId() {
		return connId;
	}

	@Override
	public byte getEnvNo() {
		return envNo;
	}

	@Override
	public short getMissId() {
		return missId;
	}

	public void setConnId(short connId) {
		this.connId = connId;
	}

	@Override
	public void setEnvNo(byte envNo) {
		this.envNo = envNo;
	}

	public void setMissId(short missId) {
		this.missId = missId;
	}

	@Override
	public ISession getSession() {
		return session;
	}

	@Override
	public void setSession(ISession session) {
		this.session = session;
	}

	@Override
	public String getBizDate() {
		return bizDate;
	}

	/**
	 * Throws StringIndexOutOfBoundsException for session names shorter than five characters.
	 */
	public String getPbu() {
		return session.getName().substring(0, 5);
	}

	@Override
	public int getQSize() {
		return qSize;
	}

	@Override
	public String getSuggestUpdVer() {
		return suggestUpdVer;
	}

	public boolean isConnecting() {
		return isConnecting;
	}

	@Override
	public byte[] getCookie() {
		return cookie;
	}

	@Override
	public void setCookie(byte[] cookie) {
		this.cookie = cookie;
	}

	/**
	 * Returns a new connector on every call, so each MD login starts from a fresh connection.
	 */
	@Override
	public IMDConnector getMDConnector() {
		return new MDConnector(session);
	}

	@Override
	public String getUsername() {
		return session.getName();
	}

	/**
	 * Returns null when there is no UD connector.
	 */
	@Override
	public Map<String,BeNetReqRspPairMsg> getPendingReqMap() {
		if(bnc==null) {
			return null;
		}
		return bnc.getPendingReqMap();
	}

	@Override
	public int getTimeout() {
		return timeout;
	}

	@Override
	public String getCsIP() {
		return csIP;
	}

	@Override
	public String getLocalIP() {
		return localIP;
	}


}
