package com.valsalia.sql;

import java.sql.SQLException;

/**
 * An operation that must be prepared before the operations of the transaction are committed; a
 * prepared one is released when the commit ends.
 */
public interface PreparableOperation extends TransactionOperation {

    /**
     * Returns whether the operation was prepared and so has to be released.
     */
    public boolean prepare(TransactionContext context) throws SQLException;

    /**
     * Called only for an operation whose prepare returned true, once the commit ends.
     */
    public void release(TransactionContext context) throws SQLException;
}
