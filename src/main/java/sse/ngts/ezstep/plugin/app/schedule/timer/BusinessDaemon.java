/*
 * Singleton that, on the first getInstance call, starts one timer running four private-stream
 * recovery tasks: a fast task and a check task for each of the pull and push modes. The fast tasks
 * run on a 50 ms period. They only ask a transmitter to retransmit its next gap once its last gap
 * is filled. The check tasks run every second for pull and every minute for push. They first fetch
 * the stream's latest sequence number through the controller's requester, store it as the
 * transmitter's maximum, then retransmit the next gap. Transmitters are looked up from
 * BcastStmManager by controller PBU, target PBU, routing set id and broadcast type.
 */
package sse.ngts.ezstep.plugin.app.schedule.timer;

import org.apache.log4j.Logger;

import sse.ngts.common.core.reff.BcastInstrument;
import sse.ngts.common.core.timer.SimpleTimer;
import sse.ngts.common.plugin.csconn.metadata.BcastSyncRespData;
import sse.ngts.ezstep.plugin.app.bcast.BcastStmManager;
import sse.ngts.ezstep.plugin.app.bcast.IBcastStmTransmitter;
import sse.ngts.ezstep.plugin.app.ctrl.core.Controller;

public class BusinessDaemon {
	private static final Logger log = Logger.getLogger(BusinessDaemon.class);
	private static BusinessDaemon instance = null;

	/** 1秒, LastGapTask for retransmission */
	public static final int LAST_GAP_TASK_PULL = 1000;
	/**
	 * Period in milliseconds of the fast pull task. The push task uses the same 50 ms.
	 */
	public static final int GAP_TASK_PULL = 50;

	/** 1分钟 */
	public static final int LAST_GAP_TASK_PUSH = 60000;
	public static final int GAP_TASK_PUSH = 50;

	private SimpleTimer timer = new SimpleTimer("EzTimer-BusinessDaemon");

	/**
	 * The constructor schedules all four tasks, so the first call here is what starts recovery.
	 */
	public static BusinessDaemon getInstance() {
		if (null == instance) {
			instance = new BusinessDaemon();
		}
		return instance;
	}

	/**
	 * Mode values handed to AbstractPrivStmRecoveryTask. Only PULL_TASK is tested there, and
	 * anything else runs as push.
	 */
	public static final int PUSH_TASK = 0;
	public static final int PULL_TASK = 1;

	private BusinessDaemon() {
		PrivStmRecoveryTask pullTask = new PrivStmRecoveryTask(PULL_TASK);
		PrivStmRecoveryTask pushTask = new PrivStmRecoveryTask(PUSH_TASK);
		PrivStmRecoveryCheckTask lstPullTask = new PrivStmRecoveryCheckTask(PULL_TASK);
		PrivStmRecoveryCheckTask lstPushTask = new PrivStmRecoveryCheckTask(PUSH_TASK);
		
		timer.schedule(pushTask, 0, GAP_TASK_PUSH);
		timer.schedule(pullTask, 0, GAP_TASK_PULL);
		// The check tasks use the longer periods because each run makes a remote sequence-number
		// request per stream.
		timer.schedule(lstPushTask, 0, LAST_GAP_TASK_PUSH);
		timer.schedule(lstPullTask, 0, LAST_GAP_TASK_PULL);
	}
	
	
	/*
	 * fetches the latest sequence number of the stream, then retransmits the next gap
	 */
	private class PrivStmRecoveryCheckTask extends AbstractPrivStmRecoveryTask{

		public PrivStmRecoveryCheckTask(int mode) {
			super(mode);
		}

		@Override
		protected void retransmit(Controller controller, String targetPBU, BcastInstrument bi) {
			IBcastStmTransmitter transmitter = BcastStmManager.getInstance().getTransmitter(controller.getPbu(), targetPBU, bi.getRoutSetid(), bi.getBcastType());
			BcastSyncRespData data = null;
			// A failed fetch is logged and swallowed. data stays null, so this round neither
			// updates the maximum nor retransmits.
			try {
				data = controller.getRequester().fetchLatestBcastSeqNo(targetPBU, bi.getRoutSetid(), bi.getBcastType());
			} catch (Exception e) {
				log.error("PrivStmRecoveryCheckTask error ", e);
			}
			if (null != data) {
				int maxSeqNo = data.getAppStreamSeqNo();
				log.info(transmitter.getName() + " LatestBcastSeqNo=" + maxSeqNo);
				// The maximum is stored before retransmitNextGap is called, so that call sees the
				// freshly fetched value.
				transmitter.setMaxSeqNo(maxSeqNo);
				transmitter.retransmitNextGap();
			}
		}

		
	}

	/*
	 * retransmits the next gap once the last gap is filled
	 */
	private class PrivStmRecoveryTask extends AbstractPrivStmRecoveryTask{

		public PrivStmRecoveryTask(int mode) {
			super(mode);
		}

		@Override
		protected void retransmit(Controller controller, String targetPBU, BcastInstrument bi) {
			IBcastStmTransmitter transmitter = BcastStmManager.getInstance().getTransmitter(controller.getPbu(), targetPBU, bi.getRoutSetid(), bi.getBcastType());
			// No remote fetch here. A transmitter whose last gap is still outstanding is skipped
			// until a later run.
			if (transmitter.isLastGapFilled()) {
				transmitter.retransmitNextGap();
			}
		}
	}

}
