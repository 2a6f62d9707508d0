/*
 * Sends trading requests for one controller over its CS host connection and manages that
 * connection's session: login with environment number, password and cookie, logout, password
 * change, reference-data and timetable download, heartbeats and read-timeout detection. Orders
 * flow from sendRequest through sendReqInQueue, which works through the resend queue and then the
 * request queue. From there they go to feedOrder, which picks sync or async mode from the current
 * trading phase, and then to submit, which resolves routing ids, encodes the request and hands it
 * to the connection. Locally detected rejections and negative host completion codes are published
 * as Response events on the shared chain rather than thrown; sync-mode codes surface as
 * BackendException and end the queue pass. The static periodPassedFlgs map and SPIN_LOCK are
 * shared by all instances, while checkCsConnection, heartbeat, reset and login share the timeout
 * fields of each instance.
 */
package sse.ngts.ezstep.plugin.app.ctrl.def;

import java.awt.Dialog;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

import sse.ngts.common.core.Version;
import sse.ngts.common.core.biz.IRecord;
import sse.ngts.common.core.biz.ngts.Response;
import sse.ngts.common.core.cookie.Cookie;
import sse.ngts.common.core.dispose.Disposable;
import sse.ngts.common.core.exception.TimeOutException;
import sse.ngts.common.core.framework.chain.ChainServiceImpl;
import sse.ngts.common.core.framework.chain.Event;
import sse.ngts.common.core.framework.chain.SimpleEvent;
import sse.ngts.common.core.internalmonitor.DumpPiece;
import sse.ngts.common.core.internalmonitor.InternalMonitorListener;
import sse.ngts.common.core.internalmonitor.InternalMonitorManager;
import sse.ngts.common.core.reff.ATPRefData;
import sse.ngts.common.core.reff.ExternalRefData;
import sse.ngts.common.core.util.HexUtils;
import sse.ngts.common.core.util.StringUtil;
import sse.ngts.common.core.util.TimeUtils;
import sse.ngts.common.core.util.ValidityUtil;
import sse.ngts.common.plugin.csconn.CsConnCfg;
import sse.ngts.common.plugin.csconn.CsConnContext;
import sse.ngts.common.plugin.csconn.ICsConnection;
import sse.ngts.common.plugin.csconn.exception.BackendException;
import sse.ngts.common.plugin.csconn.metadata.BcastSyncReqData;
import sse.ngts.common.plugin.csconn.metadata.BcastSyncRespData;
import sse.ngts.common.plugin.csconn.metadata.BeNetDataAdapter;
import sse.ngts.common.plugin.csconn.metadata.BeNetPkgData;
import sse.ngts.common.plugin.csconn.metadata.BePbuSubscribeAuthorizeData;
import sse.ngts.common.plugin.csconn.msg.BeNetMsgMgt;
import sse.ngts.common.plugin.csconn.msg.BeNetMsgReqRsp;
import sse.ngts.common.plugin.csconn.msg.BeNetReqRspPairMsg;
import sse.ngts.common.plugin.csconn.msg.LSBeNetMsgReqRsp;
import sse.ngts.common.plugin.csconn.msg.VSBeNetMsgReqRsp;
import sse.ngts.common.plugin.csconn.ref.GTSManager;
import sse.ngts.common.plugin.csconn.ref.RefManager;
import sse.ngts.common.plugin.csconn.ud.BeNetConnector;
import sse.ngts.common.plugin.csconn.ud.IUDConnector;
import sse.ngts.common.plugin.csconn.util.BeNetUtils;
import sse.ngts.common.plugin.parser.mapping.FieldMapping;
import sse.ngts.common.plugin.parser.mapping.MainMapElement;
import sse.ngts.common.plugin.view.UIManager;
import sse.ngts.common.plugin.view.ui.swing.dialog.EzDialogFactory;
import sse.ngts.ezstep.core.CustomLevel;
import sse.ngts.ezstep.core.EnvMgr;
import sse.ngts.ezstep.core.config.EzStepConfig;
import sse.ngts.ezstep.core.model.LogObject;
import sse.ngts.ezstep.core.model.PBU;
import sse.ngts.ezstep.core.model.entity.ReqResp;
import sse.ngts.ezstep.plugin.app.bcast.BcastStmManager;
import sse.ngts.ezstep.plugin.app.ctrl.core.Controller;
import sse.ngts.ezstep.plugin.app.ctrl.core.requester.AbstractRequester;
import sse.ngts.ezstep.plugin.app.util.AppUtils;
import sse.ngts.ezstep.plugin.parser.mapping.EzStepMainMapping;

/**
 * 与主控板交易逻辑对应的，与主机连接对应的的命令控制器
 * 
 */
public class DefaultRequester extends AbstractRequester implements InternalMonitorListener, Disposable {
    private static final Logger log = Logger.getLogger(DefaultRequester.class);
    /** 交易时段已过标志 */
    private static Map<String, Boolean> periodPassedFlgs = new ConcurrentHashMap<String, Boolean>();
    /**
     * Sentinel for both timeout timestamps meaning no silent-read check is open; checkCsConnection
     * compares timeOfConnTimeout against it to choose which step of the check to run.
     */
    private static final int DEFAULT_TIME = -1;

    /** 最后一秒等待开盘时的 sleep 时长 **/
    private static final long LAST_SECOND_SLEEP_TIME_NS = 100 * 1000L; // 100*1000 ns
    /**
     * Static, so every requester shares one lock: only one thread at a time busy-waits for the
     * trial phase in sendReqInQueue, and the others block until it releases.
     */
    private static final ReentrantLock SPIN_LOCK = new ReentrantLock();

    /**
     * Wall-clock time at which checkCsConnection first saw reads silent for 75% of the configured
     * timeout and sent a heartbeat; DEFAULT_TIME while no check is open.
     */
    private long timeOfConnTimeout = DEFAULT_TIME;
    /**
     * Connector last-read time captured together with timeOfConnTimeout; if the connector later
     * reports a different value, a message arrived and the open check is dropped.
     */
    private long timeOfLastMsgRcvd = DEFAULT_TIME;
    /**
     * Set by checkCsConnection when no read followed the heartbeat within the remaining quarter of
     * the timeout; cleared at the start of every check and by login, reset and closeCsSession.
     */
    private boolean isCsConnChannelTimeout = false;

    /**
     * Heartbeat entries waiting to be written as one log line; heartbeat offers to it without a
     * null check, so the constructor must create it through initHeartbeatLog before any heartbeat
     * runs.
     */
    private Queue<String> heartbeatLog = null;

