/*
 * Startup window with a title, a step message and a 0 to 100 progress bar updated through
 * setProgress.
 */
package sse.ngts.common.plugin.view.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;

/**
 * 启动画面：进度条和当前步骤。
 */
public class SplashWindow extends JWindow {
	private static final long serialVersionUID = -1239683316004001367L;

	private final JProgressBar progress = new JProgressBar(0, 100);
	/**
	 * A single space keeps the label's height while no text is set.
	 */
	private final JLabel message = new JLabel(" ");

	public SplashWindow() {
		JLabel title = new JLabel("正在启动...", JLabel.CENTER);
		title.setFont(title.getFont().deriveFont(20f));
		progress.setStringPainted(true);

		JPanel pane = new JPanel(new BorderLayout(5, 5));
		pane.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.GRAY),
				BorderFactory.createEmptyBorder(15, 15, 15, 15)));
		pane.add(title, BorderLayout.NORTH);
		pane.add(message, BorderLayout.CENTER);
		pane.add(progress, BorderLayout.SOUTH);
		setContentPane(pane);
		setSize(new Dimension(420, 140));
		// Centered on the screen.
		setLocationRelativeTo(null);
	}

	public void setProgress(int percent, String text) {
		// The bar's model clamps values outside 0 to 100.
		progress.setValue(percent);
		// Null text becomes a space for the same height reason as the initial label text.
		message.setText(text == null ? " " : text);
	}
}
