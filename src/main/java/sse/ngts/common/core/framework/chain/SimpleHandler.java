package sse.ngts.common.core.framework.chain;

import sse.ngts.common.core.plugin.Plugin;

public abstract class SimpleHandler implements Handler {
	private Plugin plugin;

	public SimpleHandler() {
	}

	public SimpleHandler(Plugin plugin) {
		this.plugin = plugin;
	}

	public Plugin getPlugin() {
		return plugin;
	}
}
