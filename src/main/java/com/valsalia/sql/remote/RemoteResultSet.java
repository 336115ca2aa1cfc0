/*
 * Presents the rows of a server-side cursor, reached through a RemoteProtocol, as a JDBC
 * ResultSet: it buffers a block of rows on the client and converts each column value only when it
 * is read. Relative moves (next, previous, relative) walk rowPos through the buffered block and
 * fetch a new block when they leave it, while rowIndex keeps the 0-based row number that getRow
 * reports. Absolute moves load a single row instead. Column reads go through getColumnValue, which
 * records lastValue for wasNull and hands the raw object to SqlValueConverter. On CONCUR_UPDATABLE
 * results the block size is pinned to 1, update calls stage values in updated and updateValues,
 * and ensureRowLoaded puts the server cursor on the client's current row before any call that acts
 * on that row on the server.
 */
package com.valsalia.sql.remote;

import com.valsalia.global.IndexMap;
import com.valsalia.global.SQLState;
import com.valsalia.global.SqlValueConverter;
import com.valsalia.sql.common.AbstractResultSet;
import com.valsalia.sql.common.ResultSetMeta;
import com.valsalia.sql.common.SqlIdentifier;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Implements ResultSet directly; AbstractResultSet is used only for its static readChars helper
 * when a reader has no length.
 */
public class RemoteResultSet implements ResultSet {

    /**
     * Server-side cursor that block fetches, absolute positioning, row updates and warnings are
     * sent to; close releases it once.
     */
    private RemoteProtocol cursor;
    /**
     * Maps column names to 0-based indexes, giving a negative value for an unknown name;
     * findColumn turns the result into a 1-based index.
     */
    private transient IndexMap columnMap = null;
    private transient RemoteStatement3 statement = null;
    /**
     * Column descriptions, concurrency and cursor name of the result; it must be set before
     * getConcurrency is called, which the constructor relies on.
     */
    private ResultDesc meta;
    /**
     * True once updateObject has staged a value; while it is false, updateRow sends nothing and
     * discardUpdates clears nothing.
     */
    private transient boolean updating;
    /**
     * Per-column flags for staged values, indexed from 0; null unless the result is updatable,
     * which is how updateObject detects a read-only result.
     */
    private transient boolean[] updated = null;
    /**
     * Staged values that run parallel to updated and are one slot longer; updateObject writes only
     * those indexes that updated has already accepted.
     */
    private transient Object[] updateValues = null;
    private transient int fetchSize;
    /**
     * Client-side block of fetched rows, each one an array of column values; null before the first
     * move, and empty when the cursor is off the data.
     */
    private transient Object[][] rows = null;
    /**
     * 0-based number of the current row in the whole result; it is -1 before the first row, so
     * getRow returns 0 there.
     */
    private transient int rowIndex = -1;
    /**
     * Index of the current row inside rows; set to Integer.MIN_VALUE while on the insert row.
     */
    private transient int rowPos = 0;
    /**
     * rowPos as it was when moveToInsertRow ran; restoreCurrentRow puts it back.
     */
    private transient int insertPos = -1;
    /**
     * Only FETCH_FORWARD is ever stored here, whatever direction setFetchDirection is given.
     */
    private transient int fetchDirection = FETCH_FORWARD;
    private int resultType = ResultSet.TYPE_SCROLL_INSENSITIVE;
    /**
     * Raw value of the column read most recently, kept so that wasNull can answer.
     */
    private Object lastValue = null;
    private boolean closed = false;

    /**
     * Calendar for the date, time and timestamp getters that take none; null when there is no
     * statement, and the converters then get null.
     */
    public java.util.Calendar getCalendar(){
        if(statement != null)
            return statement.getCalendar();
        return null;
    }

    /**
     * Package-private; the protocol cursor, result description and requested block size come from
     * the statement that ran the query.
     */
    RemoteResultSet(RemoteProtocol cursor, RemoteStatement3 statement, ResultDesc meta, int fetchSize) throws SQLException{
        this.cursor = cursor;
        this.statement = statement;
        this.meta = meta;
        this.fetchSize = fetchSize;
        // A non-positive size falls back to 10 rows per block, e.g. 0 becomes 10.
        if(this.fetchSize <= 0)
            this.fetchSize = 10;
        // meta is assigned above because getConcurrency reads it. Updatable results fetch one row
        // at a time and get staging arrays; read-only results keep both arrays null, and
        // updateObject and discardUpdates turn that null into a "not updatable" error.
        if(getConcurrency() == java.sql.ResultSet.CONCUR_UPDATABLE){
            this.fetchSize = 1;
            this.updated = new boolean[meta.columns.length];
            this.updateValues = new Object[meta.columns.length + 1];
        }

        // Built once from the column descriptions; findColumn looks names up here.
        this.columnMap = SqlIdentifier.buildNameIndex(meta.columns);
    }
    /**
     * Changes only what getType reports and whether setFetchDirection accepts directions other
     * than forward; the default is TYPE_SCROLL_INSENSITIVE.
     */
    protected void setResultType(int result_set_type){
        this.resultType = result_set_type;
    }

