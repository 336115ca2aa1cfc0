package com.valsalia.sql;

import com.valsalia.global.ObjectArrayList;

import java.sql.SQLException;

/**
 * The transaction context of an Access connection. A row inserted in a transaction keeps its
 * record lock after it is written at commit time until the transaction is over, so that no other
 * transaction works on it in between; the locks are given back when the transaction commits,
 * rolls back or closes.
 */
public class AccessHandler extends TransactionContext {

    /** Pairs of the row key and the insert operation that wrote it. */
    private ObjectArrayList insertedRows = new ObjectArrayList();

    public AccessHandler(BaseConnection connection) {
        super(connection);
    }

    /**
     * Keeps the lock of an inserted row until the transaction ends.
     */
    public void putCache(byte[] key, RecordOperation operation) {
        // Rows may be added from one thread while another releases them; the list is only touched
        // under its own lock.
        synchronized (insertedRows) {
            insertedRows.add(new Object[] { key, operation });
        }
    }

    /**
     * Gives back the locks of the inserted rows; a row whose table is gone is skipped.
     */
    private void releaseInsertedRows() {
        Object[] rows;
        synchronized (insertedRows) {
            // The copy is taken and the list cleared under the lock, and the release runs outside
            // it, so putCache isn't held up. A row added meanwhile waits for the next release.
            rows = insertedRows.toArray();
            insertedRows.clear();
        }
        for (int i = 0; i < rows.length; i++) {
            Object[] row = (Object[]) rows[i];
            // A failure on one row is dropped so that the other rows are still released.
            try {
                ((RecordOperation) row[1]).getTable().matchesValue(this, (byte[]) row[0]);
            } catch (SQLException e) {
            }
        }
    }

    @Override
    protected void commit() throws SQLException {
        try {
            super.commit();
        } finally {
            // Released even when the commit fails.
            releaseInsertedRows();
        }
    }

    @Override
    protected void rollback() throws SQLException {
        try {
            super.rollback();
        } finally {
            releaseInsertedRows();
        }
    }

    @Override
    protected void closeAll() {
        try {
            super.closeAll();
        } finally {
            releaseInsertedRows();
        }
    }
}
