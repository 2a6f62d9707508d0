/*
 * Recovers gaps in one PBU's private broadcast streams on a background thread. The constructor
 * connects persistence and builds the transmitter lists, and any failure there is stored and
 * rethrown later. recover() starts a thread that subscribes to subscribed PBUs' streams and seeds
 * each transmitter from three sources: the database max sequence number, the database sequence
 * list and the controller's queued reports. It then sums local and remote gaps and, for a large
 * gap on a non-AUTO login, asks the user to confirm by event. The chosen option is saved on the
 * parent and applied to every transmitter; any thrown error fires an error event and then a logout
 * event.
 */
package sse.ngts.ezstep.plugin.app.bcast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import sse.ngts.common.core.framework.chain.ChainServiceImpl;
import sse.ngts.common.core.framework.chain.Event;
import sse.ngts.common.core.framework.chain.SimpleEvent;
import sse.ngts.common.core.reff.ATPRefData;
import sse.ngts.common.core.reff.BcastInstrument;
import sse.ngts.ezstep.core.EzSTEPCoreConstant;
import sse.ngts.ezstep.core.config.EzStepConfig;
import sse.ngts.ezstep.core.model.BrokerDbConn;
import sse.ngts.ezstep.core.model.LogObject;
import sse.ngts.ezstep.core.model.PBU;
import sse.ngts.ezstep.core.model.SubscribedPBU;
import sse.ngts.ezstep.core.model.entity.ExecReport;
import sse.ngts.ezstep.plugin.app.ctrl.ControllerMgr;
import sse.ngts.ezstep.plugin.app.ctrl.core.Controller;
import sse.ngts.ezstep.plugin.database.IPersistence;
import sse.ngts.ezstep.plugin.database.jdbc.JDBCPersistence;

/**
 * 私有广播断开自动恢复管理
 */
public class PrivStmRecoveryMgr {
    private static final Logger log = Logger.getLogger(PrivStmRecoveryMgr.class);
    /**
     * Read once at class load; a total gap at or above this value needs user confirmation unless
     * the login type is AUTO.
     */
    private static final int ALARM_GAP_FOR_STREAMS = EzStepConfig.getInstance().getAlarmGapForStreams();

    private Controller parent;
    private IPersistence persistence = null;
    /**
     * Holds the own PBU's streams first, then one transmitter per subscribed PBU per qualifying
     * instrument; only that second group is also added to subscribedTransmitters.
     */
    private List<IBcastStmTransmitter> transmitters = new ArrayList<IBcastStmTransmitter>();
    private List<IBcastStmTransmitter> subscribedTransmitters = new ArrayList<IBcastStmTransmitter>();
    /**
     * Set instead of throwing, so construction always completes; recoverBcastStmGap rethrows it
     * before doing any work.
     */
    private Throwable prepareError = null;// 准备失败的原因，恢复时抛出

    public PrivStmRecoveryMgr(Controller parent) {
        this.parent = parent;
        try {
            // Only the "JDBC" method, in any letter case, yields a persistence; anything else
            // leaves it null and the next check raises the exception that becomes prepareError.
            if (EzStepConfig.getInstance().getPersistenceMethod().equalsIgnoreCase("JDBC"))
                persistence = JDBCPersistence.getInstance();
            if (null == persistence) {
                throw new Exception("persistence is null");
            }
            persistence.connect(parent.getPbu());
            // Runs only after connect succeeds; if it throws part way, the lists may be partly
            // filled, but prepareError still stops recovery.
            initPrivateTransmittersList();
        } catch (Throwable t) {
            prepareError = t;
            log.error(parent.getName() + " faied to prepare Persistence ", t);
        }

    }

