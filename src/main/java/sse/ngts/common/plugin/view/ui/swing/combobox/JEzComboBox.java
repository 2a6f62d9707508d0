/*
 * A combo box of Object items backed by a new, empty DefaultComboBoxModel, so items can be added
 * and removed through the combo box.
 */
package sse.ngts.common.plugin.view.ui.swing.combobox;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * 下拉框，使用DefaultComboBoxModel。
 */
public class JEzComboBox extends JComboBox<Object> {
	private static final long serialVersionUID = 2318546716466311036L;

	public JEzComboBox() {
		super(new DefaultComboBoxModel<Object>());
	}
}
