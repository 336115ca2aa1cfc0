package com.valsalia.sql;

/**
 * A row writer that writes only the rows satisfying the condition of its request.
 */
public abstract class FilteredRowWriter extends RowWriter {

    /**
     * The request whose condition decides which rows are written.
     */
    public RowDescriptor request;
}
