/*
 * Singleton that creates four plugins, initialises them in array order and keeps them in a list.
 * startPlugins and stopPlugins walk that list in the same order, so init must run first: the other
 * two methods see only the plugins it added. It also holds the IHandlerMgr set from outside.
 */
package sse.ngts.common.core.plugin;

import java.util.ArrayList;
import java.util.List;

import sse.ngts.common.core.IHandlerMgr;
import sse.ngts.common.plugin.csconn.CsConnPlugin;
import sse.ngts.common.plugin.view.ViewPlugin;
import sse.ngts.ezstep.plugin.app.AppPlugin;
import sse.ngts.ezstep.plugin.view.UIPlugin;

/**
 * 创建各插件并依次调用其init、start、exit。
 */
public class PluginManager {
	private static final PluginManager instance = new PluginManager();

	private IHandlerMgr handlerMgr;
	private final List<Plugin> plugins = new ArrayList<Plugin>();

	public static PluginManager getInstance() {
		return instance;
	}

	private PluginManager() {
	}

	public IHandlerMgr getHandlerMgr() {
		return handlerMgr;
	}

	public void setHandlerMgr(IHandlerMgr handlerMgr) {
		this.handlerMgr = handlerMgr;
	}

	/** 按顺序初始化各插件：视图框架最先，以便接收启动画面事件 */
	public void init() {
		for (Plugin plugin : new Plugin[] { new ViewPlugin(), new CsConnPlugin(), new AppPlugin(), new UIPlugin() }) {
			// A plugin is added only after its init returns; if init throws, the loop stops, and
			// the later plugins are neither initialised nor listed.
			plugin.init();
			plugins.add(plugin);
		}
	}

	public void startPlugins() {
		for (Plugin plugin : plugins) {
			plugin.start();
		}
	}

	public void stopPlugins() {
		for (Plugin plugin : plugins) {
			plugin.exit();
		}
	}
}
