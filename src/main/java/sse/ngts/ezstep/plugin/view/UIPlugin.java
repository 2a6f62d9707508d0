/*
 * On init, this plugin creates a UIHandlerImpl and registers it with the plugin manager's handler
 * manager under a fixed name; exit and start do nothing.
 */
package sse.ngts.ezstep.plugin.view;

import sse.ngts.common.core.IHandlerMgr;
import sse.ngts.common.core.framework.chain.Handler;
import sse.ngts.common.core.plugin.Plugin;
import sse.ngts.common.core.plugin.PluginManager;

public class UIPlugin implements Plugin {

	@Override
	public void exit() {
	}

	@Override
	public void init() {
		// 创建handler，并注册到HandlerMgr
		Handler handler = new UIHandlerImpl();
		IHandlerMgr handlerMgr = PluginManager.getInstance().getHandlerMgr();

		// With no handler manager, the new handler is dropped without being registered.
		if (handlerMgr != null) {
			handlerMgr.registerHandler("EzStepUIPlugin-Handler", handler);
		}
	}

	@Override
	public void start() {
	}

}