    /**
     * 构造方法
     * 
     * @param controller
     *            控制器
     */
    public DefaultRequester(Controller controller) {
        // The heartbeat queue is created first; the platform stored on the shared CsConnContext is
        // later read by prepareGtsData and sendReqInQueue; the listener registration makes
        // outputDumpPiece reachable for dumps and is undone in dispose.
        super(controller);
        initHeartbeatLog();
        CsConnContext.getInstance().setPlatform(EnvMgr.getInstance().getUserContext().getPlatform());
        InternalMonitorManager.addListener(this);
    }


    /**
     * CS 登陆
     * 
     * @return 是否登陆成功
     */
    public boolean login() {
        // Only this method passes true to getCsConnection; every other method passes false and
        // returns, reports or throws when the connection is null.
        ICsConnection conn = getCsConnection(true);
        if(conn == null) {
            log.error("login failed: CsConnection is null");
            return false;
        }

        /** 重置连接超时状态 */
        isCsConnChannelTimeout = false;
        // Clearing both timestamps returns checkCsConnection to its first step, so silence
        // recorded on a previous session cannot flag the new one as timed out.
        timeOfConnTimeout = DEFAULT_TIME;
        timeOfLastMsgRcvd = DEFAULT_TIME;

        /** 设置envNo **/
        try {
            // Byte.parseByte accepts only -128 to 127, so a value such as 200 or a non-numeric
            // string ends in the NumberFormatException below, rethrown with the configured value;
            // connect is then never called.
            byte envNo = Byte.parseByte(EzStepConfig.getInstance().getEnvNo());
            conn.setEnvNo(envNo);
            log.info(getController().getName() + " start login ,EnvNo="+envNo);
        } catch(NumberFormatException e) {
            throw new NumberFormatException("环境号必须配置成数字， envNo="+EzStepConfig.getInstance().getEnvNo() );
        }

        /** 设置Gts 时间间隔 **/
        CsConnCfg.getInstance().setGtsReqInterval(EzStepConfig.getInstance().getGtsInqInterval());
        // These settings go into the CsConnCfg singleton, so every later reader of that instance
        // sees them, not only this controller's connection.
        CsConnCfg.getInstance().setSyncTimeout(EzStepConfig.getInstance().getSyncReqTimeout());
        CsConnCfg.getInstance().setResendInterval(EzStepConfig.getInstance().getResendInterval());
        CsConnCfg.getInstance().setBrdcastBatchSize(EzStepConfig.getInstance().getBcastBatchSize());
        conn.setRetryTimes(getController().getPbu().getPbuConfig().getWanRetry());

        /** 设置校验码、密码、ip等 **/
        conn.setPassword(getController().getPbu().getPbuConfig().getPassword());
        String[][] links = getController().getPbu().getPbuConfig().getCSIPLinks();
        int[] timeout = getController().getPbu().getPbuConfig().getCSTimeouts();

        Cookie.setCookieKept(EzStepConfig.getInstance().getCookieKept());
        Cookie.setCookieDir(EzStepConfig.getInstance().getCookieDir());
        // The cookie is read by controller name after the kept flag and directory are set, and is
        // passed to connect together with the application id derived from the member id.
        byte[] ck = Cookie.readCookie(getController().getName());
        log.info(getController().getName() + " Cookie="+HexUtils.byteArrayToHex(ck));
        String appId = AppUtils.getApplId(getController().getPbu().getMemberId());
        log.info(getController().getName() + " ApplId="+appId);

        String appVersion = AppUtils.feVersion2V2ApplId(Version.getInstance().getFEVersion());

        // links and timeout come from the PBU config; the result of connect is what login returns,
        // whatever the update check below finds.
        boolean result = conn.connect(links, timeout, ck, appId);

        if(result) {
            String suggestUpdVer = conn.getSuggestUpdVer();
            if(!ValidityUtil.isValid(suggestUpdVer)) {
                log.warn(getController().getName() + " Update VersionInfo Null or Empty");
            }
            else {
                // 只有以9开头的才是v2版本的升级信息
                if(!suggestUpdVer.startsWith("9")) {
                    log.info("Current platform is not providing v2 update-info[" + suggestUpdVer
                            + "], no update suggestion pop-up/check.");
                }
                else {
                    // Plain String.compareTo compares character by character: for equal-length
                    // strings such as 9010 and 9100 the local one sorts lower and the notice is
                    // raised; strings of different length are not compared numerically.
                    if(appVersion.compareTo(suggestUpdVer) < 0) {
                        String msgVsnHtml = AppUtils.getUpdateMsgHtml(AppUtils.v2ApplId2FeVersion(suggestUpdVer));
                        String msgVsn = AppUtils.getUpdateMsg(Version.getInstance().getFEVersion(), AppUtils.v2ApplId2FeVersion(suggestUpdVer));

                        // The modeless dialog is shown only when the startup mode equals 1; the
                        // log event below is fired in every mode.
                        if(1 == EnvMgr.getInstance().getUserContext().getStartupMode()) {
                            EzDialogFactory.createSimpleDialog(UIManager.getInstance().getFrame(), "升级提示", msgVsnHtml,
                                    Dialog.ModalityType.MODELESS);
                        }

                        Map<String, Object> data = new HashMap<String, Object>();
                        data.put("type", LogObject.Type.INFO);
                        // The event carries the plain-text notice with an INFO type in its data
                        // map; the HTML text is used only for the dialog.
                        Event event = new SimpleEvent(200001111, data, getController().getName(), msgVsn);

                        ChainServiceImpl.getInstance().getChain().fireEvent(event);
                    }
                }

            }
        }
        return result;
    }


    /**
     * CS 退出
     */
    public void logout() {
        // Nothing happens without a connection or UD connector; the cookie is cleared on the
        // connection before anything is sent.
        ICsConnection conn = getCsConnection(false);
        if(conn != null && conn.getUDConnector() != null) {
            /** 退出session */
            BeNetPkgData bnpd = null;
            conn.setCookie(null);
            if(conn.isConnected()) {
                try {
                    // Submitted with the last flag false; any exception is only logged so that the
                    // connector is still flushed and closed below.
                    final BeNetReqRspPairMsg bnprrm = conn.submit((short) 0, (short) 0, (short) 114, 0l, new byte[] {}, false);
                    if(bnprrm != null) {
                        bnpd = bnprrm.getResponse();
                    }
                } catch(Exception e) {
                    log.warn("", e);
                }

                if(bnpd != null) {
                    log.debug(getController().getName() + " logout ComplCod: " + bnpd.getData());
                }
            }

            /** 关闭连接 */
            conn.getUDConnector().sendPackage(); // 先发出包中的登出请求
            // close runs whether or not the connection was still connected when logout started.
            conn.close();

        }
    }

