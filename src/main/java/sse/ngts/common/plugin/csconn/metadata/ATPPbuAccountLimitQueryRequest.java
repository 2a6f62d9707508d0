/*
 * Holds the fixed 40-byte query record for one account limit lookup and moves it to and from a
 * MINA buffer. fillBuffer and parse walk the same fields in the same order, so a change to one
 * must be made to the other.
 */
package sse.ngts.common.plugin.csconn.metadata;

import org.apache.mina.common.ByteBuffer;

public class ATPPbuAccountLimitQueryRequest implements BeNetData {

	/**
	 * Each array is written whole, so its size is its wire width. A setter given an array of
	 * another size shifts every later field and breaks the 40 that length reports.
	 */
	private byte[] pbuIdCod = new byte[5];// 交易单元代码
	private byte[] account = new byte[10];// 子账号
	private byte[] bizTyp = new byte[3];// 业务种类
	private byte[] subTyp = new byte[3];// 业务子类
	private byte[] instId = new byte[6];// 证券代码
	private byte complete;// 查询完成标志
	/**
	 * Written as a 4-byte int, unlike the byte fields around it.
	 */
	private int offset;// 起始定位
	private byte[] filler8 = new byte[8];// Filler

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
	}

	@Override
	public int length() {
		// Sum of the field widths: 5 + 10 + 3 + 3 + 6 + 1 + 4 + 8 = 40.
		return 40;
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

	@Override
	public String toString() {
		// Byte arrays become strings in the platform default charset, and complete is shown as a
		// character rather than a number.
		return "ATPPbuAccountLimitQueryRequest[" + "pbuIdCod=" + new String(pbuIdCod) + ", account=" + new String(account) + ", bizTyp=" + new String(bizTyp) + ", subTyp=" + new String(subTyp) + ", instId=" + new String(instId) + ", complete=" + ((char) complete) + ", offset="
				+ offset + ", filler8=" + new String(filler8) + "]";
	}

}
