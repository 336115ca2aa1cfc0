package com.valsalia.sql;

import com.valsalia.concurrent.FileOptions;
import com.valsalia.sql.common.QualifiedName;

import java.sql.SQLException;

/**
 * The statement of BaseConnection.newSelectCursor for REPEATABLE_READ and SERIALIZABLE. It
 * listens on its table: when another statement of the table changes rows, the table hands the
 * listeners a FetchBufferPool, which keeps the rows as they were before the change, and this
 * statement reads those rows from the pool instead of the changed ones.
 */
public class ReleasableRef extends PendingChangesTable {

    private FetchBufferPool bufferPool;

    public ReleasableRef(TransactionContext context, String alias, QualifiedName name, int mode, FileOptions settings) {
        super(context, alias, name, mode, settings);
    }

    @Override
    public void setTable(TableHandle table) {
        super.setTable(table);
        // Only a BaseTable is listened on.
        if (table instanceof BaseTable) {
            ((BaseTable) table).addListener(this);
        }
    }

    protected void setBufferPool(FetchBufferPool pool) {
        this.bufferPool = pool;
    }

    /**
     * The record of the row as this statement first saw it: a row changed or deleted by another
     * statement since then is read from the pool.
     */
    @Override
    public byte[] getRecordData(byte[] key, byte[] record) throws SQLException {
        if (bufferPool != null) {
            // The pool's index is looked up by key bytes here, but by row id in seekKey.
            KeyedEntry kept = (KeyedEntry) bufferPool.index.get(key);
            if (kept != null) {
                // The old record replaces the one read before the base class sees it.
                record = kept.oldData;
            }
        }
        return super.getRecordData(key, record);
    }

    /**
     * Rows changed by others after the statement started are kept as they were; a row deleted
     * by others is still seen.
     */
    @Override
    protected boolean seekKey(byte[] key, FetchBuffer window, int maxRecords) throws SQLException {
        boolean found = super.seekKey(key, window, maxRecords);
        // An idle pool is not looked into.
        if (bufferPool != null && !bufferPool.isIdle()) {
            for (int i = 0; i < window.filled; i++) {
                KeyedEntry kept = (KeyedEntry) bufferPool.index.get(window.rowIds[i]);
                if (kept != null) {
                    // Row i of the window gets back its record as it was before the other
                    // statement's change.
                    window.setRow(i, kept.oldData);
                }
            }
        }
        // found is what the base search gave; swapping in old records does not change it.
        return found;
    }

    /**
     * Leaves the pool, and the table's listeners, with the last use.
     */
    @Override
    public void close(int cause) throws SQLException {
        // While other uses remain, the pool is kept, and only the last close leaves it. Setting it
        // to null keeps a later close from releasing it again.
        if (getUseCount() <= 1) {
            if (bufferPool != null) {
                bufferPool.release(this);
                bufferPool = null;
            }
        }
        super.close(cause);
    }
}
