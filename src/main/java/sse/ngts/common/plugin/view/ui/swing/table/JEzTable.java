/*
 * A JTable whose setRowSorting turns header-click sorting on or off; turning it off also removes
 * the current sorter, so rows return to model order.
 */
package sse.ngts.common.plugin.view.ui.swing.table;

import javax.swing.JTable;
import javax.swing.table.TableModel;

/**
 * 表格，可开关点击表头排序。
 */
public class JEzTable extends JTable {
	private static final long serialVersionUID = 6200520069711290155L;

	public JEzTable(TableModel model) {
		super(model);
	}

	/**
	 * 是否允许点击表头排序。
	 */
	public void setRowSorting(boolean sorting) {
		setAutoCreateRowSorter(sorting);
		if (!sorting) {
			setRowSorter(null);
		}
	}
}
