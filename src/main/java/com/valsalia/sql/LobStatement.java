/*
 * Implements Database by doing all row work through the QueryStatement held in statement,
 * addressing rows through the locator RowBlock. The locator's current row, read by getLength,
 * serves as the LOB value. getLobBytes and writeLob encode that row, and the methods taking a
 * byte[] decode a row number with ByteUtil.readUint before moving to, updating or flagging a row.
 * executeLocked and applyBytesFlag zero locator.filled in a finally block, whether the statement
 * call succeeds or throws.
 */
package com.valsalia.sql;

import com.valsalia.global.ByteUtil;

import java.sql.ResultSet;
import java.sql.SQLException;

public class LobStatement extends Database {

    /**
     * Passed to every QueryStatement call that concerns the current row, and returned by
     * getCursor.
     */
    protected transient RowBlock locator = null;

    protected boolean isUpdatable() throws SQLException {
        // Locator是不可写的...
        return false;
    }

    protected LobStatement(QueryStatement stmt, String sql) {
        super(stmt, sql);
    }

    @Override
    protected RowBuffer getCursor() {
        return locator;
    }

    @Override
    protected void writeLob(final com.valsalia.aggregate.RecordBuffer buffer,
    		final byte[] lobBuff, final int nLobLocationOffset)
            throws SQLException {
        // Writes the current row number into lobBuff at nLobLocationOffset through the record
        // buffer.
        int position = this.getLength();
        buffer.writeIntField(position, lobBuff, nLobLocationOffset);
    }

    @Override
    public byte[] getLobBytes() throws SQLException {
        int position = this.getLength();
        return ByteUtil.intToBytes(position);
    }

    @Override
    public int getLength() throws SQLException {
        // Returns the locator's current row from the query statement; writeLob, getLobBytes,
        // executeWithParams, applyFlag and isOnRow all treat it as a row position.
        return ((QueryStatement) statement).getCurrentRow(locator);
    }

    @Override
    public void releaseLob() {
        ((QueryStatement) statement).resetRow(locator);
    }

    @Override
    public void freeLob() throws SQLException {
        ((QueryStatement) statement).moveAfterLast(locator);
    }

    @Override
    public boolean moveTo(int rows) throws SQLException {
        return ((QueryStatement) statement).moveRelative(locator, rows);
    }

    /**
     * 根据参数指定的记录偏移绑定cursor到指定记录。
     *
     * @param lob byte[]
     * @return boolean
     */
    @Override
    public boolean updateBytes(byte[] lob) throws SQLException {
        // Decodes a row number from the bytes and moves the locator there with page 1, as
        // updateLocator does with a filter's row index.
        return updateAt(ByteUtil.readUint(lob), 1);
    }

    @Override
    public boolean updateLocator(com.valsalia.paradox.RowFilter filter) throws SQLException {
        return updateAt(filter.getRowIndex(), 1);
    }

    protected boolean updateAt(int uRow, int page) throws SQLException {
        return ((QueryStatement) statement).moveToRow(uRow, this.locator, page);
    }

    @Override
    protected byte[] executeWithBytes(
    		byte[] lob,
    		int[]flags, Object[] deleteRow,
            Object[] insertRow, int[] indecies, boolean dynamic)
            throws SQLException {
        // Returns the caller's own lob array when the update reports success, and null otherwise.
        return this.executeLocked(ByteUtil.readUint(lob), flags, deleteRow, insertRow,
                                  indecies, dynamic) ? lob : null;
    }

    @Override
    protected boolean executeWithParams(int[] flags, Object[] deleteRow,
    		Object[] insertRow, int[] indecies, boolean dynamic)
            throws SQLException {
        // Uses the locator's current row instead of a row decoded from bytes.
        return this.executeLocked(this.getLength(), flags, deleteRow, insertRow,
                                  indecies, dynamic);
    }

    private boolean executeLocked(int pos, int[] flags, Object[] deleteRow,
    		Object[] insertRow, int[] indecies, boolean dynamic)
            throws SQLException {
        try {
            return ((QueryStatement) statement).updateRow(this.locator, pos, flags,
                    deleteRow, insertRow, indecies, dynamic);
        } finally {
            // Runs even when updateRow throws, so locator.filled is 0 after every call here,
            // success or failure.
            this.locator.filled = 0;
        }
    }

    /**
     * 填充结果集到当前cursor中。
     *
     * @param flags int[]
     * @param lob_source ResultSet
     * @return int
     */
    @Override
    protected int readRows(int[] flags, ResultSet lob_source)
            throws SQLException {
        return ((QueryStatement) statement).loadRows(flags, lob_source);
    }

    /**
     * 当前locator指向的数据行插入数据表中, 并返回当前locator。
     *
     * @param flags int[]
     * @param deleteRow Object[]
     * @param insertRow Object[]
     * @return byte[]
     */
    @Override
    protected byte[] fetchBlobBytes(int[] flags, Object[] deleteRow,
            Object[] insertRow)
            throws SQLException {
        // The int that insertRows returns is encoded as bytes. fetchInto makes the same call and
        // discards that value.
        return ByteUtil.intToBytes(((QueryStatement) statement).insertRows(flags,
                deleteRow, insertRow));
    }

    @Override
    protected void fetchInto(int[] flags, Object[] deleteRow, Object[] insertRow)
            throws SQLException {
        ((QueryStatement) statement).insertRows(flags, deleteRow, insertRow);
    }

    @Override
    protected boolean applyBytesFlag(byte[] lob, boolean flag)
            throws SQLException {
        try {
            return this.applyFlagAt(ByteUtil.readUint(lob), flag);
        } finally {
            this.locator.filled = 0;
        }
    }

    @Override
    protected boolean applyFlag(boolean flag) throws SQLException {
        // Unlike applyBytesFlag, this path does not reset locator.filled.
        return this.applyFlagAt(getLength(), flag);
    }

    private boolean applyFlagAt(int offset, boolean flag) throws SQLException {
        return ((QueryStatement) statement).deleteRow(offset, flag);
    }

    @Override
    public Object readValue(com.valsalia.sql.ResultColumn column, final int type,
    		final String encoding)
            throws SQLException {
        return ((QueryStatement) statement).getColumnValue(locator, (DataRow) column,
                type, encoding);
    }

    @Override
    public boolean isOnRow() throws SQLException {
        // True when the locator's current row is a valid index for the query statement.
        return ((QueryStatement) statement).isValidIndex(this.getLength());
    }

}
