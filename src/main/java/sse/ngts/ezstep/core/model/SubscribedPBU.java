/*
 * Immutable pair of a member ID and a table name, set only in the constructor; JDBCPersistence
 * reads broadcast sequence numbers from that table.
 */
package sse.ngts.ezstep.core.model;

/**
 * 订阅的PBU：其执行报告写入本PBU数据库中的表dbtable。
 */
public class SubscribedPBU {
	private String memberId;
	private String dbtable;

	public SubscribedPBU(String memberId, String dbtable) {
		this.memberId = memberId;
		this.dbtable = dbtable;
	}

	public String getMemberId() {
		return memberId;
	}

	public String getDbtable() {
		return dbtable;
	}
}
