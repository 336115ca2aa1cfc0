package com.valsalia.sql;

import com.valsalia.concurrent.FileOptions;
import com.valsalia.engine.EvalContext;
import com.valsalia.global.IntHashtable;
import com.valsalia.global.SQLState;
import com.valsalia.sql.common.QualifiedName;

import java.sql.SQLException;

/**
 * Cursor of BaseConnection.newTableCursor without an isolation level, over a table whose records
 * are addressed by row number. Rows are read into a RowBlock window; a single row read forward is
 * also kept in a cache by its row number until it is written.
 */
public class RecordSetBase {

    /**
     * Keeps index entries for rows written in this session, so index lookups see them before they
     * are stored. A table may supply one; without it only the cursor keeps the rows.
     */
    public static abstract class RowStore {

        protected abstract void putRow(int rowId, byte[] data, int offset, int length, int mode, String charset) throws SQLException;

        protected abstract void replaceRow(int rowId, byte[] oldData, int oldOffset, int oldLength, byte[] data, int offset, int length,
                int mode, String charset) throws SQLException;

        protected abstract void deleteRow(int rowId, byte[] data, int offset, int length, int mode, String charset) throws SQLException;

        /**
         * Adds a stored row to the index again, as written at commit.
         */
        protected abstract void addRow(int rowId, byte[] data, int offset, int length) throws SQLException;

        /**
         * The row number of the row whose key the writer gives for value, or 0.
         */
        protected abstract int fetch(RowWriter writer, Object value, EvalContext context, String charset) throws SQLException;

        protected abstract void clear();
    }

    protected TransactionContext transaction;

    protected String alias;

    protected QualifiedName name;

    protected FileOptions options;

    protected EvalContext context;

    protected String defaultCollation;

    protected RowStore backingStore;

    private ConnectionStatement handle;

    /**
     * Holds rows read one at a time, keyed by row number. The whole cache is cleared when it grows
     * past the limit.
     */
    private IntHashtable rowCache = new IntHashtable();

    /**
     * -1 means not counted yet, so getRowCount asks the table.
     */
    private int rowCount = -1;

    public RecordSetBase(TransactionContext transaction, String alias, QualifiedName name, int mode, FileOptions options) {
        this.transaction = transaction;
        this.alias = alias;
        this.name = name;
        this.options = options;
        // Without options there is no default collation.
        this.defaultCollation = options == null ? null : options.encoding;
        this.context = new EvalContext(mode, defaultCollation);
    }

    public void attach(TableHandle table) {
        this.handle = (ConnectionStatement) table;
        // A new table makes the old table's count and cached rows meaningless, so both are reset.
        this.rowCount = -1;
        this.rowCache.clear();
    }

    protected ConnectionStatement getHandle() throws SQLException {
        if (handle == null) {
            throw SQLState.SQLException("Maybe you are trying to access a closed table " + getTableName(), 393216);
        }
        return handle;
    }

    public String getTableName() {
        if (handle != null) {
            return handle.getTableName();
        }
        return name == null ? null : name.getTable();
    }

    /**
     * Row count of the table; the first count is kept until exact asks for a new one.
     */
    public int getRowCount(boolean exact) throws SQLException {
        if (exact || rowCount < 0) {
            // Without options the lock timeout is 0.
            rowCount = getHandle().setLock(exact, options == null ? 0 : options.lockTimeout);
        }
        return rowCount;
    }

    /**
     * The table, as the test of which records are deleted.
     */
    protected ConnectionStatement getDeletions() throws SQLException {
        return getHandle();
    }

    protected RowWriter createWriter(RowDescriptor descriptor) throws SQLException {
        return getHandle().createWriter(descriptor);
    }

    /**
     * Rows matching all the conditions columns[columnIndexes[i]], through the table's indexes.
     */
    protected ResultRows filterResults(RowBuffer buffer, Object[] columns, int[] columnIndexes, int mode) throws SQLException {
        return getHandle().openRecordChain(buffer, columns, columnIndexes, mode, options, defaultCollation);
    }

    protected RowSet getFilteredRows(RowBuffer buffer, ColumnRef condition, int mode, boolean keep) throws SQLException {
        return getHandle().openRecord(buffer, condition, mode, options, defaultCollation, keep);
    }

