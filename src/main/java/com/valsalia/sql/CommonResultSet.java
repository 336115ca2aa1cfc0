package com.valsalia.sql;

import com.valsalia.global.ObjectArrayList;
import com.valsalia.paradox.RowFilter;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Cursor over a table that addresses its rows by row id bytes, read and written through the
 * session's statement handle: the statement moves a window of rows over the table (and overlays
 * the rows this session changed), and the table reads the column values from the record bytes
 * of the current row and writes rows.
 */
public abstract class CommonResultSet extends Database {

    protected DataTable handle;

    /**
     * The window of rows the cursor reads into.
     */
    protected FetchBuffer rowBuffer;

    /**
     * Number of the current row: 0 before the first row.
     */
    protected int rowNumber;

    /**
     * handle must not be null: it is read for the table name and for isDetached.
     */
    protected CommonResultSet(DataTable handle, String name) {
        // Without an alias the cursor is named as its table.
        super(handle, name != null ? name : handle.getTableName());
        this.handle = handle;
        // A statement the session already has is used once more; a new one is bound later.
        if (!handle.isDetached()) {
            // Only an attached statement has its use count raised; a detached one is bound later.
            handle.addUse();
        }
    }

    /**
     * Size of the row header in front of each record.
     */
    protected abstract int getHeaderSize() throws SQLException;

    /**
     * Applies the index changes of a row written through this cursor.
     */
    protected abstract void fetchRow(int rowId, ObjectArrayList byColumn, ObjectArrayList byRelation, int oldRowId, boolean updatable)
            throws SQLException;

    /**
     * The rows the table keeps cached for the cursor.
     */
    protected abstract ObjectArrayList createRowBuffer(int boundary, boolean updatable, String sql) throws SQLException;

    protected abstract Object getDefaultValue(String name) throws SQLException;

    protected BaseTable getBaseTable() throws SQLException {
        return (BaseTable) handle.getTable();
    }

    @Override
    protected RowBuffer getCursor() {
        return rowBuffer;
    }

    /**
     * The row id bytes of the current row, which the update and delete paths below are given.
     */
    @Override
    public byte[] getLobBytes() throws SQLException {
        return handle.getCurrentKey(rowBuffer);
    }

    @Override
    public int getLength() throws SQLException {
        // The row number, not a byte length: 0 before the first row, row count + 1 after the last.
        return rowNumber;
    }

    @Override
    public void releaseLob() throws SQLException {
        handle.moveToFirst(rowBuffer);
        // Before the first row, so a following moveTo(1) lands on row 1.
        rowNumber = 0;
    }

    @Override
    public void freeLob() throws SQLException {
        handle.moveToEnd(rowBuffer);
        // One past the last row: with 10 rows the number becomes 11.
        rowNumber = handle.getRowCount(false) + 1;
    }

    /**
     * Moves rows rows forward, or backward when negative.
     */
    public boolean moveTo(int rows) throws SQLException {
        // A move of 0 is not counted again below, and rowNumber stays as it was when it succeeds.
        boolean moved = handle.moveRelative(rowBuffer, rows);
        // A row this session deleted is kept without record bytes: it is passed over.
        while (moved && rows != 0 && RecordUtil.isDeleted(rowBuffer.cells[rowBuffer.cursor])) {
            rowNumber += rows;
            rows = rows < 0 ? -1 : 1;
            moved = handle.moveRelative(rowBuffer, rows);
        }
        if (moved) {
            rowNumber += rows;
            return true;
        }
        // A failed forward move leaves the cursor after the last row, a failed backward move or a
        // failed move of 0 before the first.
        if (rows > 0) {
            rowNumber = handle.getRowCount(false) + 1;
        } else {
            rowNumber = 0;
        }
        return false;
    }