    /**
     * 提交交易请求，完成rid、setId、isix的映射
     * 
     * @param req
     *            订单
     * @return 提交是否成功 true 为提交成功， false为提交失败
     */
    public boolean submit(ReqResp req) throws Exception {
        // Resolves rid and isix as strings from ATPRefData and setId directly, encodes the
        // request, then submits it. Each local failure (missing route 4012, unparsable rid 4011 or
        // isix 4010, encoding 1103) fires a Response event with that code and returns true, so
        // sendReqInQueue removes the order instead of retrying it. false is returned only when a
        // sync submit yields no pair or no response, which leaves the order at the head of its
        // queue.
        if(req == null) {
            return false;
        }

        // 得到rid
        short rid = 0;
        try {
            String ridStr = ATPRefData.getInstance().getRID(req.getSecurityID(), req.getReqID());
            if(null == ridStr) {
                // 4012: 交易标的在路由表中不存在
                Response response = new Response(4012, null, req.getId(), null, true);
                if(response != null) {
                    Event event = new SimpleEvent(100000017, response, getController().getName(), null);
                    ChainServiceImpl.getInstance().getChain().fireEvent(event);
                }
                return true;
            }
            // Short.valueOf throws NumberFormatException both for non-digits and for values
            // outside -32768 to 32767, and both cases take the 4011 branch; surrounding spaces are
            // trimmed first.
            rid = Short.valueOf(ridStr.trim());
        } catch(NumberFormatException e) {
            log.error(getController().getName() + " parse RID has NumberFormatException , reqNum= " + req.getId() + "["
                    + req.getSecurityID() + "/" + req.getReqID() + "]", e);
            // 4011: 无法解析 RID
            Response response = new Response(4011, null, req.getId(), null, true);
            if(response != null) {
                Event event = new SimpleEvent(100000017, response, getController().getName(), null);
                ChainServiceImpl.getInstance().getChain().fireEvent(event);
            }
            return true;
        }

        // 得到setid
        short setId = ATPRefData.getInstance().getSetId(req.getSecurityID(), req.getReqID());

        // 得到isix
        short isix = 0;
        try {
            String isixStr = ATPRefData.getInstance().getIsix(req.getSecurityID(), req.getReqID());
            if(null == isixStr) {
                // 4012: 交易标的在路由表中不存在
                Response response = new Response(4012, null, req.getId(), null, true);
                if(response != null) {
                    Event event = new SimpleEvent(100000017, response, getController().getName(), null);
                    ChainServiceImpl.getInstance().getChain().fireEvent(event);
                }
                return true;
            }
            // Unlike rid, isix is parsed as an int without trimming and narrowed by the cast, so a
            // value such as 40000 becomes -25536 instead of failing.
            isix = (short) Integer.parseInt(isixStr);
        } catch(NumberFormatException e) {
            log.error(getController().getName() + " parse RID has NumberFormatException , reqNum= " + req.getId() + "["
                    + req.getSecurityID() + "/" + req.getReqID() + "]", e);
            // 4010: 无法解析 isix
            Response response = new Response(4010, null, req.getId(), null, true);
            if(response != null) {
                Event event = new SimpleEvent(100000017, response, getController().getName(), null);
                ChainServiceImpl.getInstance().getChain().fireEvent(event);
            }
            return true;
        }

        /** 组装BeNetMsg **/
        byte[] reqData = AppUtils.encodeReq(req);

        if(null == reqData) {
            log.error(getController().getName() + " unable to encode req " + req);
            // 1103 (Failed to encode the request)
            Response response = new Response(1103, null, req.getId(), null, true);
            if(response != null) {
                Event event = new SimpleEvent(100000017, response, getController().getName(), null);
                ChainServiceImpl.getInstance().getChain().fireEvent(event);
            }
            return true;
        }

        /** 提交 **/
        BeNetReqRspPairMsg bnrrpm = null;
        // Read once so the submit call and the async check below agree on the mode.
        boolean tempIsSync = isSync();
        try {
            bnrrpm = submitToCsConnection(setId, isix, rid, req, reqData, tempIsSync);
        } catch(TimeOutException e) {
            log.error(getController().getName() + " submit order timeout, reqNum=" + req.getId(), e);
            // Rethrown with the controller name; sendReqInQueue ends its pass on any exception
            // from here, leaving the order at the head of its queue and in the pending map.
            throw new TimeOutException(getController().getName() + " timeout, reqNum=" + req.getId(), e);
        }

        /**
         * 异步提交，直接返回
         **/
        if(false == tempIsSync) {
            // In async mode the host result is not awaited, so true here only means the request
            // was handed to the connection.
            return true;
        }
        if(null == bnrrpm) {
            log.warn(getController().getName() + " bnrrpm null");
            return false;
        }
        if(bnrrpm.getResponse() == null) {
            log.warn(getController().getName() + " Response null");
            return false;
        }
        // 处理主机结果码
        int complCode = BeNetUtils.getComplCode(bnrrpm.getResponse());
        // A negative completion code becomes the Response code itself, e.g. -5 gives Response(-5,
        // ...), and true marks the order as consumed.
        if(complCode < 0) {
            // 首先筛选出comcode存在异常的 不做后续动作
            log.debug(getController().getName() + "invalid BeNetReqRspPairMsg (complCode error)" + bnrrpm);
            Response response = new Response(complCode, null, req.getId(), null, true);
            if(response != null) {
                Event event = new SimpleEvent(100000017, response, getController().getName(), null);
                ChainServiceImpl.getInstance().getChain().fireEvent(event);
            }
            return true;
        }
        // Every non-negative completion code first publishes the whole request/response pair; the
        // switch then decides whether the sync attempt failed.
        Event event = new SimpleEvent(100000007, bnrrpm, getController().getName(), null);
        ChainServiceImpl.getInstance().getChain().fireEvent(event);

        switch(complCode) {
        case 507:
        case 508:
        case 10008:
        case 10756:
        case 13300:
        case 13306:
        case 13312:
            // These codes are thrown as BackendException; sendReqInQueue logs them with their code
            // and ends the pass, leaving the order at the head of its queue.
            throw new BackendException(getController().getName() + " reqNum=" + req.getId() + " sync error", complCode);
        case 11246:
            // 11246 (Failed to do the trade in sync mode).
            throw new BackendException(getController().getName() + " reqNum=" + req.getId() + " sync mode", complCode);
        default:
            /** 设置该时间段已经无法进入交易 **/
            int tradePeriodNum = GTSManager.getInstance().getGtsData().getPassedMaxTradePeriodNumByMs();
            for(int j = 0; j <= tradePeriodNum; j++) {
                periodPassedFlgs.put(setId + "/" + j, true);
            }
            // 将setter 状态改变
            getController().getRequester().setSync(false, 50);
            return true;
        }
    }

