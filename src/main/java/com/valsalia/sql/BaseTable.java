/*
 * Provides the shared machinery for a table whose row storage is left to subclasses: row-level
 * locks, fetching rows into pooled buffers, index-based row-set queries with caching, and lock
 * reports. Locks live in cache2, keyed by row id, and the entry under Constants.HEADER_ROWID
 * stands for the table header. lockRecordOwned and waitForLock poll cache2 in 5 ms steps, while
 * matchesValue, discard and closeAll release its entries. openRecord and resolveValue walk a
 * RowSet and pull each row into a FetchBuffer through lockRecord, which calls the subclass's
 * fetchRowPosition. releaseCachedRows moves registered statements onto a shared FetchBufferPool,
 * and notifyUpdate and notifyDelete then tell that pool about row changes.
 */
package com.valsalia.sql;

import com.valsalia.aggregate.BinaryOperation;
import com.valsalia.aggregate.Operators;
import com.valsalia.concurrent.FileOptions;
import com.valsalia.concurrent.RegionLock;
import com.valsalia.global.ArrayUtil;
import com.valsalia.global.Constants;
import com.valsalia.global.ObjectHashTable;
import com.valsalia.global.LinkedObjectList;
import com.valsalia.global.ObjectArrayList;
import com.valsalia.global.SQLState;
import com.valsalia.global.SqlValueConverter;
import com.valsalia.paradox.ByteArrayList;
import com.valsalia.sql.common.ArrayResultSet;
import com.valsalia.sql.common.AbstractColumn;
import com.valsalia.sql.common.SqlIdentifier;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public abstract class BaseTable extends TableHandle {
    /**
     * Held locks, mapping a row id to its RegionLock. matchesValue, closeAll and fillRows hold its
     * monitor while they change it or copy it out as a whole.
     */
    private ObjectHashTable cache2 = new ObjectHashTable(100);
    /**
     * Statements tracked by addListener and removeListener. releaseCachedRows moves every one
     * except the releasing owner onto a shared FetchBufferPool.
     */
    private LinkedObjectList listeners = new LinkedObjectList();
    /**
     * FetchBufferPools created by releaseCachedRows. notifyUpdate and notifyDelete forward row
     * changes to each of them.
     */
    private ObjectArrayList observers = new ObjectArrayList();
    /**
     * Idle FetchBuffers, at most one per key built from row count, column count and flags.
     * acquireBuffer takes a buffer out of the pool, so two callers never get the same pooled
     * buffer.
     */
    private ObjectHashTable pool = new ObjectHashTable();

    protected abstract byte[] readRecord(byte[] paramArrayOfByte, int paramInt)
            throws SQLException;

    /**
     * Empties the buffer, then has fetchRowPosition read up to nRows rows from rowid into it.
     * Returns true when at least one row came back. A NullPointerException during the read is
     * reported as access to a closed table.
     */
    protected boolean lockRecord(final TransactionContext session, final byte[] rowid, final FetchBuffer buffer, final int nRows,
            final int offset) throws SQLException {
        boolean bool = false;
        try {
            // Resetting cursor and filled before the read means a read that throws leaves an empty
            // buffer rather than stale rows.
            buffer.cursor = 0;
            buffer.filled = 0;
            buffer.clearRange(0, nRows);
            buffer.filled = fetchRowPosition(session, rowid, nRows, buffer.rowIds, buffer,
                    offset);
            bool = buffer.filled > 0;
        } catch (final NullPointerException e1) {
            throw SQLState.SQLException(
                    "Maybe you are trying to access a closed table " + getTableName(),
                    393216);
        }
        return bool;
    }

    /**
     * Default flags value. It goes into the pool key in acquireBuffer and into every new
     * FetchBuffer, so a subclass that overrides it gets buffers pooled apart from other flag
     * values.
     */
    protected int getFlags2() {
        return 0;
    }

    /**
     * Reads up to nRows rows from the row rowid on, in table order: their row ids into rowIds and
     * the rows into the buffer; the number read is returned, 0 at either end of the table.
     */
    protected abstract int fetchRowPosition(TransactionContext paramSession,
            byte[] paramArrayOfByte, int paramInt1, byte[][] paramArrayOfByte2,
            FetchBuffer paramFetchBuffer, int paramInt2)
            throws SQLException;

    protected abstract byte[] updateRecord(SqlStatement paramXBaseResultSet,
            byte[] recno, FetchBuffer buffer,
            int[] cols, Object[] paramArrayOfObject1, Object[] paramArrayOfObject2,
            int[] paramArrayOfInt2, boolean paramBoolean, FileOptions options,
            String pageName)
            throws SQLException;

    protected abstract boolean deleteRecord(SqlStatement paramXBaseResultSet,
            byte[] rowid, boolean isFirstDeleted, FileOptions options,
            String pageName)
            throws SQLException;

    /**
     * Fails when the table has been closed.
     */
    protected void checkCursor() throws SQLException {
        checkOpen();
    }

    /**
     * Sets up the index map of the table, which index lookups go through.
     */
    protected abstract void prepareIndexes(boolean withoutQuery, FileOptions options) throws SQLException;

    /**
     * Moves the table to the given access mode; returns whether it changed.
     */
    public abstract boolean setAccessMode(int mode) throws SQLException;

    @Override
    public boolean isPageLocked(int mode) throws SQLException {
        // The answer is whether setAccessMode changed the mode.
        return setAccessMode(mode);
    }

    @Override
    public void close() throws SQLException {
        // Goes through closeAll, so closing also releases every lock held in cache2.
        closeAll();
    }

    protected static boolean isNull(final Object v) {
        return v == null;
    }

    protected BaseTable(final String dbfname, final String fileName, final int offset,
            final int nFields, final int nRows, final int t1, final int t2)
            throws SQLException {
        super(dbfname, fileName, offset, nFields, nRows, t1, t2);
    }

    protected abstract RegionLock acquireLock(Object session, byte[] paramArrayOfByte,
            boolean paramBoolean, int timeout)
            throws SQLException;

    /**
     * A row counts as locked when it has its own entry or when the header entry exists, whoever
     * owns either one.
     */
    protected boolean isLocked(final byte[] rowid) throws SQLException {
        return (this.cache2.get(rowid) != null)
                || (this.cache2.get(Constants.HEADER_ROWID) != null);
    }

    /**
     * Returns null when session already owns the row's lock or the header lock, either directly or
     * through a BaseConnection whose session field is session; a null means nothing new was taken.
     * If the row has no entry, the method first waits for a header lock held by another owner,
     * polling every 5 ms. With a timeout of 10 it sleeps at totals 0, 5 and 10, then throws at 15.
     * A row entry owned by someone else goes straight to acquireLock, and the new lock is stored
     * in cache2 and returned.
     */
    protected RegionLock lockRecordOwned(final Object session, final byte[] rowid,
            final boolean shared, int timeout) throws SQLException {
        try {
            RegionLock rlock0 = (RegionLock) this.cache2.get(rowid);
            if (rlock0 != null) {
                if ((rlock0.getOwner() == session)
                        || ((rlock0.getOwner() instanceof BaseConnection)
                        && (((BaseConnection) rlock0.getOwner()).session == session)))
                    return null;
            } else
                for (int total = 0; (rlock0 = (RegionLock) this.cache2
                        .get(Constants.HEADER_ROWID)) != null; ) {
                    if ((rlock0.getOwner() == session)
                            || ((rlock0.getOwner() instanceof BaseConnection)
                            && (((BaseConnection) rlock0.getOwner()).session == session)))
                        return null;
                    if (total > timeout)
                        throw SQLState.SQLException("Table " + getTableName()
                                + " has been locked by another process", 721152);
                    total += 5;
                    try {
                        Thread.sleep(5L);
                    } catch (InterruptedException localInterruptedException) {
                    }
                }
            // acquireLock gets the full timeout; time spent in the header wait above is not taken
            // off it.
            final RegionLock rlock = acquireLock(session, rowid, shared, timeout);
            this.cache2.put(ArrayUtil.cloneBytes(rowid), rlock);
            return rlock;
        } catch (final SQLException e1) {
        }
        // Any SQLException from the header wait or from acquireLock ends up here as one
        // lock-conflict error. The message says "Table header" only when rowid is the very
        // Constants.HEADER_ROWID array, because == compares references.
        throw SQLState.SQLException((rowid == Constants.HEADER_ROWID ? "Table header " : new StringBuilder(
                "Rowid ").append(SqlValueConverter.toStringValue(rowid, null)).toString())
                + " in " + getTableName()
                + " has been locked by another process", 721152);
    }

    /**
     * Returns false when the session already owns the row or header lock, or once the lock clears.
     * Returns true if the row is still locked when the timeout runs out. The timeout drops by 5
     * for each 5 ms sleep: for 12, the loop sleeps at 12, 7 and 2, then sees -3 and returns true
     * if the row is still locked. A timeout of 0 or less returns true at once on a locked row.
     */
    protected boolean waitForLock(final TransactionContext session, final byte[] rowid,
            int timeout) throws SQLException {
        RegionLock rlock0 = (RegionLock) this.cache2.get(rowid);
        if (rlock0 != null) {
            if ((rlock0.getOwner() == session)
                    || ((rlock0.getOwner() instanceof BaseConnection)
                    && (((BaseConnection) rlock0.getOwner()).session == session)))
                return false;
        } else {
            rlock0 = (RegionLock) this.cache2.get(Constants.HEADER_ROWID);
            if ((rlock0 != null)
                    && ((rlock0.getOwner() == session)
                    || ((rlock0.getOwner() instanceof BaseConnection)
                    && (((BaseConnection) rlock0.getOwner()).session == session))))
                return false;
        }
        while (isLocked(rowid)) {
            if (timeout <= 0)
                return true;
            timeout -= 5;
            try {
                Thread.sleep(5L);
            } catch (final InterruptedException localInterruptedException1) {
            }
        }
        return false;
    }

    /**
     * Does nothing for a null lock, so callers can pass on the null that lockRecordOwned returns
     * for a row they already own. Otherwise the entry is removed before the lock itself is
     * released.
     */
    protected void releaseLock(final byte[] b, final RegionLock lock)
            throws SQLException {
        if (lock != null) {
            this.cache2.remove(b);
            RegionLock.release(lock);
        }
    }

    /**
     * Releases the lock on row b only if reader1 owns it, directly or as a BaseConnection's
     * session. A lock owned by anyone else is put back before the monitor is left. Returns false
     * only when the release throws; a missing lock or someone else's lock still gives true.
     */
    @Override
    protected boolean matchesValue(final Object reader1, final byte[] b) {
        RegionLock rlock = null;
        synchronized (this.cache2) {
            rlock = (RegionLock) this.cache2.remove(b);
            if ((rlock != null) && (rlock.getOwner() != reader1)
                    && ((!(rlock.getOwner() instanceof BaseConnection))
                    || (((BaseConnection) rlock.getOwner()).session != reader1))) {
                this.cache2.put(ArrayUtil.cloneBytes(b), rlock);
                rlock = null;
            }
        }
        try {
            if (rlock != null)
                RegionLock.release(rlock);
        } catch (final SQLException localSQLException) {
            return false;
        }
        return true;
    }

    @Override
    protected void applyRecordChange(final SqlStatement obj) {
        // Frees every lock held by the statement's owner. Then it stops tracking the statement as
        // a listener, so releaseCachedRows no longer hands it a buffer pool.
        discard(obj.owner);
        if ((obj instanceof ReleasableRef))
            removeListener((ReleasableRef) obj);
    }

    /**
     * Releases each lock whose owner is reader itself; unlike the other ownership checks, it does
     * not match a BaseConnection by its session. The keys are copied first because releaseLock
     * removes entries while the loop runs. Release failures are ignored, so one failing lock does
     * not stop the rest.
     */
    @Override
    protected void discard(final Object reader) {
        if (this.cache2.size() > 0) {
            final Object[] keys = this.cache2.keys();
            for (int i = 0; i < keys.length; i++) {
                final RegionLock lock = (RegionLock) this.cache2.get(keys[i]);
                if ((lock != null) && (lock.getOwner() == reader)) {
                    try {
                        releaseLock((byte[]) keys[i], lock);
                    } catch (final SQLException ex) {
                    }
                }
            }
        }
    }

    @Override
    public boolean isReleasable() {
        // A table that still holds any lock is never releasable, whatever the base class says.
        return (super.isReleasable()) && (this.cache2.size() == 0);
    }

    /**
     * Closes the base table first, then empties cache2 under its monitor and releases the removed
     * locks outside it. Release failures are ignored, so every lock gets its attempt.
     */
    public void closeAll() throws SQLException {
        super.close();
        if (this.cache2.size() > 0) {
            Object[] locks;
            synchronized (this.cache2) {
                locks = this.cache2.values();
                this.cache2.clear();
            }
            for (int i = 0; i < locks.length; i++)
                try {
                    RegionLock.release((RegionLock) locks[i]);
                } catch (final SQLException localSQLException2) {
                }
        }
    }

    protected abstract boolean isRowLocked(byte[] paramArrayOfByte);

    protected abstract boolean isRowDeleted(byte[] paramArrayOfByte);

    protected abstract byte[] getNextRowId();

    protected abstract byte[] getFirstRowId();

    protected abstract int getRowIndex(byte[] recno)
            throws SQLException;

    protected abstract int getRowOffset(byte[] recno);

    protected abstract byte[] getRowAt(int paramInt);

    /**
     * Appends one LockInfo per held lock to rowIds, carrying the owner, this table, the row id,
     * its row index and describeLock(). Nothing is added when the table is closed or holds no
     * locks. The loop pairs keys[i] with values[i], which is why both arrays are read in one
     * synchronized block.
     */
    @Override
    public void fillRows(final Vector rowIds) throws SQLException {
        if ((!isClosed()) && (this.cache2.size() > 0)) {
            Object[] keys;
            Object[] values;
            synchronized (this.cache2) {
                keys = this.cache2.keys();
                values = this.cache2.values();
            }
            for (int i = 0; i < keys.length; i++) {
                final byte[] b = (byte[]) keys[i];
                rowIds.addElement(new LockInfo(((RegionLock) values[i])
                        .getOwner(), this, b, getRowIndex(b), describeLock()));
            }
        }
    }

    /**
     * Builds a lock report from LockInfo rows. Column 0 is the record number, columns 1 to n are
     * the table's n columns, and two STATUS columns follow: the first holds getStatus() and the
     * second the LockInfo itself. A 4-column table therefore gives 7 columns. Each row is fetched
     * again into a one-row buffer, and if that fetch returns 0 rows the table columns stay null.
     */
    @Override
    protected ResultSet buildResultSet(final Vector rows, final String encoding)
            throws SQLException {
        final SqlIdentifier[] cols = new SqlIdentifier[getColumnCount() + 3];
        cols[0] = new SqlIdentifier(null, 0, "RECORD NUMBER", 4, 1, 8,
                0, 0, encoding);
        for (int i = 0; i < getColumnCount(); i++) {
            cols[(1 + i)] = ResultColumn.fromValue(getColumnInfo(i), encoding);
        }
        cols[(getColumnCount() + 1)] = new SqlIdentifier(null, 0,
                "STATUS", 12, 1, 40, 0, 0, encoding);
        cols[(getColumnCount() + 2)] = new SqlIdentifier(null, 0,
                "STATUS", 2000, 1, 40, 0, 0, encoding);
        final ObjectArrayList result = new ObjectArrayList(rows.size());
        if (rows.size() > 0) {
            FetchBuffer fb = acquireBuffer(1);
            for (int i = 0; i < rows.size(); i++) {
                final LockInfo oi = (LockInfo) rows.elementAt(i);
                final Object[] v = new Object[cols.length];
                v[0] = SqlValueConverter.toChar(oi.recordNumber);
                if (fetchRowPosition(null, oi.rowId, 1, null, fb, 0) > 0)
                    for (int j = 0; j < getColumnCount(); j++) {
                        v[(1 + j)] = fetchRow(fb, cols[(1 + j)], 32,
                                encoding);
                    }
                v[(getColumnCount() + 1)] = oi.getStatus();
                v[(getColumnCount() + 2)] = oi;
                result.add(v);
            }
        }
        return new ArrayResultSet(cols, result, encoding);
    }

    protected abstract Condition openCursor(final int i2, ColumnRef c7, String c6) throws SQLException;

    protected abstract boolean isConditionUsable(final int i3, Condition ix, String d1) throws SQLException;

    protected abstract RowSet createRowSet(final int i3, ColumnRef c7, Condition ix, String d1, int i4, String d17) throws SQLException;

    /**
     * Resolves ref to a row set through the index map. The index id comes from rowSet by
     * ref.indexKey, and a negative id raises an error. The condition is reused from ref.cursor
     * when it is already a Condition; otherwise it is opened. Unless ref.uncached is set, a cached
     * row set for the same key is returned before any work. A usable condition yields
     * createRowSet's result, filtered when ref.filterRows is set; otherwise the result comes from
     * DerivedRowSet.create(key).
     */
    @Override
    protected RowSet openRecord(final RowBuffer buffer, final ColumnRef ref,
            final int buffTowrite, final FileOptions options,
            final String encoding, final boolean isIdentifyType)
            throws SQLException {
        RowSet rs = null;
        prepareIndexes(true, options);
        int id = this.rowSet.get(ref.indexKey);
        if (id < 0)
            throw SQLState.SQLException(
                    "Inner error on query with index expression", 393216);
        Condition cr;
        if ((ref.cursor instanceof Condition)) {
            cr = (Condition) ref.cursor;
        } else
            cr = openCursor(id, ref, encoding);
        final String key = ColumnRef.cacheKey(ref, cr).toString();
        if (!ref.uncached) {
            rs = findCached(key, ref.uncached);
            if (rs != null)
                return rs;
        }
        try {
            if (isConditionUsable(id, cr, encoding)) {
                rs = createRowSet(id, ref, cr, key,
                        buffTowrite, encoding);
                // Filtering fetches each candidate row into the caller's buffer one at a time. It
                // keeps the row id only when the fetch succeeds, the first cell is not null and
                // the predicate holds. The kept ids replace rs as a ListRowSet with the same
                // flags.
                if (ref.filterRows) {
                    final ByteArrayList list = new ByteArrayList(200); // 匹配上的记录
                    final FetchBuffer fb = (FetchBuffer) buffer;
                    rs.reset();
                    while (rs.next()) {
                        if ((lockRecord(null, rs.current(), fb, 1,
                                options.lockTimeout))
                                && (!isNull(fb.cells[0]))
                                && (Operators.evaluateBoolean(ref,
                                buffTowrite, encoding))) {
                            list.add(rs.current());
                        }
                    }
                    rs = new ListRowSet(key, list,
                            rs.flags);
                }
            } else
                rs = DerivedRowSet.create(key);
        } finally {
            // This sits in finally, so the entry is written even when building or filtering
            // throws, with rs holding whatever was assigned by then.
            if (!ref.uncached)
                cacheEntry(key, rs);
        }
        return rs;
    }

    protected abstract Object fetchRow(Object paramObject1, AbstractColumn paramb, int paramInt, String paramString)
            throws SQLException;

    /**
     * Returns a ByteArrayList of the ids of rows in records that can be fetched into where and for
     * which update evaluates true. records is reset first, so the whole set is scanned from its
     * start. Unlike the filter in openRecord, a null first cell does not exclude a row.
     */
    @Override
    public Object resolveValue(final RowBuffer where, final RowSet records,
            final BinaryOperation update, final int buffToWrite, final FileOptions options,
            final String encoding) throws SQLException {
        final ByteArrayList list = new ByteArrayList(200);
        records.reset();
        FetchBuffer fb = (FetchBuffer) where;
        while (records.next()) {
            if ((lockRecord(null, records.current(), fb, 1,
                    options.lockTimeout))
                    && (Operators.evaluateBoolean(update, buffToWrite,
                    encoding)))
                list.add(records.current());
        }
        return list;
    }

    protected abstract byte[] insertRecord(SqlStatement paramXBaseResultSet,
            int[] paramArrayOfInt,
            Object[] paramArrayOfObject1,
            Object[] paramArrayOfObject2,
            FileOptions options,
            String encoding)
            throws SQLException;

    public abstract boolean tryLockTable(RecordOperation cl)
            throws SQLException;

    public abstract void unlockTable(RecordOperation cl)
            throws SQLException;

    public abstract void rollbackOperation(RecordOperation cl, boolean paramBoolean)
            throws SQLException;

    /**
     * After the base release, nothing more happens when no statement is registered or the only one
     * is owner. Otherwise one new FetchBufferPool is registered as an observer, and every other
     * listener is moved onto it and dropped from the list. owner is removed and added back, so it
     * ends up as the only listener.
     */
    @Override
    protected void releaseCachedRows(final SqlStatement owner)
            throws SQLException {
        super.releaseCachedRows(owner);
        if ((this.listeners.size() == 0)
                || ((this.listeners.size() <= 1)
                && ((this.listeners.size() != 1) || (this.listeners
                .get(0) == owner))))
            return;
        final FetchBufferPool fbp = new FetchBufferPool(this);
        if (this.listeners.size() > 0) {
            addObserver(fbp);
            synchronized (this.listeners) {
                // The loop runs from the end, so the owner re-added at the tail is never visited
                // again.
                for (int i = this.listeners.size() - 1; i >= 0; i--) {
                    final ReleasableRef ref = (ReleasableRef) this.listeners
                            .removeAt(i);
                    if (ref == owner)
                        this.listeners.add(ref);
                    else {
                        ref.setBufferPool(fbp);
                        fbp.registerRef(ref);
                    }
                }
            }
        }
    }

    protected void addListener(final ReleasableRef ref) {
        synchronized (this.listeners) {
            this.listeners.add(ref);
        }
    }

    protected void removeListener(final ReleasableRef ref) {
        synchronized (this.listeners) {
            this.listeners.remove(ref);
        }
    }

    private void addObserver(final FetchBufferPool fbp) {
        synchronized (this.observers) {
            this.observers.add(fbp);
        }
    }

    protected void removeObserver(final FetchBufferPool fbp) {
        synchronized (this.observers) {
            this.observers.remove(fbp);
        }
    }

    /**
     * Tells every observer pool that row src now has id target. One KeyedEntry is shared by all of
     * them, and the size check only skips the work when no pool exists.
     */
    protected void notifyUpdate(final byte[] src, final byte[] target) {
        if (this.observers.size() > 0) {
            final KeyedEntry fe = new KeyedEntry(src, target, null);
            synchronized (this.observers) {
                for (int i = 0; i < this.observers.size(); i++)
                    ((FetchBufferPool) this.observers.get(i)).onUpdate(fe);
            }
        }
    }

    /**
     * Tells every observer pool that row src has been deleted.
     */
    protected void notifyDelete(final byte[] src) {
        if (this.observers.size() > 0)
            synchronized (this.observers) {
                for (int i = 0; i < this.observers.size(); i++)
                    ((FetchBufferPool) this.observers.get(i)).onDelete(src);
            }
    }

    protected abstract int getDefaultBufferSize();

    /**
     * Hands out an idle pooled buffer of the same shape if there is one, or else a new one;
     * maxrows of 0 or less means getDefaultBufferSize(). The key is three chars: row count, column
     * count and flags. A 1-row buffer for a 5-column table with flags 0 gets key chars 1, 5 and 0.
     * A reused buffer has filled and modified reset, but its cells are not cleared.
     */
    public FetchBuffer acquireBuffer(int maxrows) {
        if (maxrows <= 0)
            maxrows = getDefaultBufferSize();
        FetchBuffer buffer = null;
        final StringBuffer sb = new StringBuffer(3);
        sb.append((char) maxrows).append((char) getColumnCount())
                .append((char) getFlags2());
        final String key = sb.toString();
        synchronized (this.pool) {
            buffer = (FetchBuffer) this.pool.remove(key);
            if (buffer == null)
                buffer = new FetchBuffer(maxrows, getColumnCount(),
                        getFlags2());
            else {
                buffer.filled = 0;
                buffer.modified = false;
            }
        }
        return buffer;
    }

    /**
     * Puts a buffer back under the same three-char key that acquireBuffer builds, after clearing
     * its warnings. The pool holds one buffer per key, so a second buffer of the same shape
     * replaces the first. Once more than 50 keys exist, the whole pool is emptied before the put.
     * The buffer must be a FetchBuffer, or the cast throws.
     */
    protected void releaseBuffer(final RowBuffer buffer) {
        if (buffer != null) {
            buffer.clearWarnings();
            final StringBuffer sb = new StringBuffer(3);
            sb.append((char) buffer.rows).append((char) buffer.columns)
                    .append((char) ((FetchBuffer) buffer).flags);
            final String key = sb.toString();
            synchronized (this.pool) {
                if (this.pool.size() > 50)
                    this.pool.clear();
                this.pool.put(key, buffer);
            }
        }
    }
}