    /**
     * Reads rows[rowPos][col - 1] and uses the kind of runtime exception to tell a missing row
     * from a bad column index.
     */
    private Object getColumnValue(int col) throws SQLException{
        try{
            this.lastValue = rows[rowPos][col - 1];
            return this.lastValue;
        }catch(NullPointerException e){
            throw SQLState.SQLException("Please move the cursor to a data row first!", 139264);
        }catch(ArrayIndexOutOfBoundsException e){
            // A rowPos inside the block means the column was out of range, e.g. col 0 indexes -1.
            // A rowPos outside the block, such as Integer.MIN_VALUE on the insert row or 0 in an
            // empty block, means there is no current data row.
            if((rowPos >= 0) && (rowPos < rows.length)){
                throw SQLState.SQLException("Invalid column index: " + col, 217346);
            }else{
                throw SQLState.SQLException("Please move the cursor to a data row first!", 139264);
            }
        }
    }
    /**
     * Moves by offset from the current row. It reuses the buffered block when the new position
     * lands inside it and fetches otherwise, then reports whether the block it ends on holds any
     * rows.
     */
    private synchronized boolean moveRows(int offset) throws SQLException{
        this.rowPos += offset;
        // Fetch a new block of rows when the position leaves the buffered block
        if((this.rows == null) || (this.rowPos < 0) || (this.rowPos >= this.rows.length)){
            // With no block, or a block of 0 or 1 rows, delta stays 0 and the move is passed on
            // unchanged, e.g. the first next, with rows null, calls fetchTable(1, fetchSize).
            int _delta = 0;
            if((rows != null) && (this.rows.length > 1)){
                // Moving forward takes off rows.length - 1. Moving backward takes off the server's
                // place: the block's last row, or one past it when the block came back short.
                if(this.rowPos >= 0)
                    _delta = rows.length - 1;
                else
                    _delta = (rows.length < this.fetchSize) ? rows.length : rows.length - 1;
            }
            // Worked cases with fetchSize 10 and a full block: next from rowPos 9 gives rowPos 10
            // and delta 9, so fetchTable(1, 10); previous from rowPos 0 gives -1 and delta 9, so
            // fetchTable(-10, 1). Backward moves load only one row, so each later previous fetches
            // again.
            this.rows = this.cursor.fetchTable(this.rowPos - _delta, (this.rowPos >= 0) ? this.fetchSize : 1);
            // The fetched block starts at the new current row, so the index restarts at 0.
            this.rowPos = 0;
        }
        // rowIndex advances by offset whether or not the fetch returned any rows.
        rowIndex += offset;
        // Inside the block this is always true; after a fetch it is false for an empty block.
        return (this.rows.length > 0);
    }

    /**
     * Absolute move. Row 0 means before the first row, and any other row number is handed to
     * cursor.absolute. At most one row is loaded, so a later next starts from a one-row block.
     */
    private synchronized boolean moveToRow(int row) throws SQLException{
        boolean move_to;
        if(row == 0){
            move_to = false;
            // Puts the server cursor before the first row and sets rowIndex to -1, so getRow
            // returns 0.
            this.cursor.beforeFirst();
            this.rowIndex = -1;
        }else{
            // move_to comes from cursor.absolute(row). When it is false, or row counts from the
            // end, rowIndex is set to getRowCount() - 1 instead of row - 1.
            move_to = cursor.absolute(row);
            // For example, last() passes -1, so rowIndex becomes the cursor's own row number minus
            // 1 even when absolute succeeds.
            if(move_to && row > 0)
                this.rowIndex = row - 1;
            else
                this.rowIndex = getRowCount() - 1;
        }
        this.rowPos = 0;
        if(move_to){
            // Reuses the existing one-slot array when there is one; the block for this position is
            // only the single row that fetchRows returns.
            if((this.rows == null) || (this.rows.length != 1))
                this.rows = new Object[1][];
            this.rows[0] = this.cursor.fetchRows();
        }else{
            // An empty block makes getColumnValue report that there is no data row, and it makes
            // the next moveRows call fetch, e.g. next then calls fetchTable(1, fetchSize).
            this.rows = new Object[0][];
        }
        return move_to;
    }

    /**
     * Per-row server calls need the server cursor on the current row. A multi-row block leaves the
     * server past the current row, so the row is reloaded by absolute position; one-row and empty
     * blocks are already in step. With rows null and getRow() 0, this becomes beforeFirst.
     */
    private void ensureRowLoaded() throws SQLException{
        if((rows == null) || (rows.length > 1))
            moveToRow(getRow());
    }

    /**
     * Returns the server cursor's current row number, not a count of rows; moveToRow uses it when
     * it cannot take the row number from its argument.
     */
    private int getRowCount() throws SQLException{
        return this.cursor.getRow();
    }

    /**
     * col is 1-based; the name is passed to the converters together with the value.
     */
    private String getColumnName(int col) throws SQLException{
        return this.meta.columns[col - 1].getColumnName();
    }

    public BigDecimal getBigDecimal(String columnName, int scale) throws SQLException{
        return getBigDecimal(findColumn(columnName), scale);
    }

    /**
     * A negative scale is refused before the column is read, so lastValue, and with it wasNull,
     * keeps its earlier state.
     */
    public BigDecimal getBigDecimal(int col, int scale) throws SQLException{
        if(scale < 0)
            throw SQLState.SQLException("The scale value of ResultSet.getBigDecimal should >=0", 139299);
        return SqlValueConverter.toScaledBigDecimal(getColumnValue(col), scale, getColumnName(col));
    }

    /**
     * Returns the same stream that getAsciiStream gives for this column.
     */
    public java.io.InputStream getUnicodeStream(int col) throws SQLException{
        return getAsciiStream(col);
    }

    public java.io.InputStream getUnicodeStream(String columnName) throws SQLException{
        return getUnicodeStream(findColumn(columnName));
    }


    /**
     * Builds a new ResultSetMeta on each call; the flag it passes is true for results that are not
     * updatable.
     */
    public ResultSetMetaData getMetaData() throws SQLException{
            return new ResultSetMeta(getConcurrency() != ResultSet.CONCUR_UPDATABLE, this.meta.columns);
    }

