/*
 * Singleton whose first getInstance call starts one timer running six periodic housekeeping tasks.
 * They fire a clock-update event; refresh the trading phase and period and then fire a phase
 * event; request GTS data through a running controller; log a FECODE per running PBU; log memory
 * and thread counts; and log the head of each controller's request, response and broadcast queues.
 * Events are fired on the chain from ChainServiceImpl, so the actual clock and phase work happens
 * in whichever chain handlers react to those events.
 */
package sse.ngts.ezstep.plugin.app.schedule.timer;

import java.util.Collection;
import java.util.Iterator;

import org.apache.log4j.Logger;

import sse.ngts.common.core.biz.IRecord;
import sse.ngts.common.core.framework.chain.ChainServiceImpl;
import sse.ngts.common.core.framework.chain.Event;
import sse.ngts.common.core.framework.chain.SimpleEvent;
import sse.ngts.common.core.timer.SimpleTimer;
import sse.ngts.common.core.timer.SimpleTimerTask;
import sse.ngts.common.core.util.ValidityUtil;
import sse.ngts.common.plugin.csconn.ref.GTSManager;
import sse.ngts.common.plugin.csconn.ref.RefManager;
import sse.ngts.common.plugin.parser.mapping.FieldMapping;
import sse.ngts.common.plugin.parser.mapping.MainMapElement;
import sse.ngts.ezstep.core.config.EzStepConfig;
import sse.ngts.ezstep.core.model.entity.ExecReport;
import sse.ngts.ezstep.core.model.entity.ReqResp;
import sse.ngts.ezstep.plugin.app.ctrl.ControllerMgr;
import sse.ngts.ezstep.plugin.app.ctrl.core.Controller;
import sse.ngts.ezstep.plugin.app.util.BusinessUtil;
import sse.ngts.ezstep.plugin.parser.mapping.EzStepMainMapping;

public class ClockDaemon {

	private static final Logger log = Logger.getLogger(ClockDaemon.class);

	private static ClockDaemon instance = null;
	private SimpleTimer timer = new SimpleTimer("EzTimer-ClockDaemon");

	public static ClockDaemon getInstance() {
		if (null == instance) {
			instance = new ClockDaemon();
		}
		return instance;
	}

	private ClockDaemon() {
		/*
		 * 时钟更新 Task
		 */
		ClockUpdateTask clockUpdateTask = new ClockUpdateTask();
		// Period is 500 ms from DaemonConst.
		timer.schedule(clockUpdateTask, 0, DaemonConst.PERIOD_CLOCK_UPDATE_TASK);
		/*
		 * 时段更新 Task
		 */
		PhaseUpdateTask phaseUpdateTask = new PhaseUpdateTask();
		// Runs every 500 ms, the same period as the clock update.
		timer.schedule(phaseUpdateTask, 0, 500);

		GTSReqTask gtsRequireTask = new GTSReqTask();
		// The period comes from getGtsInqInterval, read once when DaemonConst is first
		// initialized.
		timer.schedule(gtsRequireTask, 0, DaemonConst.PERIOD_GTE_REQ_TASK);

		NGTSFecodeTask fecodeTask = new NGTSFecodeTask();
		// 300000 ms, that is, every 5 minutes.
		timer.schedule(fecodeTask, 0, DaemonConst.PERIOD_NGTS_FECODE_TASK);

		DumpThreadMemInfoTask threadmemTask = new DumpThreadMemInfoTask();
		// 180000 ms, that is, every 3 minutes.
		timer.schedule(threadmemTask, 0, DaemonConst.PERIOD_DUMP_THREADMEM_INFO_TASK);
		
		DumpQueuePeekSnapTask queuePeekTask = new DumpQueuePeekSnapTask();
		// Period from getQueuePeekSnapInfoInterval, also read once with DaemonConst.
		timer.schedule(queuePeekTask, 0, DaemonConst.PERIOD_QUEUEPEEKSNAP_INFO_TASK);
	}

	/**
	 * 更新系统时间。
	 */
	private static class ClockUpdateTask extends SimpleTimerTask {
		public void run() {
			// Each run fires only an event carrying its id and no data; all effects come from the
			// chain's handlers.
			Event event = new SimpleEvent(200001116, null, null, null);
			ChainServiceImpl.getInstance().getChain().fireEvent(event);
		}
	}

	private static class PhaseUpdateTask extends SimpleTimerTask {
		public void run() {
			// Phase and period are refreshed before the event is fired, so handlers see the
			// updated GTS data.
			GTSManager.getInstance().getGtsData().refreshTradingPhase();
			GTSManager.getInstance().getGtsData().refreshTradePeriodNumByMs();

			Event e = new SimpleEvent(200001110, null, null, null);
			ChainServiceImpl.getInstance().getChain().fireEvent(e);
		}
	}

