package com.valsalia.swing.util;

import java.util.Arrays;
import java.util.Comparator;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

/**
 * Quickly sort a TableModel. 
 */
public class SortedTableModel extends DefaultTableModel {
	private TableModel model = null;
	private int sortColumn = -1;
	private Comparator comparator = null;

	/** Used to hold value, and corresponding row who doesn't move */
	private class IndexedValue {
		Object value;
		int row;

		IndexedValue(Object value, int row) {
			this.value = value;
			this.row = row;
		}
	}// end of class IndexedValue

	/** Model row index for each view row. */
	int[] sortedRows = null;

	/**
	 * This builds the map from view rows to model rows. Before it has run, sortedRows is null.
	 */
	private void sortRows() {
		sortedRows = new int[model.getRowCount()];
		IndexedValue[] iv = new IndexedValue[model.getRowCount()];

		for (int i = 0; i < model.getRowCount(); i++)
			iv[i] = new IndexedValue(model.getValueAt(i, sortColumn), i);

		// The rows are ordered by their values: naturally, or with the caller's comparator.
		Arrays.sort(iv, (a, b) -> comparator != null ? comparator.compare(a.value, b.value)
				: a.value == null ? (b.value == null ? 0 : -1)
				: b.value == null ? 1 : ((Comparable) a.value).compareTo(b.value));

		for (int i = 0; i < sortedRows.length; i++)
			sortedRows[i] = iv[i].row;
	}

	
	public SortedTableModel(TableModel model, int sortColumn) {
		this(model, sortColumn, null);
	}

	public SortedTableModel(TableModel model, int sortColumn, Comparator com) {
		this.model = model;
		this.sortColumn = sortColumn;
		this.comparator = com;
		sortRows();
	}

	public int getRowCount() {
		return model == null ? 0 : model.getRowCount();
	}

	public int getColumnCount() {
		return model == null ? 0 : model.getColumnCount();
	}

	public Object getValueAt(int row, int column) {
		return model.getValueAt(toModelRow(row), column);
	}

	public String getColumnName(int column) {
		return model.getColumnName(column);
	}

	public boolean isCellEditable(int row, int column) {
		return model.isCellEditable(toModelRow(row), column);
	}

	public Class getColumnClass(int column) {
		return model.getColumnClass(column);
	}

	public void setValueAt(Object aValue, int row, int column) {
		model.setValueAt(aValue, toModelRow(row), column);
	}

	/**
	 * For example, sortedRows {2,0,1} shows model row 2 as the first row in the view.
	 */
	private int toModelRow(int viewRow) {
		// Rows added to or removed from the model since the last sort are sorted in first.
		if (sortedRows.length != model.getRowCount())
			sortRows();
		return sortedRows[viewRow];
	}
}// end of class SortedTableModel
