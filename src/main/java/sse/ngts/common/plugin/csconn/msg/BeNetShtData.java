/*
 * Extends BeNetData with a parse method that is given the message length already read from the
 * frame, plus the direction constants that the short-form headers use.
 */
package sse.ngts.common.plugin.csconn.msg;

import org.apache.mina.common.ByteBuffer;

import sse.ngts.common.plugin.csconn.metadata.BeNetData;

public interface BeNetShtData extends BeNetData
{
	public static final int SBE_NMSG_REQ_RSP_HDR_LEN_SHORT = 28;
	public static final int SBE_NMSG_REQ_RSP_HDR_LEN_MEDIUM = 39;
	public static final byte DIRECTION_NONE = -1;
	public static final byte DIRECTION_REQUEST = 0;
	public static final byte DIRECTION_RESPONSE = 1;
	
	void parse(ByteBuffer in, short messageLength);
}
