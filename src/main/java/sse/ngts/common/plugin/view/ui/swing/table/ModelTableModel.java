/*
 * Read-only table model that keeps two parallel lists: data holds the model objects, and rows
 * holds each model's column values plus the model itself as a last element beyond the visible
 * columns. Values are read from the model by field name once, when its row is built, so later
 * changes to a model are not shown unless a cell is set through setValueAt. insert, remove and
 * clear change both lists at the same index and fire the matching table event. The constructor
 * builds rows from the given list and keeps that list itself, not a copy.
 */
package sse.ngts.common.plugin.view.ui.swing.table;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import sse.ngts.common.core.model.Model;
import sse.ngts.common.core.util.CommonUtil;

/**
 * 以模型对象为行的表格模型。每行保存各列的值（按列编码从模型取得），
 * 行的最后一个元素是模型对象本身。
 */
public class ModelTableModel<T extends Model> extends AbstractTableModel {
	private static final long serialVersionUID = -5216386337452738407L;

	private final List<T> data;
	private final List<String> columnNames;
	private final List<String> columnCodes;
	private final List<List<Object>> rows = new ArrayList<List<Object>>();

	/**
	 * @param data 初始的模型对象
	 * @param columnNames 列名
	 * @param columnCodes 列编码，即模型的字段名
	 */
	public ModelTableModel(List<T> data, List<String> columnNames, List<String> columnCodes) {
		// This list is changed in place by insert, remove and clear, and getData hands out the
		// same list.
		this.data = data;
		this.columnNames = columnNames;
		this.columnCodes = columnCodes;
		for (T model : data) {
			rows.add(convertModelToRow(model));
		}
	}

	/**
	 * 模型转为一行：按列编码依次取值，最后加上模型本身。
	 */
	public List<Object> convertModelToRow(T model) {
		List<Object> row = new ArrayList<Object>();
		for (String code : columnCodes) {
			// For codes [name, price] the row is [name value, price value, model], one entry
			// longer than the column count.
			row.add(CommonUtil.getValueByField(model, code));
		}
		row.add(model);
		return row;
	}

	/**
	 * 列编码所在的列，没有时为-1。
	 */
	public int getColumnIndex(String columnCode) {
		return columnCodes.indexOf(columnCode);
	}

	public List<String> getColumnCodes() {
		return columnCodes;
	}

	/**
	 * 各行的模型对象。
	 */
	public List<T> getData() {
		return data;
	}

	@Override
	public int getRowCount() {
		return rows.size();
	}

	@Override
	public int getColumnCount() {
		return columnCodes.size();
	}

	@Override
	public String getColumnName(int column) {
		return columnNames.get(column);
	}

	@Override
	public Object getValueAt(int row, int column) {
		return rows.get(row).get(column);
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return false;
	}

	@Override
	public void setValueAt(Object value, int row, int column) {
		// Only the displayed value is replaced; the model object itself is not written.
		rows.get(row).set(column, value);
		fireTableCellUpdated(row, column);
	}

	// 以下由AbstractModelTablePanel在事件线程调用

	void insert(int index, T model) {
		data.add(index, model);
		rows.add(index, convertModelToRow(model));
		fireTableRowsInserted(index, index);
	}

	void remove(int index) {
		data.remove(index);
		rows.remove(index);
		fireTableRowsDeleted(index, index);
	}

	void clear() {
		data.clear();
		rows.clear();
		fireTableDataChanged();
	}

	/**
	 * 模型对象所在的行（按引用比较），没有时为-1。
	 */
	int indexOf(T model) {
		for (int i = 0; i < data.size(); i++) {
			// Compared with ==, so an equal but distinct object is not found.
			if (data.get(i) == model) {
				return i;
			}
		}
		return -1;
	}
}
