/*
 * Encodes a broadcast retransmission request for the sequence range fromSeqNo to toSeqNo on one
 * member, market and broadcast type. The no-argument constructor sizes bcastType from the platform
 * in CsConnContext before parse fills it. The other constructor takes every field from the caller.
 */
package sse.ngts.common.plugin.csconn.metadata;

import org.apache.mina.common.ByteBuffer;

import sse.ngts.common.core.ngts.NgtsConstant;
import sse.ngts.common.plugin.csconn.CsConnContext;

public  class BcastReXmitReqData implements BeNetData, NgtsConstant {
	public BcastReXmitReqData( ) {
		// Platform 0 uses a 1-byte broadcast type and any other value uses 2 bytes; parse reads
		// exactly this many bytes.
		if (CsConnContext.getInstance().getPlatform() == 0)
			this.bcastType = new byte[1];
		else 
			this.bcastType = new byte[2];
	}
	
	public BcastReXmitReqData(int fromSeqNo, int toSeqNo, byte[] pbu,
			byte[] market, String bcastType, byte missGroupId,byte trdTyp) {
		this.bcastType = new byte[bcastType.length()];
		this.fromSeqNo = fromSeqNo;
		this.toSeqNo = toSeqNo;
		// Copies only the first 5 and 4 bytes, so shorter arrays throw
		// ArrayIndexOutOfBoundsException.
		System.arraycopy(pbu, 0, memberId, 0, 5);
		System.arraycopy(market, 0, mrktId, 0, 4);
		// Here the width of bcastType follows the string's encoded length, not the platform.
		this.bcastType = bcastType.getBytes();
		this.missGroupId= missGroupId;
		this.trdTyp=trdTyp;
	}




	@Override
	public void fillBuffer(ByteBuffer buffer) {
		buffer.putInt(fromSeqNo);
		buffer.putInt(toSeqNo);
		buffer.put(memberId);
		buffer.put(mrktId);
		buffer.put(bcastType);
		buffer.put(missGroupId);
		buffer.put(trdTyp);
	}

	public int getFromSeqNo() {
		return fromSeqNo;
	}

	public byte[] getMrktId() {
		return mrktId;
	}

	public short getSetId() {
		String mkt = new String(mrktId);
		// Drops underscore padding before parsing; for example, "__12" becomes "12" and gives 12.
		// All underscores returns 0, and other non-digit text throws NumberFormatException.
		mkt = mkt.replaceAll("_", "");
		if( mkt.isEmpty() ){
			return 0;
		}else{
			return Short.valueOf( mkt );
		}
	}

	public int getToSeqNo() {
		return toSeqNo;
	}

	@Override
	public int length() {
		// With a 1-byte type this is 4 + 4 + 5 + 4 + 1 + 1 + 1 = 20; a 2-byte type gives 21.
		return 4 + 4 + memberId.length + mrktId.length + bcastType.length+1+1;
	}

	@Override
	public void parse(ByteBuffer in) {
		this.fromSeqNo = in.getInt();
		this.toSeqNo = in.getInt();
		in.get(memberId);
		in.get(mrktId);
		in.get(bcastType);
		this.missGroupId=in.get();
		this.trdTyp=in.get();
	}

	/**
	 * Fields are declared after the methods. The array sizes fix the widths used by length,
	 * fillBuffer and parse.
	 */
	private int fromSeqNo;
	private int toSeqNo;
	private byte[] memberId = new byte[5];
	private byte[] mrktId = new byte[4];
	private byte[] bcastType;
	private byte missGroupId;
	private byte trdTyp;

	@Override
	public String toString() {
		return "BcastReXmitReqData{" +
				"fromSeqNo=" + fromSeqNo +
				",toSeqNo=" + toSeqNo +
				",memberId=" + new String(memberId) +
				",mrktId=" + new String(mrktId) +
				",bcastType=" + new String(bcastType) +
				",missGroupId=" + ((char)missGroupId) +
				",trdTyp=" + ((char)trdTyp) +
				"}";
	}

	public byte[] getBcastType() {
		return bcastType;
	}

	public String getPbu() {
		return new String(this.memberId);
	}
}
