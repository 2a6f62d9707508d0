/*
 * Static registry of monitored objects in a copy-on-write list, so adding or removing from any
 * thread never disturbs an iteration already under way.
 */
package sse.ngts.common.core.internalmonitor;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 登记内部监控的对象。
 */
public class InternalMonitorManager {
	private static final CopyOnWriteArrayList<InternalMonitorListener> listeners = new CopyOnWriteArrayList<InternalMonitorListener>();

	public static void addListener(InternalMonitorListener listener) {
		// addIfAbsent compares with equals, so registering the same listener twice leaves a single
		// entry.
		listeners.addIfAbsent(listener);
	}

	public static void removeListener(InternalMonitorListener listener) {
		listeners.remove(listener);
	}
}