    /**
     * 提交交易请求到CS Connection
     * 
     * @param setId
     * @param isix
     * @param rid
     * @param req
     * @param reqData
     * @param isSync
     * @return
     */
    protected BeNetReqRspPairMsg submitToCsConnection(short setId, short isix, short rid, ReqResp req, byte[] reqData, boolean isSync) throws Exception {
        // Returns null when either argument is null or there is no connection; submit turns that
        // into false in sync mode and ignores it in async mode. The request id becomes the long
        // message key and the connection's own timeout is used.
        if((req != null) && (reqData != null)) {
            ICsConnection conn = getCsConnection(false);
            if(conn == null) {
                log.error("submitToCsConnection failed: CsConnection is null");
                return null;
            }
            return conn.submit(setId, isix, rid, req.getId().longValue(), null, reqData, isSync, conn.getTimeout());
        }
        return null;
    }

    /**
     * 获取主机数据
     * 
     * @return 获取数据是否成功 true 为成功， false 为失败
     */
    public boolean prepareDataFromHost() {
        // 获取参考数据
        if(!prepareRefData()) {
            // Reference data is fetched first; a failure here skips the timetable request.
            return false;
        }
        // 获取全局时间表
        if(!prepareGtsData()) {
            return false;
        }

        return true;
    }

    /**
     * 获取参考数据
     * 
     * @return
     */
    protected boolean prepareRefData() {
        // Fires the INQ_REF status event, sets the business date from the connection before init
        // and fetch, and reports the outcome as a HOST_ERROR or INFO log event on the chain.
        ICsConnection conn = getCsConnection(false);
        if(conn == null) {
            log.error("prepareDataFromHost failed: CsConnection is null");
            return false;
        }
        // 获取参考数据
        EzStepConfig bc = EzStepConfig.getInstance();
        Event event = new SimpleEvent(200000011, PBU.Work.INQ_REF, getController().getName(), null);
        ChainServiceImpl.getInstance().getChain().fireEvent(event);

        RefManager.getInstance().setTradeDate(conn.getBizDate());
        RefManager.getInstance().init(conn, bc.getReffRetryTimes());
        boolean result = RefManager.getInstance().fetchRefData(getController().getName(), EzStepConfig.getInstance().getSpecialTimeout());
        if(!result) {
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("type", LogObject.Type.HOST_ERROR);
            event = new SimpleEvent(200001111, data, getController().getName(), "获取参考数据失败");
            ChainServiceImpl.getInstance().getChain().fireEvent(event);
            return false;
        }

        Map<String, Object> data = new HashMap<String, Object>();
        data.put("type", LogObject.Type.INFO);
        event = new SimpleEvent(200001111, data, getController().getName(), "获取参考数据成功");
        ChainServiceImpl.getInstance().getChain().fireEvent(event);

        return true;
    }

    /**
     * 获取全局时间表
     * 
     * @return
     */
    protected boolean prepareGtsData() {
        // Timetable parameters are set on the shared GTS data before the request: trial length
        // 2000, ending length from config, and the configured trial lead only on platform 1, zero
        // otherwise.
        ICsConnection conn = getCsConnection(false);
        if(conn == null) {
            log.error("prepareDataFromHost failed: CsConnection is null");
            return false;
        }
        GTSManager.getInstance().getGtsData().setTrialPeriodLength(2000);
        GTSManager.getInstance().getGtsData().setEndingPeriodLength(EzStepConfig.getInstance().getEndingPeriodLength());
        if(CsConnContext.getInstance().getPlatform() == 1) {
            GTSManager.getInstance().getGtsData().setTrialAhead(EzStepConfig.getInstance().getAtpTrialAhead());
        }
        else {
            GTSManager.getInstance().getGtsData().setTrialAhead(0);
        }
        Event event = new SimpleEvent(200000011, PBU.Work.INQ_GTS, getController().getName(), null);
        ChainServiceImpl.getInstance().getChain().fireEvent(event);

        log.info(getController().getName() + " 开始获取全局时间表");
        MainMapElement mmeGTS = EzStepMainMapping.getInstance().searchMainMapElementByFuncKey("GTS");
        byte[] gtsReqData = null;

        // The anonymous record returns null for every field and supplies only the controller name
        // as session id, so the request bytes come from the GTS mapping alone.
        gtsReqData = FieldMapping.getInstance().toValuesBytes(mmeGTS, new IRecord() {

            public void setField(String fieldName, Object value) {}

            public Object getField(final String name) {
                return null;
            }

            public String getSessionId() {
                return getController().getName();
            }
        });
        GTSManager.getInstance().init(getCsConnection(false));

        // The request goes to the configured default route set; on success the phase start and end
        // are copied into ExternalRefData.
        boolean result = GTSManager.getInstance().requireGTS(getController().getName(), EzStepConfig.getInstance().getDefaultHromRoutSet(), gtsReqData);
   
        if(!result) {
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("type", LogObject.Type.HOST_ERROR);
            event = new SimpleEvent(200001111, data, getController().getName(), "获取全局时间表失败");
            ChainServiceImpl.getInstance().getChain().fireEvent(event);
            return false;
        }
        else {
            ExternalRefData.getInstance().addGTSRecord(GTSManager.getInstance().getGtsData().getPhaseStart(),
                    GTSManager.getInstance().getGtsData().getPhaseEnd());

            log.info(getController().getName() + " 获取全局时间表成功");
        }
        return true;
    }

    /**
     * 重置CS相关的状态标志和心跳日志
     */
    public void reset() {
        /** 清除reader对CS层面的状态 **/
        isCsConnChannelTimeout = false;
        // Puts the CS state back to its starting values: no open timeout check, empty heartbeat
        // queue, sync mode with interval 50, and this controller's broadcast busy flag cleared.
        timeOfConnTimeout = DEFAULT_TIME;
        timeOfLastMsgRcvd = DEFAULT_TIME;
        initHeartbeatLog();
        setSync(true, 50);
        BcastStmManager.getInstance().setBusyFlg(getController().getName(), false);
    }

