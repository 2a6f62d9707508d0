package sse.ngts.ezstep.plugin.app.ctrl.core;

import java.util.Map;
import java.util.Queue;

import sse.ngts.common.core.model.Entity;
import sse.ngts.ezstep.core.model.PBU;
import sse.ngts.ezstep.core.model.entity.ExecReport;
import sse.ngts.ezstep.core.model.entity.ReqResp;
import sse.ngts.ezstep.plugin.app.bcast.PrivStmRecoveryMgr;

/**
 * Access to a controller's PBU and its queues. AbstractController creates these once, and reset
 * only empties them.
 */
public interface IControllerContext {
	public String getName();

	public PBU.Status getStatus();

	/**
	 * <p>
	 * Controller controls the private PBU
	 * </p>
	 * 
	 * @return
	 */
	public PBU getPbu();

	/**
	 * @return the requestQueue
	 */
	public Queue<ReqResp> getRequestQueue();

	/**
	 * @return the responseQueue
	 */
	public Queue<ReqResp> getResponseQueue();

	/**
	 * @return the broadcastQueue
	 */
	public Queue<ExecReport> getBroadcastQueue();

	/**
	 * @return the pendingOrds
	 */
	public Map<Long, ReqResp> getPendingOrds();

	/**
	 * Orders waiting to be resent, kept apart from the pending-order map keyed by id.
	 */
	public Queue<ReqResp> getPendingResendOrds();

	/**
	 * <p>
	 * Get SubscribedBroadcastQueue by PbuKey
	 * </p>
	 * 
	 * @param pbuKey
	 * @return
	 */
	public Queue<Entity> getSubscribedBroadcastQueue(String pbuKey);

	/**
	 * @return the subscribedBroadcastMap
	 */
	public Map<String, Queue<Entity>> getSubscribedBroadcastMap();

	/**
	 * <pre>
	 * TODO refactor private stream support for EzStepSwing as soon as possible.
	 * </pre>
	 * 
	 * @return
	 */
	public PrivStmRecoveryMgr getPrivStmRecoveryMgr();
}
