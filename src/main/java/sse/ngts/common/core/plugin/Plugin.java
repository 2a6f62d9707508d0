/*
 * Lifecycle contract that PluginManager drives in the order init, then start, then exit.
 */
package sse.ngts.common.core.plugin;

public interface Plugin {
	void init();

	void start();

	void exit();
}