    @Override
    public boolean updateBytes(byte[] rowId) throws SQLException {
        // rowNumber is recomputed from the row id only when the seek finds it; on a miss it keeps
        // its old value.
        if (handle.seekKey(rowId, rowBuffer, rowBuffer.rows)) {
            rowNumber = handle.recnoOf(rowId);
            return true;
        }
        return false;
    }

    @Override
    public boolean updateLocator(RowFilter filter) throws SQLException {
        releaseLob();
        // Moving from before the first row makes the index an absolute row number: 5 lands on row
        // 5. An index of 0 or less gives false and leaves the cursor before the first row.
        return filter.getRowIndex() > 0 && moveTo(filter.getRowIndex());
    }

    @Override
    public boolean isOnRow() throws SQLException {
        // Also false before the buffer is made and after releaseRows has set it to null.
        return rowBuffer != null && rowBuffer.cursor < rowBuffer.filled;
    }

    @Override
    public Object readValue(ResultColumn column, int mode, String charset) throws SQLException {
        if (!isOnRow()) {
            return null;
        }
        // A row the table parsed into the buffer's own form has an empty cell; the others are record
        // bytes.
        byte[] cell = rowBuffer.cells[rowBuffer.cursor];
        // The check is by reference: only the shared empty array marks a parsed row, not just any
        // zero-length array.
        Object row = cell == com.valsalia.global.Constants.EMPTY_BYTES ? (Object) rowBuffer : cell;
        return getBaseTable().fetchRow(row, column, mode, charset);
    }

    @Override
    protected byte[] executeWithBytes(byte[] rowId, int[] columns, Object[] values, Object[] conditions, int[] valueColumns, boolean log)
            throws SQLException {
        return getBaseTable().updateRecord(handle, rowId, rowBuffer, columns, values, conditions, valueColumns, log, handle.settings,
                handle.env);
    }

    @Override
    protected boolean executeWithParams(int[] columns, Object[] values, Object[] conditions, int[] valueColumns, boolean log)
            throws SQLException {
        // Updates the current row; true when the table gives back row id bytes.
        return executeWithBytes(getLobBytes(), columns, values, conditions, valueColumns, log) != null;
    }

    @Override
    protected byte[] fetchBlobBytes(int[] columns, Object[] values, Object[] generated) throws SQLException {
        return getBaseTable().insertRecord(handle, columns, values, generated, handle.settings, handle.env);
    }

    @Override
    protected void fetchInto(int[] columns, Object[] values, Object[] generated) throws SQLException {
        // The row id bytes the insert gives back are dropped.
        fetchBlobBytes(columns, values, generated);
    }

    @Override
    protected int readRows(int[] columns, ResultSet rows) throws SQLException {
        int count = 0;
        // One array serves every row: each row's values overwrite the previous ones before its
        // insert.
        Object[] values = new Object[columns.length];
        while (rows.next()) {
            for (int i = 0; i < columns.length; i++) {
                // JDBC columns count from 1, so columns[i] takes result column i + 1.
                values[i] = rows.getObject(i + 1);
            }
            // No generated keys are asked for. An empty result set inserts nothing and gives 0.
            fetchBlobBytes(columns, values, null);
            count++;
        }
        return count;
    }

    @Override
    protected boolean applyBytesFlag(byte[] rowId, boolean delete) throws SQLException {
        return getBaseTable().deleteRecord(handle, rowId, delete, handle.settings, handle.env);
    }

    @Override
    protected boolean applyFlag(boolean delete) throws SQLException {
        // Works on the current row's id bytes.
        return applyBytesFlag(getLobBytes(), delete);
    }

    @Override
    protected void releaseRows(int cause) throws SQLException {
        // The buffer is given back to the table only while the statement is attached, but the
        // field is cleared either way before the super class releases its own part.
        if (rowBuffer != null && handle != null && !handle.isDetached()) {
            getBaseTable().releaseBuffer(rowBuffer);
        }
        rowBuffer = null;
        super.releaseRows(cause);
    }
}
