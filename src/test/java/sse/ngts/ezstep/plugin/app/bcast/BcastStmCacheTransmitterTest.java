/*
 * Drives the cached broadcast-stream transmitter directly with hand-built platform-0
 * private-stream messages for one PBU. One test listens on the event chain and checks that
 * messages 1 to 20 are handed on in order; the other checks when the last retransmission batch
 * counts as filled.
 */
package sse.ngts.ezstep.plugin.app.bcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

import sse.ngts.common.core.framework.chain.ChainServiceImpl;
import sse.ngts.common.core.framework.chain.Event;
import sse.ngts.common.core.framework.chain.SimpleHandler;
import sse.ngts.common.plugin.csconn.CsConnContext;
import sse.ngts.common.plugin.csconn.metadata.PrivStmMsgData;
import sse.ngts.common.plugin.csconn.msg.BrdcastMsg;
import sse.ngts.ezstep.core.model.PBU;
import sse.ngts.ezstep.core.model.PbuConfig;

/** 缓存式广播流发送器（配置 bcastStmTransmitter 可选）：登录时复位后，按序到达的私有流消息交给应答处理器 */
public class BcastStmCacheTransmitterTest {

	@Test
	public void messagesInSequenceAfterResetAreHandedOn() {
		final List<Integer> handed = new ArrayList<Integer>();
		ChainServiceImpl.getInstance().getChain().addLast("BcastStmCacheTransmitterTest", new SimpleHandler() {
			public boolean processEvent(Event e) {
				// Records the sequence number of the BrdcastMsg stored under "MsgData" in each
				// event with id 100000018 owned by this test's PBU.
				if (e.getId() == 100000018 && "99998009001".equals(e.getOwner())) {
					handed.add(((BrdcastMsg) ((java.util.Map<?, ?>) e.getData()).get("MsgData")).getSeqNo());
				}
				return true;
			}
		});
		BcastStmCacheTransmitter t = transmitter();
		List<Integer> sent = new ArrayList<Integer>();
		for (int i = 1; i <= 20; i++) { // 多于初始缓存（16条）
			t.received(message(i));
			sent.add(i);
		}
		assertEquals(sent, handed);
	}

	/** 补发批次：只缺一条也请求；批次末条先到（乱序）时，游标越过它即算补齐 */
	@Test
	public void gapBatchesRequestedAndMarkedFilled() {
		BcastStmCacheTransmitter t = transmitter();
		// With the max sequence number at 1 and nothing received, message 1 is a one-message gap,
		// which still gets a request, so the batch is not yet filled.
		t.setMaxSeqNo(1);
		t.retransmitNextGap();
		assertFalse(t.isLastGapFilled());

		t = transmitter();
		t.received(message(3)); // 缺1、2：请求[1,3]
		assertFalse(t.isLastGapFilled());
		t.received(message(2));
		t.received(message(1));
		// Message 1 moves the cursor past 2 and the already held 3, the batch end, so the batch
		// counts as filled.
		assertTrue(t.isLastGapFilled());
	}

	/**
	 * Each call sets the connection platform to 0 and returns a fresh, reset transmitter whose
	 * dumped max sequence number is 0, so message 1 is the next expected.
	 */
	private static BcastStmCacheTransmitter transmitter() {
		CsConnContext.getInstance().setPlatform(0);
		BcastStmCacheTransmitter t = new BcastStmCacheTransmitter();
		t.init(new PBU(1, "99998", "009001", new PbuConfig()), "99998", (short) 1, "A");
		t.reset();
		t.setDumpedMaxSeqNo(0);
		return t;
	}

	/** 平台0的私有流消息：16字节的流头和72字节的成交/委托数据（isix不为0） */
	private static PrivStmMsgData message(int seqNo) {
		// 88 bytes: a 16-byte header (length short 72, a 5-byte and a 4-byte field, one byte, then
		// the int sequence number: 2+5+4+1+4) and 72 bytes of data.
		ByteBuffer b = ByteBuffer.allocate(88);
		b.putShort((short) 72).put("99998".getBytes()).put("0001".getBytes()).put((byte) 'A').putInt(seqNo);
		// Sets the short at data offset 44, absolute 60, to 1; the rest of the data stays zero.
		b.position(16 + 44).putShort((short) 1);
		// Rewinds so parseMsg reads from the start of the header.
		b.position(0);
		return PrivStmMsgData.parseMsg(b);
	}
}