    /**
     * Turns columnMap's 0-based index into JDBC's 1-based index, e.g. index 2 gives 3; a negative
     * lookup means there is no such column.
     */
    public int findColumn(String columnName) throws SQLException{
        int i = this.columnMap.get(columnName);
        if(i < 0)
            throw SQLState.SQLException("Invalid column name: " + columnName, 213249);
        return i + 1;
    }

    public InputStream getAsciiStream(int col) throws SQLException{
        return SqlValueConverter.toInputStream(getColumnValue(col), getColumnName(col));
    }

    public InputStream getAsciiStream(String columnName) throws SQLException{
        return getAsciiStream(findColumn(columnName));
    }

    public BigDecimal getBigDecimal(int col) throws SQLException{
        return SqlValueConverter.toBigDecimal(getColumnValue(col), getColumnName(col));
    }

    public BigDecimal getBigDecimal(String columnName) throws SQLException{
        return getBigDecimal(findColumn(columnName));
    }

    public InputStream getBinaryStream(int col) throws SQLException{
        return SqlValueConverter.toBinaryStream(getColumnValue(col), getColumnName(col));
    }

    public InputStream getBinaryStream(String columnName) throws SQLException{
        return getBinaryStream(findColumn(columnName));
    }

    /**
     * Unlike most getters, no column name is passed to the converter here.
     */
    public boolean getBoolean(int col) throws SQLException{
        return SqlValueConverter.toBoolean(getColumnValue(col));
    }

    public boolean getBoolean(String columnName) throws SQLException{
        return getBoolean(findColumn(columnName));
    }

    public byte getByte(int col) throws SQLException{
        return SqlValueConverter.toByte(getColumnValue(col), getColumnName(col));
    }

    public byte getByte(String columnName) throws SQLException{
        return getByte(findColumn(columnName));
    }

    public byte[] getBytes(int col) throws SQLException{
        return SqlValueConverter.toBytes(getColumnValue(col), getColumnName(col));
    }

    public byte[] getBytes(String columnName) throws SQLException{
        return getBytes(findColumn(columnName));
    }

    /**
     * Uses the statement's calendar, or null when there is no statement.
     */
    public Date getDate(int col) throws SQLException{
        return getDate(col, getCalendar());
    }

    public Date getDate(String columnName) throws SQLException{
        return getDate(findColumn(columnName));
    }


    public double getDouble(int col) throws SQLException{
        return SqlValueConverter.toPrimitiveDouble(getColumnValue(col), getColumnName(col), null);
    }

    public double getDouble(String columnName) throws SQLException{
        return getDouble(findColumn(columnName));
    }

    public float getFloat(int col) throws SQLException{
        return SqlValueConverter.toFloat(getColumnValue(col), getColumnName(col));
    }

    public float getFloat(String columnName) throws SQLException{
        return getFloat(findColumn(columnName));
    }

    public int getInt(int col) throws SQLException{
        return SqlValueConverter.toInt(getColumnValue(col), getColumnName(col));
    }

    public int getInt(String columnName) throws SQLException{
        return getInt(findColumn(columnName));
    }

    public long getLong(int col) throws SQLException{
        return SqlValueConverter.toLong(getColumnValue(col), getColumnName(col));
    }

    public long getLong(String columnName) throws SQLException{
        return getLong(findColumn(columnName));
    }

    /**
     * Returns the value exactly as it was fetched, with no conversion.
     */
    public Object getObject(int col) throws SQLException{
        return getColumnValue(col);
    }

    public Object getObject(String columnName) throws SQLException{
        return getObject(findColumn(columnName));
    }

    public short getShort(int col) throws SQLException{
        return SqlValueConverter.toShort(getColumnValue(col), getColumnName(col));
    }

    public short getShort(String columnName) throws SQLException{
        return getShort(findColumn(columnName));
    }

    public String getString(int col) throws SQLException{
        return SqlValueConverter.toStringValue(getColumnValue(col), getColumnName(col));
    }

    public String getString(String columnName) throws SQLException{
        return getString(findColumn(columnName));
    }

    public Time getTime(int col) throws SQLException{
        return getTime(col, getCalendar());
    }

    public Time getTime(String columnName) throws SQLException{
        return getTime(findColumn(columnName));
    }

    public Time getTime(String columnName, Calendar cal) throws SQLException{
        return getTime(findColumn(columnName), cal);
    }

    public Timestamp getTimestamp(int col) throws SQLException{
        return getTimestamp(col, getCalendar());
    }

    public Timestamp getTimestamp(String columnName) throws SQLException{
        return getTimestamp(findColumn(columnName));
    }

    public Timestamp getTimestamp(String columnName, Calendar cal) throws SQLException{
        return getTimestamp(findColumn(columnName), cal);
    }

    /**
     * Only the first call releases the cursor. closed is set before release, so even a release
     * that throws leaves the result set closed, and later calls do nothing.
     */
    public void close() throws SQLException{
        if(!this.closed){
            this.closed = true;
            SQLException exception = null;
            this.cursor.release();
            if(exception != null)
                throw exception;
        }
    }

    public boolean isClosed() throws SQLException{
        return this.closed;
    }

    /**
     * Answers for the value most recently read by any getter; a getter that failed before it read
     * anything leaves the earlier answer in place.
     */
    public boolean wasNull() throws SQLException{
        return (this.lastValue == null);
    }

    /**
     * Only results whose description carries a cursor name have one; any other result set throws.
     */
    public String getCursorName() throws SQLException{
        if(meta.cursorName != null)
            return meta.cursorName;
        throw SQLState.SQLException("That CONCUR_READ_ONLY resultSet hasn't cursorName.", 393216);
    }

    public SQLWarning getWarnings() throws SQLException{
        return this.cursor.getWarnings();
    }

    public void clearWarnings() throws SQLException{
        this.cursor.clearWarnings();
    }

