package com.valsalia.aggregate;

/**
 * Supplies the values that IndexedRef reads by position, such as the parameters or the current row
 * of a statement.
 */
public interface RowSource
{
    /**
     * Returns the value at position index of the parameters or the row.
     */
    public abstract Object valueAt(int index);

    public abstract void close();
}
