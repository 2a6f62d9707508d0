/*
 * Document that drops a whole insertion if any character is not a digit, e.g. pasting "12a"
 * inserts nothing; accepted text then passes SimpleDocument's length limit. Character.isDigit also
 * accepts digits from other scripts.
 */
package sse.ngts.common.plugin.view.ui.swing.text;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

/**
 * 只接受数字的文本文档。
 */
public class NumberDocument extends SimpleDocument {
	private static final long serialVersionUID = 8937624311409536254L;

	@Override
	public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
		if (str == null) {
			return;
		}
		for (int i = 0; i < str.length(); i++) {
			if (!Character.isDigit(str.charAt(i))) {
				return;
			}
		}
		super.insertString(offs, str, a);
	}
}
