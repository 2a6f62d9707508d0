/*
 * Lets plugins register a named chain Handler; HandlerMgr adds it to both chains.
 */
package sse.ngts.common.core;

import sse.ngts.common.core.framework.chain.Handler;

public interface IHandlerMgr {
	void registerHandler(String name, Handler handler);
}
