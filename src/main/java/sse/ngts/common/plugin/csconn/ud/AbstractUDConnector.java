/*
 * Stores the connection settings that connector implementations share: host, port (default 10006),
 * local IP, environment number, an id starting at -1 and a timeout starting at 50. Being abstract,
 * it leaves the connect, send and session methods of IUDConnector to subclasses.
 */
package sse.ngts.common.plugin.csconn.ud;

public abstract class AbstractUDConnector implements IUDConnector {
	private String host = null;
	private int hostPort = 10006;
	private String localIp = null;
	private byte envNo;
	private int missId = -1;
	private int timeout = 50;

	public String getHost() {
		return this.host;
	}

	public int getHostPort() {
		return this.hostPort;
	}

	public String getLocalIp() {
		return this.localIp;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setHostPort(int hostPort) {
		this.hostPort = hostPort;
	}

	public void setLocalIp(String localIp) {
		this.localIp = localIp;
	}

	/**
	 * Always 0, because no local port is stored here; a real value can come only from an
	 * overriding subclass.
	 */
	public int getLocalPort() {
		return 0;
	}

	public byte getEnvNo() {
		return this.envNo;
	}

	public void setEnvNo(byte envNo) {
		this.envNo = envNo;
	}

	public int getMissId() {
		return missId;
	}

	public void setMissId(int missId) {
		this.missId = missId;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
}
