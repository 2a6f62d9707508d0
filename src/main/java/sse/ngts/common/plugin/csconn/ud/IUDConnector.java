package sse.ngts.common.plugin.csconn.ud;

import org.apache.mina.common.CloseFuture;
import org.apache.mina.common.IoSession;

import sse.ngts.common.plugin.csconn.metadata.BeNetPkgData;

/**
 * Contract for a connection to the exchange. AbstractUDConnector supplies the settings getters,
 * while init, connect, close and sending are left to implementations.
 */
public interface IUDConnector {
	/**
	 * Initialization 
	 * @throws Exception 
	 */
	public void init(String host, String localIpAddr, int missId,byte envNo,int timeout) throws Exception;
	/**
	 * Connect to the Exchange.
	 * @throws Exception 
	 */
	public IoSession connect() throws Exception;
	/**
	 * Close the connection and the session
	 */
	public boolean close();
	
	public String getHost();
	public int getHostPort();
	public String getLocalIp();
	public int getLocalPort();
	/**
	 * Get the local environment number.
	 * @return The local environment number.
	 */
	public byte getEnvNo();
	
	public int getMissId() ;
	
	public int getTimeout();
			
	public void sendDirectly(BeNetPkgData data);

	public void sendPackage();

	/**
	 * close the underlying NIOSession
	 */
	public CloseFuture closeSession();

	/**
	 * get underlying NIO session's last read time
	 */
	public long getLastReadTime();

	/**
	 * get underlying session's last write time
	 */
	public long getLastWriteTime();
	
	/**
	 * identify if the session is still connected
	 */
	public boolean isConnected();

}