    public synchronized boolean next() throws SQLException{
        return moveRows(1);
    }

    /**
     * Read from the result description; it decides the block size, whether staging arrays exist,
     * and what getMetaData reports.
     */
    public int getConcurrency() throws SQLException{
        return meta.concurrency;
    }

    /**
     * cal may be null, as it is when getDate(int) finds no statement.
     */
    public java.sql.Date getDate(int col, Calendar cal) throws SQLException{
        return SqlValueConverter.toDate(getColumnValue(col), cal, getColumnName(col), null, true);
    }

    public java.sql.Time getTime(int col, Calendar cal) throws SQLException{
        return SqlValueConverter.toTime(getColumnValue(col), cal, getColumnName(col), null, true);
    }

    public java.sql.Timestamp getTimestamp(int col, Calendar cal) throws SQLException{
        return SqlValueConverter.toTimestamp(getColumnValue(col), cal, getColumnName(col), null, true);
    }

    public java.sql.Date getDate(String name, Calendar cal) throws SQLException{
        return getDate(findColumn(name), cal);
    }

    public Reader getCharacterStream(int col) throws SQLException{
        return SqlValueConverter.toReader(getColumnValue(col), getColumnName(col));
    }

    public Reader getCharacterStream(String name) throws SQLException{
        return getCharacterStream(findColumn(name));
    }

    /**
     * Returns only values that are already Array objects; no conversion is attempted.
     */
    public Array getArray(int col) throws SQLException{
        Object o = getColumnValue(col);
        if((o == null) || (o instanceof Array))
            return (Array)o;
        throw SQLState.SQLException("Failed to get a java.sql.Array object from " + o.getClass().getName() + ": " + o, 139264);
    }

    public Array getArray(String name) throws SQLException{
        return getArray(findColumn(name));
    }

    public Blob getBlob(int col) throws SQLException{
        return SqlValueConverter.toBlob(getColumnValue(col), getColumnName(col));
    }

    public Blob getBlob(String name) throws SQLException{
        return getBlob(findColumn(name));
    }

    public Clob getClob(int col) throws SQLException{
        return SqlValueConverter.toClob(getColumnValue(col), getColumnName(col));
    }

    public Clob getClob(String name) throws SQLException{
        return getClob(findColumn(name));
    }

    /**
     * Like getArray, this accepts only values that are already Ref objects.
     */
    public Ref getRef(int col) throws SQLException{
        Object o = getColumnValue(col);
        if((o == null) || (o instanceof Ref))
            return (Ref)o;
        throw SQLState.SQLException("Failed to get a java.sql.Ref value  from " + o.getClass().getName() + ": " + o, 139264);
    }

    public Ref getRef(String name) throws SQLException{
        return getRef(findColumn(name));
    }

    /**
     * The type map is not consulted; the raw value comes back as it is.
     */
    public Object getObject(int col, Map map) throws SQLException{
        return getColumnValue(col);
    }

    public Object getObject(String name, Map map) throws SQLException{
        return getObject(findColumn(name), map);
    }

    /**
     * On TYPE_FORWARD_ONLY only FETCH_FORWARD is accepted. Each of the three accepted values is
     * stored as FETCH_FORWARD, so getFetchDirection always reports FETCH_FORWARD.
     */
    public void setFetchDirection(int direction) throws SQLException{
        if((resultType == ResultSet.TYPE_FORWARD_ONLY) && (direction != ResultSet.FETCH_FORWARD))
            throw SQLState.SQLException("the result set type is TYPE_FORWARD_ONLY.", 139299);
        switch(direction){
            case ResultSet.FETCH_FORWARD:
            case ResultSet.FETCH_REVERSE:
            case ResultSet.FETCH_UNKNOWN:
                this.fetchDirection = ResultSet.FETCH_FORWARD;
                return;
            default:
                throw SQLState.SQLException("ResultSet.setFetchDirection(int direction) only accept ResultSet.FETCH_FORWARD, ResultSet.FETCH_REVERSE or ResultSet.FETCH_UNKNOWN", 139299);
        }
    }

    public int getFetchDirection() throws SQLException{
        return this.fetchDirection;
    }

    /**
     * Zero or a negative size is ignored and the old size is kept. Updatable results stay at 1
     * whatever size is asked for, e.g. 50 becomes 1. The new size applies from the next block
     * fetch.
     */
    public void setFetchSize(int rows) throws SQLException{
        if(rows > 0){
            this.fetchSize = rows;
            if(getConcurrency() == ResultSet.CONCUR_UPDATABLE)
                this.fetchSize = 1;
        }
    }

    public int getFetchSize() throws SQLException{
        return this.fetchSize;
    }

    /**
     * Sends the staged values through sendParameters and then brings the server cursor back onto
     * the current row; the staged values and the updating flag are not changed here.
     */
    public void insertRow() throws SQLException{
        this.cursor.sendParameters(this.updateValues);
        ensureRowLoaded();
    }

    /**
     * Deletes on the server, then reloads whatever row now sits at getRow() as a one-row block.
     */
    public void deleteRow() throws SQLException{
        cursor.deleteRow();
        moveToRow(getRow());
    }

    /**
     * Re-reads the current row from the server by its absolute position.
     */
    public void refreshRow() throws SQLException{
        moveToRow(getRow());
    }

    /**
     * Does nothing until some column has been staged. The order matters: the server cursor is
     * first put on the current row, then the flags and values are sent, the staging is cleared,
     * and the row is re-read so that getters see the stored values.
     */
    public void updateRow() throws SQLException{
        if(updating){
            ensureRowLoaded();
            cursor.updateRows(this.updated, this.updateValues);
            discardUpdates();
            moveToRow(getRow());
        }
    }

