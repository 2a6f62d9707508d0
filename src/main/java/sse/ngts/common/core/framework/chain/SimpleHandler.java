/*
 * Abstract Handler base with no state; subclasses supply processEvent.
 */
package sse.ngts.common.core.framework.chain;

import sse.ngts.common.core.plugin.Plugin;

public abstract class SimpleHandler implements Handler {
	public SimpleHandler() {
	}

	public SimpleHandler(Plugin plugin) {
	}
}
