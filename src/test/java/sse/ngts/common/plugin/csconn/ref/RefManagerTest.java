/*
 * Builds a reference file in memory with one instrument, one route, one broadcast-type record and
 * one external record, each led by its table code byte. It then checks that RefManager parses the
 * file and answers routing, set id and broadcast queries from it.
 */
package sse.ngts.common.plugin.csconn.ref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.util.List;

import org.junit.Test;

import sse.ngts.common.core.reff.ATPRefData;
import sse.ngts.common.core.reff.BcastInstrument;
import sse.ngts.common.core.reff.ExternalRefRecord;

public class RefManagerTest {

	@Test
	public void recordsParsedFromBytesAnswerRouting() throws Exception {
		ByteBuffer b = ByteBuffer.allocate(200);
		// 交易标的 '3'：instId, isinCod, isix, setId
		b.put((byte) '3').put("PFYH  60000000012".getBytes()).putShort((short) 103);
		// 路由表 'A'：securityID, reqID, rid, routSetId, isix
		b.put((byte) 'A').put("600000ORD00338".getBytes()).putShort((short) 103).put("00012".getBytes());
		// 广播类型 'B'：routSetid, bcastType, hasBcast, shared, pullAndPush
		b.put((byte) 'B').putShort((short) 103).put("A YNY".getBytes());
		// 外部参考数据 'Z'：长度 + 文本
		b.put((byte) 'Z').putShort((short) 5).put("hello".getBytes());
		// Only the bytes actually written are copied out, so the stream ends right after the last
		// record.
		byte[] data = new byte[b.position()];
		b.flip();
		b.get(data);

		// The lookups below run only after the calls to reset, parseFileData and
		// postProcessFileData, in that order. Resetting the singleton keeps data from other tests
		// out.
		RefManager.getInstance().reset();
		assertTrue(RefManager.getInstance().parseFileData(new ByteArrayInputStream(data)));
		RefManager.getInstance().postProcessFileData();

		ATPRefData atp = RefManager.getInstance().getAtpRef();
		// Lookups are keyed by security id plus request id. The route was written as 600000 with
		// ORD, rid 00338 and isix 00012.
		assertEquals("00338", atp.getRID("600000", "ORD"));
		assertEquals(103, atp.getSetId("600000", "ORD"));
		assertEquals("00012", atp.getIsix("600000", "ORD"));
		// An unknown security id or request id gives null.
		assertNull(atp.getRID("600001", "ORD"));
		assertNull(atp.getRID("600000", "CXL"));

		// The broadcast flags Y, N and Y read back as has-broadcast true, shared false and
		// pull-and-push true.
		BcastInstrument bi = atp.getBcastInstr((short) 103, "A");
		assertTrue(bi.hasBcast());
		assertFalse(bi.isBcastShared());
		assertTrue(bi.isBcastPullAndPushMode());
		assertTrue(RefManager.getInstance().isValidSetId(null, (short) 103));
		// Validity follows the set id short: 103 passes with either null or "0103" as the first
		// argument, and 104 fails.
		assertTrue(RefManager.getInstance().isValidSetId("0103", (short) 103));
		assertFalse(RefManager.getInstance().isValidSetId(null, (short) 104));

		List<ExternalRefRecord> ext = RefManager.getInstance().getExternalRefData().getDataList();
		assertEquals(1, ext.size());
		// The Z record's table code and its five text bytes, sized by the short before them, read
		// back unchanged.
		assertEquals("Z", ext.get(0).getTablIdCod());
		assertEquals("hello", ext.get(0).getText());
	}
}
