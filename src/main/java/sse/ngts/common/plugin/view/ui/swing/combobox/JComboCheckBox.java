/*
 * A combo box whose popup rows are check boxes: picking a row while the popup is open flips that
 * entry's checked flag and keeps the popup open, and the closed box shows the checked objects
 * joined by commas. The action listener sets keepOpen after a toggle, and the overridden
 * setPopupVisible swallows the next hide request and clears the flag. getCheckedUserObjects walks
 * the items in list order, and the renderer also uses it to build the closed display.
 */
package sse.ngts.common.plugin.view.ui.swing.combobox;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * 可多选的下拉框：在弹出列表中点击一项即勾选/取消，弹出列表保持打开；
 * 收起时显示已勾选的项。
 */
public class JComboCheckBox extends JComboBox<ComboCheckBoxEntry> {
	private static final long serialVersionUID = -2883460478563373311L;

	/** 刚切换过勾选，忽略随后的一次收起 */
	private boolean keepOpen;

	public JComboCheckBox() {
		setRenderer(new CheckBoxRenderer());
		addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Object item = getSelectedItem();
				// 只响应弹出列表中的选择，addItem自动选中第一项时不勾选
				if (isPopupVisible() && item instanceof ComboCheckBoxEntry) {
					ComboCheckBoxEntry entry = (ComboCheckBoxEntry) item;
					entry.setChecked(!entry.isChecked());
					// Marks the toggle so that the next hide request reaching setPopupVisible is
					// ignored once and the popup stays open for further picks.
					keepOpen = true;
					repaint();
				}
			}
		});
	}

	@Override
	public void setPopupVisible(boolean visible) {
		// Only a hide request is swallowed, and only once per toggle; a show request, or a hide
		// with no pending toggle, goes through to JComboBox.
		if (!visible && keepOpen) {
			keepOpen = false;
			return;
		}
		super.setPopupVisible(visible);
	}

	/**
	 * 已勾选项的用户对象。
	 */
	@SuppressWarnings("unchecked")
	public <T> List<T> getCheckedUserObjects() {
		List<T> list = new ArrayList<T>();
		for (int i = 0; i < getItemCount(); i++) {
			// Items are visited in list order, so the result follows that order; an empty combo
			// box gives an empty list.
			ComboCheckBoxEntry entry = getItemAt(i);
			if (entry.isChecked()) {
				list.add((T) entry.getUserObject());
			}
		}
		return list;
	}

	private class CheckBoxRenderer implements ListCellRenderer<ComboCheckBoxEntry> {
		private final JCheckBox box = new JCheckBox();
		private final JLabel label = new JLabel();

		@Override
		public Component getListCellRendererComponent(JList<? extends ComboCheckBoxEntry> list,
				ComboCheckBoxEntry value, int index, boolean isSelected, boolean cellHasFocus) {
			// Index -1 is the closed box's own display, e.g. with A and C checked out of A, B, C
			// it shows "A, C".
			if (index < 0) {
				// 收起状态：列出已勾选的项
				StringBuilder sb = new StringBuilder();
				for (Object o : getCheckedUserObjects()) {
					sb.append(sb.length() == 0 ? "" : ", ").append(o);
				}
				// A single space is used when nothing is checked, so the label never gets empty
				// text.
				label.setText(sb.length() == 0 ? " " : sb.toString());
				return label;
			}
			// Colours follow the list's selection, so the row under the mouse is highlighted like
			// a normal list row, while the tick shows the entry's own checked flag.
			box.setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
			box.setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
			box.setText(String.valueOf(value));
			box.setSelected(value != null && value.isChecked());
			return box;
		}
	}
}
