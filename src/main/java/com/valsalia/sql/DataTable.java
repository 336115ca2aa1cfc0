package com.valsalia.sql;

import com.valsalia.concurrent.FileOptions;
import com.valsalia.engine.EvalContext;
import com.valsalia.global.RecnoCodec;
import com.valsalia.paradox.ByteArrayList;
import com.valsalia.sql.common.QualifiedName;

import java.sql.SQLException;

/**
 * Statement over a table that addresses its rows by row id bytes, the kind BaseConnection
 * .newSelectCursor gives without an isolation level. Rows are read into a FetchBuffer window:
 * rowIds holds the keys and cells the record bytes of the rows it holds (an empty array for a row
 * the table parsed into buffers), cursor the row the statement stands on. Besides the keys of the
 * table there are two markers, before the first and after the last row, and the keys makeKey
 * makes from record numbers.
 */
public class DataTable extends SqlStatement {

    /**
     * Keeps index entries for rows written in this session, so index lookups see them before they
     * are stored. A table may supply one; without it only the statement keeps the rows.
     */
    public static abstract class KeyIndex {

        protected abstract void addKey(int recno, byte[] data, int offset, int length, int mode, String charset) throws SQLException;

        protected abstract void removeKey(int recno, byte[] data, int offset, int length, int mode, String charset) throws SQLException;

        protected abstract void replaceKey(int recno, byte[] oldData, int oldOffset, int oldLength, byte[] data, int offset, int length, int mode,
                String charset) throws SQLException;

        protected abstract void loadRecord(int recno, byte[] data, int offset, int length) throws SQLException;

        /**
         * The record number of the row whose key the writer gives for value, or 0.
         */
        protected abstract int search(RowWriter writer, Object value, EvalContext context, String charset) throws SQLException;

        /**
         * A writer that gives the key of the index a descriptor describes.
         */
        protected abstract RowWriter createWriter(RowDescriptor descriptor) throws SQLException;

        protected abstract void clear();
    }

    protected FileOptions tableOptions;

    protected EvalContext tableInfo;

    protected String collation;

    protected KeyIndex keyIndex;

    public DataTable(TransactionContext context, String alias, QualifiedName name, int mode, FileOptions settings) {
        super(context, alias, name, mode, settings);
        this.tableOptions = settings;
        this.collation = env;
        this.tableInfo = new EvalContext(mode, env);
    }

    protected BaseTable getBaseTable() throws SQLException {
        return (BaseTable) getTable();
    }

    public int getRecordCount(boolean refresh) throws SQLException {
        return getRowCount(refresh);
    }

    /**
     * The key before the first row.
     */
    protected byte[] beginMarker() throws SQLException {
        return getBaseTable().getFirstRowId();
    }

    /**
     * The key after the last row.
     */
    protected byte[] endMarker() throws SQLException {
        return getBaseTable().getNextRowId();
    }

    protected byte[] makeKey(int recno) {
        return RecnoCodec.encode(recno);
    }

    /**
     * The record number of a key: the number a made key holds, 0 before the first row, and the
     * position of a stored row, counted from 1.
     */
    protected int recnoOf(byte[] key) throws SQLException {
        // Made keys are recognised first, so they never reach the table lookup.
        if (RecnoCodec.isEncoded(key)) {
            return RecnoCodec.decode(key);
        }
        BaseTable table = getBaseTable();
        // Markers are matched by identity, not content: only the arrays the table hands out count,
        // and an equal copy is not taken for a marker.
        if (key == table.getFirstRowId()) {
            return 0;
        }
        if (key == table.getNextRowId()) {
            // After the last row maps to Integer.MAX_VALUE, above every row number.
            return Integer.MAX_VALUE;
        }
        return table.getRowIndex(key);
    }

    /**
     * The key of the stored row steps rows away from key: forward for a positive count, backward
     * for a negative one. Running off the table gives the begin or the end marker.
     */
    protected byte[] moveBy(byte[] key, int steps) throws SQLException {
        BaseTable table = getBaseTable();
        // Zero steps gives the same key back without a table read.
        if (steps == 0) {
            return key;
        }
        return table.readRecord(key, steps);
    }

    /**
     * Reads up to maxRecords rows from key on into the window.
     */
    protected boolean seekKey(byte[] key, FetchBuffer window, int maxRecords) throws SQLException {
        // The window is emptied first, so a short or empty read leaves nothing of the previous
        // position.
        window.cursor = 0;
        window.filled = 0;
        window.clearRange(0, maxRecords);
        BaseTable table = getBaseTable();
        // filled becomes the number of rows the table put into rowIds, at most maxRecords.
        window.filled = table.fetchRowPosition(readContext, key, maxRecords, window.rowIds, window, mode);
        return window.filled > 0;
    }

