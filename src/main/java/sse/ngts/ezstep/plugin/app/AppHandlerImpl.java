/*
 * Receives events from a chain and routes each by its numeric id to a private handler. A handler
 * either acts on a PBU's Controller, the CS connection manager, the scheduling timers or the
 * status and log writers, or fires a new event under another id. Login and logout take two steps.
 * The first handler checks the PBU's status on the calling thread and, if the change is allowed,
 * fires the same data again on the async chain, where a second handler does the blocking work
 * through the Controller. Many handlers take a Map as event data and answer by putting "result"
 * and "message" entries into that same map, so the caller reads the outcome from its own map after
 * the call returns. Status and error text is published as event 200001111, which the switch routes
 * to handleEvtShow.
 */
package sse.ngts.ezstep.plugin.app;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

import sse.ngts.common.core.framework.chain.ChainServiceImpl;
import sse.ngts.common.core.framework.chain.Event;
import sse.ngts.common.core.framework.chain.SimpleEvent;
import sse.ngts.common.core.framework.chain.SimpleHandler;
import sse.ngts.common.core.util.ValidityUtil;
import sse.ngts.common.plugin.csconn.CsConnConstant;
import sse.ngts.common.plugin.csconn.CsConnContext;
import sse.ngts.common.plugin.csconn.CsConnMgr;
import sse.ngts.common.plugin.csconn.ICsConnection;
import sse.ngts.common.plugin.csconn.metadata.MonitorMetricsData;
import sse.ngts.common.plugin.csconn.metadata.MonitorMetricsType;
import sse.ngts.common.plugin.csconn.metadata.PrivStmMsgData;
import sse.ngts.common.plugin.csconn.msg.BeNetMsgReqRsp;
import sse.ngts.common.plugin.csconn.ref.RefManager;
import sse.ngts.common.plugin.csconn.ud.BeNetConnector;
import sse.ngts.common.plugin.view.UIManager;
import sse.ngts.ezstep.core.EnvMgr;
import sse.ngts.ezstep.core.config.EzStepConfig;
import sse.ngts.ezstep.core.config.PbuConfigManager;
import sse.ngts.ezstep.core.model.LogObject;
import sse.ngts.ezstep.core.model.PBU;
import sse.ngts.ezstep.core.util.CoreUtils;
import sse.ngts.ezstep.plugin.app.bcast.BcastStmManager;
import sse.ngts.ezstep.plugin.app.ctrl.ControllerMgr;
import sse.ngts.ezstep.plugin.app.ctrl.core.Controller;
import sse.ngts.ezstep.plugin.app.ctrl.pubdata.PubdataController;
import sse.ngts.ezstep.plugin.app.monitor.MonitorLogWriter;
import sse.ngts.ezstep.plugin.app.monitor.StatusWriter;
import sse.ngts.ezstep.plugin.app.ref.EzStepRefManager;
import sse.ngts.ezstep.plugin.app.schedule.quartz.jobs.DailyClearJob;
import sse.ngts.ezstep.plugin.app.schedule.quartz.jobs.PbuLoginJob;
import sse.ngts.ezstep.plugin.app.schedule.quartz.timing.DailyClearTiming;
import sse.ngts.ezstep.plugin.app.schedule.quartz.timing.PbuLoginLogoutTiming;
import sse.ngts.ezstep.plugin.app.service.DBMaintenanceService;
import sse.ngts.ezstep.plugin.app.util.AppUtils;

/**
 * Dispatches application events: PBU login/logout, host/UD/MD notifications, broadcasts,
 * daily clear and scheduled jobs.
 */
public class AppHandlerImpl extends SimpleHandler {

  private static final Logger log = Logger.getLogger(AppHandlerImpl.class);

  /**
   * Returns false only for a null event. Every other event, including an id with no case, returns
   * true after its handler runs, so the return value does not tell whether the id was handled. An
   * exception a handler does not catch propagates to the caller.
   */
  @Override
  public boolean processEvent(Event event) throws Exception {
    if (event == null) {
      return false;
    }
    switch (event.getId()) {
      case 200000001:
        handleLogin(event);
        break;
      case 200000002:
        handleLogout(event);
        break;
      case 200000018:
        handlePBULoginThreadUp(event);
        break;
      case 200000019:
        handlePBULogoutThreadUp(event);
        break;
      case 200001107:
        handlePBUCfgValidation(event);
        break;
      case 200001104:
        handleChgPwd(event);
        break;
      case 200000005:
        handleUpdMonitorFile(event);
        break;
      case 100000012:
        handlePrivBcastRcv(event);
        break;
      case 100000008:
        handleKickOut(event);
        break;
      case 100000006:
        handleUDLost(event);
        break;
      case 100000002:
        handleMDLost(event);
        break;
      case 100000019:
        handleNoticeRcv(event);
        break;
      case 100000026:
        handleUpdGTS(event);
        break;
      case 100000020:
        handleGTSUpdated(event);
        break;
      case 100000024:
        handleConnHostFailed(event);
        break;
      case 200001125:
        handleEnvNoChg();
        break;
      case 100000021:
        handleUpdThrottle(event);
        break;
      case 100000022:
        handleUpdCsIpInfo(event);
        break;
      case 200001111:
        handleEvtShow(event);
        break;
      case 100000025:
        handleUpdExchDate(event);
        break;
      case 200000020:
        handleForceLogout(event);
        break;
      case 200000021:
        handleDailyClear(event);
        break;
      case 200000022:
        handleDbInsertEmptyRecord(event);
        break;
      case 200001133:
        handleRegisterDailyClearJob(event);
        break;
      case 200001132:
        handleRemoveDailyClearJob(event);
        break;
      case 200001135:
        handleRegisterPbuLoginJob(event);
        break;
      case 200001136:
        handleRegisterPbuLogoutJob(event);
        break;
      case 200001134:
        handleRemovePbuLoginLogoutJob(event);
        break;
      case 200000023:
        handleQueryAuthorizedPBUList(event);
        break;
      case 200000024:
        handleUpdateAuthorizedPBUList(event);
        break;
      case 100000016:
        handleWriteCookie(event);
        break;
      case 100000023:
        handleDispHostEvent(event);
        break;
      case 100000027:
        handleMonitorMetricsTypeSync(event);
        break;
      case 100000028:
        handleMonitorMetricsData(event);
        break;
      // An unlisted id is ignored and still yields true below.
      default:
        break;
    }
    return true;
  }

