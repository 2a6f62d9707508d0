package sse.ngts.common.core.reff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import org.junit.Test;

import sse.ngts.common.plugin.csconn.ref.GTSManager;
import sse.ngts.common.plugin.csconn.ref.GTSRespParser;

public class GTSDataTest {

	private static int ms(int h, int m, int s) {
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
		assertEquals(235959, gts.getPhaseEnd()[0]);
	}

	@Test
	public void phaseByTimeOfDay() {
		GTSData gts = new GTSData();
		gts.setPhaseStartMillis(new int[] { ms(9, 30, 0), ms(13, 0, 0) });
		gts.setPhaseEndMillis(new int[] { ms(11, 30, 0), ms(15, 0, 0) });
		gts.setTrialAhead(100);
		gts.setTrialPeriodLength(2000);
		gts.setEndingPeriodLength(1000);
		assertEquals(0, gts.phaseAt(ms(9, 0, 0)));
		assertEquals(1, gts.phaseAt(ms(9, 30, 0) - 100));
		assertEquals(2, gts.phaseAt(ms(9, 30, 2)));
		assertEquals(4, gts.phaseAt(ms(11, 29, 59)));
		assertEquals(3, gts.phaseAt(ms(11, 30, 0)));
		assertEquals(1, gts.phaseAt(ms(13, 0, 0)));
		assertEquals(5, gts.phaseAt(ms(15, 0, 0)));
		assertEquals(-1, gts.periodAt(ms(12, 0, 0)));
		assertEquals(1, gts.periodAt(ms(14, 0, 0)));
		assertEquals(0, gts.passedMaxPeriodAt(ms(12, 0, 0)));
	}
}
