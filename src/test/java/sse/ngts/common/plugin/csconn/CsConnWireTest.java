/*
 * Round-trip tests of the CS wire formats. A broadcast logon request and a short order header are
 * written and then parsed back. The frame decoder stops in front of a zero-length frame, and IP
 * addresses built from CS bytes drop padding zeros but keep a lone zero.
 */
package sse.ngts.common.plugin.csconn;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.junit.Test;

import sse.ngts.common.plugin.csconn.metadata.BcastLogonReqData;
import sse.ngts.common.plugin.csconn.metadata.BcastSubItem;
import sse.ngts.common.plugin.csconn.metadata.BeNetDataAdapter;
import sse.ngts.common.plugin.csconn.msg.BeNetMsgReqRsp;
import sse.ngts.common.plugin.csconn.msg.VSBeNetMsgReqRsp;
import sse.ngts.common.plugin.csconn.ud.BeNetCodecFactory;
import sse.ngts.common.plugin.csconn.util.BeNetUtils;

/**
 * CS报文的编解码：写出的字节能按同样的格式读回
 */
public class CsConnWireTest {

	/** 非0平台的组播注册请求（两字节广播类型）：长度与写出的字节一致，读回同样的通道 */
	@Test
	public void bcastLogonRequestReadsBackWhatItWrites() {
		int platform = CsConnContext.getInstance().getPlatform();
		// The platform is global context state, so the old value is saved and restored in finally.
		CsConnContext.getInstance().setPlatform(1);
		try {
			List<BcastSubItem> list = new ArrayList<BcastSubItem>();
			list.add(new BcastSubItem("12345", "0001", "ER"));
			list.add(new BcastSubItem("23456", "0001", "ER"));
			BcastLogonReqData req = new BcastLogonReqData(CsConnConstant.MISS_GROUP_ID, CsConnConstant.LONG_TC_TYPE, 1, list);
			ByteBuffer b = ByteBuffer.allocate(100);
			req.fillBuffer(b);
			// length() must equal the number of bytes fillBuffer actually wrote.
			assertEquals(b.position(), req.length());
			b.flip();

			List<BcastSubItem> other = new ArrayList<BcastSubItem>();
			other.add(new BcastSubItem("99999", "0002", "PD"));
			// The target starts with different values and a different subscription list, so
			// matching toString output shows that parse replaced all of them.
			BcastLogonReqData got = new BcastLogonReqData((byte) 0, (byte) 0, 0, other);
			got.parse(b);
			assertEquals(req.toString(), got.toString());
		} finally {
			CsConnContext.getInstance().setPlatform(platform);
		}
	}

	/** 短委托头：PBU超过16位（高位在交易员字节），读回的PBU和委托序号与写出的相同 */
	@Test
	public void shortOrderHeaderGivesPbuAndRecordNumber() {
		VSBeNetMsgReqRsp req = new VSBeNetMsgReqRsp((byte) 0);
		req.init("99999000001", 258L);
		ByteBuffer b = ByteBuffer.allocate(req.length());
		req.fillBuffer(b);
		b.flip();

		VSBeNetMsgReqRsp got = new VSBeNetMsgReqRsp((byte) 0);
		// The leading short is read with its top two bits cleared and handed to parse, which then
		// reads the rest of the header.
		got.parse(b, (short) (b.getShort() & 0x3fff));
		assertEquals("99999", got.getPbuId());
		// 258 spans two bytes, so the value only matches if both bytes come back in the order they
		// were written.
		assertEquals(258L, got.getRecnum());
	}

	/** 长度域为0的帧跟在有效帧之后：有效帧解出，解码停在坏帧前 */
	@Test(timeout = 10000)
	public void zeroLengthFrameAfterAValidOneStopsTheDecoder() throws Exception {
		// Decoding runs with a null session, and the test timeout stops the run if decode loops on
		// the zero length.
		ByteBuffer msg = new BeNetMsgReqRsp("PLOGIN", new BeNetDataAdapter(0), false).getByteBuffer();
		int len = msg.remaining();
		ByteBuffer in = ByteBuffer.allocate(len + 6);
		// After the valid frame come a zero short and a zero int, the 6 extra bytes that form the
		// bad frame.
		in.put(msg).putShort((short) 0).putInt(0).flip();

		final List<Object> out = new ArrayList<Object>();
		new BeNetCodecFactory().decode(null, in, new ProtocolDecoderOutput() {
			public void write(Object message) {
				out.add(message);
			}

			public void flush() {
			}
		});
		assertEquals(1, out.size());
		// A position of len means the valid frame was consumed and the 6 bad bytes were left
		// unread.
		assertEquals(len, in.position());
	}

	/** CS地址中为0的段（补0或不补）保留一个0 */
	@Test
	public void zeroOctetOfIpAddressKept() {
		// Zero-padded octets such as 000 and 001 become 0 and 1. The second address is followed by
		// NUL padding bytes.
		assertEquals("192.168.0.1", BeNetUtils.getIpAddr("192.168.000.001".getBytes()));
		assertEquals("127.0.0.1", BeNetUtils.getIpAddr("127.0.0.1\0\0\0\0\0\0".getBytes()));
	}
}