  private void handleEnvNoChg() {
    // Resets the RefManager singleton without reading any event data.
    RefManager.getInstance().reset();
  }

  private void handleLogin(Event event) {
    // Expects a Map with a PBU under "pbu" and a String under "operationType". Non-Map data,
    // including null, is ignored.
    if (event.getData() == null || !(event.getData() instanceof Map)) {
      return;
    }
    Map<?, ?> map = (Map<?, ?>) event.getData();
    PBU pbu = (PBU) map.get("pbu");
    String opType = (String) map.get("operationType");
    // Only a PBU in STOP status may be started. For any other status, a LOCAL_ERROR log event that
    // carries the status text is fired synchronously and the request ends here.
    if (pbu.getStatus() != PBU.Status.STOP) {
      String info = PBU.getStateTxt(pbu.getStatus());
      info = "处于" + info + "状态, 无法进行启动操作";
      Map<String, Object> data = new HashMap<String, Object>();
      data.put("type", LogObject.Type.LOCAL_ERROR);
      Event e = new SimpleEvent(200001111, data, pbu.getName(), info);
      ChainServiceImpl.getInstance().getChain().fireEvent(e);
      log.info(info);
      return;
    }
    log.info("submit login job : " + pbu.getName() + " via " + opType);
    // The original data map is passed unchanged, so "trigger" and any other entries reach
    // handlePBULoginThreadUp, which the switch selects for id 200000018. Firing on the async chain
    // runs the login off the caller's thread.
    Event e = new SimpleEvent(200000018, event.getData(),
        event.getOwner(), null);
    ChainServiceImpl.getInstance().getAsyncChain().fireEvent(e);
  }

