/*
 * Fixed 72-byte trade/order confirmation body that follows a private-stream header on platform 0.
 * parse and fillBuffer move the fields in the same declaration order, so any field change must be
 * made in both and in length(). Single-byte codes are exposed as chars. Byte arrays are returned
 * as the stored fields, so changing them changes this object.
 */
package sse.ngts.common.plugin.csconn.metadata;

import org.apache.mina.common.ByteBuffer;

/**
 * 私有流成交/委托数据类.
 */
public class PrivStmMsgTcShtData implements PrivStmMsgTcData {

	/**
	 * These lengths size the text arrays and therefore set how many bytes parse and fillBuffer
	 * move.
	 */
	private static final int SHT_PART_ID_LEN = 5;
	private static final int SHT_USR_ORD_NO_LEN = 10;

	private int shtTrdNo;
	/**
	 * 成交时间：成交确认时间（是指多个明细成交序号中的最后一次的时间）\n 15：配对成交类\n
	 * 由交易系统维护 但预留字段
	 */
	private int shtTrdTime;
	private int shtTrdQty; // 成交数量
	private int shtOrdNo; // 交易所委托号
	private int shtOrdTime;

	/** 成交记录序号：KSS系统维护，交易申报时不关注。以前称“明细成交序号” 可用于成交补发区间的开始序号 */
	private int recNoText;
	private long tradMtchPrc;// 成交价格（除权除息报价成交时再算除权除息）
	private long mktVal; // 成交金额
	private short etfCount; // ETF成份券数量
	private byte buyCod;
	private byte subFlg;
	private short isix;
	private byte trdTyp; // 成交类别\n 0：匹配成交
	private byte invAcctTypCod;
	private int shtInvAcctNo;
	private byte[] pbuId = new byte[5];
	private byte[] shtPartId = new byte[SHT_PART_ID_LEN];
	private byte[] shtUsrOrdNo = new byte[SHT_USR_ORD_NO_LEN];

	@Override
	public void fillBuffer(ByteBuffer buffer) {

		buffer.putInt(shtTrdNo);
		buffer.putInt(shtTrdTime);
		buffer.putInt(shtTrdQty);
		buffer.putInt(shtOrdNo);
		buffer.putInt(shtOrdTime);
		buffer.putInt(recNoText);
		buffer.putLong(tradMtchPrc);
		buffer.putLong(mktVal);
		buffer.putShort(etfCount);
		buffer.put(buyCod);
		buffer.put(subFlg);
		buffer.putShort(isix);
		buffer.put(trdTyp);
		buffer.put(invAcctTypCod);
		buffer.putInt(shtInvAcctNo);
		buffer.put(pbuId);
		buffer.put(shtPartId);
		buffer.put(shtUsrOrdNo);
	}

	public char getBuyCod() {
		return (char) buyCod;
	}

	public short getEtfCount() {
		return etfCount;
	}

	public char getInvAcctTypCod() {
		return (char) invAcctTypCod;
	}

	public short getIsix() {
		return isix;
	}

	public long getMktVal() {
		return mktVal;
	}

	public byte[] getPbuId() {
		return pbuId;
	}

	public int getRecNoText() {
		return recNoText;
	}

	public int getShtInvAcctNo() {
		return shtInvAcctNo;
	}

	public int getShtOrdNo() {
		return shtOrdNo;
	}

	public int getShtOrdTime() {
		return shtOrdTime;
	}

	public byte[] getShtPartId() {
		return shtPartId;
	}

	public int getShtTrdNo() {
		return shtTrdNo;
	}

	public int getShtTrdQty() {
		return shtTrdQty;
	}

	public int getShtTrdTime() {
		return shtTrdTime;
	}

	public byte[] getShtUsrOrdNo() {
		return shtUsrOrdNo;
	}

	public char getSubFlg() {
		return (char) subFlg;
	}

	public long getTradMtchPrc() {
		return tradMtchPrc;
	}

	public char getTrdTyp() {
		return (char) trdTyp;
	}

	@Override
	public int length() {
		// 6 ints (24) + 2 longs (16) + 2 shorts (4) + 4 single bytes (4) + 1 int (4) + arrays 5 +
		// 5 + 10 (20) = 72.
		return 72;
	}

	@Override
	public void parse(ByteBuffer in) {
		// An empty buffer leaves every field zero; a shorter non-empty buffer makes a later read
		// throw BufferUnderflowException.
		if (in.remaining() <= 0)
			return;

		this.shtTrdNo = in.getInt();
		this.shtTrdTime = in.getInt();
		this.shtTrdQty = in.getInt();
		this.shtOrdNo = in.getInt();
		this.shtOrdTime = in.getInt();
		this.recNoText = in.getInt();
		this.tradMtchPrc = in.getLong();
		this.mktVal = in.getLong();
		this.etfCount = in.getShort();
		this.buyCod = in.get();
		this.subFlg = in.get();
		this.isix = in.getShort();
		this.trdTyp = in.get();
		this.invAcctTypCod = in.get();
		this.shtInvAcctNo = in.getInt();
		in.get(this.pbuId);
		in.get(this.shtPartId);
		in.get(this.shtUsrOrdNo);
	}

	public String toString() {
		// Unlike the other code bytes, invAcctTypCod is printed as its numeric value.
		return " PrivStmMsgTcShtData{" + "shtTrdNo=" + shtTrdNo
				+ ",shtTrdTime=" + shtTrdTime + ",shtTrdQty=" + shtTrdQty
				+ ",shtOrdNo=" + shtOrdNo + ",shtOrdTime=" + shtOrdTime
				+ ",recNoText=" + recNoText + ",tradMtchPrc=" + tradMtchPrc
				+ ",mktVal=" + mktVal + ",etfCount=" + etfCount + ",buyCod="
				+ (char) buyCod + ",subFlg=" + (char) subFlg + ",isix=" + isix
				+ ",trdTyp=" + (char) trdTyp + ",invAcctTypCod="
				+ invAcctTypCod + ",shtInvAcctNo=" + shtInvAcctNo + ",pbuId="
				+ new String(pbuId) + ",shtPartId=" + new String(shtPartId)
				+ ",shtUsrOrdNo=" + new String(shtUsrOrdNo) + "}";
	}
}
