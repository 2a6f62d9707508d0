/*
 * Collects order requests from the broker database for one PBU and feeds them to the controller's
 * request queue. connect opens persistence, and then loadInitDB seeds the PBU counters, the
 * injector's response and exec-report numbering, and the starting seqNum. collect relies on that
 * persistence, so it depends on connect having run first. Each collect pass refreshes the
 * database's highest record number and fetches a batch keyed on seqNum. processReqOrders then
 * advances seqNum, validates each order and either queues it or fires a local rejection. With gap
 * checking on, a missing record number stops the batch and raises a gap event once per position,
 * tracked by gapDetected.
 */
package sse.ngts.ezstep.plugin.app.ctrl.def;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import sse.ngts.common.core.biz.ngts.Response;
import sse.ngts.common.core.dispose.Disposable;
import sse.ngts.common.core.framework.chain.ChainServiceImpl;
import sse.ngts.common.core.framework.chain.Event;
import sse.ngts.common.core.framework.chain.SimpleEvent;
import sse.ngts.common.core.internalmonitor.DumpPiece;
import sse.ngts.common.core.internalmonitor.InternalMonitorListener;
import sse.ngts.common.core.internalmonitor.InternalMonitorManager;
import sse.ngts.common.core.model.Entity;
import sse.ngts.common.core.util.ValidityUtil;
import sse.ngts.common.plugin.csconn.ref.RefManager;
import sse.ngts.ezstep.core.CustomLevel;
import sse.ngts.ezstep.core.config.EzStepConfig;
import sse.ngts.ezstep.core.model.BrokerDbConn;
import sse.ngts.ezstep.core.model.LogObject;
import sse.ngts.ezstep.core.model.PBU;
import sse.ngts.ezstep.core.model.SubscribedPBU;
import sse.ngts.ezstep.core.model.entity.ExecReport;
import sse.ngts.ezstep.core.model.entity.ReqResp;
import sse.ngts.ezstep.plugin.app.ctrl.core.Controller;
import sse.ngts.ezstep.plugin.app.ctrl.core.collector.AbstractCollector;
import sse.ngts.ezstep.plugin.database.IPersistence;
import sse.ngts.ezstep.plugin.database.jdbc.JDBCPersistence;
import sse.ngts.ezstep.plugin.parser.validator.EzStepOrderValidator;

/**
 * Registered with the internal monitor after a successful connect, so outputDumpPiece can report
 * seqNum and the max record number; disconnect and dispose unregister it.
 */
public class DefaultCollector extends AbstractCollector implements InternalMonitorListener, Disposable {

    /**
     * 构造函数
     * 
     * @param controller
     */
    public DefaultCollector(Controller controller) {
        super(controller);
        // reset runs here so seqNum, gapDetected and the PBU's max record number start at zero; it
        // reads the controller's PBU, so that PBU must already be set.
        reset();
    }

    @Override
    public boolean connect() throws Throwable {
        if (getController().getPbu() == null) {
            throw new IllegalArgumentException("The PBU is null!");
        }
        // 1. 连接数据库
        // 根据配置文件选择持久化方式
        if (EzStepConfig.getInstance().getPersistenceMethod().equalsIgnoreCase("JDBC")) {
            persistence = JDBCPersistence.getInstance();
        }

        // The connection for this PBU is opened before loadInitDB reads any count from it.
        persistence.connect(getController().getPbu());

        // 2. 初始化从数据库报单中读到的信息
        boolean succ = loadInitDB();

        // 3. 注册监听器
        if (succ) {
            // The listener is added only after initialisation succeeded, so a failed connect
            // leaves nothing registered.
            InternalMonitorManager.addListener(this);
        }
        return succ;
    }

