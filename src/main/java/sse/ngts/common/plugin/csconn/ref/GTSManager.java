/*
 * Holds one shared instance that asks the back end for the global trading time schedule and stores
 * the resulting trading phases in a shared GTSData. init must supply a connected ICsConnection,
 * otherwise requireGTS returns false. requireGTS sends a synchronous request, checks the
 * completion code, turns the body into a string map with GTSRespParser and fires notice,
 * GTS-received, updated and clock-sync events on the chain. handleGTSInquired takes such a map,
 * converts each phase's begin and end times, stores them in gtsData and fires EID_UPD_GTS.
 */
package sse.ngts.common.plugin.csconn.ref;

import java.util.Map;

import org.apache.log4j.Logger;

import sse.ngts.common.core.framework.chain.ChainServiceImpl;
import sse.ngts.common.core.framework.chain.Event;
import sse.ngts.common.core.framework.chain.SimpleEvent;
import sse.ngts.common.core.reff.GTSData;
import sse.ngts.common.core.util.TimeUtils;
import sse.ngts.common.core.util.ValidityUtil;
import sse.ngts.common.plugin.csconn.CsConnCfg;
import sse.ngts.common.plugin.csconn.CsConnContext;
import sse.ngts.common.plugin.csconn.CsConnEID;
import sse.ngts.common.plugin.csconn.ICsConnection;
import sse.ngts.common.plugin.csconn.metadata.BeNetPkgData;
import sse.ngts.common.plugin.csconn.msg.BeNetMsgReqRsp;
import sse.ngts.common.plugin.csconn.msg.BeNetReqRspPairMsg;
import sse.ngts.common.plugin.csconn.msg.LSBeNetMsgReqRsp;
import sse.ngts.common.plugin.csconn.msg.MSBeNetMsgReqRsp;
import sse.ngts.common.plugin.csconn.msg.VSBeNetMsgReqRsp;
import sse.ngts.common.plugin.csconn.util.BeNetUtils;

/**
 * <H1>全局交易时间安排</H1><br>
 */
public class GTSManager {
	private static final Logger log =Logger.getLogger(GTSManager.class);
	
	/**
	 * Created eagerly when the class loads, and getInstance returns this one object.
	 */
	private static GTSManager mgr = new GTSManager();
	private GTSData gtsData = new GTSData();
	private ICsConnection conn;

	public static GTSManager getInstance() {
		return mgr;
	}

	private GTSManager() {
		super();
	}

	public void init(ICsConnection conn) {
		this.conn = conn;
	}
	
	
	/**
	 * 方法用于向BE系统查询GTS数据,如果session名无效、连接不存在,
	 * 或者BE系统返回错误,将返回false<br>
	 * @param sessionName 令牌的session名称<br>
	 * @param setId 令牌的Set ID
	 * @param reqData 令牌的REQ DATA<br>
	 * @return  boolean<br>
	 */
	public synchronized boolean requireGTS(String sessionName, short setId, byte[] reqData) {
		// Blank or invalid session names are turned away before anything is sent.
		if (!ValidityUtil.isValid(sessionName))
			return false;
		if (conn == null || !conn.isConnected())
			return false;

		BeNetPkgData rspGTSData = null;
		int complCod = -1;

		if (rspGTSData == null || complCod != 1) {
			try {
				// 平台0使用请求号341，其他平台使用400
				BeNetReqRspPairMsg msg = null;
				// Both branches send the same synchronous submit with the configured timeout,
				// differing only in the request id.
				if(CsConnContext.getInstance().getPlatform() == 0){
					log.info(sessionName
							+ " start to requireGTS");
					msg = conn.submit(setId, (short) 0, (short)341, 0L, reqData,
							true, CsConnCfg.getInstance().getSyncTimeout());					
				}else{
					log.info(sessionName
							+ " start to requireGTS_ATP");
					msg = conn.submit(setId, (short) 0, (short)400, 0L, reqData,
							true, CsConnCfg.getInstance().getSyncTimeout());
				}
				if (msg == null)
					throw new Exception(
							sessionName
									+ " requireGTS : BeNetReqRspPairMsg == null! return!");

				rspGTSData = msg.getResponse();
				// The completion code is read from whichever of the four message types came back.
				// Any other type is thrown and ends in the catch below.
				if (rspGTSData instanceof BeNetMsgReqRsp) {
					complCod = ((BeNetMsgReqRsp) rspGTSData).getComplCod();
				} else if (rspGTSData instanceof VSBeNetMsgReqRsp) {
					complCod = ((VSBeNetMsgReqRsp) rspGTSData).getComplCod();
				} else if (rspGTSData instanceof MSBeNetMsgReqRsp) {
					complCod = ((MSBeNetMsgReqRsp) rspGTSData).getComplCod();
				} else if (rspGTSData instanceof LSBeNetMsgReqRsp) {
					complCod = ((LSBeNetMsgReqRsp) rspGTSData).getComplCod();
				} else {
					throw new Exception(
							sessionName
									+ " UnKnown rspGTSData=" + rspGTSData);
				}
			} catch (Throwable t) {
				// Any failure during the submit, including a null pair message, is logged and
				// reported as false.
				log.error(
						sessionName
								+ " Exception caught when inquiring GTS: ", t);
				return false;
			}
		}

		// Anything other than completion code 1 is a failure.
		if (rspGTSData == null || complCod != 1) {
			log.warn(
					sessionName
							+ " failed to inquire Global Time Schedule, complCod = "
							+ complCod + ", rspGTSData:" + rspGTSData);
			return false;
		}
		byte[] data = BeNetUtils.getBytesFromData(rspGTSData.getData());
		Map<String, String> map = null;
		try {
			// A body too short for its fields makes the parser throw, and that is reported as
			// false.
			map = new GTSRespParser().parse(data);
		} catch (Exception e) {
			log
					.error(
							sessionName
									+ " failed to parse Global Time resp, rspGTSData:"
									+ rspGTSData, e);
			return false;
		}

		if (map == null) {
			log
					.error(sessionName
							+ " failed to get Global Time, result map is null, rspGTSData:"
							+ rspGTSData);
			return false;
		}
		// Text the back end sends after the phase list is only sent on as a notice when it is not
		// blank after trimming.
		String msg = map.get("msgBe");
		msg = (msg == null) ? "" : msg.trim();
		if (msg.length() > 0) {
			
			Event event = new SimpleEvent(CsConnEID.EID_NOTICE_RCV,
					msg, sessionName, null);
			ChainServiceImpl.getInstance().getChain().fireEvent(event);

		}

		// Three events follow in order: the map as received, an update with no payload, and a
		// clock sync with the same map.
		Event event = new SimpleEvent(
				CsConnEID.EID_GTS_RCV,
				map, sessionName, null);
		ChainServiceImpl.getInstance().getChain().fireEvent(event);
		
		event = new SimpleEvent(CsConnEID.EID_GTS_UPDATED, null, sessionName, null);
		ChainServiceImpl.getInstance().getChain().fireEvent(event);
		
		event = new SimpleEvent(CsConnEID.EID_CLK_SYNC, map,
				sessionName, null);
		ChainServiceImpl.getInstance().getChain().fireEvent(event);
		
		log.info(
				sessionName
						+ " succeed to requireGTS_ATP, data="
						+ map);
		return true;
	}
	

