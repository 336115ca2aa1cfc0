package com.valsalia.sql;

import java.sql.SQLException;

/**
 * A row lock taken for a transaction and held until the transaction ends.
 */
public class RowLock implements TransactionResource {

    private SqlStatement statement;

    private TransactionContext owner;

    private byte[] rowId;

    /**
     * Locks the row of the statement's table for the transaction.
     */
    public RowLock(SqlStatement statement, TransactionContext owner, byte[] rowId) throws SQLException {
        // The lock is taken in the constructor with the statement's lock timeout, 0 without
        // settings; if taking it throws, no RowLock exists.
        this.statement = statement;
        this.owner = owner;
        this.rowId = rowId;
        ((BaseTable) statement.getTable()).lockRecordOwned(owner, rowId, false,
                statement.settings == null ? 0 : statement.settings.lockTimeout);
    }

    public void release() throws SQLException {
        ((BaseTable) statement.getTable()).matchesValue(owner, rowId);
    }
}
