/*
 * Gives connections a default close and send, both routed to the connector from getUDConnector();
 * close reports true when there is no open connector to close.
 */
package sse.ngts.common.plugin.csconn;

import sse.ngts.common.plugin.csconn.metadata.BeNetPkgData;

public abstract class AbstractCsConnection implements ICsConnection {

	@Override
	public boolean close() {
		if (getUDConnector() != null && getUDConnector().isConnected()) {
			return getUDConnector().close();
		}
		return true;
	}

	@Override
	public void sendDirectly(BeNetPkgData bnm) {
		getUDConnector().sendDirectly(bnm);
	}
}
