/*
 * Turns chain events owned by one controller into work for that controller: responses to sent
 * requests and incoming broadcast messages. A handler registered on the shared chain at
 * construction sends event 100000017 to response handling and 100000018 to broadcast handling, and
 * each path first drops events whose owner is not this controller's name. A response removes its
 * pending request by id and then either puts the request back for resending while the requester is
 * switched to sync mode, or converts it and places it on the response queue. A broadcast is routed
 * by its BcastInstrument to the shared pub-data queue, this controller's own broadcast queue or a
 * per-PBU subscribed queue, and a queue that outgrows the configured maximum raises a busy flag in
 * BcastStmManager.
 */
package sse.ngts.ezstep.plugin.app.ctrl.def;

import java.util.Map;

import org.apache.log4j.Logger;

import sse.ngts.common.core.biz.ngts.IResp;
import sse.ngts.common.core.framework.chain.ChainServiceImpl;
import sse.ngts.common.core.framework.chain.Event;
import sse.ngts.common.core.framework.chain.SimpleHandler;
import sse.ngts.common.core.reff.ATPRefData;
import sse.ngts.common.core.reff.BcastInstrument;
import sse.ngts.common.core.util.TimeUtils;
import sse.ngts.common.plugin.csconn.msg.BrdcastMsg;
import sse.ngts.ezstep.core.config.EzStepConfig;
import sse.ngts.ezstep.core.model.entity.ExecReport;
import sse.ngts.ezstep.core.model.entity.PubData;
import sse.ngts.ezstep.core.model.entity.ReqResp;
import sse.ngts.ezstep.plugin.app.bcast.BcastStmManager;
import sse.ngts.ezstep.plugin.app.ctrl.core.Controller;
import sse.ngts.ezstep.plugin.app.ctrl.core.responsor.AbstractResponsor;
import sse.ngts.ezstep.plugin.app.ctrl.pubdata.PubdataController;
import sse.ngts.ezstep.plugin.app.util.AppUtils;

public class DefaultResponsor extends AbstractResponsor
{
  private static final Logger log = Logger.getLogger(DefaultResponsor.class);
  private SimpleHandler handler = new ResponsorHandler();

  public DefaultResponsor(Controller controller)
  {
    super(controller);
    // Registration happens in the constructor, so a responsor starts receiving chain events as
    // soon as it exists; the handler name is the controller name followed by "Response Handler".
    ChainServiceImpl.getInstance().getChain().addLast(getController().getName() + "Response Handler", this.handler);
  }

  @Override
  public void reset()
  {
  }

  /**
   * Handles broadcasts sent by this controller's own PBU; a null message or one with an empty data
   * map is dropped without any log.
   */
  public void processBroadcast(BrdcastMsg omsg) {
    if (omsg == null) {
      return;
    }

    Map<String, String> map = omsg.getDataMap();
    if ((map == null) || (map.size() == 0)) {
      return;
    }

    String execReportTxt = map.get("ExecReportText");
    ExecReport eReport = new ExecReport();
    eReport.setSeqNum(omsg.getSeqNo());
    eReport.setSetID(omsg.getSetId());
    eReport.setExecReportText(execReportTxt);
    // The millisecond part is the literal ":000", so every report stamped here has second
    // precision and zero milliseconds.
    eReport.setTimeStamp(TimeUtils.getHostTimeStrByFormat("yyyyMMdd-HH:mm:ss") + ":000");
    eReport.setBcastType(omsg.getBcastType());

    getController().getBroadcastQueue().offer(eReport);

    // The report is enqueued before the size check, so with a maximum of 100 the busy flag is
    // raised when the 101st report arrives; nothing here clears it.
    if (getController().getBroadcastQueue().size() > EzStepConfig.getInstance()
      .getBcastMaxQSize())
    {
      BcastStmManager.getInstance().setBusyFlg(getController()
        .getName(), true);
    }
  }

  public void processPubData(BrdcastMsg omsg)
  {
    if (omsg == null) {
      return;
    }

    Map<String, String> map = omsg.getDataMap();
    if ((map == null) || (map.size() == 0)) {
      return;
    }

    // Pub data reuses the "ExecReportText" key of the data map as its market-data text.
    String mdTxt = map.get("ExecReportText");
    PubData data = new PubData();
    data.setSeqNum(omsg.getSeqNo());
    data.setSetID(omsg.getSetId());
    data.setMDText(mdTxt);
    data.setTimeStamp(TimeUtils
      .getHostTimeStrByFormat("yyyyMMdd-HH:mm:ss") + ":000");
    data.setBcastType(omsg.getBcastType());
    PubdataController.getInstance().getPubDataQueue().offer(data);

    // The pub-data queue belongs to the PubdataController singleton and is shared, so its busy
    // flag is set under a fixed key rather than under the controller name.
    if (PubdataController.getInstance().getPubDataQueue().size() > EzStepConfig.getInstance()
      .getBcastMaxQSize()) {
      BcastStmManager.getInstance().setBusyFlg("_____000001", true);
    }
  }

  public void processSubscribedBroadcast(BrdcastMsg omsg, String bcastPbu) {
    if (omsg == null) {
      return;
    }

    Map<String, String> map = omsg.getDataMap();
    if ((map == null) || (map.size() == 0)) {
      return;
    }

    String execReportTxt = map.get("ExecReportText");
    ExecReport eReport = new ExecReport();
    eReport.setSeqNum(omsg.getSeqNo());
    eReport.setSetID(omsg.getSetId());
    eReport.setBcastType(omsg.getBcastType());
    eReport.setExecReportText(execReportTxt);
    eReport.setTimeStamp(TimeUtils.getHostTimeStrByFormat("yyyyMMdd-HH:mm:ss") + ":000");

    // Reports go to the queue selected by the broadcasting PBU, while the busy flag below is keyed
    // by this controller's name.
    getController().getSubscribedBroadcastQueue(bcastPbu).offer(eReport);

    if (getController().getSubscribedBroadcastQueue(bcastPbu).size() > EzStepConfig.getInstance()
      .getBcastMaxQSize())
    {
      BcastStmManager.getInstance().setBusyFlg(getController()
        .getName(), true);
    }
  }

