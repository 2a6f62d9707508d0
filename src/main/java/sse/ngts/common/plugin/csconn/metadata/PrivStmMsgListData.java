/*
 * Holds consecutive private-stream messages whose total byte count is known in advance. parse
 * reads PrivStmMsgData from the buffer until the summed message lengths reach that count, and
 * fillBuffer writes them back in list order.
 */
package sse.ngts.common.plugin.csconn.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

public class PrivStmMsgListData implements BeNetData {
	private int length;
	private List<PrivStmMsgData> msgList;

	public PrivStmMsgListData(int msgLength) {
		this.length = msgLength;
		this.msgList = new ArrayList<PrivStmMsgData>();
	}

	@Override
	public void fillBuffer(ByteBuffer buffer) {
		for (PrivStmMsgData data : msgList) {
			data.fillBuffer(buffer);
		}
	}

	public List<PrivStmMsgData> getMsgList() {
		return msgList;
	}

	@Override
	public int length() {
		return length;
	}

	@Override
	public void parse(ByteBuffer in) {
		PrivStmMsgData data;
		int iLen = 0;
		// Each message adds at least its header size, even on an empty buffer, so the loop ends; a
		// length of 176 on platform 0 yields two 88-byte messages.
		while (iLen < length) {
			data = PrivStmMsgData.parseMsg(in);
			this.msgList.add(data);
			iLen += data.length();
		}
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer("PrivStmMsgListData[");
		buffer.append(_ls);
		for (Iterator<PrivStmMsgData> it = msgList.iterator(); it.hasNext();) {
			buffer.append("\t").append(it.next()).append(_ls);
		}
		buffer.append("\t]");
		return buffer.toString();
	}

	/**
	 * Anything other than PrivStmMsgData fails the cast; length grows so it matches what
	 * fillBuffer writes.
	 */
	public boolean addMessage(BeNetData data) {
		msgList.add((PrivStmMsgData) data);
		length += data.length();
		return true;
	}
}