    /**
     * 改变口令
     * 
     * @param oldPwd
     *            旧口令
     * @param newPwd
     *            新口令
     * @return
     */
    public boolean changePassword(final String oldPwd, final String newPwd) {
        // Both passwords must pass ValidityUtil.isValid and the connection must be up; otherwise
        // an event with null data is fired and false returned without contacting the host.
        if(!(ValidityUtil.isValid(oldPwd) && (ValidityUtil.isValid(newPwd)))) {
            log.debug("old Password == null || new Password)== null");
            Event event = new SimpleEvent(200001105, null, getController().getName(), new StringBuilder().append(getController().getName()).append("修改口令失败:")
                    .append("old Password == null || new Password)== null").toString());
            ChainServiceImpl.getInstance().getChain().fireEvent(event);

            return false;
        }

        int complCode = 1;
        ICsConnection conn = getCsConnection(false);
        if(conn == null || conn.getUDConnector() == null || !conn.isConnected()) {
             Event event = new SimpleEvent(200001105, null, getController().getName(), new StringBuilder().
             append(getController().getName()).append("修改口令失败:").append("invalid csconn").toString());
             ChainServiceImpl.getInstance().getChain().fireEvent(event);

            return false;
        }

        byte[] sessionId = getController().getName().getBytes();
        byte[] oldPasswd = oldPwd.getBytes();
        byte[] newPasswd = newPwd.getBytes();
        // Fixed 27-byte request padded with spaces (0x20): old password from offset 0, new
        // password from 8, controller name from 16, each converted with the platform default
        // charset; bytes after each copied value keep the padding.
        byte[] req = new byte[27];
        Arrays.fill(req, (byte) 0x20);
        System.arraycopy(oldPasswd, 0, req, 0, oldPasswd.length);
        System.arraycopy(newPasswd, 0, req, 8, newPasswd.length);
        System.arraycopy(sessionId, 0, req, 16, sessionId.length);

        VSBeNetMsgReqRsp rspData = null;
        try {
            // Sent synchronously with the sync timeout; a null pair fails on getResponse and, like
            // a null response, lands in the Throwable branch with the generic message, while a
            // timeout gets its own message.
            rspData = (VSBeNetMsgReqRsp) conn.submit((short) 0, (short) 0, (short) 115, 0L, req, true, CsConnCfg.getInstance().getSyncTimeout())
                    .getResponse();
            if(rspData == null) {
                throw new Exception("no response");
            }

        } catch(TimeOutException toe) {
            // 提供更友好的提示给用户，并且将提示写入chainLog
            log.error("change password failed: ", toe);
            Event event = new SimpleEvent(200001105, null, getController().getName(), getController().getName() + "口令修改超时导致失败");
            ChainServiceImpl.getInstance().getChain().fireEvent(event);
            return false;
        } catch(Throwable t) {
            log.error("change password failed: ", t);
            Event event = new SimpleEvent(200001105, null, getController().getName(), getController().getName() + "修改口令失败");
            ChainServiceImpl.getInstance().getChain().fireEvent(event);
            return false;
        }
        // Codes 10004 and 13408 are reported with data 4003 and all others with 1015; the text
        // carries the host code.
        if(!rspData.isSuccessful()) {
            complCode = rspData.getComplCod();
            Event event = null;
            // 10004、13408 以 4003 通知，其余以 1015 通知
            if(10004 == complCode || 13408 == complCode) {
                event = new SimpleEvent(200001105, 4003,
                        getController().getName(),
                        getController().getName() + "修改口令失败:" + complCode);

            }
            else {
                event = new SimpleEvent(200001105, 1015,
                        getController().getName(),
                        getController().getName() +  "修改口令失败:" + complCode);

            }
            ChainServiceImpl.getInstance().getChain().fireEvent(event);
            return false;
        }

        // 发布新口令
        Event event = new SimpleEvent(200001106, newPwd, getController().getName(), null);
        // Reached only after the host reported success, so the new password is never published
        // after a failed change.
        ChainServiceImpl.getInstance().getChain().fireEvent(event);

        // 写入log
        event = new SimpleEvent(200001105, null, getController().getName(), getController().getName() + "修改口令成功,请牢记新口令");
        ChainServiceImpl.getInstance().getChain().fireEvent(event);

        return true;
    }

    /**
     * 按交易阶段提交 喂单（与主控版的状态相关）
     * 
     * @param req
     *            交易
     */
    private boolean feedOrder(ReqResp req) throws Exception {
        // Chooses the submit mode from the current trading phase and then calls submit. In phase 1
        // the mode stays async only when this setId's current period is marked passed and the
        // requester is already async; a missing flag or a negative period number counts as not
        // passed. Phase 2 keeps the current mode, phase 4 forces sync, and any other phase forces
        // sync and throws InvalidPhaseException.
        if(req == null) {
            return false;
        }
        int phase = GTSManager.getInstance().getGtsData().getTradingPhase();
        switch(phase) {
        case 1:
            int phaseNum = GTSManager.getInstance().getGtsData().getTradePeriodNum();
            // phaseNum < 0 时视为该时段未过
            Boolean passed = false;
            if(phaseNum >= 0) {
                short setId = ATPRefData.getInstance().getSetId(req.getSecurityID(), req.getReqID());
                passed = periodPassedFlgs.get(setId + "/" + phaseNum);
                passed = (passed == null) ? false : passed;
            }
            // Example: flag true with isSync false gives async with interval 50; flag false gives
            // sync with getWaitPeriodInterval().
            boolean syncFlg = (false == passed) || isSync();
            int syncInterval = syncFlg ? getWaitPeriodInterval() : 50;
            setSync(syncFlg, syncInterval);
            return submit(req);
        case 2:
            return submit(req);
        case 4:
            setSync(true, 50);
            return submit(req);
        default:
            setSync(true, 50);
            // sendReqInQueue catches this and ends the pass; the order stays queued and in the
            // pending map.
            throw new InvalidPhaseException();
        }
    }

    /**
     * Private marker thrown only by feedOrder to tell sendReqInQueue that the current phase does
     * not allow submitting.
     */
    private class InvalidPhaseException extends Exception {

        private static final long serialVersionUID = 1L;

    }

    /**
     * 发送请求
     */
    public void sendRequest() {
        // 优先发送重发列表
        sendReqInQueue(getController().getPendingResendOrds(), false);
        // 再发送请求队列
        sendReqInQueue(getController().getRequestQueue(), true);
    }

