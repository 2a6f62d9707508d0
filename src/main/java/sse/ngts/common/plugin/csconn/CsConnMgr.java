/*
 * Keeps the live connections of each session and type, and runs two repeating background tasks
 * over them. getCsConn either looks up a connection or, with create set, closes any existing one
 * and builds a replacement through CsConnectionFactory. The first getInstance() starts one timer.
 * On it, a frequent task flushes buffered packages on each connected connector, and a slower task
 * resends pending requests that have expired. The map is static and concurrent, so timer threads
 * can iterate it while callers replace entries.
 */
package sse.ngts.common.plugin.csconn;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import sse.ngts.common.core.ISession;
import sse.ngts.common.core.timer.SimpleTimer;
import sse.ngts.common.core.timer.SimpleTimerTask;
import sse.ngts.common.core.util.CollectionUtil;
import sse.ngts.common.plugin.csconn.msg.BeNetReqRspPairMsg;
import sse.ngts.common.plugin.csconn.ref.GTSManager;

public class CsConnMgr {
	private static final Logger log = Logger.getLogger(CsConnMgr.class);
	/**
	 * Timer periods: the expiry check runs every 4000 and the package flush every 50, both
	 * starting with no delay.
	 */
	private static final int PERIOD_EXPIRY_CHECK_TASK = 4000;
	public static final int PERIOD_FLUSH_PACKAGE_TASK = 50;
	private static SimpleTimer timer = null;
	private static CsConnMgr instance = null;
	public static enum CS_TYPE{
		VALUES_TYPE,
		FAST_TYPE
	};
	/**
	 * Keyed "<session name>_<type>", e.g. "s1_VALUES_TYPE", so one session can hold one connection
	 * of each type.
	 */
	private static Map<String,ICsConnection> csConnMap = new ConcurrentHashMap<String,ICsConnection>();

	public static synchronized CsConnMgr getInstance(){
		if(instance == null){
			instance = new CsConnMgr();
		}
		return instance;
	}

	/**
	 * Same as the three-argument form with VALUES_TYPE.
	 */
	public ICsConnection getCsConn(ISession session, boolean create)
	{
		return getCsConn(session, CS_TYPE.VALUES_TYPE, create);
	}

	/**
	 * With create false this is a plain lookup that returns null for an unknown session and type.
	 * With create true any existing connection is replaced, never reused.
	 */
	public ICsConnection getCsConn(ISession session, CS_TYPE type, boolean create) {

		ICsConnection csconn = null;
		if (create) {
			csconn = csConnMap.get(generateKey(session.getName(), type));
			if (csconn != null) {
				log.info(session.getName()
						+ " close csconn and remove from CsConnMgr");
				// The old connection leaves the map before it is closed, so the timer tasks stop
				// seeing it.
				csConnMap.remove(generateKey(session.getName(), type));
				csconn.setRetryTimes(0);
				csconn.close();
				csconn = null;
			}
			if (type == CS_TYPE.VALUES_TYPE) {
				csconn = CsConnectionFactory.createValuesCsConnection(session);
			}
			else if (type == CS_TYPE.FAST_TYPE) {
				csconn = CsConnectionFactory.createFastCsConnection(session);
			}
			csConnMap.put(generateKey(session.getName(), type), csconn);
		}
		else{
			csconn = csConnMap.get(generateKey(session.getName(), type));
		}
		return csconn;
	}

	private String generateKey(String name, CS_TYPE type){
		return name +"_" + type.toString();
	}

	/**
	 * The timer is static and checked for null, so the two tasks are scheduled once even if
	 * construction were repeated.
	 */
	private CsConnMgr() {
		synchronized (this) {
			if (timer == null) {
				timer = new SimpleTimer("EzTimer-CsConnMgrDaemon");
				timer.scheduleAtFixedRate(new ExpiryCheckTask(), 0,
						PERIOD_EXPIRY_CHECK_TASK);
				timer.scheduleAtFixedRate(new FlushPackageTask(), 0,
						PERIOD_FLUSH_PACKAGE_TASK);
			}
		}
	}

	/**
	 * For each connected connection, walks its pending requests in sorted key order. Each expired
	 * request is resent directly, and its send time is marked so that it waits a full expiry
	 * period before the next resend.
	 */
	private class ExpiryCheckTask extends SimpleTimerTask {

		@Override
		public void run() {
			if(null == csConnMap){
				return;
			}
			Iterator<ICsConnection> it = csConnMap.values().iterator();
			while (it.hasNext()) {
				ICsConnection conn = it.next();
				if (conn == null
						|| conn.getUDConnector() == null
						|| !conn.isConnected()) {
					continue;
				}
				// A connection without a pending map ends the whole pass, so later connections are
				// not checked this round.
				if (null == conn.getPendingReqMap()) {
					return;
				}
				// bypass the check outside the trading phase
					if (GTSManager.getInstance().getGtsData().isGTSReady()
							&& false == GTSManager.getInstance()
									.getGtsData().isTradingPhase()) {
						return;
					}
				// Keys are sorted into a list first, so requests are resent in key order and
				// entries removed meanwhile read back as null and are skipped.
				List<String> keyList = CollectionUtil.sort(conn.getPendingReqMap()
						.keySet());
				for (String key : keyList) {
					BeNetReqRspPairMsg pair = conn.getPendingReqMap()
							.get(key);
					if(pair == null || !pair.isExpired()) {
						continue;
					}
					else{
						log.warn("Expiry Resend :"+pair.getRequest());
						conn.sendDirectly(pair.getRequest());
						pair.markSentTime();
					}
				}
			}
		}
	}
	 /**
	  * Every flush period, each connection with a connector that is connected gets sendPackage()
	  * called on its connector.
	  */
	 private static class FlushPackageTask extends SimpleTimerTask{
		@Override
		public void run() {
			if(null == csConnMap){
				return;
			}
			for(ICsConnection conn:csConnMap.values()){
				if(conn!=null && conn.getUDConnector()!=null && conn.isConnected()){
					conn.getUDConnector().sendPackage();
				}
			}
		}
	}
}
