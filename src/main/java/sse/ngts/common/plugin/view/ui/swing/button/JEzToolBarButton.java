/*
 * Creates a toolbar button whose text, icon and handler come from the given Action, and which
 * cannot take keyboard focus.
 */
package sse.ngts.common.plugin.view.ui.swing.button;

import javax.swing.Action;
import javax.swing.JButton;

/**
 * 工具栏按钮：由Action构造，不获取焦点。
 */
public class JEzToolBarButton extends JButton {
	private static final long serialVersionUID = -6436207993342171451L;

	public JEzToolBarButton(Action action) {
		super(action);
		setFocusable(false);
	}
}
