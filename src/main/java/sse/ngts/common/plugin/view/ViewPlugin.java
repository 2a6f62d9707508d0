/*
 * Plugin whose init registers a ViewHandlerImpl with the plugin manager's handler manager, if one
 * exists; start and exit do nothing.
 */
package sse.ngts.common.plugin.view;

import sse.ngts.common.core.IHandlerMgr;
import sse.ngts.common.core.plugin.Plugin;
import sse.ngts.common.core.plugin.PluginManager;

/**
 * 视图框架插件：启动画面和主窗口。
 */
public class ViewPlugin implements Plugin {

	@Override
	public void init() {
		IHandlerMgr handlerMgr = PluginManager.getInstance().getHandlerMgr();
		// Without a handler manager nothing is registered and this plugin handles no view events.
		if (handlerMgr != null) {
			handlerMgr.registerHandler("ViewPlugin-Handler", new ViewHandlerImpl(this));
		}
	}

	@Override
	public void start() {
	}

	@Override
	public void exit() {
	}
}
