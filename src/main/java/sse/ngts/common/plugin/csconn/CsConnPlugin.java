/*
 * Plugin whose init() registers a CsConnHandlerImpl under the name "CsConnPlugin-Handler" when a
 * handler manager is available, and registers nothing otherwise. start() and exit() do nothing.
 */
package sse.ngts.common.plugin.csconn;

import sse.ngts.common.core.IHandlerMgr;
import sse.ngts.common.core.framework.chain.Handler;
import sse.ngts.common.core.plugin.Plugin;
import sse.ngts.common.core.plugin.PluginManager;

/**
 * Plugin for common handler processing
 * 
 *
 */
public class CsConnPlugin implements Plugin {

	@Override
	public void exit() {

	}

	@Override
	public void init() {
		Handler handler = new CsConnHandlerImpl(this);
		IHandlerMgr handlerMgr = PluginManager.getInstance()
				.getHandlerMgr();
		if (handlerMgr != null) {
			handlerMgr.registerHandler("CsConnPlugin-Handler", handler);
		}
	}

	@Override
	public void start() {

	}

}
