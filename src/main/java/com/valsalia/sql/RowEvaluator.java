package com.valsalia.sql;

import java.sql.SQLException;

/**
 * The current row of a table that addresses rows by row id bytes, for evaluating expressions
 * whose columns read it: addValue sets the row, and the columns get their values from it through
 * the table.
 */
public class RowEvaluator implements RowAccessor {

    private BaseTable table;

    private byte[] rowId;

    private Object row;

    public RowEvaluator(BaseTable table) {
        this.table = table;
    }

    /**
     * Makes the row with the given id, as record bytes or as the table's row object, current.
     */
    public void addValue(byte[] rowId, Object row) {
        this.rowId = rowId;
        this.row = row;
    }

    public byte[] getRowId() {
        return rowId;
    }

    /**
     * Row number of the current row in the table.
     */
    public int getIndex() {
        try {
            return rowId == null ? 0 : table.getRowIndex(rowId);
        } catch (SQLException e) {
            return 0;
        }
    }

    public boolean isRowValid() throws SQLException {
        return row != null;
    }

    public Object getColumnValue(ResultColumn column, int mode, String charset) throws SQLException {
        return table.fetchRow(row, column, mode, charset);
    }
}
