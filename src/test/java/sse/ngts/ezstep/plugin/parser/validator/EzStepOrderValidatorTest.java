package sse.ngts.ezstep.plugin.parser.validator;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;

import org.junit.Test;

import sse.ngts.common.core.reff.ATPInstrument;
import sse.ngts.common.core.reff.ATPRefData;
import sse.ngts.ezstep.core.model.entity.ReqResp;

public class EzStepOrderValidatorTest {

	private static ReqResp order(String reqID, String securityID, String side) {
		ReqResp r = new ReqResp();
		r.setReqID(reqID);
		r.setSecurityID(securityID);
		r.setField("Side", side);
		r.setField("Price", "10.5");
		r.setField("OrderQty", 100L);
		return r;
	}

	@Test
	public void refusesUnknownSecurityRequestTypeAndBadField() {
		byte[] rec = ByteBuffer.allocate(21).put("600000ORD00338".getBytes()).putShort((short) 103)
				.put("00012".getBytes()).array();
		ATPRefData.getInstance().addInstr(ATPInstrument.parseData(rec, 0, 0));
		EzStepOrderValidator v = EzStepOrderValidator.getInstance();

		assertEquals(1, v.validate(order("ORD", "600000", "1")));
		assertEquals(4012, v.validate(order("ORD", "600001", "1")));
		assertEquals(4501, v.validate(order("XYZ", "600000", "1")));
		assertEquals(4503, v.validate(order("ORD", "600000", "3")));
		ReqResp badPrice = order("ORD", "600000", "2");
		badPrice.setField("Price", "10.5001");
		assertEquals(4503, v.validate(badPrice));
	}
}
