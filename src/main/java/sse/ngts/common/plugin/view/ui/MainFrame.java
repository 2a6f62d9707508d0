/*
 * Main application window built from a menu bar, the given center panel and a bottom status label.
 * Closing the window and the system menu's exit item both lead to exit(), which asks for
 * confirmation and then runs the application shutdown as a background job while a wait dialog is
 * shown.
 */
package sse.ngts.common.plugin.view.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.WindowConstants;

import org.apache.log4j.Logger;

import sse.ngts.common.core.framework.RuntimeManager;
import sse.ngts.common.plugin.view.ui.swing.thread.TimeConsumeJob;
import sse.ngts.common.plugin.view.ui.swing.thread.WaitDialogProgress;

/**
 * 主窗口：菜单条、应用给出的主面板、状态条。关闭窗口或选择系统菜单的退出时，
 * 经确认后通过RuntimeManager退出应用。
 */
public class MainFrame extends JFrame {
	private static final long serialVersionUID = 2931564093575051117L;
	private static final Logger log = Logger.getLogger(MainFrame.class);

	private final MainMenuBar menubar = new MainMenuBar();
	private final JLabel statusbar = new JLabel();

	public MainFrame(String name, String title, JComponent panel, boolean statusbarVisible) {
		super(title);
		// The window does not close on its own; the listener below routes closing through the
		// confirmation in exit().
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				exit();
			}
		});

		JMenuItem exitItem = new JMenuItem("退出(X)");
		exitItem.setMnemonic('X');
		exitItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				exit();
			}
		});
		menubar.getSystemMenu().add(exitItem);

		setJMenuBar(menubar);

		// The status bar shows the app name and is added to the layout even when hidden.
		statusbar.setText(name);
		statusbar.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
		statusbar.setVisible(statusbarVisible);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(panel, BorderLayout.CENTER);
		getContentPane().add(statusbar, BorderLayout.SOUTH);
		setMinimumSize(new Dimension(800, 600));
	}

	/**
	 * Returns the same bar installed on the frame, so items added to it appear in the window.
	 */
	public MainMenuBar getMenubar() {
		return menubar;
	}

	/**
	 * 确认后退出应用；退出在后台线程进行，其间显示等待对话框。
	 */
	private void exit() {
		int result = JOptionPane.showConfirmDialog(this, "确认要退出" + getTitle() + "吗？", "确认",
				JOptionPane.YES_NO_OPTION);
		// No, or closing the dialog, cancels the exit.
		if (result != JOptionPane.YES_OPTION) {
			return;
		}
		new WaitDialogProgress(this, "信息", "正在关闭，请稍候...").startJob(new TimeConsumeJob() {
			@Override
			public Object doInBackground() {
				log.info("user exit app");
				RuntimeManager.getInstance().exitApplication(0);
				return null;
			}

			@Override
			public void done() {
			}
		});
	}
}
