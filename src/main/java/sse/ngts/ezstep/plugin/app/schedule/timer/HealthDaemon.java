/*
 * Singleton whose first getInstance call starts a timer with two fixed-rate tasks: a heartbeat
 * every 4 seconds for initializing or running controllers, and a connection check every second for
 * running controllers. The check task keeps a map across runs from "host_localIp" link keys to the
 * connection descriptions seen on that link. Each run records and checks every connected running
 * controller. Then, for each remembered link, it closes the cs session of every connected
 * controller on it when all of that link's controllers report a timeout. Finally it forgets links
 * no running controller uses any more.
 */
package sse.ngts.ezstep.plugin.app.schedule.timer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import sse.ngts.common.core.timer.SimpleTimer;
import sse.ngts.common.core.timer.SimpleTimerTask;
import sse.ngts.common.plugin.csconn.ICsConnection;
import sse.ngts.common.plugin.csconn.ud.IUDConnector;
import sse.ngts.ezstep.core.model.PBU;
import sse.ngts.ezstep.plugin.app.ctrl.ControllerMgr;
import sse.ngts.ezstep.plugin.app.ctrl.core.Controller;

public class HealthDaemon {

	private static final Logger log = Logger.getLogger(HealthDaemon.class);

	private static HealthDaemon instance = null;
	private SimpleTimer timer = new SimpleTimer("EzTimer-HealthDaemon");

	public static HealthDaemon getInstance() {
		if (null == instance) {
			instance = new HealthDaemon();
		}
		return instance;
	}

	private HealthDaemon() {
		HeartBeatTask heartBeatTask = new HeartBeatTask();
		// Fixed-rate scheduling is used here, unlike the other daemons' timers.
		timer.scheduleAtFixedRate(heartBeatTask, 0, DaemonConst.PERIOD_HEART_BEAT_TASK);

		ConnectionCheckTask connTask = new ConnectionCheckTask();
		timer.scheduleAtFixedRate(connTask, 0, DaemonConst.PERIOD_CONNECTION_CHECK_TASK);
	}

	private class HeartBeatTask extends SimpleTimerTask {
		public void run() {
			Collection<Controller> ctrls = ControllerMgr.getInitOrRunningControllers();
			if (null == ctrls || 0 >= ctrls.size()) {
				return ;
			}
			for (Controller c : ctrls) {
				c.heartbeat();
			}
		}
	}

	private class ConnectionCheckTask extends SimpleTimerTask {

		/**
		 * Maps "host_localIp" to distinct "host,localIp:localPort" strings. Entries persist
		 * between runs until the link has no running controller.
		 */
		private Map<String, List<String>> csConnMap = new HashMap<String, List<String>>();

		@Override
		public void run() {
			Collection<Controller> ctrls = ControllerMgr.getRunningControllers();
			if (null == ctrls || 0 >= ctrls.size()) {
				return ;
			}
			for (Controller ctrl : ctrls) {
				// A controller without a requester is skipped both here and in the link checks
				// below.
				if (ctrl.getRequester() == null) {
					continue;
				}
				ICsConnection csconn = ctrl.getRequester().getCsConnection(false);
				if (null != csconn 
						&& null != csconn.getUDConnector() 
						&& true == csconn.isConnected()) {
					// Only a controller whose status is RUN, with a connected cs connection, is
					// recorded and has checkCsConnection called.
					if (ctrl.getStatus() != PBU.Status.RUN) {
						continue;
					}
					IUDConnector bnc = csconn.getUDConnector();
					List<String> value = null;
					if (csConnMap.get(bnc.getHost() + "_" + bnc.getLocalIp()) == null) {
						value = new ArrayList<String>();
					} else {
						value = csConnMap.get(bnc.getHost() + "_" + bnc.getLocalIp());
					}
					// For host hostA, local ip ipB and port 5000, the key is "hostA_ipB" and the
					// entry added is "hostA,ipB:5000".
					String conn = bnc.getHost() + "," + bnc.getLocalIp()  + ":" + bnc.getLocalPort();
					if (!value.contains(conn)) {
						value.add(conn);
					}
					csConnMap.put(bnc.getHost() + "_" + bnc.getLocalIp(), value);
					ctrl.getRequester().checkCsConnection();
				}
			}
			// check conn map
			List<String> invalidLink = new ArrayList<String>();
			for (String link : csConnMap.keySet()) {
				// Starts true and is ANDed over the link's controllers, so a single controller
				// that has not timed out keeps the whole link open.
				boolean isTimeout = true;
				// Every list put in the map already holds at least one entry, so this test passes
				// for each key.
				if(csConnMap.get(link).size() > 0) {
					// The running set is re-read, so controllers that stopped during the first
					// pass are not counted.
					ctrls = ControllerMgr.getRunningControllers();
					boolean isLinkvalid = false;
					for (Controller ctrl : ctrls) {
						ICsConnection csconn = ctrl.getRequester() == null ? null : ctrl.getRequester().getCsConnection(false);
						if(csconn == null){
							continue;
						}
						IUDConnector bnc = csconn.getUDConnector();
						if (link.equals(bnc.getHost() + "_" + bnc.getLocalIp())) {
							isLinkvalid = true;
							isTimeout = isTimeout && ctrl.getRequester().isCsConnectionTimeout();
						}
					}
					// A link no running controller uses is collected and removed after the loop,
					// because removing from the HashMap while iterating its keySet would throw
					// ConcurrentModificationException.
					if(false == isLinkvalid) {
						invalidLink.add(link);
						continue;
					}
					if (isTimeout) {
						log.warn(link + " has all timeout, disconnet all");
						for (Controller ctrl : ctrls) {
							ICsConnection csconn = ctrl.getRequester() == null ? null : ctrl.getRequester().getCsConnection(false);
							// Only controllers still connected on the timed-out link have their cs
							// session closed.
							if(csconn == null || !csconn.isConnected()) {
								continue;
							}
							IUDConnector bnc = csconn.getUDConnector();
							if (link.equals(bnc.getHost() + "_" + bnc.getLocalIp())) {
								log.info(ctrl.getName() +" disconnect, because CsConnection timeout on link=" + link);
								ctrl.getRequester().closeCsSession();
							}
						}
					}
				}
			}
			
			for(String link : invalidLink) {
				csConnMap.remove(link);
			}
		}
	}
}
