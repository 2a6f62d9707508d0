/*
 * Consumes connection events from the chain and turns them into local state or new chain events.
 * Raw responses become Response objects fired as EID_RESP_INQUEUE, except monitoring and
 * broadcast-retransmit replies, which end here. File pieces go to FileDataMgr and time-server maps
 * to GTSManager. A clock-sync reply sets the process time gap through an offset computed from four
 * timestamps. An event with id 1 stores the platform in CsConnContext.
 */
package sse.ngts.common.plugin.csconn;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import sse.ngts.common.core.biz.ngts.Response;
import sse.ngts.common.core.framework.chain.ChainServiceImpl;
import sse.ngts.common.core.framework.chain.Event;
import sse.ngts.common.core.framework.chain.SimpleEvent;
import sse.ngts.common.core.framework.chain.SimpleHandler;
import sse.ngts.common.core.plugin.Plugin;
import sse.ngts.common.core.util.TimeUtils;
import sse.ngts.common.core.util.VMSTimeConverter;
import sse.ngts.common.plugin.csconn.filedata.BeNetZippedFilePiece;
import sse.ngts.common.plugin.csconn.filedata.FileDataMgr;
import sse.ngts.common.plugin.csconn.metadata.BcastReXmitRespData;
import sse.ngts.common.plugin.csconn.metadata.MonitorMetricsData;
import sse.ngts.common.plugin.csconn.metadata.MonitorMetricsType;
import sse.ngts.common.plugin.csconn.msg.BeNetMsgReqRsp;
import sse.ngts.common.plugin.csconn.msg.BeNetReqRspPairMsg;
import sse.ngts.common.plugin.csconn.msg.LSBeNetMsgReqRsp;
import sse.ngts.common.plugin.csconn.msg.MSBeNetMsgReqRsp;
import sse.ngts.common.plugin.csconn.msg.VSBeNetMsgReqRsp;
import sse.ngts.common.plugin.csconn.ref.GTSManager;
import sse.ngts.common.plugin.csconn.util.BeNetUtils;

public class CsConnHandlerImpl extends SimpleHandler {
	
	private static final Logger log = Logger.getLogger(CsConnHandlerImpl.class);
	
	public CsConnHandlerImpl(Plugin plugin) {
		super(plugin);
	}
	
