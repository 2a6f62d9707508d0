/*
 * Holds a 5-byte login field followed by either a 15-byte resubmit key (requests) or a completion
 * code padded to the same width (responses). length() reports 20 for every direction.
 */
package sse.ngts.common.plugin.csconn.msg;

import org.apache.mina.common.ByteBuffer;

import sse.ngts.common.core.ngts.NgtsConstant;
import sse.ngts.common.plugin.csconn.metadata.BeNetData;

class LshtReqRspHdr
	implements BeNetData, NgtsConstant
{
	byte[] loginpbu = new byte[5];
	LshtResub resubKey = new LshtResub();
	int complCod;
	byte direction = BeNetShtData.DIRECTION_NONE;
	
	/**
	 * 
	 * @param direction BeNetShtData.DIRECTION_REQUEST or BeNetShtData.DIRECTION_RESPONSE or BeNetShtData.DIRECTION_NONE
	 */
	public LshtReqRspHdr(byte direction)
	{
		this.direction = direction;
	}
	
	public void fillBuffer(ByteBuffer buffer)
	{
		buffer.put(loginpbu);
		// With DIRECTION_NONE only the five loginpbu bytes are written, and parse likewise reads
		// only those.
		if (direction == BeNetShtData.DIRECTION_REQUEST)
		{
			resubKey.fillBuffer(buffer);
		}
		else if(direction == BeNetShtData.DIRECTION_RESPONSE)
		{
			buffer.putShort((short)complCod);
			// Skips 13 bytes so that a response takes up the same 20 bytes as a request.
			buffer.skip(resubKey.length()-2);
		}
	}

	public int getComplCod()
	{
		return complCod;
	}

	public void setComplCod(int complCode)
	{
		this.complCod = complCode;
	}

	public byte getDirection()
	{
		return direction;
	}

	public void setDirection(byte direction)
	{
		this.direction = direction;
	}

	public int length()
	{
		return 5 + resubKey.length();
	}

	public void parse(ByteBuffer in)
	{
		in.get(loginpbu);
		if (direction == BeNetShtData.DIRECTION_REQUEST)
		{
			resubKey.parse(in);
		}
		else if(direction == BeNetShtData.DIRECTION_RESPONSE)
		{
			complCod = in.getUnsignedShort();
			in.skip(resubKey.length()-2);
		}
	}
	
	public String toString()
	{
		// No separator is written before "NO DIRECTION".
		return new StringBuilder()
		.append(LshtReqRspHdr.class.getSimpleName())
		.append(" {")
		.append("loginpbu=").append(new String(loginpbu))
		.append(direction == BeNetShtData.DIRECTION_REQUEST ? ("," + "resubKey=" + resubKey) : 
			direction == BeNetShtData.DIRECTION_RESPONSE ? ("," + "complCod=" + complCod) : "NO DIRECTION")
		.append("}")
		.toString();
	}
}
