/*
 * Timer task that, on each run, walks every broadcast instrument in the reference data and asks
 * running controllers to recover its private broadcast streams. The recovery step itself is left
 * to subclasses through retransmit. The mode chosen at construction decides which instruments are
 * handled: PULL_TASK takes broadcast instruments not in pull-and-push mode, and any other value
 * takes those in that mode. For each chosen instrument, requestBcast calls retransmit once per
 * stream target.
 */
package sse.ngts.ezstep.plugin.app.schedule.timer;

import java.util.List;

import sse.ngts.common.core.reff.ATPRefData;
import sse.ngts.common.core.reff.BcastInstrument;
import sse.ngts.common.core.timer.SimpleTimerTask;
import sse.ngts.ezstep.core.model.SubscribedPBU;
import sse.ngts.ezstep.plugin.app.ctrl.ControllerMgr;
import sse.ngts.ezstep.plugin.app.ctrl.core.Controller;

abstract class AbstractPrivStmRecoveryTask extends SimpleTimerTask {
	/**
	 * Compared only against BusinessDaemon.PULL_TASK, so every other value, PUSH_TASK included,
	 * runs the push branch.
	 */
	public int mode;

	public AbstractPrivStmRecoveryTask(int mode) {
		this.mode = mode;
	}

	@Override
	public void run() {
		if (BusinessDaemon.PULL_TASK == mode) {
			/* PULL */
			for (BcastInstrument bi : ATPRefData.getInstance().getBcastInstrMap().values()) {
				// Instruments without broadcast are skipped in both branches. The pull-and-push
				// flag then splits the rest, so each broadcast instrument is handled by only one
				// of the two modes.
				if (false == bi.hasBcast()
						|| true == bi.isBcastPullAndPushMode()) {
					continue;
				}
				requestBcast(bi);
			}
		} else {
			/* PUSH */
			for (BcastInstrument bi : ATPRefData.getInstance().getBcastInstrMap().values()) {
				if (false == bi.hasBcast()
						|| false == bi.isBcastPullAndPushMode()) {
					continue;
				}
				requestBcast(bi);
			}
		}
	}

	/**
	 * request Bcast if pbu controller exisit and sync with pbu list
	 * @param bi
	 */
	protected void requestBcast(BcastInstrument bi){
		// A shared stream is fetched once, through the first running controller and addressed to
		// the fixed target string, instead of once per controller. No running controllers means
		// nothing is sent.
		if (true == bi.isBcastShared()) {
			List<Controller> list= (List<Controller>)ControllerMgr.getRunningControllers();
			if(list!=null && list.size()>0){
				retransmit(list.get(0), "_____", bi);
			}
		}else{
			// A non-shared stream is recovered per controller, targeted at that controller's own
			// PBU member id.
			for (Controller controller : ControllerMgr.getRunningControllers()) {
				retransmit(controller, controller.getPbu().getMemberId(), bi);
			}
		}
		
		// A second pass adds one retransmit per subscribed PBU member id, but only for non-shared
		// instruments. Controllers with a null or empty subscription list add nothing.
		for (Controller controller : ControllerMgr.getRunningControllers()) {			
			if (controller.getPbu().getSubscribedPBU() != null && controller.getPbu().getSubscribedPBU().size() > 0) {
				if (false!= bi.hasBcast() && !bi.isBcastShared()) {
					for (SubscribedPBU subscribePBU : controller.getPbu().getSubscribedPBU()) {
						retransmit(controller, subscribePBU.getMemberId(), bi);
					}
				}
			}
		}
	}

	/**
	 * retransmit the bcast controller by pbu of bcast stream
	 * @param controller
	 * @param targetPBU
	 * @param bi
	 */
	protected abstract void retransmit(Controller controller, String targetPBU, BcastInstrument bi);
}
