/*
 * A modal dialog that puts the caller's component in the centre and a right-aligned row of buttons
 * below it, choosing the buttons by bits in a mask. Each button passes its id to the callback, and
 * the dialog is disposed only when the callback returns true, so the callback can keep it open,
 * for example when input is invalid. Buttons are kept by id for getButtonInstance.
 */
package sse.ngts.common.plugin.view.ui.swing.dialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * 模态对话框：中间是给定的面板，底部是按掩码选出的按钮；按钮按下时调用
 * JEzDialogInterface.perform(按钮编号)，返回true则关闭对话框。
 */
public class JEzDialog extends JDialog {
	private static final long serialVersionUID = -4941768693318393577L;

	/**
	 * Each id is a single bit, so a mask can combine ids; mask bits other than 2, 4, 8 and 16 add
	 * no button.
	 */
	private static final int OK = 2;
	private static final int SAVE = 4;
	private static final int CANCEL = 8;
	private static final int CLOSE = 16;

	private final Map<Integer, JButton> buttons = new LinkedHashMap<Integer, JButton>();

	/**
	 * @param owner 父窗口，可为null
	 * @param panel 对话框内容
	 * @param callback 按钮回调
	 * @param buttonMask 按钮编号之和，如 OK|CANCEL = 10
	 * @param title 标题
	 */
	public JEzDialog(Frame owner, JComponent panel, final JEzDialogInterface callback, int buttonMask, String title) {
		super(owner, title, true);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		// Buttons are added in this fixed order whatever the mask, e.g. mask 10 (2|8) gives OK
		// then Cancel; texts[i] belongs to ids[i].
		int[] ids = { OK, SAVE, CANCEL, CLOSE };
		String[] texts = { "确定", "保存", "取消", "关闭" };
		for (int i = 0; i < ids.length; i++) {
			if ((buttonMask & ids[i]) == 0) {
				continue;
			}
			final int id = ids[i];
			JButton button = new JButton(texts[i]);
			button.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (callback.perform(id)) {
						dispose();
					}
				}
			});
			buttons.put(id, button);
			buttonPanel.add(button);
		}

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(panel, BorderLayout.CENTER);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
	}

	/**
	 * 按编号取按钮，没有该按钮时返回null。
	 */
	public JButton getButtonInstance(int id) {
		return buttons.get(id);
	}

	/**
	 * 移到父窗口（无父窗口时为屏幕）中间。
	 */
	public void centerDialog() {
		setLocationRelativeTo(getOwner());
	}
}
