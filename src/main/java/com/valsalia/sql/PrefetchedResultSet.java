/*
 * Adds an optional prefetch connection to a cached record set, whose entries supply row key bytes
 * ahead of the stored rows. While a prefetch is set and not empty, the base row count becomes its
 * capacity, and readRecord and fillBuffer copy an entry's keyBytes for the requested row number
 * into the output first. applyPendingChanges rebuilds the candidate set around prefetched entries
 * before the parent applies its own changes. attach registers the set with its handle. clearCache
 * and invalidateCache release the prefetch's pending state, drop the prefetch and register again.
 */
package com.valsalia.sql;

import com.valsalia.aggregate.Operators;
import com.valsalia.concurrent.FileOptions;
import com.valsalia.global.IntList;
import com.valsalia.sql.common.QualifiedName;

import java.sql.SQLException;

public class PrefetchedResultSet extends CachedRecordSet2 {
    private PooledConnection prefetch;

    public PrefetchedResultSet(TransactionContext context, String name, QualifiedName tableName, int type, FileOptions fileOptions) {
        super(context, name, tableName, type, fileOptions);
    }

    @Override
    public void attach(TableHandle tableHandle) {
        super.attach(tableHandle);
        ((ConnectionStatement) tableHandle).registerPrefetched(this);
    }

    protected void setPrefetch(PooledConnection prefetch) {
        this.prefetch = prefetch;
    }

    @Override
    protected int getBaseRowCount(boolean exact) throws SQLException {
        return this.prefetch == null ? super.getBaseRowCount(exact) : this.prefetch.getCapacity();
    }

    @Override
    protected boolean hasNoChanges() {
        return super.hasNoChanges() && (this.prefetch == null || this.prefetch.isEmpty());
    }

    /**
     * Keeps candidate rows within capacity that have no prefetch entry. It then copies each entry
     * whose key bytes are not locked into outBuf and adds the entry's type as a row id when
     * newExpr holds under mode 32. The set is replaced only if some candidate was dropped or some
     * entry added. For example, with capacity 10, rows [3,12] and an entry at row 3, both rows are
     * dropped, and a matching entry gives [entry.type]. The enclosing loop runs once.
     */
    @Override
    protected RowSet applyPendingChanges(RowSet rowSet, OutputBuffer outBuf, ColumnRef newExpr, int mode, String originalQuery) throws SQLException {
        if (this.prefetch != null && !this.prefetch.isEmpty()) {
            IntList unprocessedRows = new IntList(rowSet.size());
            boolean hasNoPrefetchedRows = true;
            rowSet.reset();

            while (true) {
                while (rowSet.hasNext()) {
                    int rowPos = rowSet.nextRowId();
                    if (rowPos > this.prefetch.getCapacity()) {
                        hasNoPrefetchedRows = false;
                    } else {
                        Object cacheKey = this.prefetch.entryIndex.get(rowPos);
                        if (cacheKey != null) {
                            hasNoPrefetchedRows = false;
                        } else {
                            unprocessedRows.add(rowPos);
                        }
                    }
                }

                for (int p = 0; p < this.prefetch.entries.size(); ++p) {
                    CacheKey cacheKey1 = (CacheKey) this.prefetch.entries.get(p);
                    if (!this.getHandle().isKeyLocked(cacheKey1.keyBytes, 0, cacheKey1.keyBytes.length)) {
                        this.copyRecord(outBuf, cacheKey1);
                        if (Operators.evaluateBoolean(newExpr, 32, originalQuery)) {
                            hasNoPrefetchedRows = false;
                            unprocessedRows.add(cacheKey1.type);
                        }
                    }
                }

                if (!hasNoPrefetchedRows) {
                    rowSet = new DerivedRowSet(rowSet.name, unprocessedRows, rowSet.flags);
                }
                break;
            }
        }

        return super.applyPendingChanges(rowSet, outBuf, newExpr, mode, originalQuery);
    }

    @Override
    protected void fillBuffer(int cursor, OutputBuffer outBuf) throws SQLException {
        if (this.prefetch != null && !this.prefetch.isEmpty()) {
            // Slot y stands for row cursor + y; an entry's bytes are written at offset y *
            // rowLength and its length recorded in lengths[y]. Slots without an entry are left for
            // the parent call.
            for (int y = 0; y < outBuf.filled; ++y) {
                CacheKey cacheKey = (CacheKey) this.prefetch.entryIndex.get(cursor + y);
                if (cacheKey != null) {
                    System.arraycopy(cacheKey.keyBytes, 0, outBuf.data, y * outBuf.rowLength, cacheKey.keyBytes.length);
                    outBuf.lengths[y] = cacheKey.keyBytes.length;
                }
            }
        }

        super.fillBuffer(cursor, outBuf);
    }

    @Override
    public int readRecord(int recNo, byte[] outBuf, int keySize) throws SQLException {
        // When an entry exists for recNo its bytes are copied to the start of outBuf, and keySize
        // becomes their length before the parent call.
        if (this.prefetch != null && !this.prefetch.isEmpty()) {
            CacheKey cacheKey = (CacheKey) this.prefetch.entryIndex.get(recNo);
            if (cacheKey != null) {
                keySize = cacheKey.keyBytes.length;
                System.arraycopy(cacheKey.keyBytes, 0, outBuf, 0, keySize);
            }
        }

        return super.readRecord(recNo, outBuf, keySize);
    }

    @Override
    public void clearCache() {
        super.clearCache();
        if (this.prefetch != null) {
            this.prefetch.releasePending(this);
            this.prefetch = null;

            // An SQLException from registering again is ignored, so the clear still finishes with
            // the prefetch dropped.
            try {
                this.getHandle().registerPrefetched(this);
            } catch (SQLException ignored) {
            }
        }

    }

    @Override
    public void invalidateCache() {
        super.invalidateCache();
        if (this.prefetch != null) {
            this.prefetch.releasePending(this);
            this.prefetch = null;

            try {
                this.getHandle().registerPrefetched(this);
            } catch (SQLException ignored) {
            }
        }

    }
}
