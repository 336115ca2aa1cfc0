package com.valsalia.sql;

import com.valsalia.aggregate.RecordBuffer;
import com.valsalia.paradox.RowFilter;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * An opened table as a query or an updatable result set reads and writes it, through the
 * session's statement over the table. The subclasses move over the rows and read and write them;
 * this class gives them the cursor interfaces and the row locks of updatable result sets.
 */
public abstract class Database extends AbstractCursor implements RowAccessor {

    /**
     * The session's statement over the table.
     */
    public SqlStatement statement;

    /**
     * The statement whose table holds the row locks taken through this cursor.
     */
    public SqlStatement lockTable;

    /**
     * The columns of the table, by position.
     */
    protected ResultColumn[] rowCursors;

    protected Database(SqlStatement statement, String name) {
        super(name);
        this.statement = statement;
        // Locks go to the statement's own table until lockTable is set to another.
        this.lockTable = statement;
    }

    /**
     * The block of rows the cursor reads into.
     */
    protected abstract RowBuffer getCursor();

    public RowBuffer getRowBuffer() {
        return getCursor();
    }

    /**
     * Row id bytes of the current row.
     */
    public abstract byte[] getLobBytes() throws SQLException;

    /**
     * Number of the current row: 0 before the first row.
     */
    public abstract int getLength() throws SQLException;

    /**
     * Moves before the first row.
     */
    public abstract void releaseLob() throws SQLException;

    /**
     * Moves after the last row.
     */
    public abstract void freeLob() throws SQLException;

    /**
     * Moves to the row with the given row id bytes.
     */
    public abstract boolean updateBytes(byte[] rowId) throws SQLException;

    /**
     * Moves to the row the filter gives.
     */
    public abstract boolean updateLocator(RowFilter filter) throws SQLException;

    /**
     * Updates the row with the given row id; returns its row id after the update, or null when
     * the row is no longer there.
     */
    protected abstract byte[] executeWithBytes(byte[] rowId, int[] columns, Object[] values, Object[] conditions, int[] valueColumns,
            boolean log) throws SQLException;

    /**
     * Updates the current row.
     */
    protected abstract boolean executeWithParams(int[] columns, Object[] values, Object[] conditions, int[] valueColumns, boolean log)
            throws SQLException;

    /**
     * Inserts every row of the result set; returns how many.
     */
    protected abstract int readRows(int[] columns, ResultSet rows) throws SQLException;

    /**
     * Inserts one row; returns its row id.
     */
    protected abstract byte[] fetchBlobBytes(int[] columns, Object[] values, Object[] generated) throws SQLException;

    protected abstract void fetchInto(int[] columns, Object[] values, Object[] generated) throws SQLException;

    /**
     * Deletes the row with the given row id.
     */
    protected abstract boolean applyBytesFlag(byte[] rowId, boolean delete) throws SQLException;

    /**
     * Deletes the current row.
     */
    protected abstract boolean applyFlag(boolean delete) throws SQLException;

    public abstract Object readValue(ResultColumn column, int mode, String charset) throws SQLException;

    /**
     * Whether the cursor stands on a row.
     */
    public abstract boolean isOnRow() throws SQLException;

    /**
     * Writes the row id of the current row into a field of the record buffer.
     */
    protected void writeLob(RecordBuffer buffer, byte[] destination, int offset) throws SQLException {
        // The super call keeps writeLob from looping back through writeBytes, which a subclass may
        // override writeLob against.
        super.writeBytes(buffer, destination, offset);
    }

    @Override
    protected void writeBytes(RecordBuffer buffer, byte[] destination, int offset) throws SQLException {
        // Routed through writeLob so a subclass overrides a single method.
        writeLob(buffer, destination, offset);
    }

    public byte[] insertRecord(int[] columns, Object[] values, Object[] generated) throws SQLException {
        return fetchBlobBytes(columns, values, generated);
    }

