/*
 * Base panel that only passes an optional layout manager through to JPanel and adds no behavior.
 */
package sse.ngts.common.plugin.view.ui.swing.pane;

import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * 面板基类。
 */
public class JEzPanel extends JPanel {
	private static final long serialVersionUID = 3316012441398585861L;

	public JEzPanel() {
		super();
	}

	public JEzPanel(LayoutManager layout) {
		super(layout);
	}
}
