package sse.ngts.common.plugin.csconn.metadata;

public interface BeNetPkgData extends BeNetData {
	/**
	 * Returns the wrapped body. In BeNetPkgDataAdapter the whole package length is this body's
	 * length, with no header.
	 */
	public BeNetData getData();
	/**
	 * @return 如果该报文为打包报文，返回 NetPkgData 部分的 MsgId, 否则返回空
	 */
	public String getMsgId();

	/**
	 * @return session name 该报文来自于哪个 session
	 */
	public String getSessionName();
	
	/**
	 * @return 返回true，说明该报文是排它性报文，否则返回false
	 */
	public boolean isSync();

	/**
	 * @return 返回true，说明该报文是打包报文，否则返回false
	 */
	public boolean isPackaged();

}
