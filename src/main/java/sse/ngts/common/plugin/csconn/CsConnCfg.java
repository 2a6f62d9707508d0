/*
 * Holds the tunable settings for client-server connections as one shared, mutable instance. Most
 * defaults come from CsConnConstant, and callers read or override them through getters and
 * setters. CsConnHandlerImpl reads gtsReqInterval through getInstance() when it judges a
 * clock-sync reply.
 */
package sse.ngts.common.plugin.csconn;

public class CsConnCfg implements CsConnConstant {
	/**
	 * Created lazily by getInstance(); every later call returns this same object, so a setter call
	 * is seen by every reader.
	 */
	private static CsConnCfg config = null;
	private int brdcastBatchSize = 45;
	/**
	 * Defaults from CsConnConstant: capacity 100000, broadcast timeout 5*60*1000 = 300000, check
	 * interval 500, retransmit timeout 60000, md retries 5 every 10000.
	 */
	private int brdcastCapacity = BCAST_POOL_SIZE;
	private int brdcastTimeout = BCAST_TIMEOUT;
	private long chkTimeoutInterval = CHK_TIMEOUT_INTERVAL;
	private int retransTimeout = RTRSMS_TIMEOUT;
	private int mdRetryTimes = MD_RETRY_NUMBER;
	private int mdRetryIntval = MD_RETRY_INTERVAL;
	/**
	 * Default is four spaces, not an empty string.
	 */
	private String shareType = "    ";
	private int syncTimeout = 30000;
	/**
	 * Compared against t4 - t1 of a clock-sync exchange, both in milliseconds, so 120000 here
	 * rejects round trips longer than two minutes.
	 */
	private int gtsReqInterval = 120000;
	private int resendInterval = 60000;

	public static CsConnCfg getInstance() {
		if (config == null) {
			config = new CsConnCfg();
		}
		return config;
	}

	public int getSyncTimeout() {
		return syncTimeout;
	}

	public void setSyncTimeout(int syncTimeout) {
		this.syncTimeout = syncTimeout;
	}

	public int getGtsReqInterval() {
		return gtsReqInterval;
	}

	public void setGtsReqInterval(int gtsReqInterval) {
		this.gtsReqInterval = gtsReqInterval;
	}

	public int getResendInterval() {
		return resendInterval;
	}

	public void setResendInterval(int resendInterval) {
		this.resendInterval = resendInterval;
	}

	/**
	 * @return the brdcastBatchSize
	 */
	public int getBrdcastBatchSize() {
		return brdcastBatchSize;
	}

	/**
	 * @return the brdcastCapacity
	 */
	public int getBrdcastCapacity() {
		return brdcastCapacity;
	}

	/**
	 * @return the brdcastTimeout
	 */
	public int getBrdcastTimeout() {
		return brdcastTimeout;
	}

	/**
	 * @return the chkTimeoutInterval
	 */
	public long getChkTimeoutInterval() {
		return chkTimeoutInterval;
	}

	/**
	 * @return the retransTimeout
	 */
	public int getRetransTimeout() {
		return retransTimeout;
	}

	/**
	 * @return the shareType
	 */
	public String getShareType() {
		return shareType;
	}

	/**
	 * @param brdcastBatchSize
	 *            the brdcastBatchSize to set
	 */
	public void setBrdcastBatchSize(int brdcastBatchSize) {
		this.brdcastBatchSize = brdcastBatchSize;
	}

	/**
	 * @param brdcastCapacity
	 *            the brdcastCapacity to set
	 */
	public void setBrdcastCapacity(int brdcastCapacity) {
		this.brdcastCapacity = brdcastCapacity;
	}

	/**
	 * @param brdcastTimeout
	 *            the brdcastTimeout to set
	 */
	public void setBrdcastTimeout(int brdcastTimeout) {
		this.brdcastTimeout = brdcastTimeout;
	}

	/**
	 * @param chkTimeoutInterval
	 *            the chkTimeoutInterval to set
	 */
	public void setChkTimeoutInterval(long chkTimeoutInterval) {
		this.chkTimeoutInterval = chkTimeoutInterval;
	}

	/**
	 * @param retransTimeout
	 *            the retransTimeout to set
	 */
	public void setRetransTimeout(int retransTimeout) {
		this.retransTimeout = retransTimeout;
	}

	/**
	 * @param shareType
	 *            the shareType to set
	 */
	public void setShareType(String shareType) {
		this.shareType = shareType;
	}

	public int getMdRetryTimes() {
		return mdRetryTimes;
	}

	public void setMdRetryTimes(int mdRetryTimes) {
		this.mdRetryTimes = mdRetryTimes;
	}

	public int getMdRetryIntval() {
		return mdRetryIntval;
	}

	public void setMdRetryIntval(int mdRetryIntval) {
		this.mdRetryIntval = mdRetryIntval;
	}
}
