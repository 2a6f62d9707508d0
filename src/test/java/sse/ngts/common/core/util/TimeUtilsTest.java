/*
 * Sends a clock sync event to the CS connection handler with host timestamps in VMS time one hour
 * ahead of the local clock. It then checks that TimeUtils reports a host time within one second of
 * an hour ahead.
 */
package sse.ngts.common.core.util;

import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import sse.ngts.common.core.framework.chain.SimpleEvent;
import sse.ngts.common.plugin.csconn.CsConnEID;
import sse.ngts.common.plugin.csconn.CsConnHandlerImpl;

public class TimeUtilsTest {
	/** 1858-11-17到1970-01-01的100纳秒数 */
	private static final long VMS_AT_UNIX_EPOCH = 3506716800L * 10000000L;

	@Test
	public void clockSyncWithVmsHostTimesSetsTheHostTimeGap() throws Exception {
		// Local milliseconds become host time by adding one hour, multiplying by 10000 to get
		// 100-ns units, and shifting to the VMS epoch.
		long t1 = System.currentTimeMillis();
		// 主机比本机快1小时；tim2/tim3为VMS时间戳
		long host = (t1 + 3600000L) * 10000L + VMS_AT_UNIX_EPOCH;
		Map<String, String> map = new HashMap<String, String>();
		map.put("tim1", String.valueOf(t1));
		map.put("tim2", String.valueOf(host));
		map.put("tim3", String.valueOf(host));
		try {
			new CsConnHandlerImpl(null).processEvent(new SimpleEvent(CsConnEID.EID_CLK_SYNC, map, "S1", null));
			long gap = TimeUtils.getHostTime() - System.currentTimeMillis();
			assertTrue("gap " + gap, Math.abs(gap - 3600000L) < 1000);
		} finally {
			// Resetting the gap keeps the shifted host clock from leaking into other tests.
			TimeUtils.setTimeGap(0);
		}
	}
}
