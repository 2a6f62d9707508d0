package sse.ngts.ezstep.plugin.app.bcast;

import sse.ngts.common.plugin.csconn.metadata.PrivStmMsgData;

/**
 * Routes raw private stream messages to per-stream transmitters. A session must be registered
 * before its busy flag takes effect.
 */
public interface IBcastStmMgr {

	/**
	 * 处理回报原始内容
	 * 
	 * @param sessionId 会话ID
	 * @param bc 多播回报数据
	 */
	void processPrivStmMsg(String sessionId, PrivStmMsgData bc)
			throws Exception;

	/**
	 * 注销会话
	 * 
	 * @param sessionName 会话ID
	 */
	void deRegisterSession(String sessionName);

	/**
	 * 注册会话
	 * 
	 * @param sessionName 会话ID
	 */
	void registerSession(String sessionName);
}
