/*
 * Wraps one user object for JComboCheckBox together with a mutable checked flag that starts false;
 * its display text is String.valueOf of the object, so a null object shows as "null".
 */
package sse.ngts.common.plugin.view.ui.swing.combobox;

/**
 * 可勾选下拉框的一项，包装一个用户对象。
 */
public class ComboCheckBoxEntry {
	private final Object userObject;
	private boolean checked;

	public ComboCheckBoxEntry(Object userObject) {
		this.userObject = userObject;
	}

	Object getUserObject() {
		return userObject;
	}

	boolean isChecked() {
		return checked;
	}

	void setChecked(boolean checked) {
		this.checked = checked;
	}

	@Override
	public String toString() {
		return String.valueOf(userObject);
	}
}
