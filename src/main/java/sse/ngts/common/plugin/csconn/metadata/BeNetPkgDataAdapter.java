/*
 * Presents a fixed-size raw byte block as packaged net data, handing buffer writing, parsing and
 * length to an inner BeNetDataAdapter sized at construction. It reports itself as packaged and not
 * sync, with a null message id and session name.
 */
package sse.ngts.common.plugin.csconn.metadata;

import org.apache.mina.common.ByteBuffer;

public class BeNetPkgDataAdapter implements BeNetPkgData {
	private BeNetDataAdapter data;
	
	public BeNetPkgDataAdapter(int length) {
		this.data = new BeNetDataAdapter(length);
	}

	@Override
	public void fillBuffer(ByteBuffer buffer) {
		data.fillBuffer(buffer);

	}

	@Override
	public BeNetData getData() {
		return data;
	}

	@Override
	public String getMsgId() {
		return null;
	}

	@Override
	public String getSessionName() {
		return null;
	}

	@Override
	public int length() {
		return data.length();
	}

	@Override
	public void parse(ByteBuffer in) {
		data.parse(in);

	}
	
	/**
	 * The length argument is ignored; the size of the inner array alone decides how many bytes are
	 * read.
	 */
	public void parse(ByteBuffer in, short messageLength) {
		// messageLength is not used
		parse(in);

	}
	
	public String toString() {
		return "BeNetPkgDataAdapter{" + data.toString() + "}";
	}
	
	public String toDetailString() {
		return "BeNetPkgDataAdapter{" + data.toDetailString() + "}";
	}

	@Override
	public boolean isPackaged() {
		return true;
	}

	@Override
	public boolean isSync() {
		return false;
	}
}
