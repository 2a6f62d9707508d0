/*
 * Holds a broadcast subscription response with the same fixed-width layout as the request: a
 * 4-byte starting sequence number, 5-byte member id, 4-byte market id and a 1- or 2-byte broadcast
 * type chosen from the platform at construction. Serialising, measuring and parsing all walk the
 * fields in that order. Setters reject strings whose byte length differs from a field's width,
 * which keeps each array the size the layout expects.
 */
package sse.ngts.common.plugin.csconn.metadata;

import org.apache.mina.common.ByteBuffer;

import sse.ngts.common.core.ngts.NgtsConstant;
import sse.ngts.common.core.util.ValidityUtil;
import sse.ngts.common.plugin.csconn.CsConnContext;

/**
 * <p>
 * Broadcast Subscribe Response Data(RobSubsc)
 * </p>
 * 
 * 
 */
public class BeBcastSubscribeRespData implements BeNetData, NgtsConstant {
	
	/* 起始序号 */
	private int fromSeqNo;
	
	/* 主席号 */
	private byte[] memberId = new byte[5];
	
	/* 市场代码 */
	private byte[] mrktId = new byte[4];
	
	/* 广播类型 */
	private byte[] bcastType;
	
	/** default constructor; the broadcast type takes 1 byte on platform 0, 2 bytes otherwise */
	public BeBcastSubscribeRespData() {
		// The broadcast type width is fixed here from the platform and governs every later
		// length(), fillBuffer and parse call on this object.
		if (CsConnContext.getInstance().getPlatform() == 0) {
			bcastType = new byte[1];
		}else{
			bcastType = new byte[2];
		}
	}

	/** {@inheritDoc} */
	@Override
	public void fillBuffer(ByteBuffer buffer) {
		// This order must match parse and length(); the sequence number is written as a four-byte
		// int in the buffer's byte order.
		buffer.putInt(fromSeqNo);
		buffer.put(memberId);
		buffer.put(mrktId);
		buffer.put(bcastType);
	}

	/** {@inheritDoc} */
	@Override
	public int length() {
		// For example, 4 + 5 + 4 + 2 = 15 bytes when the platform is not 0, and 14 bytes on
		// platform 0.
		return 4 + memberId.length + mrktId.length + bcastType.length;
	}

	/** {@inheritDoc} */
	@Override
	public void parse(ByteBuffer in) {
		// With nothing left to read the fields keep their previous values; otherwise each array is
		// filled completely, so the full length() bytes must remain.
		if (in.remaining() <= 0) {
			return;
		}
		fromSeqNo = in.getInt();
		in.get(memberId);
		in.get(mrktId);
		in.get(bcastType);
	}
	
	/**
	 * @return fromSeqNo
	 */
	public int getFromSeqNo() {
		return fromSeqNo;
	}

	/**
	 * @param fromSeqNo
	 *            the fromSeqNo to set
	 */
	public void setFromSeqNo(int fromSeqNo) {
		this.fromSeqNo = fromSeqNo;
	}
	
	/**
	 * @return the memberId
	 */
	public String getMemberId() {
		// Decoding uses the platform default charset over the whole fixed-width field.
		if (memberId == null) {
			return "";
		}
		return new String(memberId);
	}

	/**
	 * @param memberIdStr
	 *            The JTR memberId to set
	 */
	public void setMemberId(String memberIdStr) {
		// A value that ValidityUtil.isValid rejects leaves the field as it was; a valid one must
		// encode to exactly 5 bytes in the default charset or an IllegalArgumentException is
		// thrown.
		if (!ValidityUtil.isValid(memberIdStr)) {
			return;
		}

		if (memberIdStr.getBytes().length != memberId.length) {
			throw new IllegalArgumentException("The memberId's length is not [" + memberId.length + "]");
		}
		memberId = memberIdStr.getBytes();
	}

	/**
	 * @return mrktId
	 */
	public String getMrktId() {
		if (mrktId == null) {
			return "";
		}
		return new String(mrktId);
	}

	/**
	 * @param mrktIdStr
	 *            The marketId to set
	 */
	public void setMrktId(String mrktIdStr) {
		// Same rule as the member id, with a required width of 4 bytes.
		if (!ValidityUtil.isValid(mrktIdStr)) {
			return;
		}

		if (mrktIdStr.getBytes().length != mrktId.length) {
			throw new IllegalArgumentException("The marketId's length is not [" + mrktId.length + "]");
		}
		mrktId = mrktIdStr.getBytes();
	}

	/**
	 * @return bcastType
	 */
	public String getBcastType() {
		if (bcastType == null) {
			return "";
		}
		return new String(bcastType);
	}

	/**
	 * @param bcastTypeStr
	 *            The bcastType to set
	 */
	public void setBcastType(String bcastTypeStr) {
		if (!ValidityUtil.isValid(bcastTypeStr)) {
			return;
		}

		// Compared against the constructor-chosen width, so a 1-byte value only passes on platform
		// 0 and a 2-byte value only on the others.
		if (bcastTypeStr.getBytes().length != bcastType.length) {
			throw new IllegalArgumentException("The bcastType's length is not [" + bcastType.length + "]");
		}
		bcastType = bcastTypeStr.getBytes();
	}

	

	@Override
	public String toString() {
		return "BeBcastSubscribeRespData [memberId=" + new String(memberId) + ", mrktId=" + new String(mrktId) + ", bcastType="
				+ ((bcastType != null) ? new String(bcastType) : "") + ", fromSeqNo=" + fromSeqNo + "]";
	}
}