    /**
     * Refused on the insert row; on any other row it drops the staged values.
     */
    public void cancelRowUpdates() throws SQLException{
        if(rowPos == Integer.MIN_VALUE)
            throw SQLState.SQLException("ResultSet.cancelRowUpdates() called when on the insert row.", 139264);
        discardUpdates();
    }

    /**
     * Resets only the flagged columns, clearing both the flag and the value so the two arrays stay
     * in step.
     */
    private void discardUpdates() throws SQLException{
        if(updating){
            updating = false;
            int i = 0;
            try{
                for(; i < updated.length; i++){
                    if(updated[i]){
                        updated[i] = false;
                        updateValues[i] = null;
                    }
                }
            }catch(NullPointerException e){
                throw SQLState.SQLException("ResultSet is not updatable.", 139264);
            }
        }
    }

    /**
     * A second call made while already on the insert row changes nothing, so insertPos keeps the
     * real row's position.
     */
    public void moveToInsertRow() throws SQLException{
        if(getConcurrency() != ResultSet.CONCUR_UPDATABLE)
            throw SQLState.SQLException("Can't use ResultSet.moveToInsertRow() when it is not updatable.", 139264);
        // Integer.MIN_VALUE marks the insert row
        if(rowPos != Integer.MIN_VALUE){
            clearWarnings();
            // Any values staged for the current row are dropped before the switch.
            cancelRowUpdates();
            insertPos = rowPos;
            rowPos = Integer.MIN_VALUE;
        }
    }

    /**
     * Does nothing on a read-only result.
     */
    public void moveToCurrentRow() throws SQLException{
        if(getConcurrency() == ResultSet.CONCUR_UPDATABLE)
            restoreCurrentRow();
    }

    /**
     * Returns from the insert row to the saved position and drops staged values; when not on the
     * insert row it only drops them.
     */
    private void restoreCurrentRow() throws SQLException{
        if(rowPos == Integer.MIN_VALUE)
            rowPos = insertPos;
        discardUpdates();
    }

    public Statement getStatement() throws SQLException{
        return this.statement;
    }


    /**
     * The answer comes from the server cursor, so ensureRowLoaded first moves it onto the client's
     * current row; isAfterLast, isFirst and isLast below work the same way.
     */
    public boolean isBeforeFirst() throws SQLException{
        ensureRowLoaded();
        return this.cursor.isBeforeFirst();
    }

    public boolean isAfterLast() throws SQLException{
        ensureRowLoaded();
        return this.cursor.isAfterLast();
    }

    public boolean isFirst() throws SQLException{
        ensureRowLoaded();
        return this.cursor.isFirst();
    }

    public boolean isLast() throws SQLException{
        ensureRowLoaded();
        return this.cursor.isLast();
    }

    public void beforeFirst() throws SQLException{
        moveToRow(0);
    }

    /**
     * Asks cursor.absolute for Integer.MAX_VALUE. When that returns false, rowIndex is taken from
     * the cursor's own row number and the block is emptied.
     */
    public void afterLast() throws SQLException{
        moveToRow(Integer.MAX_VALUE);
    }

    /**
     * On success rowIndex becomes 0 and a one-row block is loaded.
     */
    public boolean first() throws SQLException{
        return moveToRow(1);
    }

    /**
     * rowIndex + 1, e.g. rowIndex -1 before the first row gives 0.
     */
    public int getRow() throws SQLException{
        return this.rowIndex + 1;
    }

    /**
     * -1 counts from the end; rowIndex is then taken from the cursor's row number.
     */
    public boolean last() throws SQLException{
        return moveToRow(-1);
    }

    public boolean absolute(int row) throws SQLException{
        return moveToRow(row);
    }

    /**
     * Moves back one row; leaving the block fetches a single row.
     */
    public boolean previous() throws SQLException{
        return moveRows(-1);
    }

    /**
     * Any offset, 0 included, goes through moveRows; a jump that stays inside the block fetches
     * nothing.
     */
    public boolean relative(int deltaRow) throws SQLException{
        return moveRows(deltaRow);
    }

    public void updateAsciiStream(int col, InputStream x, int length) throws SQLException{
        // The bytes are sent as they are, as for a binary stream.
        updateBinaryStream(col, x, length);
    }

    public void updateAsciiStream(String col, InputStream x, int length) throws SQLException{
        updateAsciiStream(findColumn(col), x, length);
    }

    public void updateBigDecimal(int col, BigDecimal x) throws SQLException{
        updateObject(col, x);
    }

    public void updateBigDecimal(String col, BigDecimal x) throws SQLException{
        updateBigDecimal(findColumn(col), x);
    }

    public void updateBinaryStream(int col, InputStream x, int length) throws SQLException{
        // The buffer is sized from length. Reads repeat until it is full; if the stream ends
        // early, the remaining bytes stay zero.
        byte[] bb = new byte[length];
        try{
            // A negative length makes the array allocation throw before any read.
            int off = 0;
            while(off < length){
                // read may return fewer bytes than asked for, so off counts the bytes that have
                // arrived, e.g. reads of 3 and then 2 into a 5-byte buffer end the loop.
                int n = x.read(bb, off, length - off);
                if(n < 0)
                    break;
                off += n;
            }
        }catch(java.io.IOException e){
            // A read failure reaches the caller as an SQLException that carries the IOException's
            // text.
            throw SQLState.SQLException(e.toString(), 139264);
        }
        // The column is staged as a byte array of exactly length bytes.
        updateObject(col, bb);
    }

    public void updateBinaryStream(String col, InputStream x, int length) throws SQLException{
        updateBinaryStream(findColumn(col), x, length);
    }

