/*
 * Singleton that owns one synchronous chain, SyncChain, and one asynchronous chain, AsyncChain;
 * HandlerMgr registers each handler on both.
 */
package sse.ngts.common.core.framework.chain;

public class ChainServiceImpl {
	private static final ChainServiceImpl instance = new ChainServiceImpl();

	private final Chain chain = new Chain("SyncChain", false);
	private final Chain asyncChain = new Chain("AsyncChain", true);

	public static ChainServiceImpl getInstance() {
		return instance;
	}

	private ChainServiceImpl() {
	}

	public Chain getChain() {
		return chain;
	}

	public Chain getAsyncChain() {
		return asyncChain;
	}
}