  public void handleRespEvent(Event devent)
  {
    // Events owned by another controller are ignored, so only the controller named as the event
    // owner acts on it.
    if (!getController().getName().equals(devent.getOwner())) {
      return;
    }

    if (devent.getData() == null) {
      return;
    }
    // Data that is not an IResp is ignored without logging.
    if ((devent.getData() instanceof IResp)) {
      IResp resp = (IResp)devent.getData();

      processResponse(resp);
    }
  }

  public void handleBrdcastEvent(Event devent) {
    if (!getController().getName().equals(devent.getOwner())) {
      return;
    }

    // The event data must be a map holding the BrdcastMsg under "MsgData" and the sending PBU id
    // under "bcastPbu".
    if (!(devent.getData() instanceof Map)) {
      log.warn("Message object error!" + devent.getData());
      return;
    }

    Map map = (Map)devent.getData();

    BrdcastMsg msg = (BrdcastMsg)map.get("MsgData");
    String bcastPbu = (String)map.get("bcastPbu");

    BcastInstrument bi = ATPRefData.getInstance().getBcastInstr(
      msg.getSetId(), msg.getBcastType());

    if (bi == null) {
      log.warn("Not exist BcastInstrument setid[" + msg.getSetId() + "] BcastType [" + msg.getBcastType() + "].");
      return;
    }

    // Shared instruments go to pub data whatever the PBU; otherwise a broadcast from this
    // controller's own PBU member id goes to its broadcast queue and one from any other PBU to
    // that PBU's subscribed queue. Instruments without broadcast are only logged.
    if (bi.hasBcast())
    {
      if (bi.isBcastShared())
        processPubData(msg);
      else if (bcastPbu.equals(getController().getPbu().getMemberId()))
        processBroadcast(msg);
      else
        processSubscribedBroadcast(msg, bcastPbu);
    }
    else
      log.warn("Invalid Bcast. setid[" + msg.getSetId() + "] BcastType [" + msg.getBcastType() + "].");
  }

  public void processResponse(IResp resp)
  {
    if (resp == null) {
      return;
    }
    log.info(getController().getName() + " process response,reqNum=" + resp.getId() + " ComplCode=" + 
      resp.getComplCode());
    long reqNum = resp.getId();

    ReqResp po = null;

    // Ids of zero or below are not looked up, so po stays null; such responses also skip the
    // "can't find pending req" error below, as do local rejections.
    if (reqNum > 0L)
    {
      po = getController().getPendingOrds().remove(
        reqNum);

    }

    if ((null == po) && 
      (!resp.isLocalRej()) && 
      (resp.getId() > 0L)) {
      log.error(getController().getName() + " can't find pending req for " + 
        " reqNum=" + resp.getId());
    }

    // The listed completion codes return the request for resending instead of reporting it; every
    // other code falls to the default branch.
    switch (resp.getComplCode()) {
    case 10008:
    case 507:
    case 508:
    case 10756:
    case 13300:
    case 13306:
    case 13312:
      // Sync mode uses the configured sync period interval here, while code 11246 below uses a
      // fixed 50 and logs at debug level.
      getController().getRequester().setSync(true, EzStepConfig.getInstance().getSynPeriodInterval());
      log.info(getController().getName() + " set mode sync , complCode = " + 
        resp.getComplCode() + " , " + 
        " reqNum=" + reqNum);
      // The request is queued for resend only if it is in neither the request queue nor the resend
      // queue, so repeated responses for one request never queue it twice.
      if ((po != null) && 
        (false == getController().getRequestQueue().contains(po)) && 
        (false == getController().getPendingResendOrds().contains(po)))
      {
        getController().getPendingResendOrds().offer(po);
      }

      break;
    case 11246:
      getController().getRequester().setSync(true, 50);
      log.debug(getController().getName() + " set mode sync , complCode = " + 
        resp.getComplCode() + " , " + 
        " reqNum=" + reqNum);
      if ((po != null) && 
        (false == getController().getRequestQueue().contains(po)) && 
        (false == getController().getPendingResendOrds().contains(po)))
      {
        getController().getPendingResendOrds().offer(po);
      }

      break;
    default:
      // A response with no matching pending request puts nothing on the response queue.
      if (po != null) {
        ReqResp rr = convertResp(resp, po);
        if (rr != null)
          putOrderToResponseQueue(rr);
      }
      break;
    }
  }

  /**
   * Uses the result of AppUtils.parseResp when it is not null and otherwise falls back to the
   * pending request itself, so a non-null po always gives a non-null result.
   */
  private ReqResp convertResp(IResp resp, ReqResp po)
  {
    ReqResp result = AppUtils.parseResp(resp, po, getController()
      .getName());
    if (result != null) {
      return result;
    }

    return po;
  }

  private class ResponsorHandler extends SimpleHandler
  {
    public boolean processEvent(Event dataEvent)
      throws Exception
    {
      // Event ids other than the two below pass through without action.
      switch (dataEvent.getId()) {
      case 100000017:
        handleRespEvent(dataEvent);
        break;
      case 100000018:
        handleBrdcastEvent(dataEvent);
        break;
      }return true;
    }
  }
}
