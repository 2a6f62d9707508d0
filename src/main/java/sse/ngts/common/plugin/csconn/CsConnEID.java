/*
 * Event ids for connection, receive, queueing and monitoring events on the chain. Each id is prex
 * plus a sequence number from 1 to 28, so EID_RESP_RCV is 100000007.
 */
package sse.ngts.common.plugin.csconn;

import sse.ngts.common.core.framework.chain.EID;

public interface CsConnEID extends EID {
	int prex = 100000000;

	// connection related event
	int EID_MD_CREATED = prex + 1;
	int EID_MD_LOST = prex + 2;
	int EID_MD_EXCP_CAUGHT = prex + 3;
	int EID_UD_CREATED = prex + 4;
	int EID_UD_EX_CAUGHT = prex + 5;
	int EID_UD_LOST = prex + 6;

	int EID_RESP_RCV = prex + 7;
	int EID_KICKOUT_RCV = prex + 8;
	int EID_MGT_MSG_RCV = prex + 9;
	int EID_MULDATA_RCV = prex + 10;
	int EID_MULDATA_RESP_RCV = prex + 11;
	int EID_BCAST_RCV = prex + 12;
	int EID_PUB_MSG_RCV = prex + 13;
	int EID_GTS_RCV = prex + 14;
	int EID_CLK_SYNC = prex + 15;
	int EID_COOKIE_RCV = prex + 16;

	/**
	 * The INQUEUE ids are fired after a raw receive has been converted, e.g. CsConnHandlerImpl
	 * turns an EID_RESP_RCV into an EID_RESP_INQUEUE carrying a Response.
	 */
	int EID_RESP_INQUEUE = prex + 17;
	int EID_BCAST_INQUEUE = prex + 18;
	int EID_NOTICE_RCV = prex + 19;

	int EID_GTS_UPDATED = prex + 20;
	int EID_UPD_THROTTLE = prex + 21;
	int EID_UPD_CS_IP = prex + 22;
	int EID_DISP_HOST_EVENT = prex + 23;
	int EID_CONN_HOST_FAIL = prex + 24;
	int EID_UPD_EXCH_DATE = prex + 25;

	int EID_UPD_GTS = prex + 26;
	/**
	 * EID_MONITOR_METRICS_TYPE_DATA is fired once per metrics type when a metrics-type request is
	 * answered successfully.
	 */
	int EID_MONITOR_METRICS_TYPE_SYNC = prex + 27;
	int EID_MONITOR_METRICS_TYPE_DATA = prex + 28;

}