    public void updateBoolean(int col, boolean x) throws SQLException{
        updateObject(col, (x) ? Boolean.TRUE : Boolean.FALSE);
    }

    public void updateBoolean(String col, boolean x) throws SQLException{
        updateBoolean(findColumn(col), x);
    }

    public void updateByte(int col, byte x) throws SQLException{
        updateObject(col, new Byte(x));
    }

    public void updateByte(String col, byte x) throws SQLException{
        updateByte(findColumn(col), x);
    }

    public void updateBytes(int col, byte[] x) throws SQLException{
        updateObject(col, x);
    }

    public void updateBytes(String col, byte[] x) throws SQLException{
        updateBytes(findColumn(col), x);
    }

    /**
     * Same loop as updateBinaryStream, but it fills a char array; if the reader ends early, the
     * remaining chars stay zero.
     */
    public void updateCharacterStream(int col, Reader x, int length) throws SQLException{
        char[] cc = new char[length];
        try{
            int off = 0;
            while(off < length){
                int n = x.read(cc, off, length - off);
                if(n < 0)
                    break;
                off += n;
            }
        }catch(java.io.IOException e){
            throw SQLState.SQLException(e.toString(), 139264);
        }
        // Staged as a char[], not as a String.
        updateObject(col, cc);
    }

    public void updateCharacterStream(String col, Reader x, int length) throws SQLException{
        updateCharacterStream(findColumn(col), x, length);
    }

    public void updateDate(int col, Date x) throws SQLException{
        updateObject(col, x);
    }

    public void updateDate(String col, Date x) throws SQLException{
        updateDate(findColumn(col), x);
    }

    public void updateDouble(int col, double x) throws SQLException{
        updateObject(col, new Double(x));
    }

    public void updateDouble(String col, double x) throws SQLException{
        updateDouble(findColumn(col), x);
    }

    public void updateFloat(int col, float x) throws SQLException{
        updateObject(col, new Float(x));
    }

    public void updateFloat(String col, float x) throws SQLException{
        updateFloat(findColumn(col), x);
    }

    public void updateInt(int col, int x) throws SQLException{
        updateObject(col, new Integer(x));
    }

    public void updateInt(String col, int x) throws SQLException{
        updateInt(findColumn(col), x);
    }

    public void updateLong(int col, long x) throws SQLException{
        updateObject(col, new Long(x));
    }

    public void updateLong(String col, long x) throws SQLException{
        updateLong(findColumn(col), x);
    }

    public void updateNull(int col) throws SQLException{
        updateObject(col, null);
    }

    public void updateNull(String col) throws SQLException{
        updateNull(findColumn(col));
    }

    /**
     * The typed update methods all end here. ensureRowLoaded runs first, so the staged values
     * belong to the row the server cursor is on.
     */
    public void updateObject(int col, Object x) throws SQLException{
        ensureRowLoaded();
        try{
            // Converts to a 0-based index. updated is written first because it has exactly one
            // slot per column, so it does the range check before updateValues, which is one slot
            // longer, is touched, e.g. col 4 with 3 columns fails on updated[3].
            col--;
            updated[col] = true;
            updateValues[col] = x;
            updating = true;
        }catch(NullPointerException e){
            throw SQLState.SQLException("ResultSet is not updatable.", 139264);
        }catch(ArrayIndexOutOfBoundsException e){
            // ++col restores the 1-based index the caller passed, e.g. 0 is reported as 0.
            throw SQLState.SQLException("An incorrect columnIndex:" + ++col + ".", 217346);
        }
    }

    /**
     * Only Number values other than BigDecimal are rescaled, e.g. a Double with scale 2 goes
     * through toScaledBigDecimal with scale 2. BigDecimal values and non-numbers pass through
     * unchanged and the scale is ignored.
     */
    public void updateObject(int col, Object x, int scale) throws SQLException{
        if((x instanceof Number) && !(x instanceof BigDecimal))
            x = SqlValueConverter.toScaledBigDecimal(x, scale, getColumnName(col));
        updateObject(col, x);
    }

    public void updateObject(String col, Object x) throws SQLException{
        updateObject(findColumn(col), x);
    }

    public void updateObject(String col, Object x, int scale) throws SQLException{
        updateObject(findColumn(col), x, scale);
    }

    public void updateShort(int col, short x) throws SQLException{
        updateObject(col, new Short(x));
    }

    public void updateShort(String col, short x) throws SQLException{
        updateShort(findColumn(col), x);
    }

    public void updateString(int col, String x) throws SQLException{
        updateObject(col, x);
    }

    public void updateString(String col, String x) throws SQLException{
        updateString(findColumn(col), x);
    }

    public void updateTime(int col, java.sql.Time x) throws SQLException{
        updateObject(col, x);
    }

    public void updateTime(String col, java.sql.Time x) throws SQLException{
        updateTime(findColumn(col), x);
    }

    public void updateTimestamp(int col, java.sql.Timestamp x) throws SQLException{
        updateObject(col, x);
    }

    public void updateTimestamp(String col, java.sql.Timestamp x) throws SQLException{
        updateTimestamp(findColumn(col), x);
    }

    /**
     * Reports resultType, which is TYPE_SCROLL_INSENSITIVE unless setResultType changed it.
     */
    public int getType() throws SQLException{
        return resultType;
    }


    /**
     * The server answers for its current row, so ensureRowLoaded syncs it first; rowInserted and
     * rowDeleted do the same.
     */
    public boolean rowUpdated() throws SQLException{
        ensureRowLoaded();
        return cursor.rowUpdated();
    }

    public boolean rowInserted() throws SQLException{
        ensureRowLoaded();
        return cursor.rowInserted();
    }

    public boolean rowDeleted() throws SQLException{
        ensureRowLoaded();
        return cursor.rowDeleted();
    }

