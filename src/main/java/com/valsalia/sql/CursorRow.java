package com.valsalia.sql;

/**
 * The values of the key columns of a row under a cursor, one array per key column.
 */
public class CursorRow {

    /**
     * Indexed first by key column, then by row.
     */
    public Object[][] values;
}
