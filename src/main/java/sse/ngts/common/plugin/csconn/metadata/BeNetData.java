package sse.ngts.common.plugin.csconn.metadata;

import org.apache.mina.common.ByteBuffer;

/**
 * <p>
 * Base interface for all net data
 * 
 * 
 */
public interface BeNetData {
	/** line separator */
	public static final String _ls = System.getProperty("line.separator");

	/**
	 * fill data to buffer as bytes
	 */
	public void fillBuffer(ByteBuffer buffer);

	/**
	 * 返回数据包长度
	 * 
	 * @return package data length
	 */
	public int length();

	/**
	 * 将数据包转换成对象
	 * 
	 * @param in
	 *            数据包
	 */
	public void parse(ByteBuffer in);

}
