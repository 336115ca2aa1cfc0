package com.valsalia.sql;

import com.valsalia.concurrent.FileOptions;

import java.sql.SQLException;

/**
 * An opened table whose rows are object arrays addressed by row number, as the table cursors of
 * BaseConnection.newQueryCursor read and write them. Each table kind supplies the storage.
 */
public abstract class OpenTable extends TableHandle {

    /**
     * Every argument goes to TableHandle unchanged.
     */
    protected OpenTable(String path, String owner, int lockMode, int flags, int tableMode, int id, int cacheLimit) throws SQLException {
        super(path, owner, lockMode, flags, tableMode, id, cacheLimit);
    }

    /**
     * Whether row number pos is a stored, not deleted row.
     */
    protected abstract boolean hasRow(int pos) throws SQLException;

    /**
     * Whether the row values are those of a stored row.
     */
    protected abstract boolean containsRow(Object[] row) throws SQLException;

    protected abstract boolean isDeleted(Object[] row) throws SQLException;

    /**
     * A new block of rows rows for the cursor.
     */
    protected abstract ValueTable getRows(TableCursor cursor, int rows) throws SQLException;

    /**
     * Reads up to capacity rows from row number pos on into rows; false when none is left.
     */
    protected abstract boolean readRows(TransactionContext context, int pos, ValueTable rows, int capacity, int timeout) throws SQLException;

    protected abstract Object getCell(Object[] row, ResultColumn column, int pos, String charset) throws SQLException;

    protected abstract void clearCachedRow(RowBuffer rows) throws SQLException;

    protected abstract void tryWriteBlob(Object row, int size, boolean write, int timeout) throws SQLException;

    protected abstract boolean writeBlob(Object row, byte[] value) throws SQLException;

    /**
     * Writes one row, or updates the rows matching filters when they are given; returns the row
     * count written.
     */
    protected abstract int writeRows(TableCursor cursor, int[] columns, Object[] filters, Object[] values, FileOptions settings, FileOptions options) throws SQLException;

    protected abstract int updateRow(TableCursor cursor, int pos, ValueTable rows, int[] columns, Object[] conditions, Object[] values, int[] valueColumns,
            boolean log, FileOptions settings, FileOptions options) throws SQLException;

    protected abstract boolean lockRow(TableCursor cursor, int pos, boolean write, FileOptions settings, FileOptions options) throws SQLException;

    /**
     * Prepares the table before rows are written in bulk.
     */
    protected abstract void beginLoad() throws SQLException;

    protected abstract RowWriter createWriter(RowDescriptor descriptor) throws SQLException;

    /**
     * A repeatable-read cursor asks to be given the rows other sessions change.
     */
    protected abstract void registerFilter(FilteredStatement cursor);
}
