/*
 * Gathers, for an owning table, row entries captured before a change and byte keys of rows not to
 * be kept, while tracking the references that use it. The constructor takes the owner's lock and
 * keeps the int it returns as timeout. put admits an entry only if the owner reports a positive
 * row offset for its key, the key is not among the added byte keys, and the key is not yet
 * indexed, so each key is kept at most once. When release removes the last tracked reference, the
 * pool removes itself from the owner's observers.
 */
package com.valsalia.sql;

import com.valsalia.global.ObjectHashTable;
import com.valsalia.global.LinkedObjectList;
import com.valsalia.global.ObjectArrayList;

import java.sql.SQLException;

public class FetchBufferPool {
    private BaseTable owner;
    protected int timeout;
    private LinkedObjectList activeRefs = new LinkedObjectList();
    protected ObjectArrayList pending = new ObjectArrayList();
    protected ObjectHashTable index = new ObjectHashTable();
    private ObjectArrayList byteSet = new ObjectArrayList();

    public FetchBufferPool(BaseTable owner) throws SQLException {
        this.owner = owner;
        this.timeout = owner.setLock(true, 3000);
    }

    protected int getTimeout() {
        return this.timeout;
    }

    protected void registerRef(ReleasableRef ref) {
        this.activeRefs.addFirst(ref);
    }

    /**
     * Removal and the emptiness check run under one lock, so the pool is removed as an observer
     * only when the last reference leaves.
     */
    protected void release(ReleasableRef ref) {
        synchronized (this.activeRefs) {
            this.activeRefs.remove(ref);
            if (this.activeRefs.size() == 0) {
                this.owner.removeObserver(this);
            }
        }

    }

    protected boolean isIdle() {
        synchronized (this.pending) {
            return this.pending.size() == 0;
        }
    }

    protected void put(KeyedEntry keyedEntry) {
        synchronized (this.pending) {
            // The offset check, both membership checks and the two inserts run together under the
            // pending lock, which keeps pending and index holding the same keys.
            if (this.owner.getRowOffset(keyedEntry.key) > 0 && !this.containsKey(keyedEntry.key) && this.index.get(keyedEntry.key) == null) {
                this.pending.add(keyedEntry);
                this.index.put(keyedEntry.key, keyedEntry);
            }
        }
    }

    /**
     * Told by the table before a row changes: the entry keeps the row id and the row as it was.
     */
    protected void onUpdate(KeyedEntry keyedEntry) {
        put(keyedEntry);
    }

    /**
     * Told by the table about a row the registered statements must not keep.
     */
    protected void onDelete(byte[] key) {
        addKey(key);
    }

    protected void addKey(byte[] bytes) {
        synchronized (this.byteSet) {
            this.byteSet.add(bytes);
        }
    }

    protected boolean containsKey(byte[] bytes) {
        return this.byteSet.contains(bytes);
    }
}
