/*
 * Keeps one lazily created shared instance whose GTSData field starts null, is written by
 * UIHandlerImpl and can be read by any caller.
 */
package sse.ngts.ezstep.plugin.view;

import sse.ngts.common.core.reff.GTSData;

public class UIDataPool {
	private static UIDataPool instance = null;

	private GTSData gts = null;

	public static UIDataPool getInstance() {
		if (null == instance) {
			instance = new UIDataPool();
		}
		return instance;
	}

	private UIDataPool() {
	}

	public GTSData getGts() {
		return gts;
	}

	public void setGts(GTSData gts) {
		this.gts = gts;
	}

}