    /**
     * 发送请求列表中的请求
     * 
     * @param queue
     * @param checkQualification
     */
    private void sendReqInQueue(Queue<ReqResp> queue, boolean checkQualification) {
        // Processes at most as many orders as the queue held on entry, always peeking the head and
        // polling it only when feedOrder returns true; a false result leaves the same order to be
        // tried on the next iteration. sendRequest passes false for the resend queue and true for
        // the request queue.
        if((queue != null) && (queue.size() > 0)) {
            boolean success = false;
            ReqResp ord = null;
            int count = queue.size();
            for(int i = 0; i < count; i++) {
                success = false;
                ord = null;
                // On platform 1 during the last second before the trial phase, the lock holder
                // polls the timetable every 100 microseconds until the phase becomes 1, 2, 4 or 5
                // or the last second ends; if the phase is already one of those it only logs.
                if(CsConnContext.getInstance().getPlatform() == 1
                        && GTSManager.getInstance().getGtsData().isLastSecondBeforeTrial()) {
                    SPIN_LOCK.lock();
                    try {
                        int currentPhase = GTSManager.getInstance().getGtsData().getTradingPhase();
                        log.debug("wait open door in last second");
                        if(currentPhase != 2 && currentPhase != 1
                                && currentPhase != 4
                                && currentPhase != 5) {

                            while(GTSManager.getInstance().getGtsData().isLastSecondBeforeTrial()) {
                                int newPhase = GTSManager.getInstance().getGtsData().refreshTradingPhase();
                                // 防止最后一秒停止，看不到开盘
                                GTSManager.getInstance().getGtsData().refreshTradePeriodNumByMs();
                                if(newPhase == 2
                                        || newPhase == 1
                                        || newPhase == 4
                                        || newPhase == 5) {
                                    log.info("ready to send order, " + TimeUtils.getHostTime());
                                    break;
                                }
                                AppUtils.sleepOfNano(LAST_SECOND_SLEEP_TIME_NS);
                            }
                        }
                        else {
                            log.debug("currentPhase is " + currentPhase + ", " + TimeUtils.getHostTime());
                        }
                    } finally {
                        SPIN_LOCK.unlock();
                    }
                }
                // 非交易阶段不发送
                if(false == GTSManager.getInstance().getGtsData().isTradingPhase()) {
                    // Stops the whole pass outside trading phases, leaving the remaining orders
                    // queued.
                    break;
                }
                // 重发队列不检查发送资格
                if(true == checkQualification && (false == qualifyForFeeding())) {
                    // Only the request queue is throttled: when replies pending on the connection
                    // have reached its queue size, the pass stops and the pending count is logged
                    // at the custom level.
                    log.log(CustomLevel.CUSTOM_LEVEL, "prqs : " + ((getCsConnection(false) == null) ? "" : getCsConnection(false).getPendingReqMap().size()));
                    break;
                }
                // The order is put in the controller's pending map by id before feedOrder runs, so
                // it stays there when submission fails or throws; putting the same id again
                // replaces the entry.
                ord = queue.peek();
                if(ord == null) {
                    break;
                }
                try {
                    /**
                     * 按顺序存入pending list，等待主机回应
                     */
                    getController().getPendingOrds().put(ord.getId(), ord);
                    // feedOrder成功只是成功发送，并不表示成功
                    success = feedOrder(ord);
                    ICsConnection conn = getCsConnection(false);
                    log.debug("feedOrder reqNum=" + ord.getId() + ",qualifyForFeeding=" + qualifyForFeeding()
                            + ",Pending=" + ((conn == null) ? "" : conn.getPendingReqMap().size())
                            + ",checkQualification=" + checkQualification + ",success=" + success);

                    // Orders whose id is a multiple of 100, e.g. 300, are logged at the custom
                    // level with the pending-request count.
                    if(ord.getId().longValue() % 100 == 0) {
                        log.log(CustomLevel.CUSTOM_LEVEL, "fd " + ord.getId() + ", pdg " + getCsConnection(false).getPendingReqMap().size());
                    }
                    if(success) {
                        queue.poll();
                    }
                } catch(InvalidPhaseException ipe) {
                    // Each exception ends the current queue pass without polling the order;
                    // sendRequest still goes on to the request queue after the resend queue
                    // returns.
                    return;
                } catch(BackendException e) {
                    // 11246 ends the pass without an error log; every other backend code is logged
                    // with its code.
                    if(e.getCode() != 11246) {
                        log.error(getController().getName() + " feedOrder failed, compl code=" + e.getCode() + ","
                                + e.getMessage(), e);
                    }
                    return;
                } catch(Exception e) {
                    log.error(getController().getName() + " feedOrder failed, " + e.getMessage(), e);
                    return;
                }
            }
        }
    }

    /**
     * 是否适合发送报盘请求 根据当前的接收队列进行判断
     * 
     * @return 是否适合发送报盘请求
     */
    private boolean qualifyForFeeding() {
        // True only when connected and the number of requests awaiting a reply is below the
        // connection's queue size, e.g. 9 pending with a size of 10 allows one more.
        if(getCsConnection(false) == null) {
            return false;
        }
        if(!getCsConnection(false).isConnected()) {
            return false;
        }
        int pendingForResp = getCsConnection(false).getPendingReqMap().size();
        return pendingForResp < getCsConnection(false).getQSize();
    }

    /**
     * 发送心跳包
     */
    public void heartbeat() {
        // Without a usable connection only a timestamped note is queued and no dump is attempted.
        // Otherwise a management message with slot 65535 is sent directly, and the last read, last
        // write and current times are queued.
        ICsConnection conn = getCsConnection(false);
        String txt = null;
        if(conn == null || conn.getUDConnector() == null || !conn.isConnected()) {
            txt = "(invalid csconn at " + TimeUtils.getTimeText(System.currentTimeMillis()) + ")";
            log.debug(txt);
            heartbeatLog.offer(txt);
            return;
        }
        BeNetDataAdapter ud = new BeNetDataAdapter(0);
        BeNetMsgMgt bnmReq = new BeNetMsgMgt("9C1_15", ud);
        bnmReq.setEnvNo(conn.getEnvNo());
        bnmReq.setMissId(conn.getMissId());
        bnmReq.setDwSltNo(65535);

        conn.sendDirectly(bnmReq);

        txt = "(" + TimeUtils.getTimeText(conn.getUDConnector().getLastReadTime()) + "/"
                + TimeUtils.getTimeText(conn.getUDConnector().getLastWriteTime()) + "/ "
                + TimeUtils.getTimeText(System.currentTimeMillis()) + ")";
        log.debug("heartbeat:" + txt);
        heartbeatLog.offer(txt);

        // Dumps when the queue length is an exact multiple of the configured items per line, e.g.
        // every fifth entry when it is 5; notes queued for an invalid connection count toward this
        // length too.
        if((heartbeatLog.size() % EzStepConfig.getInstance().getHeartbeatItemsPerLine()) == 0) {
            dumpHeartbeatLog();
        }
    }

