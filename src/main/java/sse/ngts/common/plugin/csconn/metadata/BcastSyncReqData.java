/*
 * Encodes a broadcast sync request: member, market and broadcast type bytes, then a group byte and
 * a trading type byte, with no sequence numbers. The no-argument constructor sizes bcastType from
 * the platform before parse. The other constructor takes it from a string, and its byte length
 * becomes the width.
 */
package sse.ngts.common.plugin.csconn.metadata;

import org.apache.mina.common.ByteBuffer;

import sse.ngts.common.core.ngts.NgtsConstant;
import sse.ngts.common.plugin.csconn.CsConnContext;

/**
 * 同步请求
 * 
 */
public class BcastSyncReqData implements BeNetData, NgtsConstant {

	public BcastSyncReqData() {
		if (CsConnContext.getInstance().getPlatform() == 0)
			this.bcastType = new byte[1];
		else
			this.bcastType = new byte[2];
	}

	public BcastSyncReqData(String pbu, String market, String bcastType ,byte missGroupId,byte trdTyp) {
		// Only the first 5 and 4 bytes are copied, so shorter strings throw
		// ArrayIndexOutOfBoundsException.
		System.arraycopy(pbu.getBytes(), 0, this.memberId, 0, 5);
		System.arraycopy(market.getBytes(), 0, this.mrktId, 0, 4);
		this.bcastType = bcastType.getBytes();
		this.missGroupId=missGroupId;
		this.trdTyp=trdTyp;
	}



	@Override
	public void fillBuffer(ByteBuffer buffer) {
		buffer.put(memberId);
		buffer.put(mrktId);
		buffer.put(bcastType);
		buffer.put(missGroupId);
		buffer.put(trdTyp);
	}

	@Override
	public int length() {
		// For example, 5 + 4 + 1 + 1 + 1 = 12 bytes with a 1-byte type.
		return memberId.length + mrktId.length + bcastType.length+1+1;
	}

	@Override
	public void parse(ByteBuffer in) {
		in.get(memberId);
		in.get(mrktId);
		in.get(bcastType);
		this.missGroupId=in.get();
		this.trdTyp=in.get();
	}

	private byte[] memberId = new byte[5];
	private byte[] mrktId = new byte[4];
	private byte[] bcastType;
	private byte missGroupId;
	private byte trdTyp;

	public String getPbu() {
		return new String(this.memberId);
	}

	public String getSet() {
		return new String(this.mrktId);
	}

	public String getBcastType() {
		return new String(bcastType);
	}

	@Override
	public String toString() {
		// Unlike trdTyp, missGroupId is printed as a number rather than a character.
		return "BcastSyncReqData{" +
				"length="+length()+
				", memberId=" + new String(memberId) +
				",mrktId=" + new String(mrktId) +
				",bcastType=" + new String(bcastType) +
				",missGroupId=" + missGroupId+
				",trdTyp=" + ((char)trdTyp) +
				"}";
	}
}
