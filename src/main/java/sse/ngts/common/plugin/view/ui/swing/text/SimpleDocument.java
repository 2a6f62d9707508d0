/*
 * Plain document that rejects a whole insertion, rather than truncating it, when the insertion
 * would exceed maxLength; e.g. with a limit of 5 and 3 characters present, inserting 2 characters
 * succeeds and inserting 3 inserts nothing. A limit of 0 or less means no limit.
 */
package sse.ngts.common.plugin.view.ui.swing.text;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * 可限制最大长度的文本文档，超长的输入被拒绝。
 */
public class SimpleDocument extends PlainDocument {
	private static final long serialVersionUID = -4380867183328929290L;

	/** 最大长度，0表示不限 */
	private int maxLength;

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	@Override
	public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
		if (str == null) {
			return;
		}
		if (maxLength > 0 && getLength() + str.length() > maxLength) {
			return;
		}
		super.insertString(offs, str, a);
	}
}
