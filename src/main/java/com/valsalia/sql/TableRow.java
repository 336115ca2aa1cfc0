/*
 * A RowAccessor over one row of an OpenTable. setRow stores an index and a values array, and
 * isRowValid and getColumnValue pass that array to the table after checking that the table is
 * still open. getIndex and getRowNumber return the same stored index.
 */
package com.valsalia.sql;

import com.valsalia.global.SQLState;

import java.sql.SQLException;

public class TableRow implements RowAccessor {
	private transient OpenTable table;
	private transient int rowIndex;
	private transient Object[] rowValues;
	
	private OpenTable getOpenTable()
	throws SQLException {
		// Every table access goes through this check, so any use after the table closes throws an
		// SQLException with code 393216.
		if(table.isClosed())
			throw SQLState.SQLException("Failed to access table "
					+ table.getName() 
					+ " for it has been closed.",
					393216);
		return table;
	}

	public int getIndex() {
		return rowIndex;
	}
	public int getRowNumber() {
		return rowIndex;
	}

	public TableRow(OpenTable table) {
		this.table = table;
	}

	public void setRow(int rowIndex, Object[] rowValues) {
		// The array is stored as given; before the first setRow, rowValues is null and that null
		// is what reaches the table.
		this.rowIndex = rowIndex;
		this.rowValues = rowValues;
	}

	public boolean isRowValid()
	throws SQLException {
		return getOpenTable().containsRow(rowValues);	
	}

	public Object getColumnValue(ResultColumn column, int row, String ownerName)
	throws SQLException {
		return getOpenTable().getCell(rowValues, column, row, ownerName);
	}

}
