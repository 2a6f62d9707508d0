package sse.ngts.ezstep.plugin.app.bcast;

import static org.junit.Assert.assertEquals;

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
				if (e.getId() == 100000018 && "99998009001".equals(e.getOwner())) {
					handed.add(((BrdcastMsg) ((java.util.Map<?, ?>) e.getData()).get("MsgData")).getSeqNo());
				}
				return true;
			}
		});
		CsConnContext.getInstance().setPlatform(0);
		BcastStmCacheTransmitter t = new BcastStmCacheTransmitter();
		t.init(new PBU(1, "99998", "009001", new PbuConfig()), "99998", (short) 1, "A");
		t.reset();
		t.setDumpedMaxSeqNo(0);
		t.received(message(1));
		t.received(message(2));
		assertEquals("[1, 2]", handed.toString());
	}

	/** 平台0的私有流消息：16字节的流头和72字节的成交/委托数据（isix不为0） */
	private static PrivStmMsgData message(int seqNo) {
		ByteBuffer b = ByteBuffer.allocate(88);
		b.putShort((short) 72).put("99998".getBytes()).put("0001".getBytes()).put((byte) 'A').putInt(seqNo);
		b.position(16 + 44).putShort((short) 1);
		b.position(0);
		return PrivStmMsgData.parseMsg(b);
	}
}
