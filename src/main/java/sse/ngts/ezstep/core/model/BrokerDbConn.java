/*
 * Plain holder for one database's JDBC URL, credentials and table names, filled in by
 * PbuConfigManager.
 */
package sse.ngts.ezstep.core.model;

/**
 * 券商数据库连接：JDBC URL、用户、密码及各接口表名。
 */
public class BrokerDbConn {
	/**
	 * load requires the URL for every connection; username and password default to empty strings.
	 */
	private String jdbcUrl;
	private String username;
	private String password;
	/**
	 * Set only on per-PBU connections, where load requires both. The public-data connection leaves
	 * them null.
	 */
	private String reqRespTable;
	private String execReportTable;
	/**
	 * Set only on the public-data connection. pubDataTable is required, while externalRefDataTable
	 * may stay null.
	 */
	private String pubDataTable;
	private String externalRefDataTable;

	public String getJdbcUrl() {
		return jdbcUrl;
	}

	public void setJdbcUrl(String jdbcUrl) {
		this.jdbcUrl = jdbcUrl;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getReqRespTable() {
		return reqRespTable;
	}

	public void setReqRespTable(String reqRespTable) {
		this.reqRespTable = reqRespTable;
	}

	public String getExecReportTable() {
		return execReportTable;
	}

	public void setExecReportTable(String execReportTable) {
		this.execReportTable = execReportTable;
	}

	public String getPubDataTable() {
		return pubDataTable;
	}

	public void setPubDataTable(String pubDataTable) {
		this.pubDataTable = pubDataTable;
	}

	public String getExternalRefDataTable() {
		return externalRefDataTable;
	}

	public void setExternalRefDataTable(String externalRefDataTable) {
		this.externalRefDataTable = externalRefDataTable;
	}
}
