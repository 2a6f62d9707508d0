package sse.ngts.common.core.plugin;

import java.util.ArrayList;
import java.util.List;

import sse.ngts.common.core.IHandlerMgr;

/**
 * 创建各插件并依次调用其init、start、exit。
 */
public class PluginManager {
	/** 插件类，按初始化顺序：视图框架最先，以便接收启动画面事件 */
	private static final String[] PLUGIN_CLASSES = { "sse.ngts.common.plugin.view.ViewPlugin",
			"sse.ngts.common.plugin.csconn.CsConnPlugin", "sse.ngts.ezstep.plugin.app.AppPlugin",
			"sse.ngts.ezstep.plugin.view.UIPlugin" };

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

	public void init() {
		for (String className : PLUGIN_CLASSES) {
			try {
				Plugin plugin = (Plugin) Class.forName(className).newInstance();
				plugin.init();
				plugins.add(plugin);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("plugin " + className + " can't be created", e);
			}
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
