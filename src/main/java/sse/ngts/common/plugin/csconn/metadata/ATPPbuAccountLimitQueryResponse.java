/*
 * Carries the reply to the account limit query. It has the same 40-byte header as the request, a
 * 3-byte line count in text, and then a fixed block of 128 AppAuthInfo rows of 29 bytes each. The
 * constructor fills the list with 128 empty rows. fillBuffer always writes all of them, while
 * parse reads only as many rows as the line count gives and leaves the rest as they were.
 */
package sse.ngts.common.plugin.csconn.metadata;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

public class ATPPbuAccountLimitQueryResponse implements BeNetData {

	/**
	 * Number of row slots on the wire. fillBuffer writes exactly this many rows, so a list set
	 * through setAppAuthInfoList needs at least this many entries.
	 */
	private static final int AUTH_INFO_LIST_MAX = 128;

	private byte[] pbuIdCod = new byte[5];// 交易单元代码
	private byte[] account = new byte[10];// 子账号
	private byte[] bizTyp = new byte[3];// 业务种类
	private byte[] subTyp = new byte[3];// 业务子类
	private byte[] instId = new byte[6];// 证券代码
	private byte complete;// 查询完成标志
	private int offset;// 起始定位
	private byte[] filler8 = new byte[8];// Filler
	private byte[] nmsgLineNo = new byte[3];// 信息行总数
	private List<AppAuthInfo> appAuthInfoList = null;// 产品信息列表

	public ATPPbuAccountLimitQueryResponse() {
		// Filling every slot up front lets parse overwrite rows in place and lets fillBuffer emit
		// blank rows for unused slots.
		appAuthInfoList = new ArrayList<ATPPbuAccountLimitQueryResponse.AppAuthInfo>(AUTH_INFO_LIST_MAX);
		for (int i = 0; i < AUTH_INFO_LIST_MAX; i++) {
			appAuthInfoList.add(new AppAuthInfo());
		}
	}

	@Override
	public void fillBuffer(ByteBuffer buffer) {
		buffer.put(pbuIdCod);
		buffer.put(account);
		buffer.put(bizTyp);
		buffer.put(subTyp);
		buffer.put(instId);
		buffer.put(complete);
		buffer.putInt(offset);
		buffer.put(filler8);

		buffer.put(nmsgLineNo);
		for (int i = 0; i < AUTH_INFO_LIST_MAX; i++) {
			appAuthInfoList.get(i).fillBuffer(buffer);
		}
	}

	@Override
	public int length() {
		// 40 header bytes + 3 for the line count + 128 rows × 29 bytes = 43 + 3712 = 3755.
		return 3755;
	}

	@Override
	public void parse(ByteBuffer in) {
		in.get(pbuIdCod);
		in.get(account);
		in.get(bizTyp);
		in.get(subTyp);
		in.get(instId);
		complete = in.get();
		offset = in.getInt();
		in.get(filler8);

		in.get(nmsgLineNo);
		// The count arrives as ASCII digits, possibly space-padded; for example " 12" trims to 12.
		// A blank or non-numeric field throws NumberFormatException here.
		int nmsgLineNoInt = Integer.parseInt((new String(nmsgLineNo)).trim());
		// Caps the count at both the slot count and the list size, so a count of 200 reads only
		// 128 rows. Bytes belonging to unread rows stay in the buffer after parse returns.
		int lineCount = Math.min(nmsgLineNoInt, Math.min(AUTH_INFO_LIST_MAX, appAuthInfoList.size()));
		for (int i = 0; i < lineCount; i++) {
			appAuthInfoList.get(i).parse(in);
		}
	}

	public byte[] getPbuIdCod() {
		return pbuIdCod;
	}

	public void setPbuIdCod(byte[] pbuIdCod) {
		this.pbuIdCod = pbuIdCod;
	}

	public byte[] getAccount() {
		return account;
	}

	public void setAccount(byte[] account) {
		this.account = account;
	}

	public byte[] getBizTyp() {
		return bizTyp;
	}

	public void setBizTyp(byte[] bizTyp) {
		this.bizTyp = bizTyp;
	}

	public byte[] getSubTyp() {
		return subTyp;
	}

	public void setSubTyp(byte[] subTyp) {
		this.subTyp = subTyp;
	}

	public byte[] getInstId() {
		return instId;
	}

	public void setInstId(byte[] instId) {
		this.instId = instId;
	}

	public byte getComplete() {
		return complete;
	}

	public void setComplete(byte complete) {
		this.complete = complete;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public byte[] getFiller8() {
		return filler8;
	}

	public void setFiller8(byte[] filler8) {
		this.filler8 = filler8;
	}

	public byte[] getNmsgLineNo() {
		return nmsgLineNo;
	}

	public void setNmsgLineNo(byte[] nmsgLineNo) {
		this.nmsgLineNo = nmsgLineNo;
	}

	public List<AppAuthInfo> getAppAuthInfoList() {
		return appAuthInfoList;
	}

	public void setAppAuthInfoList(List<AppAuthInfo> appAuthInfoList) {
		this.appAuthInfoList = appAuthInfoList;
	}

	/**
	 * One 29-byte row (5 + 10 + 3 + 3 + 6 + 2): the header's key fields plus a 2-byte trading
	 * type. As an inner class, each row holds a reference to its enclosing response.
	 */
	public class AppAuthInfo {
		private byte[] pbuIdCod = new byte[5];// 交易单元代码
		private byte[] account = new byte[10];// 子账号
		private byte[] bizTyp = new byte[3];// 业务种类
		private byte[] subTyp = new byte[3];// 业务子类
		private byte[] instId = new byte[6];// 证券代码
		private byte[] trdgTyp = new byte[2];// 交易类型

		protected void fillBuffer(ByteBuffer buffer) {
			buffer.put(pbuIdCod);
			buffer.put(account);
			buffer.put(bizTyp);
			buffer.put(subTyp);
			buffer.put(instId);
			buffer.put(trdgTyp);
		}

		public int length() {
			return 29;
		}

		protected void parse(ByteBuffer in) {
			in.get(pbuIdCod);
			in.get(account);
			in.get(bizTyp);
			in.get(subTyp);
			in.get(instId);
			in.get(trdgTyp);
		}

		public byte[] getPbuIdCod() {
			return pbuIdCod;
		}

		public void setPbuIdCod(byte[] pbuIdCod) {
			this.pbuIdCod = pbuIdCod;
		}

		public byte[] getAccount() {
			return account;
		}

		public void setAccount(byte[] account) {
			this.account = account;
		}

		public byte[] getBizTyp() {
			return bizTyp;
		}

		public void setBizTyp(byte[] bizTyp) {
			this.bizTyp = bizTyp;
		}

		public byte[] getSubTyp() {
			return subTyp;
		}

		public void setSubTyp(byte[] subTyp) {
			this.subTyp = subTyp;
		}

		public byte[] getInstId() {
			return instId;
		}

		public void setInstId(byte[] instId) {
			this.instId = instId;
		}

		public byte[] getTrdgTyp() {
			return trdgTyp;
		}

		public void setTrdgTyp(byte[] trdgTyp) {
			this.trdgTyp = trdgTyp;
		}
	}
}