    /**
     * 初始化从数据库报单中读到的信息。<br>
     * 
     * @return 读到的信息有效返回true；否则false。
     */
    public boolean loadInitDB() {
        try {
            PBU pbu = getController().getPbu();

            int processedCount = persistence.getProcedOrdRecCnt(pbu);
            log.info(getController().getName() + " ProcedOrdRecCnt=" + processedCount);
            // The order count and the confirm count both start from the processed record count
            // read from the database.
            getController().getPbu().setOrderCount(processedCount);
            getController().getPbu().setConfirmCount(processedCount);
            this.seqNum = this.initSeqNo();
            log.info(getController().getName() + " start from reqNum=" + this.seqNum);

            // The injector continues local response numbering from the highest number already
            // stored for this PBU.
            getController().getInjector().setLocalRespNum(persistence.getMaxLocalRespNum(pbu));

            // The key for this PBU's own exec-report ids is its member id written twice, for
            // example A1A1 for member A1. Each subscribed PBU B2 gets the key A1B2, seeded from
            // the maximum id in that subscriber's table.
            getController().getInjector().setExecReportId(
                    pbu.getMemberId() + pbu.getMemberId(),
                    persistence.getMaxExecReportId(pbu));
            for (SubscribedPBU spbu : pbu.getSubscribedPBU()) {
                getController()
                        .getInjector()
                        .setExecReportId(pbu.getMemberId() + spbu.getMemberId(),
                                persistence.getMaxExecReportId(pbu, spbu.getDbtable()));
            }

            // The processed count is published under two event codes and the exec-report count
            // under a third, each tagged with the controller name.
            Event event = new SimpleEvent(200001127, processedCount, getController().getName(), null);
            ChainServiceImpl.getInstance().getChain().fireEvent(event);

            event = new SimpleEvent(200001129, processedCount, getController().getName(), null);
            ChainServiceImpl.getInstance().getChain().fireEvent(event);

            int execReportCount = persistence.getExecReportCount(pbu);
            log.info(getController().getName() + " ExecReportCount=" + execReportCount);
            getController().getPbu().setTradeCount(execReportCount);
            event = new SimpleEvent(200001128, execReportCount, getController().getName(), null);
            ChainServiceImpl.getInstance().getChain().fireEvent(event);

            return true;
        } catch (Throwable t) {
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("type", LogObject.Type.LOCAL_ERROR);
            String txt = "数据库异常:" + (t.getMessage() == null ? "" : t.getMessage());
            Event event = new SimpleEvent(200001111, data, getController().getName(), txt);
            ChainServiceImpl.getInstance().getChain().fireEvent(event);

            log.warn("loadInitDB fail", t);
            return false;
        }
    }

    /**
     * 读取数据库报单的顺序号
     * 
     * @return
     * @throws Throwable
     */
    private int initSeqNo() throws Throwable {
        if (persistence == null) {
            throw new Exception("persistence is null");
        }
        // Both numbers count as absent when they are not positive.
        int iMinReadyRecNum = this.persistence.getMinReadyOrdRec(getController().getPbu());
        int iMaxSubmittedRecNum = this.persistence.getMaxProcedOrdRec(getController().getPbu());
        // The result is the record number after which collection resumes. Examples: first ready 5
        // and max processed 3 gives 3; first ready 5 and nothing processed gives 4; no ready
        // records and max processed 9 gives 9; neither present gives 0. When the max processed is
        // not below the first ready record, a second query bounded by the first ready number is
        // used if it is positive, otherwise first ready minus one.
        if (iMinReadyRecNum > 0) {
            if (iMaxSubmittedRecNum > 0) {
                if (iMaxSubmittedRecNum < iMinReadyRecNum) {
                    return iMaxSubmittedRecNum;
                } else {
                    int k = this.persistence.getMaxProcedOrdRec(getController().getPbu(), iMinReadyRecNum);
                    if (k > 0) {
                        return k;
                    } else {
                        return iMinReadyRecNum - 1;
                    }
                }
            } else {
                return iMinReadyRecNum - 1;
            }
        } else {
            if (iMaxSubmittedRecNum > 0) {
                return iMaxSubmittedRecNum;
            } else {
                return 0;
            }
        }
    }

    @Override
    public boolean disconnect() throws Throwable {
        if (getController().getPbu() == null) {
            throw new IllegalArgumentException("The PBU is null!");
        }
        // 1. 与数据库断开连接
        if (null != persistence) {
            persistence.disconnect(getController().getPbu());
            // Clearing the field makes preCheck and refreshMaxReqNum report a missing connection
            // rather than use a closed one.
            this.persistence = null;
        }

        // 2. 移除类监听器
        InternalMonitorManager.removeListener(this);
        return true;
    }