    /**
     * 启动私有广播缺失恢复线程
     */
    public void recover() {
        log.info(parent.getName() + " PrivStmRecoveryMgr thread start...");
        // Recovery runs on its own named thread so recover() returns at once; the caller learns of
        // failure only through the fired events.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    recoverBcastStmGap();
                } catch (Throwable t) {
                    // A null message becomes an empty string, so the event text never ends in
                    // "null".
                    String txt = "恢复私有广播异常:" + (t.getMessage() == null ? "" : t.getMessage());
                    Map<String, Object> data = new HashMap<String, Object>();
                    data.put("type", LogObject.Type.LOCAL_ERROR);
                    data.put("errorCode", 3000);
                    Event event = new SimpleEvent(200001111, data, parent.getName(), txt);
                    ChainServiceImpl.getInstance().getChain().fireEvent(event);
                    log.error(parent.getName() + " recoverBcastStmGap failed", t);

                    /*
                     * 恢复失败，退出当前PBU。
                     */
                    PBU pbu = parent.getPbu();
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("pbu", pbu);
                    map.put("operationType", "AUTO");
                    map.put("trigger", parent.getResponsor());
                    // The logout event carries the PBU, operation type AUTO and the parent's
                    // responsor as trigger.
                    event = new SimpleEvent(200000002, map, parent.getName(), parent.getName() + " logout by BcastStmDBGapRecovery");
                    ChainServiceImpl.getInstance().getChain().fireEvent(event);
                }
            }
        }, "BcastStmDBGapRecovery").start();

    }

    private void recoverBcastStmGap() throws Throwable {
        if (prepareError != null) {
            throw prepareError;
        }
        // Example: transmitters A=(3,0) and B=(2,5) give totalLocalGap 5, totalRemoteGap 5,
        // totalGap 10 and gapInfoTxt "A=(3,0)B=(2,5)".
        int totalGap = 0;
        int totalLocalGap = 0;
        int totalRemoteGap = 0;
        String gapInfoTxt = "";
        EzSTEPCoreConstant.BCastReTransType gapRetransmitOption = parent.getGapRetransmitOption();
        // The count is of all broadcast instruments, not only those that got transmitters.
        log.info(parent.getName() + " recoverBcastStmGap for " + ATPRefData.getInstance().getBcastInstrMap().values().size() + " BcastInstrs");
        // 1. 得到所有私有广播流的本地数据库/主机缺失的情况
        //     1.1 取本地数据库的私有广播流最大序号
        //     1.2 取本地数据库的私有广播流已经收取的序号列表
        // 遍历所有产品集和广播类型，监听存在共享关系的主机广播
        for (IBcastStmTransmitter bstrans : subscribedTransmitters) {
            try {
                // A failed subscription is logged and reported as a HOST_ERROR event, but the loop
                // and the recovery go on.
                bstrans.subscribeBCast();
            } catch (Exception e) {
                log.error(parent.getName() + " suscribe broadcast has exception:", e);
                String txt = parent.getPbu().getName() + "订阅[" + bstrans.getBcastPbu() + "]广播出现错误," + e.getMessage();
                Map<String, Object> data = new HashMap<String, Object>();
                data.put("type", LogObject.Type.HOST_ERROR);
                Event event = new SimpleEvent(200001111, data, parent.getName(), txt);
                ChainServiceImpl.getInstance().getChain().fireEvent(event);
            }
        }

        // 遍历所有产品集和广播类型，计算本地广播流的缺失情况
        for (IBcastStmTransmitter bstrans : transmitters) {
            BrokerDbConn bdc = parent.getPbu().getPbuConfig().getBrokerConn();

            // Defaults to the own member id and exec report table; if the transmitter's broadcast
            // PBU matches a subscribed PBU, that entry is used instead, and the last match wins.
            SubscribedPBU bcastPBU = new SubscribedPBU(parent.getPbu().getMemberId(), bdc.getExecReportTable());
            // 订阅流：其PBU及数据表
            for (SubscribedPBU sp : parent.getPbu().getSubscribedPBU()) {
                if (sp.getMemberId().equals(bstrans.getBcastPbu())) {
                    bcastPBU = sp;
                }
            }
            // initBcastStm may return early without seeding when the controller is missing or
            // stopped, yet the gap calculations below still run.
            initBcastStm(bstrans, parent.getPbu(), bcastPBU, bstrans.getRoutSetid(), bstrans.getBcastType());
            log.debug(parent.getName() + " initBcastStm " + bstrans);
            bstrans.detectLocalGap();
            int localGap = bstrans.calculateLocalGap();
            totalGap += localGap;
            totalLocalGap += localGap;

            // 从私有广播流中取得的本地数据库最大序号和从主机登陆时获取的广播最大序号比较确定是否会有缺失数据
            int remoteGap = bstrans.calculateRemoteGap();
            // Marked prepared right after the remote gap is computed, before any confirmation or
            // retransmission.
            bstrans.setBcastPrepared(true);
            totalGap += remoteGap;
            totalRemoteGap += remoteGap;

            gapInfoTxt += bstrans.getName() + "=(" + localGap + "," + remoteGap + ")";
        }
        log.info(parent.getName() + "存在" + totalGap + "条数据没有收齐:" + gapInfoTxt);

        // 非自动登录且缺失数据达到 ALARM_GAP_FOR_STREAMS 时需用户确认，否则直接同步修复
        if (totalGap >= ALARM_GAP_FOR_STREAMS && !parent.getLoginType().equals("AUTO")) {
            // 进行缺失数据恢复确认
            Map<Object, Object> callbackMap = new HashMap<Object, Object>();
            // Each part appears only when its count is nonzero, e.g. local 5 and remote 0 gives
            // "name,本地数据库5条私有广播数据没有收齐，是否需要进行恢复？".
            String message = parent.getName() + ","
                    + (totalLocalGap == 0 ? "" : "本地数据库" + totalLocalGap + "条")
                    + (totalRemoteGap == 0 ? "" : ",数据库最大序号和主机间" + totalRemoteGap + "条") + "私有广播数据没有收齐，是否需要进行恢复？";
            log.info("wait for user's gap retransmission confirm");
            Event event = new SimpleEvent(200001101, callbackMap, parent.getPbu().getName(), message);
            ChainServiceImpl.getInstance().getChain().fireEvent(event);
            Object o = callbackMap.get("cfmResult");
            if (o != null) gapRetransmitOption = (EzSTEPCoreConstant.BCastReTransType) o;
        } else {//缺失数据过小或自动登录，无需确认直接同步缺失数据
            // Below the threshold or on AUTO login, any option read from the parent is overridden
            // with retransmit-all.
            gapRetransmitOption = EzSTEPCoreConstant.BCastReTransType.OPTION_BCASTTRANS_ALL;
        }

        // 根据用户的确认设置是否需要同步数据
        parent.setGapRetransmitOption(gapRetransmitOption);
        log.info("gap retransmit confirm result =" + gapRetransmitOption);
        for (IBcastStmTransmitter bstrans : transmitters) {
            // Every transmitter gets its start sequence option, whether or not retransmission
            // follows.
            bstrans.setStartSeqNo(gapRetransmitOption);
        }
        // 如需同步本地广播流，则同步
        if (gapRetransmitOption == EzSTEPCoreConstant.BCastReTransType.OPTION_BCASTTRANS_ALL) {
            log.info("local gap retransmit started");
            for (IBcastStmTransmitter bstrans : transmitters) {
                // Retransmission runs one transmitter after another on this recovery thread.
                bstrans.retransmitPreparedGap();
            }
        }
    }

    /**
     * 加载私有广播流发送器列表
     */
    private void initPrivateTransmittersList() {
        // Own streams: one transmitter per instrument that has a broadcast which is not shared,
        // keyed by own member id, routing set and broadcast type.
        for (BcastInstrument bi : ATPRefData.getInstance().getBcastInstrMap().values()) {
            if (bi.hasBcast() == true && bi.isBcastShared() != true) {
                IBcastStmTransmitter bstrans = BcastStmManager.getInstance().getTransmitter(parent.getPbu(), parent.getPbu().getMemberId(), bi.getRoutSetid(), bi.getBcastType());
                transmitters.add(bstrans);
            }
        }

        for (BcastInstrument bi : ATPRefData.getInstance().getBcastInstrMap().values()) {
            for (SubscribedPBU subPbu : parent.getPbu().getSubscribedPBU()) {
                // The filter does not depend on subPbu, so 3 qualifying instruments and 2
                // subscribed PBUs add 6 subscribed transmitters on top of the 3 own ones.
                if (bi.hasBcast() == true && bi.isBcastShared() != true) {
                    IBcastStmTransmitter bstrans = BcastStmManager.getInstance().getTransmitter(parent.getPbu(), subPbu.getMemberId(), bi.getRoutSetid(), bi.getBcastType());
                    transmitters.add(bstrans);
                    subscribedTransmitters.add(bstrans);
                }
            }
        }
    }

    /**
     * 从数据库中获取私有广播流的最大序号
     *
     * @param bstrans 当前广播流发送器
     * @param pbu     PBU
     * @param bcastPBU      订阅到本地的主机代码
     * @param setId   产品集编号
     * @param bcastType   广播类型
     */
    private void initDumpedMaxSeqNo(IBcastStmTransmitter bstrans, PBU pbu, SubscribedPBU bcastPBU, short setId, String bcastType) throws Throwable {
        // The stream key is used only in the log line.
        String streamKey = BcastStmUtil.getStreamKey(pbu.getName(), bcastPBU.getMemberId(), setId, bcastType);

        int maxSeqNo = persistence.getMaxSeqNum(pbu, bcastPBU, setId, bcastType, false);

        log.info(parent.getName() + " stream maxSeqNo = " + maxSeqNo + " ,stream=" + streamKey);
        // The largest sequence number persisted for this PBU, broadcast PBU, set and type becomes
        // the transmitter's dumped maximum.
        bstrans.setDumpedMaxSeqNo(maxSeqNo);
    }

    /**
     * 私有广播流发送器初始化
     *
     * @param bstrans 当前广播流发送管理引用
     * @param pbu     PBU
     * @param bcastPBU      订阅到本地的主机
     * @param setId   产品集编号
     * @param bcastType   广播类型
     */
    private void initBcastStm(IBcastStmTransmitter bstrans, PBU pbu, SubscribedPBU bcastPBU, short setId, String bcastType) throws Throwable {
        // Reset comes before the running check, so a missing or stopped controller leaves the
        // transmitter reset and not marked as initialised.
        bstrans.reset();

        Controller ctrl = ControllerMgr.getController(pbu);

        if (null == ctrl || false == ctrl.isRunning()) {
            return;
        }

        initDumpedMaxSeqNo(bstrans, pbu, bcastPBU, setId, bcastType);

        // The database sequence list is loaded only when the transmitter asks for gap detection;
        // queued numbers below are always loaded.
        if (bstrans.needSeqNumGapDetect()) {
            List<Long> list = persistence.getSeqNumList(pbu, bcastPBU, setId, bcastType, false);
            log.debug("loadScanResult from db:" + bstrans);
            bstrans.loadScanResult(list);
        }

        List<Long> queuedSeqNos = new ArrayList<Long>();
        // 订阅流的报告在其自己的队列
        Iterator<?> iter = ctrl.getBroadcastQueue().iterator();
        if (!bcastPBU.getMemberId().equals(pbu.getMemberId())) {
            iter = ctrl.getSubscribedBroadcastQueue(bcastPBU.getMemberId()).iterator();
        }
        while (iter.hasNext()) {
            ExecReport report = (ExecReport) iter.next();
            // Only reports with the same routing set and broadcast type are counted; a report with
            // a null type never matches.
            if (report.getSetID() == bstrans.getRoutSetid() && bcastType.equals(report.getBcastType())) {
                queuedSeqNos.add(Long.valueOf(report.getSeqNum()));
            }
        }
        log.debug("loadScanResult from queue:" + bstrans);
        // Queued numbers go through loadScanResult like the database list, so reports still
        // waiting in memory are part of the scan.
        bstrans.loadScanResult(queuedSeqNos);

        bstrans.setPrivStmInit(true);

    }
}
