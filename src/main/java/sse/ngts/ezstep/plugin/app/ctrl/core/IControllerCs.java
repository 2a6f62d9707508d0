/*
 * Gives access to the controller's CS connection. The caller passes the autoCreate flag, and
 * ATPRequester passes false.
 */
package sse.ngts.ezstep.plugin.app.ctrl.core;

import sse.ngts.common.plugin.csconn.ICsConnection;

public interface IControllerCs {
	public ICsConnection getCsConnection(boolean autoCreate);
}