    public java.net.URL getURL(int col) throws SQLException{
        return SqlValueConverter.toURL(getColumnValue(col), getColumnName(col));
    }

    public java.net.URL getURL(String col) throws SQLException{
        return getURL(findColumn(col));
    }

    public void updateRef(int col, Ref x) throws SQLException{
        updateObject(col, x);
    }

    public void updateRef(String col, Ref x) throws SQLException{
        updateRef(findColumn(col), x);
    }

    public void updateBlob(int col, Blob x) throws SQLException{
        updateObject(col, x);
    }

    public void updateBlob(String col, Blob x) throws SQLException{
        updateBlob(findColumn(col), x);
    }

    public void updateClob(int col, Clob x) throws SQLException{
        updateObject(col, x);
    }

    public void updateClob(String col, Clob x) throws SQLException{
        updateClob(findColumn(col), x);
    }

    public void updateArray(int col, Array x) throws SQLException{
        updateObject(col, x);
    }

    public void updateArray(String col, Array x) throws SQLException{
        updateArray(findColumn(col), x);
    }


    /**
     * Returns this result set itself when it is of the requested type; otherwise the
     * ClassCastException becomes an SQLException.
     */
    public Object unwrap(Class iface) throws SQLException{
        try{
            return iface.cast(this);
        }catch(ClassCastException cce){
            throw SQLState.SQLException("Unable to unwrap to " + iface.toString(), 217353);
        }
    }

    /**
     * A null interface gives false.
     */
    public boolean isWrapperFor(Class iface) throws SQLException{
        return ((iface != null) && iface.isInstance(this));
    }

    /**
     * Always throws, whatever column is given.
     */
    public RowId getRowId(int columnIndex) throws SQLException{
        throw SQLState.SQLException("ResultSet.getRowId(int columnIndex) isn't supported now.", 40960);
    }

    /**
     * The column is resolved first, so an unknown name fails with the column error instead.
     */
    public RowId getRowId(String columnName) throws SQLException{
        return getRowId(findColumn(columnName));
    }

    public void updateRowId(int columnIndex, RowId x) throws SQLException{
        updateObject(columnIndex, x);
    }

    public void updateRowId(String columnName, RowId x) throws SQLException{
        updateRowId(findColumn(columnName), x);
    }

    /**
     * Follows the holdability of the statement's connection; with no statement or no connection it
     * reports HOLD_CURSORS_OVER_COMMIT.
     */
    public int getHoldability() throws SQLException{
        if(statement != null){
            Connection conn = statement.getConnection();
            if(conn != null)
                return conn.getHoldability();
        }
        return ResultSet.HOLD_CURSORS_OVER_COMMIT;
    }

    public void updateNString(int columnIndex, String str) throws SQLException{
        updateObject(columnIndex, str);
    }

    public void updateNString(String columnName, String str) throws SQLException{
        updateNString(findColumn(columnName), str);
    }

    public void updateNClob(int columnIndex, NClob c) throws SQLException{
        updateObject(columnIndex, c);
    }

    public void updateNClob(String columnName, NClob c) throws SQLException{
        updateNClob(findColumn(columnName), c);
    }

    public NClob getNClob(int columnIndex) throws SQLException{
        return SqlValueConverter.toNClob(getColumnValue(columnIndex), getColumnName(columnIndex));
    }

    public NClob getNClob(String columnName) throws SQLException{
        return getNClob(findColumn(columnName));
    }

    /**
     * Always throws; the name overload below resolves the column first, as getRowId does.
     */
    public SQLXML getSQLXML(int columnIndex) throws SQLException{
        throw SQLState.SQLException("ResultSet.getSQLXML( columnIndex) isn't supported now.", 40960);
    }

    public SQLXML getSQLXML(String columnName) throws SQLException{
        return getSQLXML(findColumn(columnName));
    }

    public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException{
        updateObject(columnIndex, xmlObject);
    }

    public void updateSQLXML(String columnName, SQLXML xmlObject) throws SQLException{
        updateSQLXML(findColumn(columnName), xmlObject);
    }

    /**
     * Same conversion as getString.
     */
    public String getNString(int columnIndex) throws SQLException{
        return getString(columnIndex);
    }

    public String getNString(String columnName) throws SQLException{
        return getNString(findColumn(columnName));
    }

    public java.io.Reader getNCharacterStream(int columnIndex) throws SQLException{
        return getCharacterStream(columnIndex);
    }

    public java.io.Reader getNCharacterStream(String columnName) throws SQLException{
        return getCharacterStream(findColumn(columnName));
    }

    /**
     * (int) keeps only the low 32 bits of length, e.g. 4294967306L becomes 10.
     */
    public void updateNCharacterStream(int columnIndex, java.io.Reader x, long length) throws SQLException{
        updateCharacterStream(columnIndex, x, (int)length);
    }

    public void updateNCharacterStream(String columnName, java.io.Reader x, long length) throws SQLException{
        // Goes to the long overload, which then narrows the length to int.
        updateCharacterStream(findColumn(columnName), x, length);
    }

    public void updateAsciiStream(int columnIndex, java.io.InputStream x, long length) throws SQLException{
        updateAsciiStream(columnIndex, x, (int)length);
    }

    public void updateBinaryStream(int columnIndex, java.io.InputStream x, long length) throws SQLException{
        updateBinaryStream(columnIndex, x, (int)length);
    }

    public void updateCharacterStream(int columnIndex, java.io.Reader x, long length) throws SQLException{
        updateCharacterStream(columnIndex, x, (int)length);
    }

    public void updateAsciiStream(String columnName, java.io.InputStream x, long length) throws SQLException{
        updateAsciiStream(findColumn(columnName), x, length);
    }

