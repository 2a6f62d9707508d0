/*
 * Carries a response's execution report text as a 2-byte length followed by GBK-encoded bytes.
 * setExecReportText encodes a String and sets the length from the byte count, getExecReportText
 * and toString decode with GBK, and parse reads the length and then exactly that many bytes.
 * length() is 2 plus the stored text length.
 */
package sse.ngts.common.plugin.csconn.metadata;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.mina.common.ByteBuffer;

import sse.ngts.common.core.util.ValidityUtil;

public class PbPrivStmMsgTcData implements PrivStmMsgTcData {

	/**
	 * Charset.forName runs during class initialization, so a JVM without GBK would fail when the
	 * class loads.
	 */
	private static final Charset GBK = Charset.forName("GBK");

	/*返回结果说明长度*/
	private int execReportTextLength;
	
	/*返回结果说明*/
	private byte[] execReportText; 
	

	
	
	public int getExecReportTextLength() {
		return execReportTextLength;
	}

	public void setExecReportTextLength(int execReportTextLength) {
		this.execReportTextLength = execReportTextLength;
	}


	public String getExecReportText() {
		if(execReportText == null) return "";
		else return new String(execReportText, GBK);
	}




	@Override
	public void fillBuffer(ByteBuffer buffer) {
		// The length goes out as a short; a null text writes only this prefix.
		buffer.putShort((short) execReportTextLength);
		if(execReportText!=null)
			buffer.put(execReportText);
	}

	@Override
	public int length() {
		return 2 + execReportTextLength;
	}

	@Override
	public void parse(ByteBuffer in) {
		if (in.remaining() <= 0) return;
		
		
		execReportTextLength = in.getUnsignedShort();
		// A zero length allocates nothing and leaves any earlier text array in place.
		if(execReportTextLength > 0)
		{
			execReportText = new byte[execReportTextLength];
			in.get(execReportText);
		}
	}
	
	@Override
	public String toString() {
		// Prints "Null" when ValidityUtil.isValid rejects the array, and otherwise the GBK-decoded
		// text.
		return " PbPrivStmMsgTcData{ execReportTextLength=" + execReportTextLength + 
			   " , execReportText="+(!ValidityUtil.isValid(execReportText)?"Null":new String(execReportText, GBK))+"}";
	}

	/**
	 * 设置返回结果说明
	 * @param text  返回结果说明
	 */
	public void setExecReportText(String text) {
		// Null clears both the bytes and the length, so the message then carries only a zero
		// prefix.
		if(text == null) 
		{
			execReportText = null;
			execReportTextLength = 0;
			return;
		}
		
		byte[] ba = null;
		try {
			// The length counts GBK bytes, not characters: "订单" is 2 characters but 4 bytes,
			// giving a length of 4.
			ba = text.getBytes("GBK");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// If the GBK name is not accepted, the platform default charset is used, so the byte
			// count may differ.
			ba = text.getBytes();
		}
		execReportTextLength = ba.length;
		execReportText = new byte[execReportTextLength];
		System.arraycopy(ba, 0, execReportText, 0, execReportTextLength);
	}
	

}
