/*
 * Fixed 15-byte resubmit key: 5 bytes of bizpbu followed by 10 bytes of reff, written and read in
 * that order.
 */
package sse.ngts.common.plugin.csconn.msg;

import org.apache.mina.common.ByteBuffer;

import sse.ngts.common.core.ngts.NgtsConstant;
import sse.ngts.common.plugin.csconn.metadata.BeNetData;

class LshtResub
	implements BeNetData, NgtsConstant
{
    byte[] bizpbu = new byte[5];
    byte[] reff = new byte[10];
    
	public void fillBuffer(ByteBuffer buffer)
	{
        buffer.put(bizpbu);
        buffer.put(reff);
	}

	public int length()
	{
		// Must equal the two array lengths combined; LshtReqRspHdr uses it to size the padding in
		// responses.
		return 15;
	}

	public void parse(ByteBuffer in)
	{
		in.get(bizpbu);
		in.get(reff);
	}
	
	public String toString()
	{
		return new StringBuilder()
		.append(LshtResub.class.getSimpleName())
		.append(" {")
		.append("bizpbu=")
		.append(new String(bizpbu))
		.append(", reff=")
		.append(new String(reff))
		.append("}")
		.toString();
	}

}