    public byte[] updateRecord(byte[] rowId, int[] columns, Object[] values, Object[] conditions, int[] valueColumns, boolean log)
            throws SQLException {
        return executeWithBytes(rowId, columns, values, conditions, valueColumns, log);
    }

    public boolean deleteRecord(byte[] rowId, boolean delete) throws SQLException {
        return applyBytesFlag(rowId, delete);
    }

    @Override
    public byte[] getBytes() throws SQLException {
        return getLobBytes();
    }

    @Override
    public boolean tryBytes(byte[] rowId) throws SQLException {
        return updateBytes(rowId);
    }

    @Override
    public boolean accept(RowFilter filter) throws SQLException {
        return updateLocator(filter);
    }

    @Override
    public int countRows(boolean exact) throws SQLException {
        return statement.getRowCount(exact);
    }

    @Override
    public void seekEnd() throws SQLException {
        // Moves after the last row.
        freeLob();
    }

    public int getRecordCount() throws SQLException {
        // Passes false for exact, as countRows takes it.
        return countRows(false);
    }

    public void open() throws SQLException {
        // Opening places the cursor before the first row.
        releaseLob();
    }

    public void close() throws SQLException {
        releaseRows(0);
    }

    @Override
    protected void releaseRows(int cause) throws SQLException {
        // statement is cleared before s.close runs, so a second close, or one reached again from
        // s.close, closes nothing more.
        SqlStatement s = statement;
        statement = null;
        if (s != null) {
            s.close(cause);
        }
    }

    @Override
    protected int getColumnCount() throws SQLException {
        // No columns until rowCursors is set.
        return rowCursors == null ? 0 : rowCursors.length;
    }

    public int getFieldCount() {
        return rowCursors == null ? 0 : rowCursors.length;
    }

    @Override
    protected ResultColumn getColumn(int position) {
        return rowCursors[position];
    }

    @Override
    protected ResultColumn findColumn(String name) throws SQLException {
        // Names match ignoring case; empty slots are skipped, the first match wins, and no match
        // gives null.
        for (int i = 0; i < getColumnCount(); i++) {
            if (rowCursors[i] != null && name.equalsIgnoreCase(rowCursors[i].getColumnName())) {
                return rowCursors[i];
            }
        }
        return null;
    }

    /**
     * A failure to read the row number reads as 0, before the first row.
     */
    public int getCount() {
        try {
            return getLength();
        } catch (SQLException e) {
            return 0;
        }
    }

    public Object getValue(ResultColumn column, int mode, String charset) throws SQLException {
        return readValue(column, mode, charset);
    }

    public int getIndex() {
        return getCount();
    }

    public boolean isRowValid() throws SQLException {
        return isOnRow();
    }

    public Object getColumnValue(ResultColumn column, int mode, String charset) throws SQLException {
        return readValue(column, mode, charset);
    }

    protected BaseTable getLockTable() throws SQLException {
        return (BaseTable) lockTable.getTable();
    }

    /**
     * Row locks are taken only on tables that keep them.
     */
    public boolean isLockingEnabled() {
        try {
            // Only a BaseTable keeps row locks; a failure to get the table reads as no locking.
            return lockTable != null && lockTable.getTable() instanceof BaseTable;
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * Locks the row for owner; true when the row is locked for owner afterwards.
     */
    public boolean lockRecord(Object owner, byte[] rowId) throws SQLException {
        BaseTable table = getLockTable();
        // Without settings the timeout is 0.
        table.lockRecordOwned(owner, rowId, false, lockTable.settings == null ? 0 : lockTable.settings.lockTimeout);
        // true whenever lockRecordOwned returns without throwing.
        return true;
    }

    public void unlockRecord(Object owner, byte[] rowId) throws SQLException {
        // The same call DataTable.releaseRecord uses to give up a row lock.
        getLockTable().matchesValue(owner, rowId);
    }

    /**
     * Gives up every row lock owner holds on the table.
     */
    public void releaseLocks(Object owner) throws SQLException {
        getLockTable().discard(owner);
    }
}
