/*
 * Encodes and decodes a message body holding two variable-length byte lists, each sent as a 2-byte
 * length followed by that many bytes, the authorized list first and the authorized-to-me list
 * second. fillBuffer and parse walk the fields in the same order, and length() adds the two
 * lengths to the 4 bytes of prefixes. The String setters keep each length field equal to its byte
 * array's size, using the platform default charset, while the getters return an empty string when
 * no array is held.
 */
package sse.ngts.common.plugin.csconn.metadata;

import org.apache.mina.common.ByteBuffer;

import sse.ngts.common.core.ngts.NgtsConstant;

/**
 * 消息报文类型为 上市公司信息/交易权限转发通知 时，消息内容定义
 * PBU定制授权通道使用
 */
public class BePbuSubscribeAuthorizeData implements BeNetData, NgtsConstant {

	/** 已授权的PBU列表  字符串总长度*/
    private int authorizedPbuListLength; 
    
    /** 已授权的PBU列表  任意个 */
    private byte[] authorizedPbuListText;
    
    /** 被授权给PBU列表 字符串总长度*/
    private int authorizeToMePbuListLength; 
    
    /** 被授权给PBU列表 任意个 */
    private byte[] authorizeToMePbuListText; 
    
    
    /**
     * Lengths are cast to short, so a value above 32767 goes out as a negative short but parse
     * reads it back unsigned; e.g. 40000 is written as 0x9C40 and parsed as 40000 again. A null
     * list writes only its length prefix.
     */
    @Override
	public void fillBuffer(ByteBuffer buffer) {
    	
    	//已授权的PBU列表
    	buffer.putShort((short) authorizedPbuListLength);
    	if(authorizedPbuListText!=null)
    		buffer.put(authorizedPbuListText);
    	//被授权给PBU的列表
    	buffer.putShort((short) authorizeToMePbuListLength);
    	if(authorizeToMePbuListText!=null)
    		buffer.put(authorizeToMePbuListText);
	}

	@Override
	public int length() {
		// For lists "A" and "BC" the body is 2 + 1 + 2 + 2 = 7 bytes.
		return 2 + authorizedPbuListLength + 2 + authorizeToMePbuListLength;
	}

	@Override
	public void parse(ByteBuffer in) {
		// On an empty buffer every field keeps its previous value, which is zero or null for a
		// fresh instance.
		if (in.remaining() <= 0) return;
		
		authorizedPbuListLength = in.getUnsignedShort();
		// A zero length allocates nothing and leaves the array as it was, so a fresh instance
		// still reports "" for this list.
		if(authorizedPbuListLength > 0)
		{
			authorizedPbuListText = new byte[authorizedPbuListLength];
			in.get(authorizedPbuListText);
		}
		
		// The second prefix is only read after all bytes of the first list are consumed; this
		// order must match fillBuffer.
		authorizeToMePbuListLength = in.getUnsignedShort();
		if(authorizeToMePbuListLength > 0)
		{
			authorizeToMePbuListText = new byte[authorizeToMePbuListLength];
			in.get(authorizeToMePbuListText);
		}
	}
	
	public int getAuthorizedPbuListLength() {
		return authorizedPbuListLength;
	}

	public void setAuthorizedPbuListLength(int authorizedPbuListLength) {
		this.authorizedPbuListLength = authorizedPbuListLength;
	}

	public String getAuthorizedPbuListText() {
		if(authorizedPbuListText == null) return "";
		else return new String(authorizedPbuListText);
	}

	/**
	 * The length is the byte count in the default charset, not the character count, so a character
	 * needing several bytes counts several times.
	 */
	public void setAuthorizedPbuListText(String authorizedPBUListTextStr) {
		if(authorizedPBUListTextStr == null)
		{
			authorizedPbuListText = null;
			authorizedPbuListLength = 0;
			return;
		}
		
		authorizedPbuListText = authorizedPBUListTextStr.getBytes();
		authorizedPbuListLength = authorizedPbuListText.length;
	}

	public int getAuthorizeToMePbuListLength() {
		return authorizeToMePbuListLength;
	}

	public void setAuthorizeToMePbuListLength(int authorizeToMePbuListLength) {
		this.authorizeToMePbuListLength = authorizeToMePbuListLength;
	}

	public String getAuthorizeToMePbuListText() {
		if(authorizeToMePbuListText == null) return "";
		else return new String(authorizeToMePbuListText);
	}

	/**
	 * Same rule as the authorized list: null clears both fields, otherwise the length follows the
	 * encoded byte count.
	 */
	public void setAuthorizeToMePbuListText(String authorizeToMePbuListTextStr) {
		
		if(authorizeToMePbuListTextStr == null)
		{
			authorizeToMePbuListText = null;
			authorizeToMePbuListLength = 0;
			return;
		}
		
		authorizeToMePbuListText = authorizeToMePbuListTextStr.getBytes();
		authorizeToMePbuListLength = authorizeToMePbuListText.length;
	}

	
	/**
	 * Both lists are decoded with the platform default charset, and null arrays print as empty
	 * text.
	 */
	@Override
	public String toString() {
		return "BePbuSubscribeAuthorizeData [authorizedPbuListLength="
				+ authorizedPbuListLength
				+ ", authorizedPbuListText="
				+ (authorizedPbuListText == null ? "" : new String(authorizedPbuListText))
				+ ", authorizeToMePbuListLength="
				+ authorizeToMePbuListLength
				+ ", authorizeToMePbuListText="
				+ (authorizeToMePbuListText == null ? "" : new String(authorizeToMePbuListText))
				+ "]";
	}
	
	
}
