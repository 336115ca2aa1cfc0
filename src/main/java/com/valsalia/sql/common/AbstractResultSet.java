/*
 * Supplies the shared part of an abstract JDBC ResultSet whose subclasses keep the current row in
 * rows and the cursor in rowIndex. The value getters, by index or by name, go through findColumn
 * and getColumnValue. Those check that the result set is open, that the index is in range and that
 * a row is present, and they remember the value for wasNull; most getters then pass the value with
 * the encoding from getCursorName2 to SqlValueConverter. The updaters turn their argument into one
 * object, reading streams, readers, Blobs, Clobs and SQLXML whole into byte arrays, char arrays or
 * a String. All of them except updateRowId then hand it to the abstract updateObject(int, Object).
 * A static counter shared by every instance gives out wrapping ids through nextSequence.
 */
package com.valsalia.sql.common;

import com.valsalia.global.GrowableByteBuffer;
import com.valsalia.global.IndexMap;
import com.valsalia.global.SQLState;
import com.valsalia.global.SqlValueConverter;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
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
 * Base of the result sets. The current row is an array of values, one per column and possibly a
 * hidden one at its end; every getter reads it and converts the value with the result set's
 * encoding, and every updater hands its value to updateObject(int, Object).
 */
public abstract class AbstractResultSet
    implements ResultSet
{

    /**
     * Guards sequence; both are static, so every instance of every subclass shares one lock and
     * one counter, which keeps ids distinct across threads.
     */
    private static final Object sequenceLock = new Object();
    /**
     * Last id handed out by nextSequence; 0 before the first call.
     */
    private static int sequence = 0;

    /**
     * Values of the current row; null when the cursor is on no row.
     */
    protected transient Object rows[];
    /**
     * Zero-based number of the current row; -1 before the first row.
     */
    protected transient int rowIndex = -1;
    /**
     * Scroll type reported by getType; it stays forward-only unless setType changes it, and no
     * value is checked against the ResultSet constants.
     */
    protected int type = ResultSet.TYPE_FORWARD_ONLY;
    /**
     * Column descriptions; their length is the number columnCount() returns, the upper bound
     * getColumnValue checks indexes against, and the array getMetaData hands to ResultSetMeta.
     */
    protected SqlIdentifier columns[];
    /**
     * What each column is computed from; the column descriptions themselves for a result set over
     * rows of values.
     */
    protected Object values[];
    /**
     * Column number, from 0, by name, alias and qualified name.
     */
    protected transient IndexMap columnLookup;
    /**
     * Chain returned by getWarnings; clearWarnings sets it back to null.
     */
    protected transient SQLWarning warnings;
    /**
     * Owning statement, possibly null; getHoldability asks it when present.
     */
    protected transient Statement statement;
    /**
     * Once true, checkOpen throws, and with it getMetaData, findColumn and getColumnValue, so
     * every value getter fails.
     */
    protected transient boolean closed = false;
    /**
     * Direction hint, only stored and returned here; setFetchDirection admits just the three
     * ResultSet fetch constants.
     */
    protected transient int fetchDirection = ResultSet.FETCH_FORWARD;
    /**
     * Fetch size hint; 0 is the default and is accepted, while setFetchSize rejects negatives.
     */
    protected transient int fetchSize = 0;
    /**
     * The id of this result set among the results of its statement, taken from nextSequence().
     */
    protected transient int columnCount;

    /**
     * Value read last by getColumnValue, whichever getter asked for it. wasNull tests this field,
     * so it answers for the most recent read only. It is true before any read, because the field
     * starts as null.
     */
    private transient Object lastValue;

    /**
     * Ids run from 1 up to Integer.MAX_VALUE and then wrap back to 1.
     */
    protected int nextSequence()
    {
        // Testing, resetting and incrementing must happen together under the lock; otherwise two
        // threads could read the same counter and return the same id.
        synchronized(sequenceLock)
        {
            // Example: with sequence at Integer.MAX_VALUE it is set to 0 and the increment returns
            // 1, so the counter never overflows and 0 or a negative id is never returned.
            if(sequence == Integer.MAX_VALUE)
                sequence = 0;
            return ++sequence;
        }
    }

    /**
     * @return the id of this result set, by which its statement finds it again
     */
    public int getColumnCount()
    {
        // Returns the stored field, not columns.length; columnCount() gives the number of columns.
        return columnCount;
    }

    /**
     * @return the number of columns
     */
    public int columnCount()
    {
        // Requires columns to be set; a null array fails here with a NullPointerException.
        return columns.length;
    }

    public SqlIdentifier[] getColumns()
    {
        // Hands out the field itself with no copy, so changes made through the returned array show
        // in this result set and in later metadata.
        return columns;
    }

    /**
     * @return the encoding of the values, used when they are converted
     */
    public abstract String getCursorName2();

    /**
     * @return the number of rows; with real false a count that is already known may be given
     */
    public abstract int fetchBlock(boolean real)
        throws SQLException;

    /**
     * Updates the current row with the values whose flags are set.
     */
    public abstract void loadRow(boolean changed[], Object newValues[])
        throws SQLException;

    /**
     * Inserts a row of the given values.
     */
    public abstract void setValues(Object newValues[])
        throws SQLException;

    /**
     * Receives the value from every by-index updater in this class except updateRowId; a null x is
     * how updateNull asks for SQL NULL.
     */
    public abstract void updateObject(int columnIndex, Object x)
        throws SQLException;

    /**
     * Called first by getMetaData, findColumn and getColumnValue, so a closed result set fails
     * before any lookup or conversion takes place.
     */
    protected void checkOpen()
        throws SQLException
    {
        if(closed)
            throw SQLState.SQLException("ResultSet has been closed.", 393216);
    }

    public int getType()
        throws SQLException
    {
        return type;
    }

    public void setType(int i)
    {
        // Stores the value without checking it.
        type = i;
    }

    public Statement getStatement()
        throws SQLException
    {
        return statement;
    }

    public boolean isClosed()
        throws SQLException
    {
        return closed;
    }

    public SQLWarning getWarnings()
        throws SQLException
    {
        return warnings;
    }

    public void clearWarnings()
        throws SQLException
    {
        warnings = null;
    }

    public int getHoldability()
        throws SQLException
    {
        // Defers to the statement when there is one; with no statement the answer is
        // HOLD_CURSORS_OVER_COMMIT.
        if(statement != null)
            return statement.getResultSetHoldability();
        else
            return ResultSet.HOLD_CURSORS_OVER_COMMIT;
    }

    public void setFetchDirection(int direction)
        throws SQLException
    {
        switch(direction)
        {
        // The three accepted constants share one assignment; any other value throws and leaves the
        // old direction in place.
        case ResultSet.FETCH_FORWARD:
        case ResultSet.FETCH_REVERSE:
        case ResultSet.FETCH_UNKNOWN:
            fetchDirection = direction;
            break;

        default:
            throw SQLState.SQLException("Invalid fetch direction: " + direction, 139299);
        }
    }

    public int getFetchDirection()
        throws SQLException
    {
        return fetchDirection;
    }

    public void setFetchSize(int rowCount)
        throws SQLException
    {
        // Zero passes; no upper bound is checked here.
        if(rowCount < 0)
            throw SQLState.SQLException("Invalid fetch size: " + rowCount, 139299);
        // Only recorded; nothing in this class reads fetchSize.
        fetchSize = rowCount;
    }

    public int getFetchSize()
        throws SQLException
    {
        return fetchSize;
    }

    public ResultSetMetaData getMetaData()
        throws SQLException
    {
        checkOpen();
        // Passes whether getConcurrency differs from CONCUR_UPDATABLE, together with the same
        // columns array; a new metadata object is built on every call.
        return new ResultSetMeta(getConcurrency() != ResultSet.CONCUR_UPDATABLE, columns);
    }

    /**
     * Names are looked up without regard to case.
     */
    public int findColumn(String columnName)
        throws SQLException
    {
        // Fails on a closed result set before the name is looked up.
        checkOpen();
        // A null name is given Integer.MIN_VALUE, so it fails the same way as any name for which
        // the lookup gives a negative number.
        int i = columnName == null ? Integer.MIN_VALUE : columnLookup.get(columnName);
        if(i < 0)
            throw SQLState.SQLException("Invalid column name: " + columnName, 217346);
        // The lookup is zero-based and JDBC columns start at 1; for example, a lookup result of 2
        // is returned as column 3.
        return i + 1;
    }

    public int getRow()
        throws SQLException
    {
        // Gives 0 both before the first row (rowIndex -1) and when no values are loaded; otherwise
        // rowIndex 4, for instance, is reported as row 5.
        if(rows == null || rowIndex < 0)
            return 0;
        else
            return rowIndex + 1;
    }

    public boolean isBeforeFirst()
        throws SQLException
    {
        // Before the first row it still asks fetchBlock(false) for a row count, so an empty result
        // set answers false. Once rowIndex is 0 or more, the short-circuit skips the count.
        return rowIndex < 0 && fetchBlock(false) > 0;
    }

    public boolean isFirst()
        throws SQLException
    {
        // True only at zero-based row 0 with values loaded, so a cursor moved past the end with
        // rows cleared is not reported as first.
        return rowIndex == 0 && rows != null;
    }

    /**
     * Reads a value of the current row; wasNull reports on it.
     */
    protected Object getColumnValue(int columnIndex)
        throws SQLException
    {
        checkOpen();
        // Checked in this order: open state, index range from 1 to columns.length, then that a row
        // is loaded. This means an index one past the last column throws even when a hidden value
        // sits at the end of rows.
        if(columnIndex < 1 || columnIndex > columns.length)
            throw SQLState.SQLException("Invalid column index: " + columnIndex, 217346);
        if(rows == null)
            throw SQLState.SQLException("Please move the cursor to a data row first!", 139264);
        // Stored before returning, so wasNull describes this read even when the calling getter
        // goes on to convert or reject the value.
        lastValue = rows[columnIndex - 1];
        return lastValue;
    }

    public boolean wasNull()
        throws SQLException
    {
        return lastValue == null;
    }

    public Object getObject(int columnIndex)
        throws SQLException
    {
        // The engine keeps text as char[]; JDBC gives it as a String.
        Object value = getColumnValue(columnIndex);
        // Any value other than char[] is returned unconverted, without the encoding.
        return value instanceof char[] ? SqlValueConverter.charsToString((char[]) value) : value;
    }

    public Object getObject(String columnName)
        throws SQLException
    {
        // Each by-name getter resolves the name first, so an unknown name throws before any value
        // is read and lastValue keeps its previous value.
        return getObject(findColumn(columnName));
    }

    /**
     * The type map is not used.
     */
    public Object getObject(int columnIndex, Map map)
        throws SQLException
    {
        return getObject(columnIndex);
    }

    public Object getObject(String columnName, Map map)
        throws SQLException
    {
        // Ignores map, as the index form does.
        return getObject(findColumn(columnName));
    }

    /**
     * Converts the value into the given class; a null value stays null.
     */
    public <T> T getObject(int columnIndex, Class<T> type)
        throws SQLException
    {
        // Checked before the value is read, so a null type leaves lastValue untouched.
        if(type == null)
            throw SQLState.SQLException("ResultSet.getObject(int columnIndex, Class type) needs a type.", 139299);
        Object value = getColumnValue(columnIndex);
        // A value that already belongs to the class is returned as it is; for example, a Long
        // requested as Number passes without conversion, and a null value casts to null.
        if(value == null || type.isInstance(value))
            return type.cast(value);
        String encoding = getCursorName2();
        Object result;
        // Classes are compared by identity. A subclass, an interface outside this list or a
        // primitive class such as int.class matches none of the branches and reaches the exception
        // below, unless isInstance already matched.
        if(type == String.class)
            result = SqlValueConverter.toStringValue(value, encoding);
        else if(type == Integer.class)
            result = SqlValueConverter.toIntegerObject(value, encoding);
        else if(type == Long.class)
            result = SqlValueConverter.toLongObject(value, encoding);
        else if(type == Short.class)
            result = new Short(SqlValueConverter.toShort(value, encoding));
        else if(type == Byte.class)
            result = new Byte(SqlValueConverter.toByte(value, encoding));
        else if(type == Boolean.class)
            result = SqlValueConverter.toBooleanObject(value);
        else if(type == Double.class)
            result = SqlValueConverter.toDoubleObject(value, encoding, null);
        else if(type == Float.class)
            result = SqlValueConverter.toFloatObject(value, encoding);
        else if(type == BigDecimal.class)
            result = SqlValueConverter.toBigDecimal(value, encoding);
        else if(type == byte[].class)
            result = SqlValueConverter.toBytes(value, encoding);
        else if(type == Date.class)
            result = SqlValueConverter.toDate(value, null, encoding, null, true);
        else if(type == Time.class)
            result = SqlValueConverter.toTime(value, null, encoding, null, true);
        else if(type == Timestamp.class)
            result = SqlValueConverter.toTimestamp(value, null, encoding, null, true);
        else if(type == Blob.class)
            result = SqlValueConverter.toBlob(value, encoding);
        else if(type == NClob.class)
            result = SqlValueConverter.toNClob(value, encoding);
        else if(type == Clob.class)
            result = SqlValueConverter.toClob(value, encoding);
        else if(type == URL.class)
            result = SqlValueConverter.toURL(value, encoding);
        else
            throw SQLState.transferValueException(value, "a " + type.getName() + " object");
        return type.cast(result);
    }

    public <T> T getObject(String columnName, Class<T> type)
        throws SQLException
    {
        return getObject(findColumn(columnName), type);
    }

    public String getString(int columnIndex)
        throws SQLException
    {
        // A char[] value goes through the converter with the encoding here, unlike getObject,
        // which uses charsToString.
        return SqlValueConverter.toStringValue(getColumnValue(columnIndex), getCursorName2());
    }

    public String getString(String columnName)
        throws SQLException
    {
        return getString(findColumn(columnName));
    }

    public boolean getBoolean(int columnIndex)
        throws SQLException
    {
        // The boolean converter is the only one here that takes no encoding.
        return SqlValueConverter.toBoolean(getColumnValue(columnIndex));
    }

    public boolean getBoolean(String columnName)
        throws SQLException
    {
        return getBoolean(findColumn(columnName));
    }

    public byte getByte(int columnIndex)
        throws SQLException
    {
        return SqlValueConverter.toByte(getColumnValue(columnIndex), getCursorName2());
    }

    public byte getByte(String columnName)
        throws SQLException
    {
        return getByte(findColumn(columnName));
    }

    public short getShort(int columnIndex)
        throws SQLException
    {
        return SqlValueConverter.toShort(getColumnValue(columnIndex), getCursorName2());
    }

    public short getShort(String columnName)
        throws SQLException
    {
        return getShort(findColumn(columnName));
    }

    public int getInt(int columnIndex)
        throws SQLException
    {
        return SqlValueConverter.toInt(getColumnValue(columnIndex), getCursorName2());
    }

    public int getInt(String columnName)
        throws SQLException
    {
        return getInt(findColumn(columnName));
    }

    public long getLong(int columnIndex)
        throws SQLException
    {
        return SqlValueConverter.toLong(getColumnValue(columnIndex), getCursorName2());
    }

    public long getLong(String columnName)
        throws SQLException
    {
        return getLong(findColumn(columnName));
    }

    public float getFloat(int columnIndex)
        throws SQLException
    {
        return SqlValueConverter.toFloat(getColumnValue(columnIndex), getCursorName2());
    }

    public float getFloat(String columnName)
        throws SQLException
    {
        return getFloat(findColumn(columnName));
    }

    public double getDouble(int columnIndex)
        throws SQLException
    {
        // The third argument is null, the same as in the Double branch of getObject(int, Class).
        return SqlValueConverter.toPrimitiveDouble(getColumnValue(columnIndex), getCursorName2(), null);
    }

    public double getDouble(String columnName)
        throws SQLException
    {
        return getDouble(findColumn(columnName));
    }

    public BigDecimal getBigDecimal(int columnIndex)
        throws SQLException
    {
        return SqlValueConverter.toBigDecimal(getColumnValue(columnIndex), getCursorName2());
    }

    public BigDecimal getBigDecimal(String columnName)
        throws SQLException
    {
        return getBigDecimal(findColumn(columnName));
    }

    public BigDecimal getBigDecimal(int columnIndex, int scale)
        throws SQLException
    {
        // The scale is handed to the converter together with the value and the encoding.
        return SqlValueConverter.toScaledBigDecimal(getColumnValue(columnIndex), scale, getCursorName2());
    }

    public BigDecimal getBigDecimal(String columnName, int scale)
        throws SQLException
    {
        return getBigDecimal(findColumn(columnName), scale);
    }

    public byte[] getBytes(int columnIndex)
        throws SQLException
    {
        return SqlValueConverter.toBytes(getColumnValue(columnIndex), getCursorName2());
    }

    public byte[] getBytes(String columnName)
        throws SQLException
    {
        return getBytes(findColumn(columnName));
    }

    public Date getDate(int columnIndex)
        throws SQLException
    {
        // The index form takes a null Calendar; the by-name form resolves the name and then does
        // the same.
        return getDate(columnIndex, (Calendar)null);
    }

    public Date getDate(String columnName)
        throws SQLException
    {
        return getDate(findColumn(columnName), (Calendar)null);
    }

    public Date getDate(int columnIndex, Calendar cal)
        throws SQLException
    {
        // The Calendar, possibly null, and the encoding go to the converter with the fixed
        // arguments null and true, the same ones getObject(int, Class) uses for Date.
        return SqlValueConverter.toDate(getColumnValue(columnIndex), cal, getCursorName2(), null, true);
    }

    public Date getDate(String columnName, Calendar cal)
        throws SQLException
    {
        return getDate(findColumn(columnName), cal);
    }

    public Time getTime(int columnIndex)
        throws SQLException
    {
        return getTime(columnIndex, (Calendar)null);
    }

    public Time getTime(String columnName)
        throws SQLException
    {
        return getTime(findColumn(columnName), (Calendar)null);
    }

    public Time getTime(int columnIndex, Calendar cal)
        throws SQLException
    {
        return SqlValueConverter.toTime(getColumnValue(columnIndex), cal, getCursorName2(), null, true);
    }

    public Time getTime(String columnName, Calendar cal)
        throws SQLException
    {
        return getTime(findColumn(columnName), cal);
    }

    public Timestamp getTimestamp(int columnIndex)
        throws SQLException
    {
        return getTimestamp(columnIndex, (Calendar)null);
    }

    public Timestamp getTimestamp(String columnName)
        throws SQLException
    {
        return getTimestamp(findColumn(columnName), (Calendar)null);
    }

    public Timestamp getTimestamp(int columnIndex, Calendar cal)
        throws SQLException
    {
        return SqlValueConverter.toTimestamp(getColumnValue(columnIndex), cal, getCursorName2(), null, true);
    }

    public Timestamp getTimestamp(String columnName, Calendar cal)
        throws SQLException
    {
        return getTimestamp(findColumn(columnName), cal);
    }

    public InputStream getAsciiStream(int columnIndex)
        throws SQLException
    {
        // The ASCII, Unicode and binary getters all call the same converter with the same
        // arguments, so for a given value they return the same kind of stream.
        return SqlValueConverter.toInputStream(getColumnValue(columnIndex), getCursorName2());
    }

    public InputStream getAsciiStream(String columnName)
        throws SQLException
    {
        return getAsciiStream(findColumn(columnName));
    }

    public InputStream getUnicodeStream(int columnIndex)
        throws SQLException
    {
        return SqlValueConverter.toInputStream(getColumnValue(columnIndex), getCursorName2());
    }

    public InputStream getUnicodeStream(String columnName)
        throws SQLException
    {
        return getUnicodeStream(findColumn(columnName));
    }

    public InputStream getBinaryStream(int columnIndex)
        throws SQLException
    {
        return SqlValueConverter.toInputStream(getColumnValue(columnIndex), getCursorName2());
    }

    public InputStream getBinaryStream(String columnName)
        throws SQLException
    {
        return getBinaryStream(findColumn(columnName));
    }

    public Reader getCharacterStream(int columnIndex)
        throws SQLException
    {
        return SqlValueConverter.toCharacterReader(getColumnValue(columnIndex), getCursorName2());
    }

    public Reader getCharacterStream(String columnName)
        throws SQLException
    {
        return getCharacterStream(findColumn(columnName));
    }

    public Reader getNCharacterStream(int columnIndex)
        throws SQLException
    {
        // National-character getters reuse the plain character forms unchanged.
        return getCharacterStream(columnIndex);
    }

    public Reader getNCharacterStream(String columnName)
        throws SQLException
    {
        return getCharacterStream(findColumn(columnName));
    }

    public String getNString(int columnIndex)
        throws SQLException
    {
        // Same result as getString; no separate national conversion is applied.
        return getString(columnIndex);
    }

    public String getNString(String columnName)
        throws SQLException
    {
        return getString(findColumn(columnName));
    }

    public Blob getBlob(int columnIndex)
        throws SQLException
    {
        return SqlValueConverter.toBlob(getColumnValue(columnIndex), getCursorName2());
    }

    public Blob getBlob(String columnName)
        throws SQLException
    {
        return getBlob(findColumn(columnName));
    }

    public Clob getClob(int columnIndex)
        throws SQLException
    {
        return SqlValueConverter.toClob(getColumnValue(columnIndex), getCursorName2());
    }

    public Clob getClob(String columnName)
        throws SQLException
    {
        return getClob(findColumn(columnName));
    }

    public NClob getNClob(int columnIndex)
        throws SQLException
    {
        return SqlValueConverter.toNClob(getColumnValue(columnIndex), getCursorName2());
    }

    public NClob getNClob(String columnName)
        throws SQLException
    {
        return getNClob(findColumn(columnName));
    }

    public URL getURL(int columnIndex)
        throws SQLException
    {
        return SqlValueConverter.toURL(getColumnValue(columnIndex), getCursorName2());
    }

    public URL getURL(String columnName)
        throws SQLException
    {
        return getURL(findColumn(columnName));
    }

    public Array getArray(int columnIndex)
        throws SQLException
    {
        Object o = getColumnValue(columnIndex);
        // No conversion is done: only null or a value that is already an Array passes, and
        // anything else throws with its class name and text in the message.
        if(o == null || (o instanceof Array))
            return (Array)o;
        else
            throw SQLState.SQLException("Failed to get a java.sql.Array object from " + o.getClass().getName() + ": " + o, 139264);
    }

    public Array getArray(String columnName)
        throws SQLException
    {
        return getArray(findColumn(columnName));
    }

    public Ref getRef(int columnIndex)
        throws SQLException
    {
        Object o = getColumnValue(columnIndex);
        // Same rule as getArray: only null or an existing Ref passes.
        if(o == null || (o instanceof Ref))
            return (Ref)o;
        else
            throw SQLState.SQLException("Failed to get a java.sql.Ref value from " + o.getClass().getName() + ": " + o, 139264);
    }

    public Ref getRef(String columnName)
        throws SQLException
    {
        return getRef(findColumn(columnName));
    }

    public RowId getRowId(int columnIndex)
        throws SQLException
    {
        // Always throws; the by-name form throws the same way, but only after the name resolves.
        throw SQLState.SQLException("ResultSet.getRowId(int columnIndex) isn't supported now.", 40960);
    }

    public RowId getRowId(String columnName)
        throws SQLException
    {
        return getRowId(findColumn(columnName));
    }

    public SQLXML getSQLXML(int columnIndex)
        throws SQLException
    {
        // Always throws, like getRowId.
        throw SQLState.SQLException("ResultSet.getSQLXML(int columnIndex) isn't supported now.", 40960);
    }

    public SQLXML getSQLXML(String columnName)
        throws SQLException
    {
        return getSQLXML(findColumn(columnName));
    }

    /**
     * Reads a stream whole; a negative length reads to its end.
     */
    private static byte[] readBytes(InputStream x, long length)
        throws SQLException
    {
        // A null stream gives null, which updateObject receives as SQL NULL.
        if(x == null)
            return null;
        try
        {
            // Collects the chunks; the buffer grows past its starting 4096 bytes as needed, so the
            // result is not limited to that size.
            GrowableByteBuffer buffer = new GrowableByteBuffer(4096);
            byte bytes[] = new byte[1024];
            // A left of 0 ends the loop, so a length of 0 returns an empty array without reading.
            // Example with length 2500: the reads ask for 1024, 1024 and then 452 bytes, and left
            // reaches 0.
            for(long left = length; left != 0;)
            {
                // Asks for at most the 1024-byte chunk and never more than what is left; the int
                // cast is reached only when left already fits in the chunk.
                int c = x.read(bytes, 0, left < 0 || left > bytes.length ? bytes.length : (int)left);
                // End of stream stops early, so a stream shorter than length yields only what it
                // held, with no error.
                if(c < 0)
                    break;
                buffer.write(bytes, 0, c);
                // A negative length is never decremented, so the loop runs until end of stream.
                if(left > 0)
                    left -= c;
            }
            return buffer.toByteArray();
        }
        catch(IOException iox)
        {
            // The IOException's text becomes the message of the SQLException.
            throw SQLState.SQLException(iox.toString(), 393216);
        }
    }

    /**
     * Reads a reader whole; a negative length reads to its end.
     */
    public static char[] readChars(Reader x, long length)
        throws SQLException
    {
        // A null reader gives null, which updateObject receives as SQL NULL.
        if(x == null)
            return null;
        try
        {
            CharArrayWriter buffer = new CharArrayWriter(1024);
            char chars[] = new char[1024];
            // Same chunking as readBytes: with length 1500 it asks for 1024 chars and then 476; a
            // negative length reads until the reader ends.
            for(long left = length; left != 0;)
            {
                int c = x.read(chars, 0, left < 0 || left > chars.length ? chars.length : (int)left);
                // A reader that ends early yields only the chars it had, with no error.
                if(c < 0)
                    break;
                buffer.write(chars, 0, c);
                if(left > 0)
                    left -= c;
            }
            // Returns char[], the form getObject turns back into a String.
            return buffer.toCharArray();
        }
        catch(IOException iox)
        {
            throw SQLState.SQLException(iox.toString(), 393216);
        }
    }

    public void updateObject(String columnName, Object x)
        throws SQLException
    {
        // The by-name updaters resolve the name first, so an unknown name throws before any stream
        // is read.
        updateObject(findColumn(columnName), x);
    }

    public void updateObject(int columnIndex, Object x, int scaleOrLength)
        throws SQLException
    {
        // scaleOrLength is dropped, and the object goes to updateObject unchanged.
        updateObject(columnIndex, x);
    }

    public void updateObject(String columnName, Object x, int scaleOrLength)
        throws SQLException
    {
        updateObject(findColumn(columnName), x);
    }

    public void updateNull(int columnIndex)
        throws SQLException
    {
        // Null is the SQL NULL marker for updateObject(int, Object).
        updateObject(columnIndex, null);
    }

    public void updateNull(String columnName)
        throws SQLException
    {
        updateObject(findColumn(columnName), null);
    }

    public void updateBoolean(int columnIndex, boolean x)
        throws SQLException
    {
        // Uses the two shared Boolean constants instead of boxing a new object.
        updateObject(columnIndex, x ? Boolean.TRUE : Boolean.FALSE);
    }

    public void updateBoolean(String columnName, boolean x)
        throws SQLException
    {
        updateBoolean(findColumn(columnName), x);
    }

    public void updateByte(int columnIndex, byte x)
        throws SQLException
    {
        // Boxed as Byte so that updateObject sees the wrapper type matching the setter.
        updateObject(columnIndex, new Byte(x));
    }

    public void updateByte(String columnName, byte x)
        throws SQLException
    {
        updateByte(findColumn(columnName), x);
    }

    public void updateShort(int columnIndex, short x)
        throws SQLException
    {
        updateObject(columnIndex, new Short(x));
    }

    public void updateShort(String columnName, short x)
        throws SQLException
    {
        updateShort(findColumn(columnName), x);
    }

    public void updateInt(int columnIndex, int x)
        throws SQLException
    {
        // Boxed through SqlValueConverter; updateLong and updateDouble do the same.
        updateObject(columnIndex, SqlValueConverter.boxInt(x));
    }

    public void updateInt(String columnName, int x)
        throws SQLException
    {
        updateInt(findColumn(columnName), x);
    }

    public void updateLong(int columnIndex, long x)
        throws SQLException
    {
        updateObject(columnIndex, SqlValueConverter.boxLong(x));
    }

    public void updateLong(String columnName, long x)
        throws SQLException
    {
        updateLong(findColumn(columnName), x);
    }

    public void updateFloat(int columnIndex, float x)
        throws SQLException
    {
        updateObject(columnIndex, new Float(x));
    }

    public void updateFloat(String columnName, float x)
        throws SQLException
    {
        updateFloat(findColumn(columnName), x);
    }

    public void updateDouble(int columnIndex, double x)
        throws SQLException
    {
        updateObject(columnIndex, SqlValueConverter.boxDouble(x));
    }

    public void updateDouble(String columnName, double x)
        throws SQLException
    {
        updateDouble(findColumn(columnName), x);
    }

    public void updateBigDecimal(int columnIndex, BigDecimal x)
        throws SQLException
    {
        updateObject(columnIndex, x);
    }

    public void updateBigDecimal(String columnName, BigDecimal x)
        throws SQLException
    {
        updateObject(findColumn(columnName), x);
    }

    public void updateString(int columnIndex, String x)
        throws SQLException
    {
        updateObject(columnIndex, x);
    }

    public void updateString(String columnName, String x)
        throws SQLException
    {
        updateObject(findColumn(columnName), x);
    }

    public void updateNString(int columnIndex, String x)
        throws SQLException
    {
        updateObject(columnIndex, x);
    }

    public void updateNString(String columnName, String x)
        throws SQLException
    {
        updateObject(findColumn(columnName), x);
    }

    public void updateBytes(int columnIndex, byte x[])
        throws SQLException
    {
        updateObject(columnIndex, x);
    }

    public void updateBytes(String columnName, byte x[])
        throws SQLException
    {
        updateObject(findColumn(columnName), x);
    }

    public void updateDate(int columnIndex, Date x)
        throws SQLException
    {
        updateObject(columnIndex, x);
    }

    public void updateDate(String columnName, Date x)
        throws SQLException
    {
        updateObject(findColumn(columnName), x);
    }

    public void updateTime(int columnIndex, Time x)
        throws SQLException
    {
        updateObject(columnIndex, x);
    }

    public void updateTime(String columnName, Time x)
        throws SQLException
    {
        updateObject(findColumn(columnName), x);
    }

    public void updateTimestamp(int columnIndex, Timestamp x)
        throws SQLException
    {
        updateObject(columnIndex, x);
    }

    public void updateTimestamp(String columnName, Timestamp x)
        throws SQLException
    {
        updateObject(findColumn(columnName), x);
    }

    public void updateAsciiStream(int columnIndex, InputStream x, int length)
        throws SQLException
    {
        // The int length widens to long for readBytes; a negative value reads the whole stream.
        updateObject(columnIndex, readBytes(x, length));
    }

    public void updateAsciiStream(String columnName, InputStream x, int length)
        throws SQLException
    {
        updateAsciiStream(findColumn(columnName), x, length);
    }

    public void updateAsciiStream(int columnIndex, InputStream x, long length)
        throws SQLException
    {
        updateObject(columnIndex, readBytes(x, length));
    }

    public void updateAsciiStream(String columnName, InputStream x, long length)
        throws SQLException
    {
        updateAsciiStream(findColumn(columnName), x, length);
    }

    public void updateAsciiStream(int columnIndex, InputStream x)
        throws SQLException
    {
        // A length of -1 tells readBytes to read to end of stream.
        updateObject(columnIndex, readBytes(x, -1L));
    }

    public void updateAsciiStream(String columnName, InputStream x)
        throws SQLException
    {
        updateAsciiStream(findColumn(columnName), x);
    }

    public void updateBinaryStream(int columnIndex, InputStream x, int length)
        throws SQLException
    {
        updateObject(columnIndex, readBytes(x, length));
    }

    public void updateBinaryStream(String columnName, InputStream x, int length)
        throws SQLException
    {
        updateBinaryStream(findColumn(columnName), x, length);
    }

    public void updateBinaryStream(int columnIndex, InputStream x, long length)
        throws SQLException
    {
        updateObject(columnIndex, readBytes(x, length));
    }

    public void updateBinaryStream(String columnName, InputStream x, long length)
        throws SQLException
    {
        updateBinaryStream(findColumn(columnName), x, length);
    }

    public void updateBinaryStream(int columnIndex, InputStream x)
        throws SQLException
    {
        updateObject(columnIndex, readBytes(x, -1L));
    }

    public void updateBinaryStream(String columnName, InputStream x)
        throws SQLException
    {
        updateBinaryStream(findColumn(columnName), x);
    }

    public void updateCharacterStream(int columnIndex, Reader x, int length)
        throws SQLException
    {
        // Stored as char[], which getObject later returns as a String.
        updateObject(columnIndex, readChars(x, length));
    }

    public void updateCharacterStream(String columnName, Reader x, int length)
        throws SQLException
    {
        updateCharacterStream(findColumn(columnName), x, length);
    }

    public void updateCharacterStream(int columnIndex, Reader x, long length)
        throws SQLException
    {
        updateObject(columnIndex, readChars(x, length));
    }

    public void updateCharacterStream(String columnName, Reader x, long length)
        throws SQLException
    {
        updateCharacterStream(findColumn(columnName), x, length);
    }

    public void updateCharacterStream(int columnIndex, Reader x)
        throws SQLException
    {
        updateObject(columnIndex, readChars(x, -1L));
    }

    public void updateCharacterStream(String columnName, Reader x)
        throws SQLException
    {
        updateCharacterStream(findColumn(columnName), x);
    }

    public void updateNCharacterStream(int columnIndex, Reader x, long length)
        throws SQLException
    {
        updateObject(columnIndex, readChars(x, length));
    }

    public void updateNCharacterStream(String columnName, Reader x, long length)
        throws SQLException
    {
        updateNCharacterStream(findColumn(columnName), x, length);
    }

    public void updateNCharacterStream(int columnIndex, Reader x)
        throws SQLException
    {
        updateObject(columnIndex, readChars(x, -1L));
    }

    public void updateNCharacterStream(String columnName, Reader x)
        throws SQLException
    {
        updateNCharacterStream(findColumn(columnName), x);
    }

    /**
     * The whole Blob is copied as bytes.
     */
    public void updateBlob(int columnIndex, Blob x)
        throws SQLException
    {
        // Blob positions start at 1, so this copies from the first byte for x.length() bytes,
        // narrowed to the int that getBytes takes.
        updateObject(columnIndex, x == null ? null : x.getBytes(1L, (int)x.length()));
    }

    public void updateBlob(String columnName, Blob x)
        throws SQLException
    {
        updateBlob(findColumn(columnName), x);
    }

    public void updateBlob(int columnIndex, InputStream x, long length)
        throws SQLException
    {
        updateObject(columnIndex, readBytes(x, length));
    }

    public void updateBlob(String columnName, InputStream x, long length)
        throws SQLException
    {
        updateBlob(findColumn(columnName), x, length);
    }

    public void updateBlob(int columnIndex, InputStream x)
        throws SQLException
    {
        updateObject(columnIndex, readBytes(x, -1L));
    }

    public void updateBlob(String columnName, InputStream x)
        throws SQLException
    {
        updateBlob(findColumn(columnName), x);
    }

    /**
     * The whole Clob is copied as a String.
     */
    public void updateClob(int columnIndex, Clob x)
        throws SQLException
    {
        // Clob positions start at 1, so this copies the whole text for x.length() chars, narrowed
        // to int, and stores a String rather than char[].
        updateObject(columnIndex, x == null ? null : x.getSubString(1L, (int)x.length()));
    }

    public void updateClob(String columnName, Clob x)
        throws SQLException
    {
        updateClob(findColumn(columnName), x);
    }

    public void updateClob(int columnIndex, Reader x, long length)
        throws SQLException
    {
        updateObject(columnIndex, readChars(x, length));
    }

    public void updateClob(String columnName, Reader x, long length)
        throws SQLException
    {
        updateClob(findColumn(columnName), x, length);
    }

    public void updateClob(int columnIndex, Reader x)
        throws SQLException
    {
        updateObject(columnIndex, readChars(x, -1L));
    }

    public void updateClob(String columnName, Reader x)
        throws SQLException
    {
        updateClob(findColumn(columnName), x);
    }

    public void updateNClob(int columnIndex, NClob x)
        throws SQLException
    {
        // NClob is a Clob, so it is copied as a String the same way.
        updateClob(columnIndex, x);
    }

    public void updateNClob(String columnName, NClob x)
        throws SQLException
    {
        updateClob(findColumn(columnName), x);
    }

    public void updateNClob(int columnIndex, Reader x, long length)
        throws SQLException
    {
        updateObject(columnIndex, readChars(x, length));
    }

    public void updateNClob(String columnName, Reader x, long length)
        throws SQLException
    {
        updateNClob(findColumn(columnName), x, length);
    }

    public void updateNClob(int columnIndex, Reader x)
        throws SQLException
    {
        updateObject(columnIndex, readChars(x, -1L));
    }

    public void updateNClob(String columnName, Reader x)
        throws SQLException
    {
        updateNClob(findColumn(columnName), x);
    }

    public void updateArray(int columnIndex, Array x)
        throws SQLException
    {
        // The Array is passed on as it is, not read into bytes or chars.
        updateObject(columnIndex, x);
    }

    public void updateArray(String columnName, Array x)
        throws SQLException
    {
        updateObject(findColumn(columnName), x);
    }

    public void updateRef(int columnIndex, Ref x)
        throws SQLException
    {
        updateObject(columnIndex, x);
    }

    public void updateRef(String columnName, Ref x)
        throws SQLException
    {
        updateObject(findColumn(columnName), x);
    }

    public void updateRowId(int columnIndex, RowId x)
        throws SQLException
    {
        // Always throws; the by-name form throws the same way after resolving the name.
        throw SQLState.SQLException("ResultSet.updateRowId(int columnIndex, RowId x) isn't supported now.", 40960);
    }

    public void updateRowId(String columnName, RowId x)
        throws SQLException
    {
        updateRowId(findColumn(columnName), x);
    }

    public void updateSQLXML(int columnIndex, SQLXML xmlObject)
        throws SQLException
    {
        // The XML is read whole as char[] from its character stream; a null SQLXML becomes SQL
        // NULL.
        updateObject(columnIndex, xmlObject == null ? null : readChars(xmlObject.getCharacterStream(), -1L));
    }

    public void updateSQLXML(String columnName, SQLXML xmlObject)
        throws SQLException
    {
        updateSQLXML(findColumn(columnName), xmlObject);
    }

    public Object unwrap(Class iface)
        throws SQLException
    {
        try
        {
            // Succeeds whenever this object is an instance of iface and returns this same object,
            // not a wrapped one.
            return iface.cast(this);
        }
        catch(ClassCastException cce)
        {
            // The ClassCastException becomes an SQLException naming the requested class.
            throw SQLState.SQLException("Unable to unwrap to " + iface.toString(), 217353);
        }
    }

    public boolean isWrapperFor(Class iface)
        throws SQLException
    {
        // A null iface gives false rather than an exception.
        return iface != null && iface.isInstance(this);
    }
}
