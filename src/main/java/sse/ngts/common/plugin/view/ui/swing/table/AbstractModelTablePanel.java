/*
 * Base panel that shows model objects in a sortable JEzTable backed by a ModelTableModel;
 * subclasses supply the column codes, names and widths. initTable must run before any other
 * method, because table and tableModel are null until then. Every change (add, insert, remove,
 * update, clear) goes through runOnEdt, which runs it on the event thread while holding the
 * tableModel monitor, and the read methods lock the same monitor. Row numbers taken from the table
 * are view indices and are converted to model indices through the row sorter. A clear action and
 * two CSV export actions are exposed for use by menus or toolbars.
 */
package sse.ngts.common.plugin.view.ui.swing.table;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import sse.ngts.common.core.model.Model;
import sse.ngts.common.plugin.view.ui.swing.pane.JEzPanel;
import sse.ngts.common.plugin.view.ui.swing.popupmenu.JEzPopupMenu;

/**
 * 以模型对象为行的表格面板。子类给出列编码、列名、列宽，构造后调用initTable()。
 * 行的增删改可在任何线程调用，在事件线程上执行（不在事件线程时排队执行）。
 */
public abstract class AbstractModelTablePanel<T extends Model> extends JEzPanel {
	private static final long serialVersionUID = 1195383059806707932L;
	private static final Logger log = Logger.getLogger(AbstractModelTablePanel.class);

	/**
	 * Null until initTable runs.
	 */
	protected JScrollPane scrollpane;
	private JEzTable table;
	private ModelTableModel<T> tableModel;

	private final Action clearAction = new ClearAction();
	/**
	 * true exports only the selected rows; false exports every row the table currently shows.
	 */
	private final Action exportSelectedDataAction = new ExportAction("导出选中数据", true);
	private final Action exportCurrentPageDataAction = new ExportAction("导出当前页数据", false);

	/** 列编码，即模型的字段名 */
	protected abstract String[] getColumnsCodes();

	/** 列名 */
	protected abstract String[] getColumnsNames();

	/** 列宽 */
	protected abstract int[] getColumnWidths();

	/**
	 * The default lets a dragged column take its space from the columns after it; the value is
	 * read once, in initTable.
	 */
	protected int getTableAutoResizeMode() {
		return JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS;
	}

	/**
	 * Starts from an empty list; getColumnName looks up names by the same index as the codes, so
	 * names need at least as many entries as codes.
	 */
	protected ModelTableModel<T> constructModelTableModel() {
		return new ModelTableModel<T>(new ArrayList<T>(), Arrays.asList(getColumnsNames()),
				Arrays.asList(getColumnsCodes()));
	}

	/**
	 * 每次右击时构造弹出菜单，null表示没有菜单。
	 */
	protected JEzPopupMenu constructPopupMenu() {
		return null;
	}

