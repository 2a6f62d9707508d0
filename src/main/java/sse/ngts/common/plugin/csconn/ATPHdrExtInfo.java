package sse.ngts.common.plugin.csconn;

/**
 * Header extension holding the bizpbu and reff strings; both stay null until set.
 */
public class ATPHdrExtInfo implements HdrExtInfo {
	private String bizpbu;
	private String reff;

	/**
	 * @return the bizpbu
	 */
	public String getBizpbu() {
		return bizpbu;
	}
	/**
	 * @param bizpbu the bizpbu to set
	 */
	public void setBizpbu(String bizpbu) {
		this.bizpbu = bizpbu;
	}
	/**
	 * @return the reff
	 */
	public String getReff() {
		return reff;
	}
	/**
	 * @param reff the reff to set
	 */
	public void setReff(String reff) {
		this.reff = reff;
	}
	
}
