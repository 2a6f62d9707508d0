package sse.ngts.common.plugin.csconn.md;

import sse.ngts.common.plugin.csconn.msg.Telegram;

/**
 *	提供MD连接功能
 */
public interface IMDConnector {

	/**
	 *	发送指定Telegram到服务器。
	 * 1. Sync message will return anything received-from-server, with not-empty return telegram
	 * 2. While Async message will with empty telegram returned out when send out successfully
	 * or with anything received-from-server, not-empty Telegram returned
	 * 
	 * @param tg	Telegram object to send
	 * @return		Telegram object received
	 */
	Telegram send(Telegram tg) throws Exception;
	
	/**
	 *	初始化MDConnector
	 * 
	 * @param svr		CS 的IP地址
	 * @param client	客户端IP地址
	 * @param env		环境编号
	 */
	void init(String svr, String client, byte env, int timeout);
	
}
