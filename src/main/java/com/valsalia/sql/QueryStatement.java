/*
 * Reads and writes the rows of a table through the ConnectionStatement returned by
 * getStatementObject, and keeps the cursor state of each RowBlock up to date. A RowBlock holds a
 * window of fetched rows: rowNumber is the current row, cursor is its slot in the window and
 * filled is how many slots are loaded. moveRelative stays inside that window when it can and
 * otherwise calls moveToRow, which checks the row count, tries rowCache on forward fetches and
 * then reads rows. updateRow and deleteRow evict a row's cached copy before changing it, and
 * getColumnValue decodes cells lazily into the block's values.
 */
package com.valsalia.sql;

import com.valsalia.concurrent.FileOptions;
import com.valsalia.global.ByteUtil;
import com.valsalia.global.CalendarFactory;
import com.valsalia.global.IntHashtable;
import com.valsalia.global.SQLState;
import com.valsalia.sql.common.QualifiedName;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public class QueryStatement
    extends SqlStatement {
    /**
     * Single-row RowBlock copies keyed by row number, filled by forward moves in moveToRow; once
     * the count passes getCacheLimit the whole table is cleared, not just old entries.
     */
    private IntHashtable rowCache = new IntHashtable();

    protected QueryStatement(TransactionContext txn, String description,
                             QualifiedName target, int accessMode,
                             FileOptions env) {
        super(txn, description, target, accessMode, env);
    }

    protected ConnectionStatement getStatementImpl() throws SQLException {
        return (ConnectionStatement) getStatementObject();
    }

    /**
     * Negative indexes are rejected here; every other index is checked by the statement
     * implementation.
     */
    protected boolean isValidIndex(int rowIndex) throws SQLException {
        if (rowIndex < 0) {
            return false;
        }
        return getStatementImpl().isValidRow(rowIndex);
    }

    @Override
    protected boolean fetchByBookmark(Object v, byte[] src) throws SQLException {
        // The bookmark holds the row index as an unsigned int; an index out of range or a failed
        // fetch gives false instead of an exception.
        int rowIndex = ByteUtil.readUint(src);
        if (rowIndex < 0 || rowIndex > getRowCount(false)) {
            return false;
        }
        try {
            getStatementImpl().fetchRow(v, rowIndex, false, settings.lockTimeout);
        } catch (SQLException ex) {
            return false;
        }
        return true;
    }

    @Override
    protected boolean loadByBookmark(Object v, byte[] src) throws SQLException {
        int rowIndex = ByteUtil.readUint(src);
        return getStatementImpl().loadRow(v, rowIndex);
    }

    @Override
    public void collectActions(Vector src) throws SQLException {
        if (isDetached()) {
            return;
        }
        // A detached statement adds nothing to src, so getActionResultSet then builds from an
        // empty list.
        getStatementImpl().fillRows(src);
    }

    @Override
    public ResultSet getActionResultSet() throws SQLException {
        Vector actions = new Vector();
        collectActions(actions);
        return getStatementImpl().buildResultSet(actions, env);
    }

    protected int getCurrentRow(RowBlock rs) throws SQLException {
        return rs.rowNumber;
    }

    protected void resetRow(RowBlock rs) {
        rs.rowNumber = 0;
        rs.cursor = 0;
        rs.filled = 0;
    }

    /**
     * rowNumber of count + 1 marks the position after the last row; zero cursor and filled empty
     * the window, so the next move must read.
     */
    protected void moveAfterLast(RowBlock rs) throws SQLException {
        rs.rowNumber = getRowCount(false) + 1;
        rs.cursor = 0;
        rs.filled = 0;
    }

    protected boolean moveRelative(RowBlock rs, int rows) throws SQLException {
        int _pos;
        // When a one-row step lands on the last counted row, the count is refreshed so rows added
        // since can be reached; an error with code 721152 is ignored and the move goes on with the
        // known count.
        if (rows == 1 && getCurrentRow(rs) + 1 == getRowCount(false)) {
            try {
                getRowCount(true);
            }
            catch (SQLException ex) {
                int code = ex.getErrorCode();
                if (code != 721152) {
                    throw ex;
                }
            }
        }
        _pos = rs.rowNumber + rows;
        // Worked example: rowNumber 12, cursor 2, filled 5 gives a first cached row of 10 and a
        // window of rows 10 to 14. A step of 3 reaches 15, outside the window, so moveToRow reads
        // it; a step of 1 reaches 13, which sets cursor 3 and rowNumber 13.
        rs.rowNumber -= rs.cursor; // row number of the first cached row
        if (_pos >= rs.rowNumber + rs.filled || rs.rowNumber > _pos) {
            return moveToRow(_pos, rs, rs.fetchDirection);
        }
        else {
            rs.cursor = _pos - rs.rowNumber;
            rs.rowNumber = _pos;
            return true;
        }
    }

    protected boolean moveToRow(int rowIndex, RowBlock rs, int fetchDirection) throws
        SQLException {
        // Row numbers start at 1; anything below resets the block to before the first row.
        if (rowIndex < 1) {
            resetRow(rs);
            return false;
        }

        // 1. check row index

        if (rowIndex > getRowCount(false)) {
            // The refreshed count is asked for only when the index is past the cached count.
            if (rowIndex > getRowCount(true)) {
                // after last
                moveAfterLast(rs);
                return false;
            }

        }
        // 2.check cache
        if (fetchDirection == 1) {
            // On forward fetches a block holding one uncached row is copied into rowCache before
            // the move, and a cached target row is copied back without reading.
            if (rs.filled == 1 && rowCache.get(rs.getRowNumber(0)) == null) {
                RowBlock copy = getStatementImpl().createRowBlock(this, 1);
                copy.copyFrom(rs);
                if (rowCache.getCount() > getCacheLimit()) { // cache too large.
                    rowCache.clear();
                }
                rowCache.put(copy.getRowNumber(0), copy);
            }
            RowBlock cached = (RowBlock) rowCache.get(rowIndex);
            if (cached != null) {
                rs.copyFrom(cached);
                return true;
            }
        }

        // 3. readrows
        return getStatementImpl().readRows(readContext, rowIndex, rs, fetchDirection, settings.lockTimeout);
    }

    /**
     * Reads every row of rs, taking column i + 1 for columnIndexes[i], converts dates with
     * settings.timeZone when it is set, and inserts each row; beginLoad is called first and the
     * count of rows read is returned.
     */
    protected int loadRows(int[] columnIndexes, ResultSet rs) throws SQLException {
        ConnectionStatement db = getStatementImpl();
        db.beginLoad();
        int rows = 0;
        Object[] vs = new Object[columnIndexes.length];
        boolean localTime = false;
        Calendar calendar = settings.timeZone;
        Object dest;
        int i;
        while (rs.next()) {
            for (i = 0; i < columnIndexes.length; i++) {
                dest = rs.getObject(i + 1);
                // java.sql.Date and Time both extend java.util.Date, so they are tested before any
                // other Date falls to the timestamp conversion.
                if (dest instanceof Date && calendar != null) {
                    if (dest instanceof java.sql.Date) {
                        dest = CalendarFactory.dateFromUtil(
                            (java.sql.Date) dest, calendar, localTime);
                    }
                    else if (dest instanceof Time) {
                        dest = CalendarFactory.toSqlTime(
                            (Time) dest, calendar, localTime);
                    }
                    else {
                        dest = CalendarFactory.toSqlTimestamp(
                            (Date) dest, calendar, localTime);
                    }
                }
                vs[i] = dest;
            }
            db.insertRow(this, columnIndexes, vs, null, settings, env);
            ++rows;
        }
        return rows;
    }

    protected int insertRows(final int[] columnIndexes, Object[] cells,
                             Object[] ids) throws
        SQLException {

        // insert one row.
        return getStatementImpl().insertRow(this, columnIndexes, cells, ids,
                                  settings,
                                  env);

    }

    protected boolean updateRow(RowBlock rs, int rowIndex,
                                final int[] columnIndexes, Object[] cells,
                                Object[] ids, int[] fhs,
                                boolean setNullWhenCellIsNull) throws SQLException {
        // Evicting first keeps a later forward move from serving the cached copy from before the
        // update.
        evictRow(rowIndex);

        return getStatementImpl().updateRow(this, rowIndex, rs, columnIndexes, cells,
                                  ids, fhs, setNullWhenCellIsNull,
                                  settings, env);
    }

    protected boolean deleteRow(int rowIndex, boolean sparseStorage) throws
        SQLException {
        evictRow(rowIndex);
        return getStatementImpl().deleteRow(this, rowIndex, sparseStorage,
                                   settings, env);

    }

    protected Object getColumnValue(RowBlock rs, DataRow column, int xbm,
                                    String fileName) throws SQLException {
        // Row 0 is before the first row, so there is no value to read.
        if (getCurrentRow(rs) == 0) {
            return null;
        }
        try {
            // Values are read straight from the raw data, without caching, when the column's
            // generation is past the cached arrays, or when bit 1 of xbm is set for a VARCHAR or
            // CHAR column and cacheMode is 2.
            if (column.generation >= rs.nulls[0].length
                || ( (xbm & 1) != 0 && (column.getSqlType() == 12 || column.getSqlType() == 1)
                    && settings.cacheMode ==
                    2)) {
                return getStatementImpl().readValue(
                    rs.data, rs.cursor * rs.rowLength,
                    rs.rowStates[rs.cursor], column, xbm, fileName);
            }
            else if (!rs.nulls[rs.cursor][column.generation]) {
                // lazy loading:
                rs.values[rs.cursor][column.generation] = getStatementImpl().readValue(
                    rs.data, rs.cursor * rs.rowLength,
                    rs.rowStates[rs.cursor], column, xbm, fileName);
                rs.nulls[rs.cursor][column.generation] = true;
            }
            return rs.values[rs.cursor][column.generation];
        }
        catch (NullPointerException ex) {
            // A NullPointerException while reading is reported as access to a closed table.
            throw SQLState.SQLException(
                "You are trying to access a closed table "
                + getTableName(),
                393216);
        }
    }

    @Override
    protected void attachBuffer(RowBuffer newDataBuffer) {
        try {
            getStatementImpl().attachBuffer(newDataBuffer);
        }
        catch (SQLException ex) {
        }
    }

    protected void evictRow(int rowIndex) {
        rowCache.remove(rowIndex);
    }

}
