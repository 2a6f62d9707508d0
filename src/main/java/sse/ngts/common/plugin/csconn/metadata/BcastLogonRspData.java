/*
 * Reads and writes the broadcast logon reply: three 16-bit fields (subscribed group, number of
 * codes, logon sequence), followed by that many 16-bit completion codes. Each BCAST_ constant is a
 * distinct power of two.
 */
package sse.ngts.common.plugin.csconn.metadata;

import org.apache.mina.common.ByteBuffer;

public class BcastLogonRspData implements BeNetData {
	public static final int BCAST_SUCC = 0x0001;
	public static final int BCAST_MISS_AUTH_FAIL =0x0002;
	public static final int BCAST_STREAM_TOO_MANY_FAIL =0x0004;
	public static final int BCAST_STREAM_AUTH_FAIL =0x0008;
	public static final int BCAST_NO_STREAM_SUBSCR =0x0010;
	public static final int BCAST_NOT_SUBSCRIBED =0x0020;

	private int subscribedMissId;
    private int numberOfCompletionCodes;
    private int logonMsgSeq;
    private int completionCodes[];
	@Override
	public int length() {
		// Each code takes 2 bytes; for example, three codes give 6 + 6 = 12.
		return 6 + numberOfCompletionCodes*2;
	}
	@Override
	public void fillBuffer(ByteBuffer buffer) {
		buffer.putShort((short)subscribedMissId);
		buffer.putShort((short)numberOfCompletionCodes);
		buffer.putShort((short)logonMsgSeq);
			// Codes are written only when the array length matches the count. Otherwise only the
			// 6-byte header goes out, which is fewer bytes than length reports.
			if( this.completionCodes!=null && this.completionCodes.length==numberOfCompletionCodes)
			for( int i=0;i<numberOfCompletionCodes;++i){
				buffer.putShort((short)completionCodes[i]);
			}
	}
	@Override
	public void parse(ByteBuffer in) {
		// An exhausted buffer leaves every field at its previous value, and on a fresh object
		// completionCodes stays null.
		if(in.remaining()<=0) return ;
		subscribedMissId= in.getUnsignedShort();
		numberOfCompletionCodes= in.getUnsignedShort();
		logonMsgSeq= in.getUnsignedShort();
		completionCodes= new int[numberOfCompletionCodes];
		for( int i=0;i<numberOfCompletionCodes;++i){
			completionCodes[i]=in.getUnsignedShort();
		}
	}
	public int[] getCompletionCodes(){
		return this.completionCodes;
	}
	private String getCompletionCodesString(){
		if( this.completionCodes==null || completionCodes.length==0) return "{}";
		StringBuffer buffer = new StringBuffer();
		buffer.append("{").append(this.completionCodes[0]);
		// Bounds the loop by the count rather than by the array length; after parse the two are
		// equal.
		for( int i=1;i<this.numberOfCompletionCodes;++i){
			buffer.append(",").append(this.completionCodes[i]);
		}
		buffer.append("}");
		return buffer.toString();
	}
	@Override
	public String toString() {
		return "BcastLogonRspData{" +
				"subscribedMissId=" + subscribedMissId +
				", numberOfCompletionCodes=" + numberOfCompletionCodes +
				", logonMsgSeq=" + logonMsgSeq +
				", completionCodes=" + getCompletionCodesString() + "}";
	}
}
