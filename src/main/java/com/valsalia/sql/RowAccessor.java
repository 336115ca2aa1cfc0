package com.valsalia.sql;

import java.sql.SQLException;

/**
 * The current row of a table, which result columns read their values from.
 */
public interface RowAccessor {

    /**
     * Row number of the current row.
     */
    public int getIndex();

    /**
     * Whether the current row can be read.
     */
    public boolean isRowValid() throws SQLException;

    /**
     * The value of the column in the current row.
     */
    public Object getColumnValue(ResultColumn column, int mode, String charset) throws SQLException;
}