	@Override
	public boolean processEvent(Event event) throws Exception {
		// Ids not listed are ignored, and true is returned for every event, including ones that
		// were dropped inside a handler.
		switch (event.getId()) {
			// Id 1 carries the platform as an Integer.
			case 1:
				handleSetPlatform(event);
				break;
			case CsConnEID.EID_RESP_RCV:
				handleRespRcv(event);
				break;
			case CsConnEID.EID_MULDATA_RCV:
				handleMultiDataRcv(event);
				break;
			case CsConnEID.EID_MULDATA_RESP_RCV:
				handleMultiDataRespRcv(event);
				break;
			case CsConnEID.EID_GTS_RCV:
				handleGTSRcv(event);
				break;
			case CsConnEID.EID_CLK_SYNC:
				handleClkSynchonized(event);
				break;
			default:
				break;
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	private void handleRespRcv(Event event) {
		if (event.getData() == null) {
			log.error(event.getOwner()+" event.getData() is null");
			return;
		}
		if(!(event.getData() instanceof BeNetReqRspPairMsg)) {
			log.warn(event.getOwner()+" Invalid response received:" + event.getData());
			return;
		}
		BeNetReqRspPairMsg bnrrpm = (BeNetReqRspPairMsg) event.getData();
		if(bnrrpm.getResponse() == null) {
			log.error(event.getOwner()+" bnrrpm.getResponse() is null");
			return;
		}
		// The buffer size is taken from the response data's length(); fillBuffer then copies the
		// data into it.
		int respDataLen = bnrrpm.getResponse().getData().length();
		byte[] resp = respDataLen >= 0 ? new byte[respDataLen] : null;
		
		Response response = null;
		// The resubmit number is taken from the request, not the response; a negative value drops
		// the whole response before any Response is built.
		long resubmitNo = BeNetUtils.getResubmitNo(bnrrpm.getRequest());
		if (resubmitNo < 0) {
			log.debug(event.getOwner()+","+"invalid resubmitNo "+bnrrpm);
			return;
		}
		if(bnrrpm.getResponse() instanceof BeNetMsgReqRsp) {
			BeNetMsgReqRsp bnmrr = (BeNetMsgReqRsp)bnrrpm.getResponse();
			BeNetUtils.fillBuffer(bnmrr.getData(), resp);
			if(log.isDebugEnabled()) {
				log.debug(event.getOwner()+"_"+bnmrr.getRecnum()+" received(RID="+bnmrr.getReqID()+","+new String(bnmrr.getTxnCod())+","+bnmrr.getComplCod()
						+"): []" );
			}
			// Only this branch passes a transaction code, taken from the response's raw bytes; the
			// VS, MS and LS branches pass null.
			response = new Response(bnmrr.getComplCod(), resp, resubmitNo, new String(bnmrr.getTxnCod()));
			// Broadcast retransmit replies are consumed here and never queued.
			if (bnmrr.getData() instanceof BcastReXmitRespData) {
				response = null;
			}

			if (bnmrr.getData() instanceof MonitorMetricsType) {
				// A completion code of 1 counts as success; each listed type then gets its own
				// event, so a list [3, 7] fires two EID_MONITOR_METRICS_TYPE_DATA events whose
				// maps hold metricsType 3 and 7.
				if(bnmrr.getComplCod() == 1) {
					log.debug(event.getOwner()+" monitorMetricType success.");
					List<Integer> metricsTypeList = ((MonitorMetricsType)bnmrr.getData()).getMetricsTypeList();
					for (Integer metricsType : metricsTypeList) {
						Map<String, Object> data = new HashMap<String, Object>();
						data.put("metricsType", metricsType);
						Event localEvent = new SimpleEvent(CsConnEID.EID_MONITOR_METRICS_TYPE_DATA,
								data, event.getOwner(), null);
						ChainServiceImpl.getInstance().getChain().fireEvent(localEvent);
					}
				} else {
					log.warn(event.getOwner()+ " monitorMetricType wrong complCod = "+bnmrr.getComplCod());
				}
				// no need to send back
				response = null;
			}

			if (bnmrr.getData() instanceof MonitorMetricsData) {
				MonitorMetricsData data = (MonitorMetricsData) bnmrr.getData();
				if(bnmrr.getComplCod() == 1) {
					log.debug(event.getOwner() + " monitorMetricType success. "+ data.getMetricsType());
				} else {
					log.warn(event.getOwner() + " monitorMetricData wrong complCod="+ bnmrr.getComplCod()+ ", metricType="+ data.getMetricsType());
				}
				// no need to send back
				response = null;
			}
		}
		else if(bnrrpm.getResponse() instanceof VSBeNetMsgReqRsp) {
			VSBeNetMsgReqRsp bnvsmrr = (VSBeNetMsgReqRsp)bnrrpm.getResponse();
			BeNetUtils.fillBuffer(bnvsmrr.getData(), resp);
			if(log.isDebugEnabled()) {
				log.debug(event.getOwner()+"_"+resubmitNo+" received(RID="+bnvsmrr.getReqID()+
						",reqNum="+resubmitNo+","
						+"ComplCod="+bnvsmrr.getComplCod()
						+"): []" );
			}
			response = new Response(bnvsmrr.getComplCod(),resp, resubmitNo, null);
		}
		else if(bnrrpm.getResponse() instanceof MSBeNetMsgReqRsp) {
			MSBeNetMsgReqRsp bnmsmrr = (MSBeNetMsgReqRsp)bnrrpm.getResponse();
			BeNetUtils.fillBuffer(bnmsmrr.getData(), resp);
			if(log.isDebugEnabled()) {
				log.debug(event.getOwner()+"_"+resubmitNo+" received(RID="+bnmsmrr.getReqID()+
						",reqNum="+resubmitNo+","
						+bnmsmrr.getComplCod()
						+"): []" );
			}
			response = new Response(bnmsmrr.getComplCod(),resp,resubmitNo,null);
		}
		else if(bnrrpm.getResponse() instanceof LSBeNetMsgReqRsp) {
			LSBeNetMsgReqRsp bnmsmrr = (LSBeNetMsgReqRsp)bnrrpm.getResponse();
			BeNetUtils.fillBuffer(bnmsmrr.getData(), resp);
			if(log.isDebugEnabled()) {
				log.debug(event.getOwner()+"_"+resubmitNo+" received(RID="+bnmsmrr.getReqID()+
						",reqNum="+resubmitNo+","
						+bnmsmrr.getComplCod()
						+"): []" );
			}
			response = new Response(bnmsmrr.getComplCod(),resp,resubmitNo,null);
		}
		// Only a surviving Response is forwarded, under the same owner as the incoming event, so
		// metrics and retransmit replies stop here.
		if (response != null) {
			Event event2 = new SimpleEvent(CsConnEID.EID_RESP_INQUEUE, response,
					event.getOwner(), null);
			ChainServiceImpl.getInstance().getChain().fireEvent(event2);
		}
	}

	/**
	 * Data that is not a request/response pair is ignored silently; a pair whose response data is
	 * not a zipped file piece is logged and skipped.
	 */
	private void handleMultiDataRcv(Event event) {
		if (event.getData() instanceof BeNetReqRspPairMsg) {
			BeNetReqRspPairMsg data = (BeNetReqRspPairMsg) event.getData();
			if(data.getResponse().getData() instanceof BeNetZippedFilePiece) {
				FileDataMgr.getInstance().insertZippedFilePiece(
								(BeNetZippedFilePiece) data
										.getResponse().getData());
			}
			else {
				log.warn("Unknown response for fetching ref data: "+data);
			}
		}
	}
	
	/**
	 * Responses to multi-data requests go through the same path as multi-data receipts.
	 */
	private void handleMultiDataRespRcv(Event event) {
		handleMultiDataRcv(event);
	}
	
	/**
	 * Non-map data is ignored; the map of time-server fields is handed to GTSManager unchanged.
	 */
	private void handleGTSRcv(Event event) {
		if(false == event.getData() instanceof Map) {
			return;
		}
		@SuppressWarnings("unchecked")
		Map<String, String> map = (Map<String, String>)event.getData();
		GTSManager.getInstance().handleGTSInquired(map);
	}
	
	/**
	 * Estimates the local-to-host clock offset from four timestamps, in the manner of NTP. t1 and
	 * t4 are local milliseconds, and t4 is read when the reply is handled. t2 and t3 come from the
	 * host in VMS format and are converted to milliseconds.
	 */
	private void handleClkSynchonized(Event event) {
		if (false == event.getData() instanceof Map) {
			return;
		}
		@SuppressWarnings("unchecked")
		Map<String, String> map = (Map<String, String>) event.getData();
		String sT1 = map.get("tim1");
		// A missing key becomes "", so parseLong throws NumberFormatException, which the catch
		// below turns into a rejected sample.
		sT1 = (sT1 == null) ? "" : sT1.trim();
		String sT2 = map.get("tim2");
		sT2 = (sT2 == null) ? "" : sT2.trim();
		String sT3 = map.get("tim3");
		sT3 = (sT3 == null) ? "" : sT3.trim();
		boolean validData = true;

		long t1 = 0;
		long t2 = 0;
		long t3 = 0;
		long t4 = 0;

		try {
			t1 = Long.parseLong(sT1);
			t2 = Long.parseLong(sT2);
			t2 = VMSTimeConverter.toMilliSecFromVMSTimeStamp(t2);

			t3 = Long.parseLong(sT3);
			t3 = VMSTimeConverter.toMilliSecFromVMSTimeStamp(t3);

			t4 = System.currentTimeMillis();
		} catch (NumberFormatException nfe) {
			log.warn("Unacceptable time values for time synchronization, "
					+ sT1 + "/" + sT2 + "/" + sT3 + ":", nfe);
			validData = false;
		}

		// The sample is rejected if parsing failed, if t4 < t1 (receipt before send), or if the
		// round trip t4 - t1 exceeds gtsReqInterval, 120000 by default.
		if (!validData
				|| (t4 < t1 || (t4 - t1) > CsConnCfg.getInstance()
						.getGtsReqInterval())) {
			log.warn("Unacceptable response time for time synchronization, "
					+ t1 + "/" + t2 + "/" + t3 + "/" + t4);
			return;
		}

		// Offset = ((t2 - t1) + (t3 - t4)) / 2. Example: t1 = 1000, t2 = 1600, t3 = 1610, t4 =
		// 1020 gives (3210 - 2020) / 2 = 595, so the host is ahead by 595 ms.
		long timeGap = ((t2 + t3) - t1 - t4) / 2;
		if (log.isDebugEnabled()) {
			SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd HH:mm:ss,SSS");
			log.debug("t1:" + sdf.format(new Date(t1)));
			log.debug("t2:" + sdf.format(new Date(t2)));
			log.debug("t3:" + sdf.format(new Date(t3)));
			log.debug("t4:" + sdf.format(new Date(t4)));
			// Host time is estimated as the local clock plus the gap.
			log.debug("Host Time: " + sdf.format(new Date(System.currentTimeMillis() + timeGap)));
		}

		log.info("Time Synchronized, the gap is " + timeGap);
		TimeUtils.setTimeGap(timeGap);
	}

	/**
	 * Non-Integer data is ignored; otherwise the value replaces the platform in the shared
	 * CsConnContext.
	 */
	private void handleSetPlatform(Event event) {
		if (false == event.getData() instanceof Integer) {
			return;
		}
		CsConnContext.getInstance().setPlatform((Integer) event.getData());
	}
}
