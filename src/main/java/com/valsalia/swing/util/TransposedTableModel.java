/*
 * Shows a DefaultTableModel turned on its side: each source row becomes a column and each source
 * column a row, read from the source on every call. mode selects the headers: 0 numbers them, 1
 * uses the source's first column as column names and drops it from the rows, and 2 takes them from
 * a given array.
 */
package com.valsalia.swing.util;

import javax.swing.table.DefaultTableModel;

public class TransposedTableModel extends DefaultTableModel {
	private int mode = 0;
	private String[] headers = null;

	private DefaultTableModel source = null;
	private void setSource(DefaultTableModel source){
		this.source = source;
	}
	public TransposedTableModel(DefaultTableModel source){
		setSource(source);
	}
	public TransposedTableModel(DefaultTableModel source, boolean firstColumAsHeader){
		this(source);
		if (firstColumAsHeader) mode = 1;
	}	
	public TransposedTableModel(DefaultTableModel source, String[] headers){
		this(source);
		if (headers != null){mode = 2; this.headers = headers;}
	}

	public int getRowCount() {
		if (source == null) return 0;
		// In mode 1 the first source column holds the headers, so it is not counted as a row.
		if (mode == 1) return source.getColumnCount()-1;
		else return source.getColumnCount();
	}

	public int getColumnCount() {
		return source == null ? 0 : source.getRowCount();
	}

	public Object getValueAt(int row, int column) {
		int offset = 0;
		if (mode == 1) offset = 1;		
		// In mode 1, view cell (0, 2) reads source row 2, column 1, because source column 0 holds
		// the headers.
		return source.getValueAt(column, row+offset);
	}

	public String getColumnName(int column) {
		if (mode == 1){
			Object value = source.getValueAt(column, 0);
			// A null header cell for column 2 is shown as "Column 3(null)".
			return value != null ? value.toString() : "Column " + (column+1) + "(null)";
		} else if (mode == 2){
			// When the array is shorter than the column count, the remaining columns fall back to
			// numbered names.
			return headers.length > column ? headers[column] : "Column " + (column+1);
		} else return "Column " + (column+1);
	}
}