	/**
	 * 构造表格。
	 */
	public void initTable() {
		// The model must exist before the table, and widths are applied only after the table has
		// created its columns from that model.
		tableModel = constructModelTableModel();
		table = new JEzTable(tableModel);
		table.setRowSorting(true);
		table.setFillsViewportHeight(true);
		table.setAutoResizeMode(getTableAutoResizeMode());
		int[] widths = getColumnWidths();
		// Surplus widths or surplus columns are ignored, e.g. 3 widths for 5 columns size only the
		// first three.
		for (int i = 0; i < widths.length && i < table.getColumnCount(); i++) {
			table.getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
		}
		// Both press and release are checked because the popup trigger comes on press on some
		// platforms and on release on others.
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				showPopup(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				showPopup(e);
			}
		});

		scrollpane = new JScrollPane(table);
		setLayout(new BorderLayout());
		add(scrollpane, BorderLayout.CENTER);
	}

	private void showPopup(MouseEvent e) {
		if (!e.isPopupTrigger()) {
			return;
		}
		// A right-click on an unselected row first selects just that row, so the menu acts on the
		// clicked row; a click on a selected row keeps the current multi-selection, and a click
		// outside any row (-1) leaves the selection unchanged.
		int row = table.rowAtPoint(e.getPoint());
		if (row >= 0 && !table.isRowSelected(row)) {
			table.setRowSelectionInterval(row, row);
		}
		// The menu is built anew on each click, so it can reflect the current selection.
		JEzPopupMenu menu = constructPopupMenu();
		if (menu != null) {
			menu.show(e.getComponent(), e.getX(), e.getY());
		}
	}

	public JEzTable getTable() {
		return table;
	}

	public ModelTableModel<T> getTableModel() {
		return tableModel;
	}

	// ------------------------------------------------------------------ 读取

	/**
	 * 第一个选中行的模型，没有选中时为null。
	 */
	public T getSelectRowModel() {
		// Returns the first selected row in view order, which is the topmost one on screen.
		List<T> list = getSelectRowsModels();
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * 选中行的模型。
	 */
	public List<T> getSelectRowsModels() {
		List<T> list = new ArrayList<T>();
		synchronized (tableModel) {
			// getSelectedRows gives view indices in ascending order; getRowObjectModel takes the
			// same monitor again, which Java allows because monitors are reentrant.
			for (int row : table.getSelectedRows()) {
				list.add(getRowObjectModel(row));
			}
		}
		return list;
	}

	/**
	 * 所有行的模型（副本）。
	 */
	public List<T> getAllRowsModels() {
		synchronized (tableModel) {
			// The copy is made under the lock, so the caller can iterate it while later changes
			// run on the event thread.
			return new ArrayList<T>(tableModel.getData());
		}
	}

	/**
	 * 表格上第row行（按显示顺序）的模型，没有时为null。
	 */
	public T getRowObjectModel(int row) {
		synchronized (tableModel) {
			// View rows that are negative or past the end return null instead of throwing.
			if (row < 0 || row >= table.getRowCount()) {
				return null;
			}
			// The sorter maps the displayed row back to the model, e.g. after a descending sort,
			// view row 0 may be the model's last row.
			return tableModel.getData().get(table.convertRowIndexToModel(row));
		}
	}

	// ------------------------------------------------------------------ 修改

	/**
	 * 更新模型所在行的一个单元格。
	 */
	public void updateCell(final T model, final int column, final Object value) {
		runOnEdt(new Runnable() {
			@Override
			public void run() {
				// Any edit in progress is committed first, before the cell value is replaced.
				if (table.isEditing()) {
					table.getCellEditor().stopCellEditing();
				}
				// The row is found by reference; a model that is not in the table is ignored, and
				// column is a model column index.
				int row = tableModel.indexOf(model);
				if (row >= 0) {
					tableModel.setValueAt(value, row, column);
				}
			}
		});
	}

	public void addRow(T model) {
		addRows(Arrays.asList(model));
	}

	public void addRows(List<T> models) {
		addRows(models, true);
	}

	/**
	 * 在末尾加入多行。
	 * 
	 * @param scrollToLast 是否滚动到最后加入的一行
	 */
	public void addRows(List<T> models, final boolean scrollToLast) {
		// The list is copied on the calling thread, so later changes to the caller's list do not
		// affect the queued insert.
		final List<T> list = new ArrayList<T>(models);
		runOnEdt(new Runnable() {
			@Override
			public void run() {
				for (T model : list) {
					// Each model is appended at the current end, which keeps the order of the
					// list.
					tableModel.insert(tableModel.getRowCount(), model);
				}
				if (scrollToLast && tableModel.getRowCount() > 0) {
					// The last model row is mapped to its view position, because with sorting it
					// may be shown anywhere, and its first cell is scrolled into view.
					int row = table.convertRowIndexToView(tableModel.getRowCount() - 1);
					table.scrollRectToVisible(table.getCellRect(row, 0, true));
				}
			}
		});
	}

	/**
	 * 在模型的第index行插入。
	 */
	public void insertRow(final int index, final T model) {
		runOnEdt(new Runnable() {
			@Override
			public void run() {
				// index is a model index from 0 to the row count; when the task is queued, a bad
				// index throws on the event thread rather than in the caller.
				tableModel.insert(index, model);
			}
		});
	}

	/**
	 * 删除模型的第index行。
	 */
	public void removeRow(final int index) {
		runOnEdt(new Runnable() {
			@Override
			public void run() {
				// index is a model index, not a view row; rows after it shift up by one.
				tableModel.remove(index);
			}
		});
	}

	/**
	 * 删除这些模型所在的行。
	 */
	public void removeRow(List<T> models) {
		final List<T> list = new ArrayList<T>(models);
		runOnEdt(new Runnable() {
			@Override
			public void run() {
				// Each removal shifts the later rows, so every model is looked up again; absent or
				// repeated models are skipped.
				for (T model : list) {
					int row = tableModel.indexOf(model);
					if (row >= 0) {
						tableModel.remove(row);
					}
				}
			}
		});
	}

	public void removeAllElement() {
		runOnEdt(new Runnable() {
			@Override
			public void run() {
				tableModel.clear();
			}
		});
	}

	/**
	 * 在事件线程上执行修改，读取方以tableModel同步。
	 */
	private void runOnEdt(final Runnable r) {
		// The lock is taken inside the task on whichever thread runs it, so readers on other
		// threads wait only while a change is actually running.
		Runnable locked = new Runnable() {
			@Override
			public void run() {
				synchronized (tableModel) {
					r.run();
				}
			}
		};
		// On the event thread the change runs at once, before this call returns; otherwise it is
		// queued and the caller returns at once, so a read made straight afterwards may not see it
		// yet.
		if (SwingUtilities.isEventDispatchThread()) {
			locked.run();
		} else {
			SwingUtilities.invokeLater(locked);
		}
	}

	// ------------------------------------------------------------------ 清空、导出

	public Action getClearAction() {
		return clearAction;
	}

	public Action getExportSelectedDataAction() {
		return exportSelectedDataAction;
	}

	public Action getExportCurrentPageDataAction() {
		return exportCurrentPageDataAction;
	}

	/**
	 * 把表格上的这些行（按显示顺序的行号）写成CSV文件（UTF-8）：第一行为列名，
	 * 其后每行一条记录。
	 */
	void export(int[] rows, File file) throws IOException {
		// The file is created or truncated on opening and closed in finally, even when a write
		// fails.
		Writer w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
		try {
			List<Object> names = new ArrayList<Object>();
			// Every model column is written in model order, whatever order the user has dragged
			// the columns into on screen.
			for (int c = 0; c < tableModel.getColumnCount(); c++) {
				names.add(tableModel.getColumnName(c));
			}
			writeCsvLine(w, names);
			for (int row : rows) {
				// rows are view indices, so the CSV follows the on-screen sort order while each
				// value comes from the matching model row.
				int modelRow = table.convertRowIndexToModel(row);
				List<Object> values = new ArrayList<Object>();
				for (int c = 0; c < tableModel.getColumnCount(); c++) {
					values.add(tableModel.getValueAt(modelRow, c));
				}
				writeCsvLine(w, values);
			}
		} finally {
			w.close();
		}
	}

	private static void writeCsvLine(Writer w, List<Object> values) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.size(); i++) {
			// A null value becomes an empty field.
			String s = values.get(i) == null ? "" : String.valueOf(values.get(i));
			// A field with a comma, quote or line break is quoted and its inner quotes doubled,
			// e.g. a"b,c is written as "a""b,c".
			if (s.indexOf(',') >= 0 || s.indexOf('"') >= 0 || s.indexOf('\n') >= 0 || s.indexOf('\r') >= 0) {
				s = "\"" + s.replace("\"", "\"\"") + "\"";
			}
			sb.append(i == 0 ? "" : ",").append(s);
		}
		// Every record ends with CRLF, whatever the platform.
		w.write(sb.append("\r\n").toString());
	}

	private class ClearAction extends AbstractAction {
		private static final long serialVersionUID = -6937405000484553958L;

		public ClearAction() {
			super("清空");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			removeAllElement();
		}
	}

	private class ExportAction extends AbstractAction {
		private static final long serialVersionUID = 2946312480811306025L;
		private final boolean selectedOnly;

		public ExportAction(String name, boolean selectedOnly) {
			super(name);
			this.selectedOnly = selectedOnly;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Selected export takes getSelectedRows; the other builds 0 to rowCount-1, which is
			// every row the table shows, in view order.
			int[] rows = table.getSelectedRows();
			if (!selectedOnly) {
				rows = new int[table.getRowCount()];
				for (int i = 0; i < rows.length; i++) {
					rows[i] = i;
				}
			}
			// With nothing to export, a warning is shown and no file dialog opens.
			if (rows.length == 0) {
				JOptionPane.showMessageDialog(AbstractModelTablePanel.this, "没有可导出的数据", "提示",
						JOptionPane.WARNING_MESSAGE);
				return;
			}
			JFileChooser chooser = new JFileChooser();
			// The suggested name carries the current time to the second, in the pattern
			// export_yyyyMMddHHmmss.csv.
			chooser.setSelectedFile(new File("export_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())
					+ ".csv"));
			if (chooser.showSaveDialog(AbstractModelTablePanel.this) != JFileChooser.APPROVE_OPTION) {
				return;
			}
			File file = chooser.getSelectedFile();
			// An existing file is overwritten only after the user answers Yes.
			if (file.exists() && JOptionPane.showConfirmDialog(AbstractModelTablePanel.this, "文件已存在，是否覆盖？\n" + file,
					"确认", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
				return;
			}
			try {
				export(rows, file);
				JOptionPane.showMessageDialog(AbstractModelTablePanel.this, "已导出" + rows.length + "行到\n" + file,
						"信息", JOptionPane.INFORMATION_MESSAGE);
			} catch (IOException ex) {
				// A failure is logged with its exception and also reported to the user.
				log.error("export to " + file + " failed", ex);
				JOptionPane.showMessageDialog(AbstractModelTablePanel.this, "导出失败:" + ex.getMessage(), "错误",
						JOptionPane.ERROR_MESSAGE);
			}
		}
	}
}