    protected void moveToFirst(FetchBuffer window) throws SQLException {
        // Only rowIds[0] keeps the marker; filled 0 means no row is held, and moveRelative starts
        // from that slot.
        window.rowIds[0] = beginMarker();
        window.cursor = 0;
        window.filled = 0;
    }

    protected void moveToEnd(FetchBuffer window) throws SQLException {
        window.rowIds[0] = endMarker();
        window.cursor = 0;
        window.filled = 0;
    }

    /**
     * Moves offset rows; within the window only the cursor moves, otherwise the rows are read
     * again from the row reached. False when the move leaves the table.
     */
    protected boolean moveRelative(FetchBuffer window, int offset) throws SQLException {
        // newPos is counted from the first held row.
        int newPos = offset + window.cursor;
        // Within the window only the cursor moves; no table read.
        if (0 <= newPos && newPos < window.filled) {
            window.cursor = newPos;
            return true;
        }
        byte[] from;
        // Forward past the window goes on from its last row. Example: cursor 3, filled 5, offset 4
        // gives newPos 7; from rowIds[4] that leaves 3 steps.
        if (newPos > 0 && window.filled > 0) {
            from = window.rowIds[window.filled - 1];
            newPos -= window.filled - 1;
        } else {
            // Backward moves, and an empty window, count from rowIds[0], which may hold a marker.
            from = window.rowIds[0];
        }
        // A window never filled starts before the first row.
        if (from == null) {
            from = beginMarker();
        }
        // Already after the last row, no forward move can reach a row, so the table is not read.
        if (newPos > 0 && from == endMarker()) {
            moveToEnd(window);
            return false;
        }
        byte[] key = moveBy(from, newPos);
        // The markers are compared by identity, as in recnoOf.
        if (key == endMarker()) {
            moveToEnd(window);
            return false;
        }
        if (key == beginMarker()) {
            moveToFirst(window);
            return false;
        }
        // The row reached becomes row 0 of a refilled window, with the cursor on it.
        return seekKey(key, window, window.rows);
    }

    /**
     * The key of the row the statement stands on.
     */
    public byte[] getCurrentKey(FetchBuffer window) {
        // With no rows held, rowIds[0] holds the marker the window was left at.
        return window.filled > 0 ? window.rowIds[window.cursor] : window.rowIds[0];
    }

    /**
     * Rows matching all the conditions indices[wherePart[i]], through the table's indexes.
     */
    protected ResultRows filterRows(FetchBuffer window, Object[] indices, int[] wherePart, int mode) throws SQLException {
        return getTable().openRecordChain(window, indices, wherePart, mode, tableOptions, collation);
    }

    /**
     * Keys of the rows matching one condition, through the table's indexes.
     */
    protected ListRowSet findKeys(FetchBuffer window, ColumnRef where, int mode, boolean keep) throws SQLException {
        RowSet rows = getTable().openRecord(window, where, mode, tableOptions, collation, keep);
        // A list set is returned as it is; any other set is copied once into a list that keeps its
        // name and flags.
        if (rows instanceof ListRowSet) {
            return (ListRowSet) rows;
        }
        ByteArrayList keys = new ByteArrayList(rows.size());
        // Reset first so the copy starts at the set's first key.
        rows.reset();
        while (rows.next()) {
            keys.add(rows.current());
        }
        return new ListRowSet(rows.name, keys, rows.flags);
    }

    protected RowWriter createWriter(RowDescriptor descriptor) throws SQLException {
        // Without a key index from the table there is no writer, and the call fails.
        if (keyIndex == null) {
            throw com.valsalia.global.SQLState.SQLException("No index of pending rows for table " + getTableName(), 393216);
        }
        return keyIndex.createWriter(descriptor);
    }

    /**
     * Gives up the lock the statement holds on the row, if any.
     */
    protected void releaseRecord(byte[] key) {
        // A failure to release is ignored; the caller carries on.
        try {
            getBaseTable().matchesValue(owner, key);
        } catch (SQLException e) {
        }
    }

    @Override
    public void onCommit() {
        // commit and rollback do nothing here; a subclass gives them work.
        commit();
    }

    @Override
    public void onRollback() {
        rollback();
    }

    @Override
    public void commit() {
    }

    public void rollback() {
    }
}
