/*
 * Business actions a controller offers beyond its lifecycle: password change, heartbeat and
 * private stream recovery.
 */
package sse.ngts.ezstep.plugin.app.ctrl.core;

public interface IControllerBiz {
	public boolean changePassword(String oldPass, String newPass);

	public void heartbeat();

	public void recoverPrivStm();
}
