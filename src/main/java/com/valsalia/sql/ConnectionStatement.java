package com.valsalia.sql;

import com.valsalia.concurrent.FileOptions;

import java.sql.SQLException;

/**
 * An opened table with fixed-length records addressed by row number, as QueryStatement, the
 * cursors of BaseConnection.newTableCursor and the server cursors read and write it. Each table
 * kind supplies the storage.
 */
public abstract class ConnectionStatement extends TableHandle {

    /**
     * All arguments go to TableHandle unchanged; this class keeps no state of its own.
     */
    protected ConnectionStatement(String path, String owner, int lockMode, int flags, int tableMode, int id, int cacheLimit) throws SQLException {
        super(path, owner, lockMode, flags, tableMode, id, cacheLimit);
    }

    /**
     * Whether row number row is a stored, not deleted row.
     */
    protected abstract boolean isValidRow(int row) throws SQLException;

    /**
     * Whether the record with the given row id bytes is a stored, not deleted row.
     */
    protected abstract boolean rowExists(byte[] rowId, int offset, int length) throws SQLException;

    /**
     * A block of rows rows for the statement.
     */
    protected abstract RowBlock createRowBlock(QueryStatement statement, int rows) throws SQLException;

    /**
     * Reads up to count rows from row number row on into the block; false when none is left.
     */
    protected abstract boolean readRows(TransactionContext context, int row, RowBlock block, int count, int timeout) throws SQLException;

    /**
     * Reads the value of a column from a record.
     */
    protected abstract Object readValue(byte[] data, int offset, int rowState, DataRow column, int mode, String charset) throws SQLException;

    /**
     * Reads the value of a column from the record with the given row id bytes.
     */
    protected abstract Object getValue(byte[] rowId, int offset, int length, ResultColumn column, int mode, String charset) throws SQLException;

    /**
     * Reads row number row into the parameter object of a server cursor; null when it is not
     * there.
     */
    protected abstract Object fetchRow(Object target, int row, boolean lock, int timeout) throws SQLException;

    /**
     * Writes the parameter object of a server cursor into row number row.
     */
    protected abstract boolean loadRow(Object source, int row) throws SQLException;

    /**
     * Prepares the table before rows are inserted in bulk.
     */
    protected abstract void beginLoad() throws SQLException;

    /**
     * Inserts a row; returns its row number.
     */
    protected abstract int insertRow(QueryStatement statement, int[] columns, Object[] values, Object[] generated, FileOptions settings,
            String charset) throws SQLException;

    /**
     * Updates row number row from the given columns and values; each table kind defines what the
     * boolean result means.
     */
    protected abstract boolean updateRow(QueryStatement statement, int row, RowBlock block, int[] columns, Object[] values, Object[] conditions,
            int[] valueColumns, boolean setNull, FileOptions settings, String charset) throws SQLException;

    /**
     * Deletes row number row; sparse and settings are passed on to the table kind's storage.
     */
    protected abstract boolean deleteRow(QueryStatement statement, int row, boolean sparse, FileOptions settings, String charset)
            throws SQLException;

    /**
     * Told of a row buffer whose rows the table changed.
     */
    protected abstract void attachBuffer(RowBuffer buffer) throws SQLException;

    /**
     * Sets up a stream cursor on this table; closeCursor ends it and advanceCursor moves it.
     */
    protected abstract void openCursor(StreamCursor cursor, boolean forward) throws SQLException;

    /**
     * Counterpart of openCursor for the same cursor object.
     */
    protected abstract void closeCursor(StreamCursor cursor) throws SQLException;

    /**
     * Moves a stream cursor opened by openCursor on by one step.
     */
    protected abstract boolean advanceCursor(StreamCursor cursor) throws SQLException;

    /**
     * Whether another session holds a lock on the record with the given key bytes.
     */
    protected abstract boolean isKeyLocked(byte[] key, int offset, int length) throws SQLException;

    /**
     * A repeatable-read cursor asks to be given the rows other sessions change.
     */
    protected abstract void registerPrefetched(PrefetchedResultSet cursor);

    /**
     * Whether the record bytes are those of a deleted record.
     */
    protected abstract boolean containsBytes(byte[] record, int offset, int length) throws SQLException;

    /**
     * Whether the record at position row of the block is a deleted record.
     */
    protected abstract boolean containsRow(RowBlock block, int row) throws SQLException;

    /**
     * A writer that gives the key of the index a descriptor describes.
     */
    protected abstract RowWriter createWriter(RowDescriptor descriptor) throws SQLException;

    /**
     * Told when the last cursor has left a pool of kept rows.
     */
    protected abstract void release(PooledConnection pool);
}