    /**
     * Drops the cached copy of a row, before it is written.
     */
    protected void releaseRowId(int rowId) {
        rowCache.remove(rowId);
    }

    /**
     * Called when the transaction ends and when the cursor is reset to be reused.
     */
    public void clearCache() {
        rowCache.clear();
    }

    public void invalidateCache() {
        rowCache.clear();
    }

    protected int getRowId(RowBlock range) throws SQLException {
        return range.rowNumber;
    }

    protected void moveBeforeFirst(RowBlock range) {
        // Row numbers start at 1, so 0 is before the first row; the block is emptied.
        range.rowNumber = 0;
        range.cursor = 0;
        range.filled = 0;
    }

    protected void moveAfterLast(RowBlock range) throws SQLException {
        // One past the kept count is after the last row. The kept count may be stale, since an
        // exact count is not asked for here.
        range.rowNumber = getRowCount(false) + 1;
        range.cursor = 0;
        range.filled = 0;
    }

    /**
     * Moves offset rows; within the block only the cursor moves, otherwise the rows are read
     * again.
     */
    protected boolean moveRelative(RowBlock range, int offset) throws SQLException {
        // Stepping onto the last counted row first asks for an exact count, so rows added since
        // the count was kept are not missed. An error with code 721152 leaves the kept count as it
        // was.
        if (offset == 1 && getRowId(range) + 1 == getRowCount(false)) {
            try {
                getRowCount(true);
            } catch (SQLException e) {
                if (e.getErrorCode() != 721152) {
                    throw e;
                }
            }
        }
        int target = range.rowNumber + offset;
        // first is the row number in the block's first slot. rowNumber 12 at cursor 2 gives 10,
        // and with 5 rows filled the block holds rows 10 to 14.
        int first = range.rowNumber - range.cursor;
        if (target >= first && target < first + range.filled) {
            range.cursor = target - first;
            range.rowNumber = target;
            return true;
        }
        // Outside the block the rows are read again, as many as fetchDirection gives.
        return seekRow(target, range, range.fetchDirection);
    }

    /**
     * Reads count rows from row number rowId on; a single row read forward is taken from, or
     * kept in, the row cache.
     */
    protected boolean seekRow(int rowId, RowBlock out, int count) throws SQLException {
        if (rowId < 1) {
            moveBeforeFirst(out);
            return false;
        }
        // The exact count is asked for only when rowId is past the kept count, so a read within
        // the known rows costs no count.
        if (rowId > getRowCount(false) && rowId > getRowCount(true)) {
            moveAfterLast(out);
            return false;
        }
        if (count == 1) {
            RowBlock cached = (RowBlock) rowCache.get(rowId);
            if (cached != null) {
                // The cached row is copied out, so the cached block stays as it was.
                out.copyFrom(cached);
                return true;
            }
        }
        boolean read = getHandle().readRows(transaction, rowId, out, count, options == null ? 0 : options.lockTimeout);
        // Only a single row that was actually read is cached, and as a copy, so later changes to
        // out do not reach it.
        if (read && count == 1 && out.filled == 1) {
            RowBlock copy = new RowBlock(1, out.columns, out.rowLength);
            copy.copyFrom(out);
            // Past the limit (4800 without options) the whole cache is dropped, not just one
            // entry.
            if (rowCache.getCount() > (options == null ? 4800 : options.cacheSize)) {
                rowCache.clear();
            }
            rowCache.put(rowId, copy);
        }
        return read;
    }

    /**
     * Reads count stored rows from row number rowId on into the buffer, with their row numbers.
     */
    protected void fillRange(int rowId, OutputBuffer buffer, int count) throws SQLException {
        // The buffer is emptied first, so it stays empty when count is 0 or nothing is read.
        buffer.cursor = 0;
        buffer.filled = 0;
        if (count > 0 && getHandle().readRows(transaction, rowId, buffer, count, options == null ? 0 : options.lockTimeout)) {
            for (int i = 0; i < buffer.filled; i++) {
                // The rows read are taken to be consecutive from rowId, and each a full rowLength
                // long.
                buffer.rowIds[i] = rowId + i;
                buffer.lengths[i] = buffer.rowLength;
            }
        }
    }
}
