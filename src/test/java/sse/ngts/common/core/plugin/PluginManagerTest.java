/*
 * Checks that after the plugin manager receives the handler manager and is initialized, both the
 * synchronous and the asynchronous chain list the handlers of the four plugins named here.
 */
package sse.ngts.common.core.plugin;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import sse.ngts.common.core.framework.chain.ChainServiceImpl;
import sse.ngts.common.core.framework.chain.HandlerMgr;

public class PluginManagerTest {

	/** init创建各插件，它们的处理器注册到同步链和异步链上 */
	@Test
	public void initRegistersThePluginsHandlersOnBothChains() {
		PluginManager.getInstance().setHandlerMgr(HandlerMgr.getInstance());
		PluginManager.getInstance().init();

		for (List<String> names : new List[] { ChainServiceImpl.getInstance().getChain().getHandlerNames(),
				ChainServiceImpl.getInstance().getAsyncChain().getHandlerNames() }) {
			// Uses containsAll because the shared chains may also hold handlers added by other
			// tests. The list of names serves as the failure message.
			assertTrue(names.toString(), names.containsAll(java.util.Arrays.asList("ViewPlugin-Handler",
					"CsConnPlugin-Handler", "EzStepAppPlugin-Handler", "EzStepUIPlugin-Handler")));
		}
	}
}
