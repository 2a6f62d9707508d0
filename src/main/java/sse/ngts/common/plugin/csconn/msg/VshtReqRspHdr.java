package sse.ngts.common.plugin.csconn.msg;

import org.apache.mina.common.ByteBuffer;

import sse.ngts.common.core.util.HexUtils;
import sse.ngts.common.plugin.csconn.metadata.BeNetData;

/**
 * 短交易：Pretrade Business Unit(2Bytes) + Trader Id(1Byte) + one of the following:
 *    1、ResubmNo(5bytes)
 *    2、ComplCod(2Bytes) + 3 bytes for alignment
 */
class VshtReqRspHdr implements BeNetData {
	protected short pbuId; // 16 bits
	protected short userId; // 8 bits

	protected byte[] resubmNo = new byte[5];
	
	protected int complCod;

	protected byte direction = -1;

	public  VshtReqRspHdr(byte direction){
		this.direction = direction;
	}

	public void fillBuffer(ByteBuffer buffer) {
		buffer.putShort(pbuId);
		buffer.put((byte) userId);

		if (direction == 0){
			buffer.put(resubmNo);
		}else if (direction == 1){
			buffer.putShort((short)complCod);
			buffer.skip(3);
		}
	}

	public int getComplCod() {
		return complCod;
	}
	public void setComplCod(int complCode){
		this.complCod = complCode;
	}
	public byte getDirection() {
		return direction;
	}

	public void setDirection(byte direction) {
		this.direction = direction;
	}

	public int length() {
		return 8;
	}

	public void parse(ByteBuffer in) {
		pbuId = in.getShort();
		userId = in.getUnsigned();

		if (direction == 0){
			in.get(resubmNo);
		}else if (direction == 1){
			complCod = in.getUnsignedShort();
			in.skip(3);
		}
	}

	public String toString() {
		return "VshtReqRspHdr{" + "pbuId=" + pbuId + ",userId=" + userId
				+ (direction == 0? 
						(",resubmNo=" + HexUtils.byteArrayToHex(resubmNo)):
					(direction == 1?
						(",complCod=" + complCod):"NO DIRECTION"))
				+ "}";
	}
}
