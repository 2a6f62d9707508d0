/*
 * Singleton holding the main frame and main panel; only classes in this package can set them, and
 * the fields are volatile because they are written and read on different threads.
 */
package sse.ngts.common.plugin.view;

import javax.swing.JComponent;

import sse.ngts.common.plugin.view.ui.MainFrame;

/**
 * 持有主窗口和应用的主面板（由视图插件在事件101000003时建立）。
 */
public class UIManager {
	private static final UIManager instance = new UIManager();

	private volatile MainFrame frame;
	private volatile JComponent mainPanel;

	public static UIManager getInstance() {
		return instance;
	}

	private UIManager() {
	}

	/**
	 * 主窗口；尚未建立或没有显示设备时为null。
	 */
	public MainFrame getFrame() {
		return frame;
	}

	void setFrame(MainFrame frame) {
		this.frame = frame;
	}

	/**
	 * 应用给出的主面板。
	 */
	public JComponent getMainPanel() {
		return mainPanel;
	}

	void setMainPanel(JComponent mainPanel) {
		this.mainPanel = mainPanel;
	}
}
