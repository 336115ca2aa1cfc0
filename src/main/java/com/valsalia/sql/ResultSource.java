package com.valsalia.sql;

import com.valsalia.concurrent.FileOptions;
import com.valsalia.engine.EvalContext;
import com.valsalia.sql.common.QualifiedName;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
 * Source of rows for a compiled request: the base of the query plans and of the table cursors that
 * BaseConnection.newQueryCursor hands out. A table cursor is bound to an OpenTable by attach and
 * reads, filters and writes its rows through it; a plan only carries its descriptor.
 */
public abstract class ResultSource {

    /**
     * Keeps the index entries of rows changed in this session, so index lookups see them before
     * they are stored. The table supplies it; without one the changes are only kept by the cursor.
     */
    public static abstract class ChangeHandler {

        protected abstract void notifyInsert(int key, Object[] values, int mode, String charset) throws SQLException;

        protected abstract void notifyUpdate(int key, Object[] oldValues, Object[] values, int mode, String charset) throws SQLException;

        protected abstract void notifyDelete(int key, Object[] values, int mode, String charset) throws SQLException;

        protected abstract void releaseEntry(int key, Object[] values) throws SQLException;

        protected abstract int fetchRecord(RowWriter writer, Object key, EvalContext context, String charset) throws SQLException;

        protected abstract void clear();
    }

    protected TransactionContext context;

    protected String alias;

    protected QualifiedName name;

    protected int mode;

    protected FileOptions settings;

    /**
     * The statement handler of a plan; QueryDescriptor for queries.
     */
    protected JoinCondition descriptor;

    protected ChangeHandler handler;

    /**
     * Mode and charset the cursor evaluates its expressions with.
     */
    protected EvalContext request;

    protected String filterExpression;

    private TableHandle table;

    /**
     * -1 means no count has been read yet; attach and release set it back.
     */
    private int rowCount = -1;

    protected ResultSource() {
    }

    protected ResultSource(TransactionContext context, String alias, QualifiedName name, int mode, FileOptions settings) {
        this.context = context;
        this.alias = alias;
        this.name = name;
        this.mode = mode;
        this.settings = settings;
        // The filter expression is the charset from settings.encoding, and is null when there are
        // no settings.
        this.filterExpression = settings == null ? null : settings.encoding;
        // request pairs the cursor's mode with that charset, so both are fixed when the cursor is
        // built.
        this.request = new EvalContext(mode, this.filterExpression);
    }

    /**
     * Binds this cursor to its opened table.
     */
    public void attach(TableHandle table) {
        this.table = table;
        // A newly bound table may hold a different number of rows, so the cached count is dropped
        // and read again on the next getRowCount.
        this.rowCount = -1;
    }

    protected TableHandle getTableState() throws SQLException {
        if (table == null) {
            // Every table access goes through here, so an unbound or closed cursor fails with this
            // error instead of reading nothing.
            throw com.valsalia.global.SQLState.SQLException("Maybe you are trying to access a closed table " + getTableName(), 393216);
        }
        return table;
    }

    /**
     * True while no table is bound, so there is nothing to read.
     */
    protected boolean isEmptyResult() {
        return table == null;
    }

    public String getTableName() {
        if (table != null) {
            return table.getTableName();
        }
        return name == null ? null : name.getTable();
    }

    /**
     * Row count of the table. The count read first is kept until exact asks for a fresh one.
     */
    public int getRowCount(boolean exact) throws SQLException {
        if (exact || rowCount < 0) {
            // The lock timeout comes from settings, 0 without them; the result replaces any cached
            // count.
            rowCount = getTableState().setLock(exact, settings == null ? 0 : settings.lockTimeout);
        }
        return rowCount;
    }

    /**
     * How many single rows the cursor keeps cached before its cache is dropped.
     */
    protected int cacheLimit() {
        // 4800 applies only when the cursor has no settings.
        return settings == null ? 4800 : settings.cacheSize;
    }

    /**
     * Rows matching all the conditions columnNames[resultColumns[i]], resolved through the table's
     * indexes.
     */
    protected ResultRows computeRowSet(RowBuffer rowBuffer, Object[] columnNames, int[] resultColumns, int mode) throws SQLException {
        return getTableState().openRecordChain(rowBuffer, columnNames, resultColumns, mode, settings, filterExpression);
    }

    /**
     * Rows matching one condition, resolved through the table's indexes.
     */
    protected RowSet getFilteredRows(RowBuffer rowBuffer, ColumnRef condition, int mode, boolean keep) throws SQLException {
        return getTableState().openRecord(rowBuffer, condition, mode, settings, filterExpression, keep);
    }

    protected RowWriter createWriter(RowDescriptor descriptor) throws SQLException {
        // The bound handle must be an OpenTable; any other handle fails the cast.
        return ((OpenTable) getTableState()).createWriter(descriptor);
    }

    protected boolean checkBlob(Object row, byte[] value) throws SQLException {
        // The base source handles no blobs and always answers false.
        return false;
    }

    protected boolean setBlob(Object row, byte[] value) throws SQLException {
        return false;
    }

    public void fillVector(Vector rows) throws SQLException {
    }

    public ResultSet getResultSet() throws SQLException {
        return null;
    }

    /**
     * Told when the table changed rows that may sit in the given buffer.
     */
    protected void applyEvent(RowBuffer buffer) {
    }

    /**
     * Called when the cursor is closed, and when it is reset to be reused.
     */
    public void onClose() {
    }

    public void onReset() {
    }

    /**
     * Drops what the source holds; recordLength is passed on to the children of a plan.
     */
    protected void release(int recordLength) {
        rowCount = -1;
        handler = null;
    }

    /**
     * Closes the source and gives back the tables its handler opened.
     */
    public void close(int cause) throws SQLException {
        try {
            onClose();
            // The close cause is handed to release in its recordLength slot.
            release(cause);
            // Cleared last, so from now on isEmptyResult is true and getTableState throws.
            table = null;
        } finally {
            // In finally, so the descriptor is closed and its tables are given back even when
            // onClose or release throws.
            if (descriptor != null) {
                descriptor.close(cause);
            }
        }
    }
}
