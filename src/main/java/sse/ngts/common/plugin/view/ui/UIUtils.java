/*
 * Swing helpers: recursive background colouring, and an alarm that beeps once a second on a shared
 * Swing timer until stopBeep.
 */
package sse.ngts.common.plugin.view.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.Timer;

/**
 * 界面工具。
 */
public class UIUtils {
	/** 报警：每秒响一声，直到stopBeep */
	private static final Timer beepTimer = new Timer(1000, new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			// The timer fires on the event thread; without a display it runs silently.
			if (!GraphicsEnvironment.isHeadless()) {
				Toolkit.getDefaultToolkit().beep();
			}
		}
	});

	/**
	 * 把容器内各面板（不含容器本身）的背景设为给定颜色。
	 */
	public static void setUIBackground(Container container, Color color) {
		for (Component c : container.getComponents()) {
			// Only these container kinds are coloured; other components keep their background.
			if (c instanceof JPanel || c instanceof JToolBar || c instanceof JSplitPane || c instanceof JViewport) {
				c.setBackground(color);
			}
			// Recurses into every container child, so nested panels at any depth are coloured.
			if (c instanceof Container) {
				setUIBackground((Container) c, color);
			}
		}
	}

	/**
	 * 开始报警。
	 */
	public static void beep() {
		// Zero initial delay makes the first beep sound at once; the isRunning check keeps
		// repeated calls from restarting the timer.
		beepTimer.setInitialDelay(0);
		if (!beepTimer.isRunning()) {
			beepTimer.start();
		}
	}

	/**
	 * 停止报警。
	 */
	public static void stopBeep() {
		beepTimer.stop();
	}
}
