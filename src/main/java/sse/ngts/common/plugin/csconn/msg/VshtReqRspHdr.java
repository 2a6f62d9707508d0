/*
 * Encodes and decodes the 8-byte header that follows ShtArchHdr: a 2-byte PBU, a 1-byte user id
 * and five bytes whose meaning depends on the direction. Requests carry a resubmit number, and
 * responses carry a 2-byte completion code followed by 3 alignment bytes. With any other direction
 * neither branch runs, so only 3 bytes are written or read, although length() still reports 8.
 */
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

	protected byte direction = BeNetShtData.DIRECTION_NONE;

	public  VshtReqRspHdr(byte direction){
		this.direction = direction;
	}

	public void fillBuffer(ByteBuffer buffer) {
		buffer.putShort(pbuId);
		// Only the low 8 bits of userId go on the wire.
		buffer.put((byte) userId);

		if (direction == BeNetShtData.DIRECTION_REQUEST){
			buffer.put(resubmNo);
		}else if (direction == BeNetShtData.DIRECTION_RESPONSE){
			buffer.putShort((short)complCod);
			// Moves the position past the three alignment bytes without writing them.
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
		// Read as unsigned, so the user id is in the range 0 to 255.
		userId = in.getUnsigned();

		if (direction == BeNetShtData.DIRECTION_REQUEST){
			in.get(resubmNo);
		}else if (direction == BeNetShtData.DIRECTION_RESPONSE){
			// Read as unsigned, giving 0 to 65535. On write it is cast back to short, which keeps
			// the same 16 bits.
			complCod = in.getUnsignedShort();
			in.skip(3);
		}
	}

	public String toString() {
		return "VshtReqRspHdr{" + "pbuId=" + pbuId + ",userId=" + userId
				+ (direction == BeNetShtData.DIRECTION_REQUEST? 
						(",resubmNo=" + HexUtils.byteArrayToHex(resubmNo)):
					(direction == BeNetShtData.DIRECTION_RESPONSE?
						(",complCod=" + complCod):"NO DIRECTION"))
				+ "}";
	}
}