    @Override
    public boolean collect() throws Throwable {
        Event event = null;

        // 分段执行
        long t_ = System.nanoTime();
        // Runs up to getReqIterator batches per call. Any early false ends the call, and true
        // means every batch went through.
        for (int i = 0; i < EzStepConfig.getInstance().getReqIterator(); i++) {
            // 从数据库刷新ReqResp最大seqNum
            this.refreshMaxReqNum();

            // t1 to t5 are milliseconds since the call began and are logged together after each
            // batch for timing.
            long t1 = (System.nanoTime() - t_) / 1000 / 1000;

            // 获取当前请求队列大小
            int creqQsize = getController().getRequestQueue().size();
            // 队列积压过度，要阻断单笔API接收进入
            if (creqQsize > EzStepConfig.getInstance().getReqQueueCeiling()) {
                log.log(CustomLevel.CUSTOM_LEVEL, "qsgcl : " + creqQsize);
                return false;
            }
            // 若首次初始化，则求出数据库记录最大 ProcedOrdRec
            if (this.seqNum <= 0) {
                this.seqNum = this.initSeqNo();
            }

            // 检查当前是否有未收集的订单
            List<String> recStatus = new ArrayList<String>();
            // Without gap checking, only records with status R or r are requested; with gap
            // checking the status list is passed empty.
            if (false == EzStepConfig.getInstance().isRecNumGapChecked()) {
                recStatus.add("R");
                recStatus.add("R".toLowerCase());
            }

            long t2 = (System.nanoTime() - t_) / 1000 / 1000;

            // 若当前有订单，则从数据库中取出并设置到订单请求队列中，准备发送
            List<ReqResp> list = persistence.fetchOrdRecs(getController().getPbu(), seqNum, EzStepConfig.getInstance()
                    .getDbOrdFetchUnit(), recStatus);
            if (true == ValidityUtil.isValid(list)) {
                log.info("collect from seqNum=" + seqNum + ",fetched " + list.size());
            }

            long t3 = (System.nanoTime() - t_) / 1000 / 1000;

            // 判断SeqNum连续性为可开关配置
            if (EzStepConfig.getInstance().isRecNumGapChecked()) {
                if (false == ValidityUtil.isValid(list)) {
                    // 若数据库记录的当前最大ProcedOrdRec大于本地收集器正在收集的 ProcedOrdRec，则说明有gap。
                    if (this.getController().getPbu().getMaxRecNum() > this.seqNum
                            && this.seqNum + 1 > this.gapDetected) {
                        this.gapDetected = this.seqNum + 1;
                        event = new SimpleEvent(200001003, (this.seqNum + 1), getController().getName(), null);
                        ChainServiceImpl.getInstance().getChain().fireEvent(event);
                        log.debug(getController().getName() + " rec gap =" + (seqNum + 1));
                    }
                    return false;
                }
            } else {
                // An empty batch ends this call, since nothing new is available.
                if (false == ValidityUtil.isValid(list)) {
                    return false;
                }
            }

            long t4 = (System.nanoTime() - t_) / 1000 / 1000;

            // 订单处理
            this.processReqOrders(list);
            long t5 = (System.nanoTime() - t_) / 1000 / 1000;
            log.log(CustomLevel.CUSTOM_LEVEL, "[clt " + list.size() + " : " + t1 + " " + t2 + " " + t3 + " " + t4
                    + " " + t5 + "]");
        }
        return true;
    }

