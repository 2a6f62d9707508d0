/*
 * Decodes and encodes a fixed 28-byte order status response: order number and last update date as
 * 8-byte values, then executed, booked and cancelled quantities as 4-byte values. parse reads the
 * fields little-endian and then restores the buffer's previous byte order, while fillBuffer writes
 * in whatever order the buffer currently has.
 */
package sse.ngts.common.plugin.csconn.metadata;

import java.nio.ByteOrder;

import org.apache.mina.common.ByteBuffer;

public class OdrShtRespData implements BeNetData {

	/*订单号*/
	private long ordrNo; 
	/*最后更新日期*/
	private long dateLstUpdDat;
	/*订单执行数量*/
	private int ordrExeQty;
	/*订单挂单数量*/
	private int ordrBkQty;
	/*订单撤单数量*/
	private int ordrCnclQty;

	
	
	
	@Override
	public void fillBuffer(ByteBuffer buffer) {
		buffer.putLong(ordrNo);
		buffer.putLong(dateLstUpdDat);
		buffer.putInt(ordrExeQty);
		buffer.putInt(ordrBkQty);
		buffer.putInt(ordrCnclQty);
	}

	public long getDateLstUpdDat() {
		return dateLstUpdDat;
	}

	public int getOrdrBkQty() {
		return ordrBkQty;
	}

	public int getOrdrCnclQty() {
		return ordrCnclQty;
	}

	public int getOrdrExeQty() {
		return ordrExeQty;
	}

	public long getOrdrNo() {
		return ordrNo;
	}

	@Override
	public int length() {
		// 28 = 8 + 8 + 4 + 4 + 4.
		return 28;
	}

	@Override
	public void parse(ByteBuffer in) {
		// On an empty buffer all fields keep their previous values.
		if (in.remaining() <= 0) return;
		
		ByteOrder bo = in.order();
		in.order(ByteOrder.LITTLE_ENDIAN);
		ordrNo = in.getLong();
		dateLstUpdDat = in.getLong();
		ordrExeQty = in.getInt();
		ordrBkQty = in.getInt();
		ordrCnclQty = in.getInt();
		// Restoring the saved order keeps later reads from the same buffer in the byte order the
		// caller had set.
		in.order(bo);
	}

	@Override
	public String toString() {
		return "OdrShtRespData{" +
				"ordrNo=" + ordrNo +
				",dateLstUpdDat=" + dateLstUpdDat +
				",ordrExeQty=" + ordrExeQty +
				",ordrBkQty=" + ordrBkQty +
				",ordrCnclQty=" + ordrCnclQty +
				"}";
	}
}