    public void updateBinaryStream(String columnName, java.io.InputStream x, long length) throws SQLException{
        updateBinaryStream(findColumn(columnName), x, length);
    }

    public void updateCharacterStream(String columnName, java.io.Reader reader, long length) throws SQLException{
        updateCharacterStream(findColumn(columnName), reader, length);
    }

    /**
     * Staged as the bytes read from the stream, not as a Blob.
     */
    public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException{
        updateBinaryStream(columnIndex, inputStream, (int)length);
    }

    public void updateBlob(String columnName, InputStream inputStream, long length) throws SQLException{
        updateBlob(findColumn(columnName), inputStream, length);
    }

    /**
     * Staged as a char array read from the reader, not as a Clob.
     */
    public void updateClob(int columnIndex, Reader reader, long length) throws SQLException{
        updateCharacterStream(columnIndex, reader, (int)length);
    }

    public void updateClob(String columnName, Reader reader, long length) throws SQLException{
        updateClob(findColumn(columnName), reader, length);
    }

    /**
     * Handled exactly like a Clob reader.
     */
    public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException{
        updateClob(columnIndex, reader, length);
    }

    public void updateNClob(String columnName, Reader reader, long length) throws SQLException{
        updateNClob(findColumn(columnName), reader, length);
    }

    public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException{
        // Without a length, the whole reader is consumed.
        updateCharacterStream(columnIndex, x);
    }

    public void updateNCharacterStream(String columnName, Reader reader) throws SQLException{
        updateNCharacterStream(findColumn(columnName), reader);
    }

    /**
     * A null stream stages SQL NULL directly rather than being read.
     */
    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException{

        if(x == null)
            updateObject(columnIndex, null);
        else
            updateBinaryStream(columnIndex, x);
    }

    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException{
        // Without a length, the whole stream is read first.
        updateObject(columnIndex, SqlValueConverter.toBytes(x, null));
    }

    public void updateCharacterStream(int columnIndex, Reader x) throws SQLException{
        // Without a length, the whole reader is read first.
        updateObject(columnIndex, AbstractResultSet.readChars(x, -1L));
    }

    public void updateAsciiStream(String columnName, InputStream x) throws SQLException{
        updateAsciiStream(findColumn(columnName), x);
    }

    public void updateBinaryStream(String columnName, InputStream x) throws SQLException{
        updateBinaryStream(findColumn(columnName), x);
    }

    public void updateCharacterStream(String columnName, Reader reader) throws SQLException{
        updateCharacterStream(findColumn(columnName), reader);
    }

    /**
     * Stages the whole stream as bytes.
     */
    public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException{
        updateBinaryStream(columnIndex, inputStream);
    }

    public void updateBlob(String columnName, InputStream inputStream) throws SQLException{
        updateBlob(findColumn(columnName), inputStream);
    }

    /**
     * Stages the whole reader as chars.
     */
    public void updateClob(int columnIndex, Reader reader) throws SQLException{
        updateCharacterStream(columnIndex, reader);
    }

    public void updateClob(String columnName, Reader reader) throws SQLException{
        updateClob(findColumn(columnName), reader);
    }

    public void updateNClob(int columnIndex, Reader reader) throws SQLException{
        updateClob(columnIndex, reader);
    }

    public void updateNClob(String columnName, Reader reader) throws SQLException{
        updateNClob(findColumn(columnName), reader);
    }

    /**
     * Reads the value through the getter of the asked type; a null value stays null.
     */
    public <T> T getObject(int col, Class<T> type) throws SQLException{
        // A missing type is refused before the column is read.
        if(type == null)
            throw SQLState.SQLException("ResultSet.getObject(int columnIndex, Class type) needs a type.", 139299);
        Object value = getColumnValue(col);
        // A null value, or one that is already of the requested type, comes back unconverted, e.g.
        // an Integer requested as Number is returned as it is. A primitive class such as int.class
        // never matches isInstance, so a non-null value then falls through to the final exception.
        if(value == null || type.isInstance(value))
            return type.cast(value);
        // Exact class comparisons choose the getter, so subtypes and interfaces not listed here
        // reach the exception, e.g. a Long value 5 requested as Integer goes through getInt. Each
        // getter re-reads the column and sets the same lastValue.
        Object result;
        if(type == String.class)
            result = getString(col);
        else if(type == Integer.class)
            result = Integer.valueOf(getInt(col));
        else if(type == Long.class)
            result = Long.valueOf(getLong(col));
        else if(type == Short.class)
            result = Short.valueOf(getShort(col));
        else if(type == Byte.class)
            result = Byte.valueOf(getByte(col));
        else if(type == Boolean.class)
            result = Boolean.valueOf(getBoolean(col));
        else if(type == Double.class)
            result = Double.valueOf(getDouble(col));
        else if(type == Float.class)
            result = Float.valueOf(getFloat(col));
        else if(type == BigDecimal.class)
            result = getBigDecimal(col);
        else if(type == byte[].class)
            result = getBytes(col);
        else if(type == Date.class)
            result = getDate(col);
        else if(type == Time.class)
            result = getTime(col);
        else if(type == Timestamp.class)
            result = getTimestamp(col);
        else if(type == Blob.class)
            result = getBlob(col);
        else if(type == NClob.class)
            result = getNClob(col);
        else if(type == Clob.class)
            result = getClob(col);
        else if(type == java.net.URL.class)
            result = getURL(col);
        else
            throw SQLState.transferValueException(value, "a " + type.getName() + " object");
        return type.cast(result);
    }

    public <T> T getObject(String columnName, Class<T> type) throws SQLException{
        return getObject(findColumn(columnName), type);
    }
}
