/*
 * Builds a panel whose BorderLayout centre holds one label, with the message centred horizontally,
 * for a one-line notice in place of real content.
 */
package sse.ngts.common.plugin.view.ui.swing;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * 常用界面构件。
 */
public class SwingCommon {

	/**
	 * 只显示一行居中提示文字的面板。
	 */
	public static JPanel constructMessagePanel(String message) {
		JPanel pane = new JPanel(new BorderLayout());
		pane.add(new JLabel(message, JLabel.CENTER), BorderLayout.CENTER);
		return pane;
	}
}