    /**
     * 订单处理模块<br/>
     * 跳过无需处理的订单；若序号连续（或未开启连续性检查），则进行本地验证，验证通过则把订单放入请求队列。<br/>
     * 若检查到有间隙，则向上层模块发一个间隙信号并停止处理。
     * 
     * @param lists 待处理的订单列表
     */
    private void processReqOrders(List<ReqResp> lists) {
        if (!ValidityUtil.isValid(lists))
            return;
        Event event;
        int successNum = 0;
        int failureNum = 0;
        for (ReqResp req : lists) {
            // 已注销或停止时中止处理
            if (this.getController().getStatus() == PBU.Status.LOGOUT
                    || this.getController().getStatus() == PBU.Status.STOP)
                return;

            // |---本地验证，去重|------------------------------------|
            if (req.getOrdStatus() == null) {
                // A null status becomes empty so the trim and match below cannot fail.
                req.setOrdStatus("");
            }
            // Records whose whole trimmed, upper-cased status is E, F or O are not sent.
            if (PATTERN_ORDER_STATUS.matcher(req.getOrdStatus().trim().toUpperCase()).matches()) {
                // 对于不需要处理的订单只推进seqNum，否则会反复对其进行无用处理
                this.seqNum = Math.max(this.seqNum, req.getId());
                continue;
            }
            // A record is taken when gap checking is off, when it directly follows seqNum, or when
            // no start point is known yet. For example, with seqNum 10, id 11 is taken and id 13
            // goes to the gap branch.
            if (!EzStepConfig.getInstance().isRecNumGapChecked() || (this.seqNum + 1 == req.getId())
                    || this.seqNum <= 0) {
                // seqNum moves forward before validation, so a locally rejected order is still
                // passed over on later fetches; Math.max keeps it from moving backwards.
                this.seqNum = Math.max(this.seqNum, req.getId());
                req.setSessionId(this.getController().getName());
                if (!this.checkOrder(req)) {
                    failureNum++;
                    continue;
                }
                // The result is ignored; duplicates are filtered inside putToRequestQueue.
                this.putToRequestQueue(req); // put to request queue

                successNum++;
            } else {
                // 序号不连续，说明有gap。
                if (this.seqNum + 1 > this.gapDetected) {
                    this.gapDetected = this.seqNum + 1;
                    event = new SimpleEvent(200001003, (this.seqNum + 1), getController().getName(), null);
                    ChainServiceImpl.getInstance().getChain().fireEvent(event);
                    log.info(getController().getName() + " rec gap =" + (seqNum + 1));
                }
                break;
            }
        }
        if (successNum > 0)
            log.info(getController().getName() + " collected " + successNum + " valid orders ,seqNum =" + seqNum);
        if (failureNum > 0)
            log.info(getController().getName() + " collected " + failureNum + " invalid orders ,seqNum =" + seqNum);
    }

    /**
     * 本地验证。<br>
     * 验证失败则本地拒绝。
     * 
     * @param req 待验证的报文
     * @return 验证成功返回true；验证失败返回false
     */
    private boolean checkOrder(ReqResp req) {
        // 1. Structure verification
        if (req == null) {
            return false;
        }

        // 2. Biz verification
        // 检查订单日期是否为当前交易日
        if (!ValidityUtil.isValid(req.getTimeStamp())) {
            // Code 4502 marks an empty timestamp or one that does not start with the current trade
            // date string.
            req.setErrorCode(4502);
            log.warn("[reqnum=" + req.getId() + "]日期字段为空");
        } else if (!req.getTimeStamp().startsWith(RefManager.getInstance().getTradeDate())) {
            req.setErrorCode(4502);
            log.warn("[reqnum=" + req.getId() + "]的日期[" + req.getTimeStampDateFormat() + "]," + " 为非当前交易日["
                    + RefManager.getInstance().getTradeDate() + "]");
        }

        // The validator runs only when the code is 0 or 1, so a date failure keeps 4502 and its
        // result replaces the code otherwise.
        if (req.getErrorCode() == 0 || req.getErrorCode() == 1) {
            int code = EzStepOrderValidator.getInstance().validate(req);
            req.setErrorCode(code);
        }

        // Only code 1 counts as a valid order.
        if (req.getErrorCode() == 1) {
            return true;
        } else {
            log.debug(getController().getName() + " local reject[" + req.getId() + "," + req.getErrorCode() + "]");

            // A rejected order is kept in pending orders under its id, and a Response carrying its
            // error code is fired on the chain.
            getController().getPendingOrds().put(req.getId(), req);

            // 生成回报
            Response response = new Response(req.getErrorCode(), null, req.getId(), null, true);
            if (response != null) {
                Event e = new SimpleEvent(100000017, response, getController().getName(), null);
                ChainServiceImpl.getInstance().getChain().fireEvent(e);
            }

            return false;
        }
    }

    @Override
    public void reset() {
        // Zeroing seqNum makes the next collect recompute it through initSeqNo, and zeroing
        // gapDetected lets gaps be reported again.
        this.seqNum = 0;
        this.getController().getPbu().setMaxRecNum(0);
        this.gapDetected = 0;
    }

