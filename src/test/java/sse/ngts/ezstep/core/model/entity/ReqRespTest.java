package sse.ngts.ezstep.core.model.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.text.SimpleDateFormat;

import org.junit.Test;

public class ReqRespTest {

	@Test
	public void setFieldConvertsToFieldTypes() throws Exception {
		ReqResp r = new ReqResp();
		r.setField("ReqNum", "7");
		r.setField("OrderQty", 1000);
		r.setField("ErrorCode", "4502");
		r.setField("OrderNo", 123456789012L);
		r.setField("Price", "10.500");
		r.setField("TimeStamp", new SimpleDateFormat("yyyyMMdd HHmmss").parse("20240102 093000"));
		assertEquals(Long.valueOf(7), r.getId());
		assertEquals(Long.valueOf(1000), r.getField("OrderQty"));
		assertEquals(4502, r.getErrorCode());
		assertEquals(Long.valueOf(123456789012L), r.getField("OrderNo"));
		assertEquals("10.500", r.getField("Price"));
		assertEquals("20240102-09:30:00:000", r.getTimeStamp());
		assertEquals("2024-01-02", r.getTimeStampDateFormat());
		try {
			r.setField("Unknown", "x");
			fail();
		} catch (IllegalArgumentException e) {
		}
	}
}
