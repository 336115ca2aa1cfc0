package com.valsalia.sql;

import java.sql.SQLException;

/**
 * Something the transaction holds until its commit ends.
 */
public interface TransactionResource {

    /**
     * Called when the commit ends; the resource stays held until then.
     */
    public void release() throws SQLException;
}
