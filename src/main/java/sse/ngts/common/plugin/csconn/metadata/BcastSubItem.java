/*
 * One stream entry of a broadcast logon: member, market, broadcast type and a channel byte,
 * written and read in that order.
 */
package sse.ngts.common.plugin.csconn.metadata;

import org.apache.mina.common.ByteBuffer;

import sse.ngts.common.plugin.csconn.CsConnContext;

public class BcastSubItem implements BeNetData {
	/**
	 * Used by BcastLogonReqData.parse. The platform from CsConnContext decides whether bcastType
	 * is 1 or 2 bytes.
	 */
	protected BcastSubItem() {
		this.bcastType = new byte[CsConnContext.getInstance().getPlatform() == 0 ? 1 : 2];
	}
	public BcastSubItem( String pbu,String market,String bcastType){
		// Takes the first 5 and 4 bytes of the strings' encodings, so shorter strings throw. Every
		// entry built here gets channel 'T'.
		System.arraycopy(pbu.getBytes(), 0, this.memberId, 0, 5);
		System.arraycopy(market.getBytes(), 0, this.mrktId, 0, 4);
		this.bcastType = bcastType.getBytes();
		this.channelType = 'T';
	}
	public int length() {
		// For example, 5 + 4 + 2 + 1 = 12 bytes with a 2-byte type.
		return 5+4+bcastType.length+1;
	}
	public void fillBuffer(ByteBuffer buffer) {
		buffer.put(memberId);
		buffer.put(mrktId);
		buffer.put(bcastType);
		buffer.put(channelType);
	}
	@Override
	public void parse(ByteBuffer in) {
		in.get(memberId);
		in.get(mrktId);
		in.get(bcastType);
		channelType=in.get();
	}
	private byte[] memberId = new byte[5];
	private byte[] mrktId = new byte[4];
	private byte[] bcastType;
	private byte channelType;
	@Override
	public String toString() {
		return "BcastSubItem[memberId=" + new String(memberId) + ",mrktId="
				+ new String(mrktId) + ",bcastType=" + new String( bcastType )
				+",channelType="+((char)channelType)+"]";
	}
}
