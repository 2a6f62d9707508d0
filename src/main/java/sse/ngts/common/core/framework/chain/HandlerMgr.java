/*
 * Singleton implementation of IHandlerMgr. It adds each handler under the same name to both the
 * synchronous and the asynchronous chain of ChainServiceImpl, so a single registration receives
 * events fired on either chain.
 */
package sse.ngts.common.core.framework.chain;

import org.apache.log4j.Logger;

import sse.ngts.common.core.IHandlerMgr;

/**
 * 插件的处理器注册到同步链和异步链上。
 */
public class HandlerMgr implements IHandlerMgr {
	private static final Logger log = Logger.getLogger(HandlerMgr.class);
	private static final HandlerMgr instance = new HandlerMgr();

	public static HandlerMgr getInstance() {
		return instance;
	}

	private HandlerMgr() {
	}

	public void registerHandler(String name, Handler handler) {
		// Registering a name again replaces that handler and moves it to the end of each chain.
		ChainServiceImpl.getInstance().getChain().addLast(name, handler);
		ChainServiceImpl.getInstance().getAsyncChain().addLast(name, handler);
	}

	public void outputChainInfo() {
		log.info("chain handlers: " + ChainServiceImpl.getInstance().getChain().getHandlerNames());
	}
}