    @Override
    public String preCheck() throws Throwable {
        // A missing connection is reported as a message rather than thrown; null from this method
        // means every check passed.
        if (this.persistence == null) {
            log.warn("preCheck fail, persistence is null ");
            return "数据库连接不可用";
        }

        Event event = new SimpleEvent(200001111, null, getController().getName(), "开始检查私有数据表");
        ChainServiceImpl.getInstance().getChain().fireEvent(event);
        event = new SimpleEvent(200000011, PBU.Work.CHECK_DB, getController().getName(), null);
        ChainServiceImpl.getInstance().getChain().fireEvent(event);

        BrokerDbConn bdc = getController().getPbu().getPbuConfig().getBrokerConn();

        // Any request row not dated the current trade date fails the check, and the request table
        // name from the broker connection is quoted in the message.
        int count = this.persistence.countByNotTrdDate(getController().getPbu(), ReqResp.class, RefManager
                .getInstance().getTradeDateFormat());
        if (count > 0) {
            return "数据库表" + bdc.getReqRespTable() + "中有非本日数据，当前交易日为" + RefManager.getInstance().getTradeDate();
        }

        // The same check is then applied to the exec report table; it runs only if the request
        // table passed.
        count = this.persistence.countByNotTrdDate(getController().getPbu(), ExecReport.class, RefManager.getInstance()
                .getTradeDateFormat());
        if (count > 0) {
            return "数据库表" + bdc.getExecReportTable() + "中有非本日数据，当前交易日为" + RefManager.getInstance().getTradeDate();
        }

        return null;
    }

    /**
     * 从数据库中刷新最大 seqence
     */
    private void refreshMaxReqNum() {
        if (this.persistence == null) {
            log.warn("refreshMaxReqNum fail, persistence is null ");
            return;
        }

        try {
            int newMaxSeqNum = this.persistence.getMaxReqNum(getController().getPbu());

            // 如果运行中出现maxSeqNum倒流，发出告警事件提示用户检查
            if (newMaxSeqNum < this.getController().getPbu().getMaxRecNum()) {
                Map<String, Object> data = new HashMap<String, Object>();
                data.put("type", LogObject.Type.LOCAL_ERROR);
                Event event = new SimpleEvent(200001111, data, getController().getName(), "数据库中ReqResp表的最大序号出现倒流："
                        + "当前内存中已记录的最大序号为[" + this.getController().getPbu().getMaxRecNum() + "]，而数据库中的最大序号为["
                        + newMaxSeqNum + "]。请检查是否正在进行数据库其他操作。");
                ChainServiceImpl.getInstance().getChain().fireEvent(event);
            }

            this.getController().getPbu().setMaxRecNum(newMaxSeqNum);
        } catch (Throwable t) {
            String txt = "数据库异常:" + (t.getMessage() == null ? "" : t.getMessage());
            log.warn("refreshMaxReqNum fail " + txt, t);
        }
    }

    @Override
    public DumpPiece outputDumpPiece() {
        // Keys carry the controller and class names so dumps from several collectors stay apart.
        String prex = this.getController().getName() + "-" + this.getClass().getSimpleName() + "-";
        DumpPiece dp = new DumpPiece();
        dp.putProperty(prex + "seqNum", this.seqNum);
        dp.putProperty(prex + "maxSeqNum", this.getController().getPbu().getMaxRecNum());
        return dp;
    }

    public void dispose() {
        // Only unregisters the listener; persistence is left as it is.
        InternalMonitorManager.removeListener(this);
    }

    @Override
    public int countByTrdDate(PBU pbu, Class<? extends Entity> entityClass, Date tradeDate) throws Throwable {
        // Delegates to the persistence opened by connect.
        return persistence.countByTrdDate(pbu, entityClass, tradeDate);
    }

    private static final Logger log = Logger.getLogger(DefaultCollector.class);
    /**
     * Used with matches(), so the whole status must be exactly one of E, F or O.
     */
    private static final Pattern PATTERN_ORDER_STATUS = Pattern.compile("E|F|O");
    /**
     * JDBC连接的的数据库操作对象
     */
    private IPersistence persistence = null;
    /**
     * 当前已收集的最大序号
     */
    private long seqNum;
    /**
     * 当前周期gap最大值
     */
    private long gapDetected;

}