	/**
	 * Reads "phaseNo" and then "beginTimeN" and "endTimeN" for N from 1. The raw integers go into
	 * the Millis arrays, and their TimeUtils.getGTSTimeInteger forms go into the other two arrays.
	 */
	public void handleGTSInquired(Map<String, String> map) {
		log.info("New GTS received: " + map);
		String phaseNo = map.get("phaseNo");
		if (phaseNo == null) {
			log.warn("failed to update GTS: phaseNo is null");
			return;
		}
		int count = Integer.parseInt(phaseNo);
		// A zero or negative count leaves gtsData unchanged.
		if (count <= 0) {
			log.warn("failed to update GTS: phaseNo<0");
			return;
		}

		int[] beginTimeGroup = new int[count];
		int[] endTimeGroup = new int[count];
		
		int[] beginTimeGroupMillis = new int[count];
		int[] endTimeGroupMillis = new int[count];
		
		for (int i = 0; i < count; i++) {
			try { 
				String beginTime = map.get("beginTime" + (i + 1));
				String endTime = map.get("endTime" + (i + 1));
				
				beginTimeGroupMillis[i] = Integer.parseInt(beginTime);
				beginTimeGroup[i] = TimeUtils.getGTSTimeInteger(beginTimeGroupMillis[i]);

				endTimeGroupMillis[i] = Integer.parseInt(endTime);
				endTimeGroup[i] = TimeUtils.getGTSTimeInteger(endTimeGroupMillis[i]);

				log.info("tradephase" + (i + 1) + ":" + beginTimeGroup[i] + " to " + endTimeGroup[i]);
			} catch (NumberFormatException  t) {
				// A missing or non-numeric phase time also throws NumberFormatException here. The
				// method then returns before any setter runs, so gtsData is never left
				// half-updated.
				log.warn("Trading phase is not correct", t);
				return;
			}
		}
		// All four arrays are replaced before refreshTradingPhase runs, and the event carries this
		// same gtsData object.
		gtsData.setPhaseStart(beginTimeGroup);
		gtsData.setPhaseEnd(endTimeGroup);
		
		gtsData.setPhaseStartMillis(beginTimeGroupMillis);
		gtsData.setPhaseEndMillis(endTimeGroupMillis);
		gtsData.refreshTradingPhase();
		
		Event e = new SimpleEvent(CsConnEID.EID_UPD_GTS, gtsData, null, null);
		ChainServiceImpl.getInstance().getChain().fireEvent(e);

		log.info("New GTS updated");
	}
	
	public GTSData getGtsData() {
		return gtsData;
	}
}
