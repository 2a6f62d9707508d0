/*
 * Mutable settings for one PBU, filled by PbuConfigManager.load and written back by its save.
 */
package sse.ngts.ezstep.core.model;

import java.util.ArrayList;
import java.util.List;

/**
 * PBU的配置：交易员口令、CS链路及超时、重试次数、券商数据库、订阅的PBU。
 */
public class PbuConfig {
	private String name;
	private String password;
	/**
	 * Defaults to 1; load rejects values below 1.
	 */
	private int wanRetry = 1;
	/** 每条链路 {csIp, localIp}，第一条为主链路 */
	private String[][] csIPLinks = new String[0][];
	/** 各链路超时(毫秒)，与链路一一对应 */
	private int[] csTimeouts = new int[0];
	/**
	 * Null until set; load always sets a connection here.
	 */
	private BrokerDbConn brokerConn;
	/**
	 * Returned by reference, so load adds subscriptions through the getter.
	 */
	private List<SubscribedPBU> subscribedPBU = new ArrayList<SubscribedPBU>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getWanRetry() {
		return wanRetry;
	}

	public void setWanRetry(int wanRetry) {
		this.wanRetry = wanRetry;
	}

	public String[][] getCSIPLinks() {
		return csIPLinks;
	}

	/**
	 * Stored as given. save reads csTimeouts at the same position as each link, so the two arrays
	 * must stay the same length.
	 */
	public void setCSIPLinks(String[][] csIPLinks) {
		this.csIPLinks = csIPLinks;
	}

	public int[] getCSTimeouts() {
		return csTimeouts;
	}

	public void setCSTimeouts(int[] csTimeouts) {
		this.csTimeouts = csTimeouts;
	}

	public BrokerDbConn getBrokerConn() {
		return brokerConn;
	}

	public void setBrokerConn(BrokerDbConn brokerConn) {
		this.brokerConn = brokerConn;
	}

	public List<SubscribedPBU> getSubscribedPBU() {
		return subscribedPBU;
	}
}
