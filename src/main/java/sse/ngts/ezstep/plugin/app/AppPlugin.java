/*
 * Plugin whose init builds an AppHandlerImpl and registers it under a fixed name with the handler
 * manager held by PluginManager; start and exit do nothing.
 */
package sse.ngts.ezstep.plugin.app;

import sse.ngts.common.core.IHandlerMgr;
import sse.ngts.common.core.framework.chain.Handler;
import sse.ngts.common.core.plugin.Plugin;
import sse.ngts.common.core.plugin.PluginManager;

public class AppPlugin implements Plugin {
    public AppPlugin() {
    }

    public void init() {
        Handler handler = new AppHandlerImpl();
        //获取PluginManager并获取其中的HandlerMgr
        IHandlerMgr handlerMgr = PluginManager.getInstance().getHandlerMgr();

        // Registration is skipped when no handler manager has been set on PluginManager yet.
        if (null != handlerMgr) {
			// 注册处理器
			handlerMgr.registerHandler("EzStepAppPlugin-Handler", handler);
		}
    }

    public void start() {
    }

    public void exit() {
    }
}
