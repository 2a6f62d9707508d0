/*
 * Holds the per-PBU state that a controller's parts share. This state is the request, response and
 * broadcast queues, the pending-order map and resend queue, and a lazily built map of subscribed
 * broadcast queues by key. It also keeps the login type and last action trigger. The constructor
 * rejects a null pbu and fills every collection except the subscription map with concurrent
 * implementations. Getters hand out the live collections, setters replace them, and reset empties
 * whatever instances are current without replacing them.
 */
package sse.ngts.ezstep.plugin.app.ctrl.core;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import sse.ngts.common.core.model.Entity;
import sse.ngts.ezstep.core.model.PBU;
import sse.ngts.ezstep.core.model.entity.ExecReport;
import sse.ngts.ezstep.core.model.entity.ReqResp;

public abstract class AbstractController implements Controller {

	private PBU pbu;
	private Queue<ReqResp> requestQueue;
	private Queue<ReqResp> responseQueue;
	private Queue<ExecReport> broadcastQueue;
	/**
	 * Stays null until the first getSubscribedBroadcastQueue call creates it.
	 */
	private Map<String, Queue<Entity>> subscribedBroadcastMap;
	private Map<Long, ReqResp> pendingOrds = null;// PendingOrders
	private Queue<ReqResp> pendingResendOrds = null;
	private String loginType;
	private Object lastActionTrigger;

	public AbstractController(PBU pbu) {
		if (pbu == null) {
			throw new IllegalArgumentException("The pbu is null!!");
		}
		this.pbu = pbu;
		init();
	}

	/**
	 * LinkedBlockingQueue and ConcurrentHashMap are unbounded and thread-safe, so several threads
	 * can enqueue and drain at once.
	 */
	private void init() {
		requestQueue = new LinkedBlockingQueue<ReqResp>();
		responseQueue = new LinkedBlockingQueue<ReqResp>();
		broadcastQueue = new LinkedBlockingQueue<ExecReport>();
		pendingOrds = new ConcurrentHashMap<Long, ReqResp>();
		pendingResendOrds = new LinkedBlockingQueue<ReqResp>();
	}

	@Override
	public void reset() {
		this.requestQueue.clear();
		this.responseQueue.clear();
		this.pendingOrds.clear();
		this.pendingResendOrds.clear();
		this.broadcastQueue.clear();
		if (subscribedBroadcastMap != null) {
			this.subscribedBroadcastMap.clear();
		}
	}

	public PBU getPbu() {
		return pbu;
	}

	/**
	 * Accepts null, which is why getStatus and getName guard against a missing pbu even though the
	 * constructor rejects one.
	 */
	public void setPbu(PBU pbu) {
		this.pbu = pbu;
	}

	public Queue<ReqResp> getRequestQueue() {
		return requestQueue;
	}

	public void setRequestQueue(Queue<ReqResp> requestQueue) {
		this.requestQueue = requestQueue;
	}

	public Queue<ReqResp> getResponseQueue() {
		return responseQueue;
	}

	public void setResponseQueue(Queue<ReqResp> responseQueue) {
		this.responseQueue = responseQueue;
	}

	public Queue<ExecReport> getBroadcastQueue() {
		return broadcastQueue;
	}

	public void setBroadcastQueue(Queue<ExecReport> broadcastQueue) {
		this.broadcastQueue = broadcastQueue;
	}

	public PBU.Status getStatus() {
		// With no pbu the controller reports STOP.
		return this.pbu == null ? PBU.Status.STOP : this.pbu.getStatus();
	}

	public String getName() {
		return pbu == null ? "UnknownName" : pbu.getName();
	}

	/**
	 * @return the pendingOrds
	 */
	public Map<Long, ReqResp> getPendingOrds() {
		return pendingOrds;
	}

	/**
	 * @return the pendingResendOrds
	 */
	public Queue<ReqResp> getPendingResendOrds() {
		return pendingResendOrds;
	}

	public String getLoginType() {
		return loginType;
	}

	public void setLoginType(String loginType) {
		this.loginType = loginType;
	}

	public Object getTrigger() {
		return lastActionTrigger;
	}

	public void setTrigger(Object lastActionTrigger) {
		this.lastActionTrigger = lastActionTrigger;
	}

	/**
	 * Returns the queue already stored for the key, or stores and returns a new empty one, so
	 * later calls with the same key share one queue. A null key makes ConcurrentHashMap throw
	 * NullPointerException.
	 */
	public Queue<Entity> getSubscribedBroadcastQueue(String pbuKey) {
		if (subscribedBroadcastMap == null) {
			subscribedBroadcastMap = new ConcurrentHashMap<String, Queue<Entity>>();
		}
		if (subscribedBroadcastMap.containsKey(pbuKey)) {
			return subscribedBroadcastMap.get(pbuKey);
		} else {
			Queue<Entity> q = new LinkedBlockingQueue<Entity>();
			subscribedBroadcastMap.put(pbuKey, q);
			return q;
		}
	}

	@Override
	public Map<String, Queue<Entity>> getSubscribedBroadcastMap() {
		// May return null if no subscribed queue has been requested yet.
		return subscribedBroadcastMap;
	}

}