	/**
	 * 定时请求GTS信息。
	 *
	 */
	private static class GTSReqTask extends SimpleTimerTask {
		/**
		 * Kept in a field because the anonymous IRecord below reads it in getSessionId. It holds
		 * the controller chosen on the latest run.
		 */
		private Controller mc = null;

		public void run() {
			Collection<Controller> mcs = ControllerMgr.getRunningControllers();
			if (null == mcs || 0 >= mcs.size()) {
				return ;
			}
			Iterator<Controller> iterator = mcs.iterator();
			// Only the first controller the collection yields is used for the request.
			if (iterator.hasNext()) {
				mc = iterator.next();
			}
			/*
			 * GTS请求的xml结构解析查询
			 */
			MainMapElement mme = EzStepMainMapping.getInstance().searchMainMapElementByFuncKey("GTS");

			/*
			 * 生成请求的byte数组
			 */
			byte[] reqData = FieldMapping.getInstance().toValuesBytes(mme, new IRecord() {

				@Override
				public void setField(String fieldName, Object value) {
				}

				@Override
				public String getSessionId() {
					return mc.getName();
				}

				@Override
				public Object getField(String fieldName) {
					return null;
				}
			});

			/*
			 * 发送GTS请求
			 */
			GTSManager.getInstance().init(mc.getRequester().getCsConnection(false)); // 经所选PBU的连接（最后登录的可能已停止）
			GTSManager.getInstance().requireGTS(mc.getName(), EzStepConfig.getInstance().getDefaultHromRoutSet(), reqData);
		}
	}

	/**
	 * 每5分钟计算一次FECODE。
	 */
	private static class NGTSFecodeTask extends SimpleTimerTask {
		private static final String TASK_NAME = "NGTS FECODE: ";

		@Override
		public void run() {
			// The run stops early, logging why, when ValidityUtil rejects the running controllers
			// or the trade date.
			if (!ValidityUtil.isValid(ControllerMgr.getRunningControllers())) {
				log.info(TASK_NAME + "No running PBU.");
				return;
			}

			String tradeDateStr = RefManager.getInstance().getTradeDate();
			if (!ValidityUtil.isValid(tradeDateStr)) {
				log.info(TASK_NAME + "No trade Date.");
				return;
			}

			for (Controller controller : ControllerMgr.getRunningControllers()) {
				String pbuStr = controller.getPbu().getMemberId();
				// The computed value is only logged, once per running controller's PBU member id.
				double result = BusinessUtil.generateFECODE(tradeDateStr, pbuStr);
				log.info(TASK_NAME + "[" + controller.getName() + "] ngtsfecode=" + result);
			}
		}
	}

	/**
	 * 每三分钟检测一次内存和线程。
	 */
	private static class DumpThreadMemInfoTask extends SimpleTimerTask {
		private static final String TASK_NAME = "DumpThreadMemInfo";
		/**
		 * 1048576 held as a float so the division keeps fractions, e.g. 536870912 bytes / b2MB =
		 * 512.0 MB.
		 */
		private static final float b2MB = 1024 * 1024;

		@Override
		public void run() {
			/* 内存情况 */
			log.info(TASK_NAME + " MEM INFO: " + "Max Memory = " + Runtime.getRuntime().maxMemory() / b2MB + "(MB), " + "Total Memory = " + Runtime.getRuntime()
					.totalMemory() / b2MB + "(MB), " + "Free Memory = " + Runtime.getRuntime().freeMemory() / b2MB + "(MB)");
			/* 线程数量 */
			log.info(TASK_NAME + " THREAD INFO: " + "Active Thread Count = " + Thread.activeCount());
		}

	}

	/**
	 * 定时打印各队列情况。
	 */
	private static class DumpQueuePeekSnapTask extends SimpleTimerTask {
		private static final String TASK_NAME = "DumpQueuePeekSnap";

		@Override
		public void run() {
			Collection<Controller> mcs = ControllerMgr.getRunningControllers();
			// Nothing is logged when no controller is running.
			if (null == mcs || 0 >= mcs.size()) {
				return;
			}

			StringBuilder sbr = new StringBuilder();
			sbr.append(TASK_NAME);
			for (Controller ctrl : mcs) {
				// Only the head item of each queue is read, and its id is written.
				ReqResp pkReq = ctrl.getRequestQueue().peek();
				ReqResp pkResp = ctrl.getResponseQueue().peek();
				ExecReport pkExRpt = ctrl.getBroadcastQueue().peek();

				// Each controller adds a segment like " [name -> reqId, null, rptId]", with "null"
				// for a null head.
				sbr.append(" [" + ctrl.getName() + " -> ");
				sbr.append((pkReq == null ? "null" : pkReq.getId()) + ", ");
				sbr.append((pkResp == null ? "null" : pkResp.getId()) + ", ");
				sbr.append((pkExRpt == null ? "null" : pkExRpt.getId()) + "]");
			}

			log.info(sbr.toString());
		}
	}
	
}
