package com.valsalia.sql;

import java.sql.SQLException;

/**
 * Where result columns take their values from: a cursor on its current row, or the parameters of
 * a statement.
 */
public interface ValueSource {

    public int getCount();

    public boolean isEmpty() throws SQLException;

    /**
     * Returns the value of one result column, reading text with the given charset.
     */
    public Object getValue(ResultColumn column, int index, String charset) throws SQLException;
}
