/*
 * Encodes the reply to a retransmission request: a 4-byte starting sequence, a 16-bit message
 * count, then member, market and broadcast type bytes. The constructor sizes bcastType from the
 * platform in CsConnContext. The setters can replace any array, and length then follows the new
 * sizes.
 */
package sse.ngts.common.plugin.csconn.metadata;

import org.apache.mina.common.ByteBuffer;

import sse.ngts.common.core.ngts.NgtsConstant;
import sse.ngts.common.plugin.csconn.CsConnContext;

public  class BcastReXmitRespData implements BeNetData, NgtsConstant {
	public BcastReXmitRespData() {
		// Same rule as the request: platform 0 gives 1 byte, any other value gives 2.
		if (CsConnContext.getInstance().getPlatform() == 0)
			this.bcastType = new byte[1];
		else 
			this.bcastType = new byte[2];
	}
	@Override
	public void fillBuffer(ByteBuffer buffer) {
		buffer.putInt(fromSeqNo);
		// The count is truncated to 16 bits when written and read back unsigned, so it round-trips
		// only for 0 to 65535.
		buffer.putShort((short)msgCnt);
		buffer.put(memberId);
		buffer.put(mrktId);
		buffer.put(bcastType);
	}
	/**
	 * @return the bcastType
	 */
	public byte[] getBcastType() {
		return bcastType;
	}
	/**
	 * @return the fromSeqNo
	 */
	public int getFromSeqNo() {
		return fromSeqNo;
	}
	/**
	 * @return the memberId
	 */
	public byte[] getMemberId() {
		return memberId;
	}
	/**
	 * @return the mrktId
	 */
	public byte[] getMrktId() {
		return mrktId;
	}
	/**
	 * @return the msgCnt
	 */
	public int getMsgCnt() {
		return msgCnt;
	}
	public int length() {
		// With a 1-byte type this is 4 + 2 + 5 + 4 + 1 = 16 bytes; with 2 bytes, 17.
		return 4+2 + memberId.length + mrktId.length + bcastType.length;
	}
	public void setMemberId(byte[] pbu) {
		this.memberId=pbu;
	}
	@Override
	public void parse(ByteBuffer in) {
		// An empty buffer leaves all fields as they were.
		if( in.remaining() <=0 ) return ;
		this.fromSeqNo=in.getInt();
		this.msgCnt=in.getUnsignedShort();
		in.get( memberId );
		in.get( mrktId );
		in.get( bcastType );
	}
	private int fromSeqNo;
	private int msgCnt;
	private byte[] memberId = new byte[5];
	private byte[] mrktId = new byte[4];
	private byte[] bcastType;
	@Override
	public String toString() {
		return "BcastReXmitRespData{" +
				"fromSeqNo=" + fromSeqNo +
				",msgCnt=" + msgCnt +
				",memberId=" + new String(memberId) +
				",mrktId=" + new String(mrktId) +
				",bcastType=" + new String(bcastType) +
				"}";
	}
	
	/**
	 * @param bcastType the bcastType to set
	 */
	public void setBcastType(byte[] bcastType) {
		this.bcastType = bcastType;
	}
	/**
	 * @param fromSeqNo the fromSeqNo to set
	 */
	public void setFromSeqNo(int fromSeqNo) {
		this.fromSeqNo = fromSeqNo;
	}
	/**
	 * @param mrktId the mrktId to set
	 */
	public void setMrktId(byte[] mrktId) {
		this.mrktId = mrktId;
	}
	/**
	 * @param msgCnt the msgCnt to set
	 */
	public void setMsgCnt(int msgCnt) {
		this.msgCnt = msgCnt;
	}
	
}
