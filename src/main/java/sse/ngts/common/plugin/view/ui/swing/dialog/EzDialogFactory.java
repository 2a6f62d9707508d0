/*
 * Builds, shows and returns a dialog holding a padded label and a right-aligned close button that
 * disposes it; Swing renders label text that starts with <html> as HTML. The dialog is packed to
 * its content and centred on the owner before it is shown. With a modal type, setVisible blocks
 * until the dialog closes, so in that case the returned dialog is already disposed.
 */
package sse.ngts.common.plugin.view.ui.swing.dialog;

import java.awt.BorderLayout;
import java.awt.Dialog.ModalityType;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * 常用对话框。
 */
public class EzDialogFactory {

	/**
	 * 显示一个只有文字（可为html）和关闭按钮的对话框。
	 */
	public static JDialog createSimpleDialog(Frame owner, String title, String html, ModalityType modalityType) {
		final JDialog dialog = new JDialog(owner, title, modalityType);
		dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		JLabel label = new JLabel(html);
		label.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		JButton close = new JButton("关闭");
		close.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
			}
		});
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(close);

		dialog.getContentPane().add(label, BorderLayout.CENTER);
		dialog.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		dialog.pack();
		dialog.setLocationRelativeTo(owner);
		dialog.setVisible(true);
		return dialog;
	}
}
