/*
 * Wraps a raw byte array as net data, writing and reading it unchanged. The length is fixed at
 * construction, from the given array or the given size, and parse fills the existing array in
 * place.
 */
package sse.ngts.common.plugin.csconn.metadata;

import org.apache.mina.common.ByteBuffer;

import sse.ngts.common.core.util.HexUtils;

public class BeNetDataAdapter implements BeNetData {
	private byte[] data;
	private int length;

	public BeNetDataAdapter(byte[] data) {
		length = data.length;
		this.data = data;
	}

	public BeNetDataAdapter(int length) {
		this.length = length;
		this.data = new byte[length];
	}
	
	@Override
	public void fillBuffer(ByteBuffer buffer) {
		buffer.put(data);
	}
	
	public byte[] getData() {
		return data;
	}

	@Override
	public int length() {
		return length;
	}

	@Override
	public void parse(ByteBuffer in) {
		in.get(data);
	}
	
	/**
	 * Only the hex form from toDetailString shows the bytes; this form omits them.
	 */
	public String toString(){
		return "[]";
	}

	public String toDetailString() {
		return "BeNetDataAdapter[" + HexUtils.byteArrayToHex(data) + "]";
	}

}