  private void handlePBULoginThreadUp(Event event) {
    if (event.getData() == null || !(event.getData() instanceof Map)) {
      return;
    }
    Map<?, ?> map = (Map<?, ?>) event.getData();
    PBU pbu = (PBU) map.get("pbu");
    String opType = (String) map.get("operationType");
    Object trigger = map.get("trigger");
    boolean success = false;
    String msg = null;
    Controller ctrl = ControllerMgr.getController(pbu, true);
    // The trigger is stored before the running check, so even a skipped relogin replaces the
    // controller's previous trigger.
    ctrl.setTrigger(trigger);
    if (ctrl.isRunning()) {
      log.info("no need to relogin a running pbu " + pbu.getName());
      return;
    }
    // Any Throwable from login is caught and logged, so a failed attempt always reaches the
    // cleanup below with success still false.
    try {
      ctrl.setLoginType(opType);
      log.info(ctrl.getName() + "开始登录(" + opType + ")");
      Event e =
          new SimpleEvent(200001111, null, ctrl.getName(), "开始登录(" + opType + ")");
      ChainServiceImpl.getInstance().getChain().fireEvent(e);
      success = ctrl.login();
    } catch (Throwable e) {
      log.error("Fail to login: ", e);
      msg = ctrl.getName() + "登录过程发生异常(" + e.getMessage() + ")";
    }
    // Whether login returned false or threw, the controller is logged out. The message set in the
    // catch block is overwritten here, so the exception text appears only in the log.
    if (!success) {
      msg = "PBU[" + pbu.getName() + "]登录失败\n";
      ctrl.logout();
      // 1: GUI startup mode
      if (1 == EnvMgr.getInstance().getUserContext().getStartupMode()) {
        // A login whose trigger is a PbuLoginJob skips the dialog. showConfirmDialog blocks its
        // thread until the user dismisses it.
        if (!(trigger instanceof PbuLoginJob)) {
          JOptionPane.showConfirmDialog(UIManager.getInstance().getFrame(), msg, "错误",
              JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
        }
      }
    }
  }

  private void handleLogout(Event event) {
    if (event.getData() == null || !(event.getData() instanceof Map)) {
      return;
    }
    Map<?, ?> map = (Map<?, ?>) event.getData();
    PBU pbu = (PBU) map.get("pbu");
    // Only a PBU in RUN status can be logged out. Other statuses fire an info event with null
    // data, without the LOCAL_ERROR type map that handleLogin attaches.
    if (pbu.getStatus() != PBU.Status.RUN) {
      String info = PBU.getStateTxt(pbu.getStatus());
      info = "处于" + info + "状态, 无法进行注销操作";
      Event e = new SimpleEvent(200001111, null, pbu.getName(), info);
      ChainServiceImpl.getInstance().getChain().fireEvent(e);
      log.info(info);
      return;
    }
    log.info("submit logout job : " + event.getOwner());
    // Passes the same map on as id 200000019 on the async chain, which the switch routes to
    // handlePBULogoutThreadUp.
    Event e = new SimpleEvent(200000019, event.getData(),
        event.getOwner(), null);
    ChainServiceImpl.getInstance().getAsyncChain().fireEvent(e);
  }

  private void handlePBULogoutThreadUp(Event event) {
    if (event.getData() == null || !(event.getData() instanceof Map)) {
      return;
    }
    Map<?, ?> map = (Map<?, ?>) event.getData();
    PBU pbu = (PBU) map.get("pbu");
    String opType = (String) map.get("operationType");
    // Uses the one-argument lookup and checks its result for null. A PBU without a controller, or
    // with one that is not running, makes this a no-op, which also absorbs a second logout request
    // queued after the first has finished.
    Controller ctrl = ControllerMgr.getController(pbu);
    if (ctrl == null || !ctrl.isRunning()) {
      return;
    }
    Object trigger = map.get("trigger");
    ctrl.setTrigger(trigger);
    log.info(ctrl.getName() + "开始注销(" + opType + ")");
    Event e =
        new SimpleEvent(200001111, null, ctrl.getName(), "开始注销(" + opType + ")");
    ChainServiceImpl.getInstance().getChain().fireEvent(e);
    ctrl.logout();
  }

  private void handlePBUCfgValidation(Event event) {
    // Forwards data and owner unchanged under id 200001108 on the synchronous chain.
    Event event2 = new SimpleEvent(200001108, event.getData(),
        event.getOwner(), null);
    ChainServiceImpl.getInstance().getChain().fireEvent(event2);
  }

  @SuppressWarnings("unchecked")
  private void handleChgPwd(Event event) {
    // The data must be a Map of "oldPwd" and "newPwd" strings, and the event owner must be the PBU
    // name used as the controller key.
    if (!(event.getData() instanceof Map)) {
      log.warn("Invalid event arrived:" + event);
      return;
    }
    Map<String, String> data = (Map<String, String>) event.getData();
    String name = (String) event.getOwner();
    Controller mc = ControllerMgr.getController(name);
    // When no controller is registered under that name, the password is left unchanged and event
    // 200001105 is fired with a message saying the PBU must be logged in first.
    if (mc != null) {
      mc.changePassword(data.get("oldPwd"), data.get("newPwd"));
    } else {
      Event event2 = new SimpleEvent(200001105, null, name,
          name + "必须登录后才能修改口令");
      ChainServiceImpl.getInstance().getChain().fireEvent(event2);
    }
  }

  private void handleKickOut(Event evt) {
    // The owner is the PBU name. Without a registered controller, the kick-out is only logged.
    String txt = evt.getOwner() + "received Kickout command";
    log.info(txt);
    String name = (String) evt.getOwner();
    Controller mc = ControllerMgr.getController(name);
    if (mc == null) {
      return;
    }
    // Heartbeat history is dumped before the logout request below is fired.
    mc.getRequester().dumpHeartbeatLog();
    PBU pbu = PbuConfigManager.getInstance().getPbu(name);
    // Builds the same map shape the logout handlers read, with MANAGEMENT as the operation type
    // and the controller's responsor as the trigger. It is fired as id 200000002 on the
    // synchronous chain, so it still goes through handleLogout's RUN-status check before being
    // queued.
    Map<String, Object> map = new HashMap<String, Object>();
    map.put("pbu", pbu);
    map.put("operationType", "MANAGEMENT");
    map.put("trigger", mc.getResponsor());
    Event event = new SimpleEvent(200000002, map, mc.getName(),
        mc.getName() + " logout by kickout");
    ChainServiceImpl.getInstance().getChain().fireEvent(event);
  }

  private void handleWriteCookie(Event evt) {
    String name = (String) evt.getOwner();
    Controller mc = ControllerMgr.getController(name);
    if (mc == null) {
      return;
    }
  }

  @SuppressWarnings("unchecked")
  private void handleUDLost(Event evt) {
    // The map must hold a Boolean "reconnect" and an Integer "errorCode". Unboxing throws
    // NullPointerException if either entry is missing.
    Map<String, Object> map = (Map<String, Object>) evt.getData();
    boolean reconnect = (Boolean) map.get("reconnect");
    int errorCode = (Integer) map.get("errorCode");
    // A loss that does not ask for reconnection ends here, before any event is fired.
    if (!reconnect) {
      log.info("front-end close, no need to reconnect");
      return;
    }
    // Only the error code becomes the data of event 200000016. It is fired before the controller
    // lookup, so it is published even when no controller exists.
    Event event = new SimpleEvent(200000016, errorCode, evt.getOwner(),
        evt.getTxt());
    ChainServiceImpl.getInstance().getChain().fireEvent(event);
    String name = (String) evt.getOwner();
    Controller mc = ControllerMgr.getController(name);
    if (mc == null) {
      return;
    }
    mc.getRequester().dumpHeartbeatLog();
    // Reconnects only when the PBU is in RUN status and the controller's main loop is still
    // running. A loss in any other state is only logged as a warning.
    if (mc.getPbu().getStatus() == PBU.Status.RUN && mc.isMainLoopRunning()) {
      log.info(mc.getName() + " start reconnecting due to UD lost in Running Status");
      mc.reconnectHost();
    } else {
      log.warn(mc.getName() + " UD lost before Running Status, No auto reconnect");
    }
  }

  private void handleMDLost(Event evt) {
    // Only logs the owner and text. Nothing else changes.
    log.info(evt.getOwner() + " " + evt.getTxt());
  }

  private void handleUpdMonitorFile(Event event) {
    // The data must be a List of PBU. An IOException from StatusWriter is logged and not rethrown,
    // so event processing carries on.
    if (!(event.getData() instanceof List)) {
      return;
    }
    try {
      StatusWriter.getInstance().updateStatus((List<PBU>) event.getData());
    } catch (IOException e) {
      log.warn("Fail to update status file: ", e);
    }
  }

  private void handlePrivBcastRcv(Event event) {
    // Requires a Map with a String under "sessionId" and a PrivStmMsgData under "data". Both go
    // directly to the BcastStmManager singleton.
    if (!(event.getData() instanceof Map)) {
      return;
    }
    Map<?, ?> map = (Map<?, ?>) event.getData();
    String sessionId = (String) map.get("sessionId");
    PrivStmMsgData bc = (PrivStmMsgData) map.get("data");
    BcastStmManager.getInstance().processPrivStmMsg(sessionId, bc);
  }

  private void handleNoticeRcv(Event event) {
    // Forwards data, owner and text unchanged under id 200001109.
    Event e = new SimpleEvent(200001109, event.getData(), event.getOwner(),
        event.getTxt());
    ChainServiceImpl.getInstance().getChain().fireEvent(e);
  }

  private void handleGTSUpdated(Event event) {
    // Forwards data, owner and text unchanged under id 200001110.
    Event e = new SimpleEvent(200001110, event.getData(), event.getOwner(),
        event.getTxt());
    ChainServiceImpl.getInstance().getChain().fireEvent(e);
  }

  private void handleConnHostFailed(Event e) {
    // Fires two synchronous events in order: first a HOST_ERROR log event with the fixed
    // link-configuration message, then event 200001118 with no data or text.
    String txt = "登录交易所主机失败，请检查链路配置";
    Map<String, Object> data = new HashMap<String, Object>();
    data.put("type", LogObject.Type.HOST_ERROR);
    Event event = new SimpleEvent(200001111, data, e.getOwner(), txt);
    ChainServiceImpl.getInstance().getChain().fireEvent(event);
    Event event2 = new SimpleEvent(200001118, null, e.getOwner(),
        null);
    ChainServiceImpl.getInstance().getChain().fireEvent(event2);
    log.warn(e.getOwner() + txt);
  }

  private void handleUpdThrottle(Event event) {
    // Forwards data, owner and text unchanged under id 200001120.
    Event e = new SimpleEvent(200001120, event.getData(), event.getOwner(),
        event.getTxt());
    ChainServiceImpl.getInstance().getChain().fireEvent(e);
  }

  private void handleUpdCsIpInfo(Event event) {
    // Forwards data, owner and text unchanged under id 200001119.
    Event e = new SimpleEvent(200001119, event.getData(), event.getOwner(),
        event.getTxt());
    ChainServiceImpl.getInstance().getChain().fireEvent(e);
  }

  private void handleDispHostEvent(Event event) {
    Map<String, Object> data = new HashMap<String, Object>();
    // An Integer payload is treated as an error code. For example, data 5 yields the map
    // {type=HOST_ERROR, errorCode=5}. Any other payload, including null, becomes a plain INFO
    // entry.
    if (event.getData() != null && event.getData() instanceof Integer) {
      data.put("type", LogObject.Type.HOST_ERROR);
      data.put("errorCode", event.getData());
    } else {
      data.put("type", LogObject.Type.INFO);
    }
    Event e = new SimpleEvent(200001111, data, event.getOwner(), event.getTxt());
    ChainServiceImpl.getInstance().getChain().fireEvent(e);
  }

  //刷新交易日
  private void handleUpdExchDate(Event event) {
    Map<String, Object> map = new HashMap<String, Object>();
    // Exchange-date and GTS updates both go out as event 200000015 and differ only in the map key,
    // "exchangeDate" here and "gts" in handleUpdGTS.
    map.put("exchangeDate", event.getData());
    Event e = new SimpleEvent(200000015, map, event.getOwner(), event.getTxt());
    ChainServiceImpl.getInstance().getChain().fireEvent(e);
  }

  //刷新GTS
  private void handleUpdGTS(Event event) {
    Map<String, Object> map = new HashMap<String, Object>();
    // Same event id as handleUpdExchDate, distinguished only by the "gts" key.
    map.put("gts", event.getData());
    Event e = new SimpleEvent(200000015, map, event.getOwner(), event.getTxt());
    ChainServiceImpl.getInstance().getChain().fireEvent(e);
  }

  @SuppressWarnings("unchecked")
  private void handleForceLogout(Event event) {
    if (event.getData() == null || !(event.getData() instanceof Map)) {
      return;
    }
    // The outcome goes back into the caller's own map as "result" (Boolean) and "message"
    // (String). Every exit after this point sets both entries.
    Map<String, Object> map = (Map<String, Object>) event.getData();
    PBU pbu = (PBU) map.get("pbu");
    String password = (String) map.get("password");
    if (pbu == null) {
      map.put("result", false);
      map.put("message", "请选择一个需要强制注销的PBU。");
      return;
    }
    ICsConnection cs = CsConnMgr.getInstance().getCsConn(pbu, true);
    if (cs == null) {
      map.put("result", false);
      map.put("message", "取得CS链接失败");
      return;
    }
    // Session, password and environment number are all set on the connection before forceLogout is
    // called.
    cs.setSession(pbu);
    cs.setPassword(password);
    try {
      // Byte.parseByte accepts only decimal text from -128 to 127. A non-numeric or out-of-range
      // envNo such as "300" therefore lands in the catch and aborts with a message naming the
      // configured value.
      byte envNo = Byte.parseByte(EzStepConfig.getInstance().getEnvNo());
      cs.setEnvNo(envNo);
    } catch (NumberFormatException e) {
      map.put("result", false);
      map.put("message", "环境号必须配置成数字， envNo=" + EzStepConfig.getInstance().getEnvNo());
      return;
    }
    // The link addresses and timeouts come from the PBU's config, and the application id is
    // derived from its member id. All three are passed to forceLogout as they are.
    String[][] links = pbu.getPbuConfig().getCSIPLinks();
    int[] timeout = pbu.getPbuConfig().getCSTimeouts();
    String appId = AppUtils.getApplId(pbu.getMemberId());
    try {
      boolean result = cs.forceLogout(links, timeout, appId);
      map.put("result", result);
      if (result) {
        map.put("message", "注销[" + pbu.getName() + "]成功");
      } else {
        map.put("message", "注销[" + pbu.getName() + "]失败");
      }
    } catch (Exception e) {
      map.put("result", false);
      map.put("message", "注销[" + pbu.getName() + "]失败:" + e.getMessage());
      log.error("注销[" + pbu.getName() + "]失败:", e);
    }
  }

  @SuppressWarnings("unchecked")
  private void handleDailyClear(Event event) {
    // The start notice is fired before the data check, so it appears even when the request is then
    // ignored.
    Event e = new SimpleEvent(200001111, null, null, "日初数据备份及清理");
    ChainServiceImpl.getInstance().getChain().fireEvent(e);
    if (event.getData() == null || !(event.getData() instanceof Map)) {
      return;
    }
    Map<String, Object> map = (Map<String, Object>) event.getData();
    List<PBU> pbus = (List<PBU>) map.get("pbus");
    String password = (String) map.get("password");
    // Both flags are unboxed from Booleans, so each must be present in the map.
    boolean isPubDataClear = (Boolean) map.get("isPubDataClear");
    boolean isExternalRefDataClear = (Boolean) map.get("isExternalRefDataClear");
    // Rejects a request that selects no PBUs and neither public-data nor external-reference
    // clearing.
    if (!ValidityUtil.isValid(pbus) && !isPubDataClear && !isExternalRefDataClear) {
      map.put("result", false);
      map.put("message", "请选择需要日初数据备份及清理的交易员");
      return;
    }
    // Every controller known to ControllerMgr must be in STOP status, not just those for the
    // selected PBUs. The first controller that is not aborts the whole run before anything is
    // cleared.
    Collection<Controller> ctrls = ControllerMgr.getControllers();
    if (ctrls != null) {
      for (final Controller ctrl : ctrls) {
        if (ctrl.getStatus() != PBU.Status.STOP) {
          map.put("result", false);
          map.put("message", "PBU" + ctrl.getName() + "非注销状态，不能进行日初数据库备份及清理");
          return;
        }
      }
    }
    String result = "";
    // A null list is replaced by an empty one, so a request with only a public-data or
    // external-ref flag set skips this loop.
    for (final PBU pbu : pbus != null ? pbus : Collections.<PBU>emptyList()) {
      final Controller ctrl = ControllerMgr.getController(pbu, true);
      // The supplied password replaces the broker connection's password only while dailyClear
      // runs, and the old value is put back right after.
      String old = pbu.getPbuConfig().getBrokerConn().getPassword();
      pbu.getPbuConfig().getBrokerConn().setPassword(password);
      // The flag passed to dailyClear is true only when the event owner is a DailyClearJob
      // instance. The two clear calls below pass the same flag.
      String t = ctrl.dailyClear(event.getOwner() instanceof DailyClearJob);
      pbu.getPbuConfig().getBrokerConn().setPassword(old);
      // A non-null return is treated as an error text and appended on its own line.
      if (t != null) {
        result += "\n" + t;
      }
    }
    if (isPubDataClear) {
      // Public-data clearing swaps the password on the shared pubdata connection in the same way.
      String old = PbuConfigManager.getInstance().getPubDataDbConnection().getPassword();
      PbuConfigManager.getInstance().getPubDataDbConnection().setPassword(password);
      String t = PubdataController.getInstance().dailyClear(event.getOwner() instanceof DailyClearJob);
      PbuConfigManager.getInstance().getPubDataDbConnection().setPassword(old);
      if (t != null) {
        result += "\n" + t;
      }
    }
    // External-reference clearing runs only when its flag is set and the pubdata connection names
    // a valid external reference table. It swaps the password on the same pubdata connection.
    if (ValidityUtil.isValid(PbuConfigManager.getInstance().
        getPubDataDbConnection().getExternalRefDataTable())
        && isExternalRefDataClear) {
      String old = PbuConfigManager.getInstance().getPubDataDbConnection().getPassword();
      PbuConfigManager.getInstance().getPubDataDbConnection().setPassword(password);
      String t = EzStepRefManager.getInstance().dailyClear(event.getOwner() instanceof DailyClearJob);
      PbuConfigManager.getInstance().getPubDataDbConnection().setPassword(old);
      if (t != null) {
        result += "\n" + t;
      }
    }
    // Success means no step returned text. For example, if two PBUs return null and "x failed",
    // the message is "\nx failed" and the result is false. If every step returns null, the message
    // is empty and the result is true.
    map.put("result", result.trim().length() == 0);
    map.put("message", result);
  }

  @SuppressWarnings("unchecked")
  private void handleDbInsertEmptyRecord(Event event) {
    if (event.getData() == null || !(event.getData() instanceof Map)) {
      return;
    }
    Map<String, Object> map = (Map<String, Object>) event.getData();
    List<PBU> pbus = (List<PBU>) map.get("pbus");
    String password = (String) map.get("password");
    // reqnum must be stored as a Long. A missing entry or another boxed type throws here, outside
    // the try block.
    long reqnum = ((Long) map.get("reqnum")).longValue();
    DBMaintenanceService service = new DBMaintenanceService();
    try {
      // The service's boolean becomes "result". On an exception, the message is the exception text
      // alone.
      boolean result = service.insertDBEmptyRecordInReqResp(pbus, password, reqnum);
      map.put("result", result);
      if (result) {
        map.put("message", "执行插入空记录操作成功");
      } else {
        map.put("message", "执行插入空记录操作失败");
      }
    } catch (Exception e) {
      map.put("result", false);
      map.put("message", e.getMessage());
    }
  }

  private void handleEvtShow(Event event) {
    if (event == null) {
      return;
    }
    // Each event 200001111 routed here is converted to a LogObject and printed by the
    // MonitorLogWriter singleton.
    LogObject logObject = LogObject.convertFromEvent(event);
    MonitorLogWriter.getInstance().printLog(logObject);
  }

  @SuppressWarnings("unchecked")
  private void handleQueryAuthorizedPBUList(Event event) {
    if (event.getData() == null || !(event.getData() instanceof Map)) {
      return;
    }
    // The answer goes into the caller's map under "result". It is the List of PBU names on success
    // or the exception message String on failure, so readers must check its type.
    Map<String, Object> map = (Map<String, Object>) event.getData();
    PBU pbu = (PBU) map.get("pbu");
    try {
      Controller controller = ControllerMgr.getController(pbu);
      // With no controller, or one that is not running, nothing is put and "result" stays as the
      // caller left it.
      if (controller == null || !controller.isRunning()) {
        return;
      }
      List<String> pbus = controller.getRequester().queryAuthorizedPBUList();
      map.put("result", pbus);
    } catch (Exception e) {
      map.put("result", e.getMessage());
    }
  }

  @SuppressWarnings("unchecked")
  private void handleUpdateAuthorizedPBUList(Event event) {
    if (event.getData() == null || !(event.getData() instanceof Map)) {
      return;
    }
    // Same contract as the query: "result" becomes Boolean true on success or the exception
    // message on failure. It is left untouched when the PBU's controller is absent or not running.
    Map<String, Object> map = (Map<String, Object>) event.getData();
    PBU pbu = (PBU) map.get("pbu");
    List<String> authorizedPbus = (List<String>) map.get("authorizedPbus");
    try {
      Controller controller = ControllerMgr.getController(pbu);
      if (controller == null || !controller.isRunning()) {
        return;
      }
      controller.getRequester().updateAuthorizedPBUList(authorizedPbus);
      map.put("result", true);
    } catch (Exception e) {
      map.put("result", e.getMessage());
    }
  }

  @SuppressWarnings("unchecked")
  private void handleRemoveDailyClearJob(Event event) {
    if (event.getData() == null || !(event.getData() instanceof Map)) {
      return;
    }
    Map<String, Object> map = (Map<String, Object>) event.getData();
    String jobName = (String) map.get("jobName");
    boolean isRegistration = (Boolean) map.get("isRegistration");
    // The job is removed in every case. When isRegistration is true, only the success or failure
    // notice is suppressed.
    boolean res = DailyClearTiming.INSTANCE.removeJob(jobName);
    if (isRegistration) {
      return;
    }
    if (res) {
      Event e = new SimpleEvent(200001111, null, null, jobName + "定时任务删除成功");
      ChainServiceImpl.getInstance().getChain().fireEvent(e);
    } else {
      Event e = new SimpleEvent(200001111, null, null, jobName + "定时任务删除失败");
      ChainServiceImpl.getInstance().getChain().fireEvent(e);
    }
  }

  @SuppressWarnings("unchecked")
  private void handleRegisterDailyClearJob(Event event) {
    if (event.getData() == null || !(event.getData() instanceof Map)) {
      return;
    }
    Map<String, Object> map = (Map<String, Object>) event.getData();
    String jobName = (String) map.get("jobName");
    String startHour = (String) map.get("startHour");
    String startMinute = (String) map.get("startMinute");
    // Hour and minute are passed as strings. The boolean from DailyClearTiming decides whether the
    // success or failure notice is fired.
    if (DailyClearTiming.registerJob(jobName, startHour, startMinute)) {
      Event e = new SimpleEvent(200001111, null, null, jobName + "定时任务注册成功");
      ChainServiceImpl.getInstance().getChain().fireEvent(e);
    } else {
      Event e = new SimpleEvent(200001111, null, null, jobName + "定时任务注册失败");
      ChainServiceImpl.getInstance().getChain().fireEvent(e);
    }
  }

  @SuppressWarnings("unchecked")
  private void handleRemovePbuLoginLogoutJob(Event event) {
    if (event.getData() == null || !(event.getData() instanceof Map)) {
      return;
    }
    Map<String, Object> map = (Map<String, Object>) event.getData();
    String jobName = (String) map.get("jobName");
    boolean isRegistration = (Boolean) map.get("isRegistration");
    // Removal always happens. As with the daily clear job, isRegistration true only suppresses the
    // notice.
    boolean res = PbuLoginLogoutTiming.INSTANCE.removeJob(jobName);
    if (isRegistration) {
      return;
    }
    if (res) {
      Event e = new SimpleEvent(200001111, null, null, jobName + "定时任务删除成功");
      ChainServiceImpl.getInstance().getChain().fireEvent(e);
    } else {
      Event e = new SimpleEvent(200001111, null, null, jobName + "定时任务删除失败");
      ChainServiceImpl.getInstance().getChain().fireEvent(e);
    }
  }

  @SuppressWarnings("unchecked")
  private void handleRegisterPbuLoginJob(Event event) {
    if (event.getData() == null || !(event.getData() instanceof Map)) {
      return;
    }
    Map<String, Object> map = (Map<String, Object>) event.getData();
    String jobName = (String) map.get("jobName");
    String startHour = (String) map.get("startHour");
    String startMinute = (String) map.get("startMinute");
    // Registration through PbuLoginLogoutTiming with the start hour and minute. The boolean result
    // picks the notice text.
    if (PbuLoginLogoutTiming.registerLoginJob(jobName, startHour, startMinute)) {
      Event e = new SimpleEvent(200001111, null, null, jobName + "定时任务注册成功");
      ChainServiceImpl.getInstance().getChain().fireEvent(e);
    } else {
      Event e = new SimpleEvent(200001111, null, null, jobName + "定时任务注册失败");
      ChainServiceImpl.getInstance().getChain().fireEvent(e);
    }
  }

  @SuppressWarnings("unchecked")
  private void handleRegisterPbuLogoutJob(Event event) {
    if (event.getData() == null || !(event.getData() instanceof Map)) {
      return;
    }
    Map<String, Object> map = (Map<String, Object>) event.getData();
    String logoutJobName = (String) map.get("logoutJobName");
    String loginJobName = (String) map.get("loginJobName");
    String stopHour = (String) map.get("stopHour");
    String stopMinute = (String) map.get("stopMinute");
    // The logout job takes both its own name and the login job's name, plus the stop hour and
    // minute. The notice names only the logout job.
    if (PbuLoginLogoutTiming.registerLogoutJob(logoutJobName, loginJobName, stopHour, stopMinute)) {
      Event e = new SimpleEvent(200001111, null, null, logoutJobName + "定时任务注册成功");
      ChainServiceImpl.getInstance().getChain().fireEvent(e);
    } else {
      Event e = new SimpleEvent(200001111, null, null, logoutJobName + "定时任务注册失败");
      ChainServiceImpl.getInstance().getChain().fireEvent(e);
    }
  }

  /**
   * Sends the monitor metrics type sync message over the PBU's UD connection.
   */
  @SuppressWarnings("unchecked")
  private void handleMonitorMetricsTypeSync(Event event) {

    // only platform 1 is supported
    if (CsConnContext.getInstance().getPlatform() != 1) {
      log.warn("MonitorMetricsTypeSync unsupported platform " + CsConnContext.getInstance().getPlatform());
      return;
    }

    // Requires a Map that holds the PBU under "pbu". Unlike handleMonitorMetricsData, the PBU is
    // not looked up by the owner's name.
    if (event.getData() == null || !(event.getData() instanceof Map)) {
      return;
    }

    Map<String, Object> map = (Map<String, Object>) event.getData();
    PBU pbu = (PBU) map.get("pbu");
    if (pbu == null) {
      log.warn("not found pbu");
      return;
    }

    // Called with false, as in handleMonitorMetricsData. A null connection is only logged as a
    // warning.
    ICsConnection cs = CsConnMgr.getInstance().getCsConn(pbu, false);
    if (cs == null) {
      log.warn("monitorMetricsTypeSync not found connection. pbu " + pbu);
      return;
    }

    try {

      MonitorMetricsType ud = MonitorMetricsType.buildMonitorMetricsType();

      // The message is built with code PMCSYN and addressed with the connection's own environment
      // number, miss id and connection id, plus the fixed workstation id and slot value. It is
      // sent through the connection's UD connector, cast to BeNetConnector.
      BeNetMsgReqRsp bnmReq = new BeNetMsgReqRsp("PMCSYN", ud, false);
      bnmReq.setEnvNo(cs.getEnvNo());
      bnmReq.setMissId(cs.getMissId());
      bnmReq.setWstnId(CsConnConstant.XWAN_FAKE_WSTN_ID);
      bnmReq.setConnId(cs.getConnId());
      bnmReq.setDwSltNo(65535);
      ((BeNetConnector) cs.getUDConnector()).send(bnmReq);
      log.debug("monitorMetricsTypeSync sent . pbu " + pbu);
    } catch (Exception e) {
      log.info("monitorMetricsTypeSync sent happen exception pbu " + pbu, e);
    }
  }


  /**
   * Sends the monitor metrics data of the requested metrics type over the owner PBU's UD
   * connection.
   */
  @SuppressWarnings("unchecked")
  private void handleMonitorMetricsData(Event event) {

    // only platform 1 is supported
    if (CsConnContext.getInstance().getPlatform() != 1) {
      log.warn("MonitorMetricsData unsupported platform " + CsConnContext.getInstance().getPlatform());
      return;
    }

    if (event.getData() == null || !(event.getData() instanceof Map)) {
      return;
    }
    //get pbu
    String name = (String) event.getOwner();
    // The PBU comes from the event owner's name through PbuConfigManager, not from the data map.
    PBU pbu = PbuConfigManager.getInstance().getPbu(name);

    Map<String, Object> map = (Map<String, Object>) event.getData();
    // "metricsType" must be an Integer code. It is resolved to an enum in the try block below.
    Integer metricsTypeInt = (Integer) map.get("metricsType");

    if (pbu == null) {
      log.warn("not found pbu");
      return;
    }

    if (metricsTypeInt == null) {
      log.warn("not found metric " + pbu);
      return;
    }

    ICsConnection cs = CsConnMgr.getInstance().getCsConn(pbu, false);
    if (cs == null) {
      log.warn("monitorMetricsTypeSync not found connection. pbu " + pbu);
      return;
    }
    //submit monitor metric
    try {
      // An unknown code resolves to null, which ends the request with an info log before anything
      // is sent.
      MonitorMetricsType.MonitorMetricsTypeEnum metricsType =
          MonitorMetricsType.MonitorMetricsTypeEnum.getMetricsTypeEnum(metricsTypeInt);
      if (metricsType == null) {
        log.info("not found metric " + pbu + ", metricsType " + metricsTypeInt);
        return;
      }

      // The JSON body has four fixed keys. Only "a1" comes from configuration; the other three are
      // constant numbers.
      JsonObject jsonObject = new JsonObject();
      jsonObject.addProperty("a1", EzStepConfig.getInstance().getAtpTrialAhead());
      jsonObject.addProperty("a2", 50);
      jsonObject.addProperty("a3", 2000);
      jsonObject.addProperty("a4", 50);

      String metricsTypeData = CoreUtils.toJson(jsonObject);
      // getBytes() with no argument encodes with the platform's default charset.
      byte[] metricsTypeBytes = metricsTypeData.getBytes();

      // The enum supplies both the metrics type and the content type sent with the JSON bytes. The
      // envelope uses code PMDATA and the same addressing fields as the type sync.
      MonitorMetricsData ud = MonitorMetricsData.buildMonitorMetricsData(metricsType.getMetricsType(),metricsType.getContentType(),metricsTypeBytes);
      BeNetMsgReqRsp bnmReq = new BeNetMsgReqRsp("PMDATA", ud, false);
      bnmReq.setEnvNo(cs.getEnvNo());
      bnmReq.setMissId(cs.getMissId());
      bnmReq.setWstnId(CsConnConstant.XWAN_FAKE_WSTN_ID);
      bnmReq.setConnId(cs.getConnId());
      bnmReq.setDwSltNo(65535);
      ((BeNetConnector) cs.getUDConnector()).send(bnmReq);
      log.debug("monitorMetricsTypeSync sent . pbu " + pbu);
    } catch (Exception e) {
      log.info("monitorMetricsTypeSync sent happen exception pbu " + pbu, e);
    }
  }

}
