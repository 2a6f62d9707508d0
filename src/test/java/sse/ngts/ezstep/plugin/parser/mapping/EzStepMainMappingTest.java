/*
 * Tests the ORD request encoding by AppUtils.encodeReq and the writing of responses back into a
 * ReqResp by AppUtils.parseResp. It also checks that FieldMapping encodes filler fields as spaces
 * or zero bytes. All cases share a ReqResp built by order with ReqNum 7.
 */
package sse.ngts.ezstep.plugin.parser.mapping;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.util.List;

import org.junit.Test;

import sse.ngts.common.core.biz.ngts.Response;
import sse.ngts.common.plugin.parser.mapping.FieldMapping;
import sse.ngts.common.plugin.parser.mapping.MainMapElement;
import sse.ngts.ezstep.core.model.entity.ReqResp;
import sse.ngts.ezstep.plugin.app.util.AppUtils;

public class EzStepMainMappingTest {

	/**
	 * The fields are set by name, as the field mapping refers to them.
	 */
	static ReqResp order(String reqID, String securityID, String side) {
		ReqResp r = new ReqResp();
		r.setField("ReqNum", 7L);
		r.setField("ReqID", reqID);
		r.setField("SecurityID", securityID);
		r.setField("Pbu", "12345");
		r.setField("Account", "A123456789");
		r.setField("Side", side);
		r.setField("Price", "10.500");
		r.setField("OrderQty", 1000L);
		r.setField("Reff", "R1");
		r.setField("OrdStatus", "R");
		return r;
	}

	@Test
	public void orderEncodedAndResponseWrittenBack() {
		ReqResp r = order("ORD", "600000", "1");
		ByteBuffer b = ByteBuffer.wrap(AppUtils.encodeReq(r));
		// Head 24 (Pbu 5 + Account 10 + SecurityID 8 + Side 1) + Price 8 + OrderQty 8 + Reff 10 +
		// Text 12 = 62 bytes. SecurityID is padded with spaces to 8.
		assertEquals(62, b.capacity());
		byte[] head = new byte[24];
		b.get(head);
		assertEquals("12345A123456789600000  1", new String(head));
		// The price "10.500" is encoded times 1000, as 10500.
		assertEquals(10500L, b.getLong());
		assertEquals(1000L, b.getLong());
		assertEquals("R1        ", new String(b.array(), 40, 10));

		// 主机接受：响应体的订单号写回
		byte[] body = ByteBuffer.allocate(28).putLong(987654321L).array();
		// Code 1 is kept as error code 1 with status O, and the third argument becomes the session
		// id.
		AppUtils.parseResp(new Response(1, body, 7L, null), r, "12345001001");
		assertEquals(Long.valueOf(987654321L), r.getField("OrderNo"));
		assertEquals(1, r.getErrorCode());
		assertEquals("O", r.getOrdStatus());
		assertEquals("12345001001", r.getSessionId());
	}

	@Test
	public void complCodeAndLocalRejectWrittenBack() {
		ReqResp r = order("ORD", "600000", "1");
		// Host code 10002 maps to 2002 and status F, and no OrderNo is set.
		AppUtils.parseResp(new Response(10002, new byte[0], 7L, null), r, "s");
		assertEquals(2002, r.getErrorCode());
		assertEquals("F", r.getOrdStatus());
		assertNull(r.getField("OrderNo"));

		// The true flag marks a local reject: 4502 is kept unchanged and the status becomes E.
		AppUtils.parseResp(new Response(4502, null, 7L, null, true), r, "s");
		assertEquals(4502, r.getErrorCode());
		assertEquals("E", r.getOrdStatus());
	}

	/** 请求中的填充域（"-"，记录中无对应字段）：文本填空格，数值填0 */
	@Test
	public void fillerFieldsEncodedAsSpacesAndZeros() throws Exception {
		// One order line, then req lines of name, type and length. Pbu A 5 gives "12345". The "-"
		// A 2 filler gives two spaces, and the "-" I 2 and "-" D3 4 fillers give 2 + 4 zero bytes.
		List<MainMapElement> l = FieldMapping.getInstance().load(new ByteArrayInputStream(
				"order ORD x\nreq Pbu A 5\nreq - A 2\nreq - I 2\nreq - D3 4\n".getBytes("UTF-8")));
		byte[] b = FieldMapping.getInstance().toValuesBytes(l.get(0), order("ORD", "600000", "1"));
		assertArrayEquals("12345  \0\0\0\0\0\0".getBytes("US-ASCII"), b);
	}
}
