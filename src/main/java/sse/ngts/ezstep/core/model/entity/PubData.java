/*
 * Mutable bean for one public broadcast-data row whose id is PubNum. It has ExecReport's columns,
 * with MDText in place of ExecReportText. JDBCPersistence routes it to the public database
 * connection regardless of the PBU passed.
 */
package sse.ngts.ezstep.core.model.entity;

import sse.ngts.common.core.model.Entity;

/**
 * 公共数据表PubData的一行（共享广播流）；id即PubNum。
 */
public class PubData extends Entity {
	private short setID;
	private String bcastType;
	private int seqNum;
	private String mdText;
	private String timeStamp;

	public short getSetID() {
		return setID;
	}

	public void setSetID(short setID) {
		this.setID = setID;
	}

	public String getBcastType() {
		return bcastType;
	}

	public void setBcastType(String bcastType) {
		this.bcastType = bcastType;
	}

	public int getSeqNum() {
		return seqNum;
	}

	public void setSeqNum(int seqNum) {
		this.seqNum = seqNum;
	}

	public String getMDText() {
		return mdText;
	}

	public void setMDText(String mdText) {
		this.mdText = mdText;
	}

	/** yyyyMMdd-HH:mm:ss:SSS */
	public String getTimeStamp() {
		return timeStamp;
	}

	/**
	 * Takes preformatted text; no Date overload exists for this entity.
	 */
	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}
}
