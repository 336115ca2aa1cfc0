/*
 * Points at one row of a ConnectionStatement by a row number and a slice of a byte array. It
 * forwards existence checks and column reads to that statement after checking that the statement
 * is still open.
 */
package com.valsalia.sql;

import com.valsalia.global.SQLState;

import java.sql.SQLException;

public class TableRow2 implements RowAccessor {
    private transient ConnectionStatement table;
    public transient int rowNumber;
    private transient byte[] rowId;
    private transient int offset;
    private transient int length;

    /**
     * Every access goes through here, so reads on a closed table fail with an SQLException that
     * names the table instead of reaching the statement.
     */
    private ConnectionStatement checkTable() throws SQLException {
        if (this.table.isClosed())
            throw SQLState.SQLException("Failed to access table " + this.table.getTableName() + " for it has been closed.", 393216);
        return this.table;
    }

    public int getRowNumber() {
        return this.rowNumber;
    }

    @Override
    public int getIndex() {
        return this.rowNumber;
    }

    public TableRow2(final ConnectionStatement table1) {
        this.table = table1;
    }

    /**
     * Keeps the array itself, so the caller must not overwrite bytes offset to offset+length-1
     * while this row is in use. getRowNumber and getIndex both return paramInt1.
     */
    public void setRowId(final int paramInt1, final byte[] rowId1, final int offset1, final int length1) {
        this.rowNumber = paramInt1;
        this.rowId = rowId1;
        this.offset = offset1;
        this.length = length1;
    }

    @Override
    public boolean isRowValid() throws SQLException {
        return checkTable().rowExists(this.rowId, this.offset, this.length);
    }

    @Override
    public Object getColumnValue(final ResultColumn col, final int index, final String encoding) throws SQLException {
        return checkTable().getValue(this.rowId, this.offset, this.length, col, index, encoding);
    }
}
