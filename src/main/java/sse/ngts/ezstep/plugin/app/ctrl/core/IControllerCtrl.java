/*
 * Lifecycle contract for a controller. It covers login, pre-check, daily clearing, logout, reset
 * and host reconnection, with running-state queries. It also has get/set pairs for the login type,
 * the last action trigger and the broadcast gap retransmit option.
 */
package sse.ngts.ezstep.plugin.app.ctrl.core;

import sse.ngts.ezstep.core.EzSTEPCoreConstant;

public interface IControllerCtrl {
	public boolean login();

	public boolean preCheck();

	public String dailyClear(boolean isQuartz);

	public void logout();

	public boolean isRunning();

	public boolean isMainLoopRunning();

	public void reset();

	public void reconnectHost();

	public String getLoginType();

	public void setLoginType(String loginType);

	public Object getTrigger();

	public void setTrigger(Object lastActionTrigger);

	public EzSTEPCoreConstant.BCastReTransType getGapRetransmitOption();

	public void setGapRetransmitOption(
			EzSTEPCoreConstant.BCastReTransType retransOption);
}