    /**
     * 写心跳包日志
     */
    public void dumpHeartbeatLog() {
        // Drains every queued entry into one log line in arrival order, then clears the queue
        // again through initHeartbeatLog.
        StringBuffer sb = new StringBuffer();
        sb.append(getController().getName() + " send heartbeat[");
        while(heartbeatLog != null && !heartbeatLog.isEmpty()) {
            sb.append(heartbeatLog.poll());
        }
        sb.append("]");
        log.info(sb.toString());
        initHeartbeatLog();
    }

    /**
     * Creates the concurrent queue on first use and empties it on every call, so reset and
     * dumpHeartbeatLog keep reusing the same instance.
     */
    private void initHeartbeatLog() {
        if(heartbeatLog == null) {
            heartbeatLog = new ConcurrentLinkedQueue<String>();
        }
        heartbeatLog.clear();
    }

    /**
     * 查询现在最新的广播数据序号
     * 
     * @param pbu
     * @param setId
     * @return
     */
    public BcastSyncRespData fetchLatestBcastSeqNo(String pbu, short setId, String bcastType) throws Exception {
        // setId is turned into a four-character market code: shorter values are left-padded with
        // zeros (12 becomes 0012) and longer ones keep their last four characters (12345 becomes
        // 2345).
        String market = setId + "";
        if(market.length() != 4) {
            for(int i = market.length(); i < 4; i++) {
                market = "0" + market;
            }
            market = market.substring(market.length() - 4);
        }
        ICsConnection conn = getCsConnection(false);
        if(conn == null) {
            log.error("fetchLatestBcastSeqNo failed: CsConnection is null");
            return null;
        }
        BcastSyncReqData bsrd = new BcastSyncReqData(pbu, market, "A", (byte) 35, (byte) 83);
        BeNetMsgReqRsp bnmReq = new BeNetMsgReqRsp("3ROBSY", bsrd, true);
        bnmReq.setPbu(pbu);
        bnmReq.setMkt(CsConnCfg.getInstance().getShareType());
        bnmReq.setEnvNo(conn.getEnvNo());
        bnmReq.setMissId(conn.getMissId());
        bnmReq.setWstnId((short) 10003);
        bnmReq.setConnId(conn.getConnId());
        bnmReq.setSetId(setId);

        // The wait is the larger of the configured sync timeout and the connector timeout, e.g.
        // 3000 and 5000 give 5000.
        BeNetMsgReqRsp bnmrr = (BeNetMsgReqRsp) ((BeNetConnector) conn.getUDConnector()).send(bnmReq,
                                        Math.max(CsConnCfg.getInstance().getSyncTimeout(),
                                        conn.getUDConnector().getTimeout())).getResponse();

        // Only a successful response with completion code 1 and BcastSyncRespData data yields a
        // result; a successful response failing those checks returns null without logging.
        if(bnmrr != null && bnmrr.isSuccessful()) {
            if(bnmrr.getComplCod() == 1
                    && (bnmrr.getData() instanceof BcastSyncRespData)) {
                return (BcastSyncRespData) bnmrr.getData();
            }
        }
        else {
            log.error(getController().getName() + " Invalid response for SET[" + setId + "] while fetchLatestBcastSeqNo: " + bnmrr);
        }
        return null;
    }

    /**
     * 检查CS Connection
     */
    public void checkCsConnection() {
        // crt <= 0 时不做检查
        int crt = EzStepConfig.getInstance().getCsRdrTimeOut();
        // Disabled when the configured timeout is zero or negative. Otherwise the check runs in
        // two steps, e.g. for 4000 ms: after 3000 ms without a read a heartbeat is sent and the
        // time noted; if the last read time is still unchanged 1000 ms after that, the connection
        // is flagged as timed out, and any new read clears the noted state.
        if(crt <= 0) {
            return;
        }
        // Cleared on every run, so the flag reflects only this check; a timed-out state keeps
        // timeOfConnTimeout set, so later calls flag it again until a read arrives or login or
        // reset clears it.
        isCsConnChannelTimeout = false;
        ICsConnection conn = getCsConnection(false);
        if(conn == null) {
            log.error("checkCsConnection failed: CsConnection is null");
            return;
        }
        IUDConnector bnc = conn.getUDConnector();
        // The cast truncates, e.g. 1001 gives 750 and a second step of 251.
        int crtPart1 = (int) (crt * 0.75);

        if(timeOfConnTimeout == DEFAULT_TIME) {
            if((TimeUtils.timeout(bnc.getLastReadTime(), crtPart1))) {
                // Send Heartbeat
                log.info(getController().getName() + " " + crtPart1 + "/" + crt + " ms timeout");
                timeOfConnTimeout = System.currentTimeMillis();
                timeOfLastMsgRcvd = bnc.getLastReadTime();
                heartbeat(); // 发送心跳包
            }
        }
        else {
            if(timeOfLastMsgRcvd == bnc.getLastReadTime()) {
                int crtPart2 = crt - crtPart1;
                if(TimeUtils.timeout(timeOfConnTimeout, crtPart2)) {
                    // Close Reader Channel
                    log.info(getController().getName() + "CS Connection has timeout : " + crt + " ms");
                    isCsConnChannelTimeout = true;
                }
            }
            else {
                timeOfConnTimeout = DEFAULT_TIME;
                timeOfLastMsgRcvd = DEFAULT_TIME;
            }
        }
    }

    /**
     * 关闭CS会话
     */
    public void closeCsSession() {
        // The timeout flag is cleared before the connector closes the session, so
        // isCsConnectionTimeout reports false afterwards.
        ICsConnection conn = getCsConnection(false);
        if(conn == null) {
            log.error("closeCsSession failed: CsConnection is null");
            return;
        }
        IUDConnector bnc = conn.getUDConnector();
        log.warn(getController().getName() + " close session");
        isCsConnChannelTimeout = false;
        bnc.closeSession();
    }

    /**
     * 是否正处于CS连接超时的状态
     * 
     * @return
     */
    public boolean isCsConnectionTimeout() {
        // Reflects only the latest checkCsConnection run or the last clearing by login, reset or
        // closeCsSession.
        return isCsConnChannelTimeout;
    }

