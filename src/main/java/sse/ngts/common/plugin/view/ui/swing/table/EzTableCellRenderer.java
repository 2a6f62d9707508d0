/*
 * Base cell renderer that inherits all rendering from DefaultTableCellRenderer and adds no
 * behavior.
 */
package sse.ngts.common.plugin.view.ui.swing.table;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * 表格单元格渲染器基类。
 */
public class EzTableCellRenderer extends DefaultTableCellRenderer {
	private static final long serialVersionUID = -7417233419233012871L;

	public EzTableCellRenderer() {
		super();
	}
}
