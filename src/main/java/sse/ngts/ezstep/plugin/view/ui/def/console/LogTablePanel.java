/*
 * A log table on top of AbstractModelTablePanel: it overrides the hooks that supply column codes,
 * names, widths and resize mode, and supplies the row model, cell renderer and popup menu. Rows
 * are inserted at the top and trimmed at the configured limit, so the table reads newest first.
 * Sorting is switched off, so rows keep their insertion order. The renderer highlights recent rows
 * and colours the two error types.
 */
package sse.ngts.ezstep.plugin.view.ui.def.console;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import sse.ngts.common.core.util.CommonUtil;
import sse.ngts.common.core.util.TimeUtils;
import sse.ngts.common.plugin.view.ui.swing.popupmenu.JEzPopupMenu;
import sse.ngts.common.plugin.view.ui.swing.table.AbstractModelTablePanel;
import sse.ngts.common.plugin.view.ui.swing.table.ModelTableModel;
import sse.ngts.ezstep.core.config.EzStepConfig;
import sse.ngts.ezstep.core.model.LogObject;

/**
 * 显示系统日志事件用的表格。
 * 
 */
public class LogTablePanel extends AbstractModelTablePanel<LogObject> {

	/** serial version id */
	private static final long serialVersionUID = -2795885082477787361L;

	/** 表格列名代码 */
	private String[] colCodes = { "time", "traderId", "memberId", "errorCode", "message" };

	/** 表格列名 */
	private String[] colNames = { "时间", "交易员代码", "PBU", "代码", "描述" };

	/** 表格各列宽度 */
	private int[] columnWidths = { 60, 80, 60, 60, 520 };

	/**
	 * 默认构造函数
	 */
	public LogTablePanel() {
		this.init();
	}

	/**
	 * 初始化
	 */
	private void init() {
		this.initTable();

		// initTable runs first so that this loop sees the table's columns. Each column gets its
		// own renderer instance.
		for (int i = 0; i < this.getTable().getColumnModel().getColumnCount(); i++) {
			TableColumn tc = this.getTable().getColumnModel().getColumn(i);
			tc.setCellRenderer(new LogTableRenderer());
		}

		// With sorting off, the row index the renderer receives matches insertion order, and
		// getRowObjectModel(row) looks up by that index.
		this.getTable().setRowSorting(false);
	}

	/**
	 * 打印日志。
	 */
	public void printLog(LogObject log) {
		this.insertRow(0, log);
		// At most one row is removed per call: the last, oldest row, once the count goes past
		// getEvtShowSize.
		if (this.getTableModel().getData().size() > EzStepConfig.getInstance().getEvtShowSize())
			this.removeRow(this.getTableModel().getData().size() - 1);
	}

	@Override
	protected String[] getColumnsCodes() {
		return colCodes;
	}

	@Override
	protected String[] getColumnsNames() {
		return colNames;
	}

	@Override
	protected int[] getColumnWidths() {
		return columnWidths;
	}

	@Override
	protected int getTableAutoResizeMode() {
		return JTable.AUTO_RESIZE_LAST_COLUMN;
	}

	@Override
	protected ModelTableModel<LogObject> constructModelTableModel() {

		String[] columnNames = this.getColumnsNames();
		String[] columnCodes = this.getColumnsCodes();
		return new ModelTableModel<LogObject>(new ArrayList<LogObject>(), Arrays.asList(columnNames),
				Arrays.asList(columnCodes)) {

			/** serial version id */
			private static final long serialVersionUID = 5946014625677164488L;

			@Override
			public List<Object> convertModelToRow(LogObject model) {

				// A null model gives a null row instead of a row of empty cells.
				if (null == model)
					return null;

				Object value = null;
				List<Object> row = new ArrayList<Object>();
				for (Iterator<String> attI = this.getColumnCodes().iterator(); attI.hasNext();) {
					// Each column code is read from the model as a field name through CommonUtil.
					// Date values become HH:mm:ss text and null values become empty strings.
					value = CommonUtil.getValueByField(model, attI.next());
					if (null != value) {
						if (value instanceof Date)
							row.add(new SimpleDateFormat("HH:mm:ss").format((Date) value));
						else
							row.add(value);
					} else
						row.add("");
				}
				// The LogObject itself is appended after the visible cells, one entry past the
				// column count, so the row carries its source object.
				row.add(model);
				return row;
			}

		};
	}

	/**
	 * 表格渲染器
	 */
	private class LogTableRenderer extends DefaultTableCellRenderer {

		/** serial version id */
		private static final long serialVersionUID = -4937419132932912681L;

		// 两种字体的设置
		private Font fontPlain = this.getFont().deriveFont(Font.PLAIN);
		/**
		 * Both fonts are derived once, from the renderer's default font, when it is built.
		 */
		private Font fontBold = this.getFont().deriveFont(Font.BOLD);

		/**
		 * 构造函数
		 */
		public LogTableRenderer() {
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {

			// super sets the text and selection colours; the font is reset to plain on every call
			// because one renderer instance paints many cells.
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

			setFont(fontPlain);

			if (null == LogTablePanel.this.getRowObjectModel(row))
				return this;

			LogObject event = LogTablePanel.this.getRowObjectModel(row);

			// 未选中时，10秒内的新消息以浅黄色背景突出显示
			if (!isSelected) {
				// Otherwise the table background is restored. Without that, the shared renderer
				// would keep the yellow from an earlier cell.
				if (!TimeUtils.timeout(event.getTime().getTime(), 10000))
					this.setBackground(new java.awt.Color(255, 255, 200));
				else
					this.setBackground(table.getBackground());
			}

			if (!isSelected) {
				// HOST_ERROR is drawn bold red, LOCAL_ERROR bold blue and INFO plain black;
				// selected rows keep the selection colours.
				switch (event.getType()) {
				case HOST_ERROR:
					this.setForeground(Color.RED);
					this.setFont(fontBold);
					break;
				case LOCAL_ERROR:
					this.setForeground(Color.BLUE);
					this.setFont(fontBold);
					break;
				case INFO:
					this.setForeground(Color.BLACK);
					break;
				default:
					break;
				}
			}
			return this;
		}

	}

	@Override
	protected JEzPopupMenu constructPopupMenu() {

		// The menu offers clear, then a separator, then the two export actions: selected rows and
		// the current page.
		JEzPopupMenu menu = new JEzPopupMenu();
		menu.add(this.getClearAction());
		menu.addSeparator();
		menu.add(this.getExportSelectedDataAction());
		menu.add(this.getExportCurrentPageDataAction());
		return menu;

	}

}
