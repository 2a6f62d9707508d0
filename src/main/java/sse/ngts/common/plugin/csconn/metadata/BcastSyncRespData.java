/*
 * Names the sync reply as a PrivStmMsgData subtype. Its constants repeat the logon reply's bit
 * values, as shorts.
 */
package sse.ngts.common.plugin.csconn.metadata;

public class BcastSyncRespData extends PrivStmMsgData
{
	public static final short BCAST_SUCC = 0x0001;
	public static final short BCAST_MISS_AUTH_FAIL =0x0002;
	public static final short BCAST_STREAM_TOO_MANY_FAIL =0x0004;
	public static final short BCAST_STREAM_AUTH_FAIL =0x0008;
	public static final short BCAST_NO_STREAM_SUBSCR =0x0010;
	public static final short BCAST_NOT_SUBSCRIBED =0x0020;
	@Override
	public String getName()
	{
		// Returns the class's simple name.
		return BcastSyncRespData.class.getSimpleName();
	}
}
