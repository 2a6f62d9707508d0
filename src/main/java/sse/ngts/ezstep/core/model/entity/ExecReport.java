/*
 * Mutable bean for one execution-report row; the inherited entity id holds ExecNum.
 * JDBCPersistence writes the fields in the order ExecNum, SetID, BcastType, SeqNum,
 * ExecReportText, TimeStamp, and looks up stored sequence numbers by SetID and BcastType.
 */
package sse.ngts.ezstep.core.model.entity;

import sse.ngts.common.core.model.Entity;

/**
 * 执行报告表ExecReport的一行（私有流广播）；id即ExecNum。
 */
public class ExecReport extends Entity {
	private short setID;
	private String bcastType;
	private int seqNum;
	private String execReportText;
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

	public String getExecReportText() {
		return execReportText;
	}

	public void setExecReportText(String execReportText) {
		this.execReportText = execReportText;
	}

	/** yyyyMMdd-HH:mm:ss:SSS */
	public String getTimeStamp() {
		return timeStamp;
	}

	/**
	 * Stored as given: there is no Date overload here, so callers must supply text already in the
	 * pattern above.
	 */
	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}
}
