/*
 * Builds a GTS response by hand, passes it through the parser and GTSManager, and checks that the
 * shared GTS data becomes ready and in a trading phase, with one phase covering the whole day.
 */
package sse.ngts.common.core.reff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import org.junit.Test;

import sse.ngts.common.plugin.csconn.ref.GTSManager;
import sse.ngts.common.plugin.csconn.ref.GTSRespParser;

public class GTSDataTest {

	private static int ms(int h, int m, int s) {
		// Milliseconds since midnight. For example, ms(24, 0, 0) - 1 is 86399999, the last
		// millisecond of the day.
		return ((h * 60 + m) * 60 + s) * 1000;
	}

	@Test
	public void gtsResponseMakesTradingPhase() {
		// tim1, tim2, tim3, dateLstUpdDat, trdTypCod, phaseNo, 一个覆盖全天的时段, 消息
		ByteBuffer b = ByteBuffer.allocate(40);
		b.putLong(1L).putLong(2L).putLong(3L).putInt(20240102).put("NM".getBytes()).putShort((short) 1);
		b.putInt(0).putInt(ms(24, 0, 0) - 1);
		GTSData gts = GTSManager.getInstance().getGtsData();
		GTSManager.getInstance().handleGTSInquired(new GTSRespParser().parse(b.array()));
		assertTrue(gts.isGTSReady());
		assertTrue(gts.isTradingPhase());
		assertEquals(0, gts.getPhaseStart()[0]);
		// A phase starting at 0 ms reads back as 0, and one ending at the day's last millisecond
		// reads back as 235959 in hour-minute-second digits.
		assertEquals(235959, gts.getPhaseEnd()[0]);
	}
}