    /**
     * Collects sync mode, wait interval, pending-request count and keys, feeding eligibility and
     * trading-phase state under keys prefixed with the controller name and this class's simple
     * name; the pending entries are added only when the connection and its map exist.
     */
    public DumpPiece outputDumpPiece() {
        String prex = getController().getName() + "-" + this.getClass().getSimpleName() + "-";
        DumpPiece dp = new DumpPiece();
        dp.putProperty(prex + "isSync", isSync());
        dp.putProperty(prex + "WaitPeriodIntervalForSync", getWaitPeriodInterval());
        if(getCsConnection(false) != null && getCsConnection(false).getPendingReqMap() != null) {
            dp.putProperty(prex + "PendingReqMap.Size", getCsConnection(false).getPendingReqMap().size());
            dp.putProperty(prex + "PendingReqMap", getCsConnection(false).getPendingReqMap().keySet());
        }
        dp.putProperty(prex + "qualifyForFeeding", qualifyForFeeding());
        dp.putProperty(prex + "isTradingPhase", GTSManager.getInstance().getGtsData().isTradingPhase());
        return dp;
    }

    @Override
    public void subscribeBCast(String pbu, short setId, String bcastType, int fromSeqNo) throws Exception {
    }

    /**
     * Joins the list with | (A and B become A|B, length 3; a null or invalid list sends an empty
     * text of length 0) and submits it synchronously on the default route set. A missing
     * connection, a disconnect after the call, a null pair, another response type or an
     * unsuccessful response is each thrown as an Exception.
     */
    @Override
    public void updateAuthorizedPBUList(List<String> authorizedPBUList) throws Exception {
        ICsConnection conn = getCsConnection(false);
        if(conn == null) {
            throw new Exception(" updateAuthorizedPBUList failed: CsConnection is null");
        }
        StringBuffer sb = new StringBuffer();
        if(!ValidityUtil.isValid(authorizedPBUList)) {
            sb.append("");
        }
        else {
            for(int i = 0; i < authorizedPBUList.size(); i++) {
                sb.append(authorizedPBUList.get(i));
                if(i < (authorizedPBUList.size() - 1)) {
                    sb.append("|");
                }
            }
        }
        log.info(getController().getName() + " start to update AuthorizedPBU, authorizedPBUList="
                + authorizedPBUList);
        BePbuSubscribeAuthorizeData data = new BePbuSubscribeAuthorizeData();
        data.setAuthorizedPbuListLength(sb.toString().length());
        data.setAuthorizedPbuListText(sb.toString());
        BeNetReqRspPairMsg reqRespPair = conn.submit(EzStepConfig.getInstance().getDefaultHromRoutSet(), (short) 0, (short) 407, 0L, data, true,
                Math.max(CsConnCfg.getInstance().getSyncTimeout(),
                        conn.getUDConnector().getTimeout()));

        if(!conn.isConnected()) {
            throw new Exception(" updateAuthorizedPBUList failed: conn disconnected");
        }
        if(reqRespPair == null) {
            throw new Exception(" updateAuthorizedPBUList failed: BeNetReqRspPairMsg is null");
        }
        if(!(reqRespPair.getResponse() instanceof LSBeNetMsgReqRsp)) {
            throw new Exception(
                    " updateAuthorizedPBUList failed: response is not LSBeNetMsgReqRsp, but response="
                            + reqRespPair.getResponse());
        }
        LSBeNetMsgReqRsp bnmrr = (LSBeNetMsgReqRsp) reqRespPair.getResponse();

        if((bnmrr == null || !bnmrr.isSuccessful())) {
            throw new Exception(getController().getName()
                    + " Null response or Invalid response(illegal complCod) while updateAuthorizedPBUList: " + bnmrr);
        }
        log.info(getController().getName() + " update AuthorizedPBU is successful, authorizedPBUList="
                + sb.toString());
        return;
    }

    /**
     * Sends an empty synchronous query on the default route set and applies the same checks as the
     * update. A successful reply text A|B becomes the fixed-size list [A, B] from Arrays.asList,
     * while an invalid text returns null rather than an empty list.
     */
    @Override
    public List<String> queryAuthorizedPBUList() throws Exception {
        log.info(getController().getName() + " start to query AuthorizedPBU.");
        ICsConnection conn = getCsConnection(false);
        if(conn == null) {
            throw new Exception(" queryAuthorizedPBUList failed: CsConnection is null");
        }
        BeNetReqRspPairMsg reqRespPair = conn.submit(EzStepConfig.getInstance().getDefaultHromRoutSet(), (short) 0, (short) 406, 0L, new byte[] {}, true,
                Math.max(CsConnCfg.getInstance().getSyncTimeout(),
                        conn.getUDConnector().getTimeout()));

        if(!conn.isConnected()) {
            throw new Exception(" queryAuthorizedPBUList failed: conn disconnected");
        }
        if(reqRespPair == null) {
            throw new Exception(" queryAuthorizedPBUList failed: BeNetReqRspPairMsg is null");
        }
        if(!(reqRespPair.getResponse() instanceof LSBeNetMsgReqRsp)) {
            throw new Exception(
                    " queryAuthorizedPBUList failed: response is not LSBeNetMsgReqRsp, but response="
                            + reqRespPair.getResponse());
        }
        LSBeNetMsgReqRsp bnmrr = (LSBeNetMsgReqRsp) reqRespPair.getResponse();

        if(bnmrr != null && bnmrr.isSuccessful()) {
            if(!(bnmrr.getData() instanceof BePbuSubscribeAuthorizeData)) {
                throw new Exception(
                        getController().getName() + " illegal response data:" + bnmrr.getData());
            }
            BePbuSubscribeAuthorizeData data = (BePbuSubscribeAuthorizeData) bnmrr.getData();
            String str = data.getAuthorizedPbuListText();
            log.info(getController().getName() + " query AuthorizedPBU is successful, authorizedPBUList="
                    + str);
            if(!ValidityUtil.isValid(str)) {
                return null;
            }
            String[] strArr = StringUtil.split(str, "|");
            return Arrays.asList(strArr);
        }

        throw new Exception(getController().getName()
                + " Null response or Invalid response(illegal complCod) while queryAuthorizedPBUList: " + bnmrr);
    }

    /**
     * Undoes the listener registration made in the constructor; the connection is not closed here.
     */
    @Override
    public void dispose() {
        InternalMonitorManager.removeListener(this);
    }
}
