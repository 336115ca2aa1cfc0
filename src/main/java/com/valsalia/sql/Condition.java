package com.valsalia.sql;

/**
 * A search condition on an index: the key columns it tests, by their position in the index, and
 * the values they are compared with. Tables open one for a ColumnRef to look its rows up.
 */
public abstract class Condition {

    public int[] columns;

    public Object[] values;

    protected Condition(int[] columns, Object[] values) {
        // The arrays are held as given.
        this.columns = columns;
        this.values = values;
    }
}
