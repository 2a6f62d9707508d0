/*
 * A split pane with one-touch arrows. Adding a component with the constraint "flexible" fills the
 * left (top) side if it is empty and the right (bottom) side otherwise, and sets resize weight 0.5
 * so that extra space is split equally. Other constraints pass through unchanged.
 */
package sse.ngts.common.plugin.view.ui.swing.splitpane;

import java.awt.Component;

import javax.swing.JSplitPane;

/**
 * 分隔面板。以"flexible"加入的组件依次放在前、后两侧，两侧平分多余的空间。
 */
public class JEzSplitPane extends JSplitPane {
	private static final long serialVersionUID = -1672785405766263856L;

	private static final String FLEXIBLE = "flexible";

	public JEzSplitPane(int orientation) {
		super(orientation);
		setOneTouchExpandable(true);
	}

	@Override
	protected void addImpl(Component comp, Object constraints, int index) {
		if (FLEXIBLE.equals(constraints)) {
			constraints = getLeftComponent() == null ? JSplitPane.LEFT : JSplitPane.RIGHT;
			setResizeWeight(0.5);
		}
		super.addImpl(comp, constraints, index);
	}
}
