/*
 * Implements JDBC CallableStatement on top of PreparedStatementImpl. Each ProcedureParameter
 * request of the prepared statement is bound to a nested ProcedureCall kept in
 * statement.cursorCache. fetchParameterValue runs one such call: it copies argument slots from the
 * current outer row into the call's row 0, executes the call through connection.executeFirst,
 * copies the values back and stores the result at the result parameter's slot. The value getters
 * read through getColumnValue, which records lastValue for wasNull, then convert with
 * SqlValueConverter and the statement encoding. Name-based methods end in findParameterIndex and
 * the matching index-based overload.
 */
package com.valsalia.sql;

import com.valsalia.global.ObjectHashTable;
import com.valsalia.global.SQLState;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * java.sql.CallableStatement implementation built on a prepared statement.
 *
 * @see PreparedStatementImpl
 */
public class CallableStatementImpl extends PreparedStatementImpl implements
        CallableStatement {
    /**
     * Holds the value from the most recent successful getColumnValue. wasNull tests it and close
     * clears it. A read that throws leaves it unchanged.
     */
    private Object lastValue = null;

    /**
     * The superclass prepares the statement first, because the binding below needs its requests
     * array and cursorCache field. A failed procedure lookup or a count mismatch in
     * bindProcedureParameters throws out of this constructor.
     */
    public CallableStatementImpl(BaseConnection connection, String sql,
            int resultSetType, int resultSetConcurrency,
            int resultSetHoldability) throws SQLException {
        super(connection, sql, resultSetType, resultSetConcurrency,
                resultSetHoldability, null);
        // Bindings are made only while the table is absent. When cursorCache is already set on
        // this statement, the existing ProcedureCall objects are reused, and no procedure lookup
        // or count check runs again.
        if (statement.cursorCache == null) {
            // The keys are the ProcedureParameter request objects themselves, so
            // fetchParameterValue must be given the same instance that was bound here.
            statement.cursorCache = new ObjectHashTable(32, true);
            // Only ProcedureParameter requests get a call. Other request kinds are skipped, and a
            // statement with none of them leaves the table empty.
            for (int i = 0; i < statement.requests.length; i++) {
                if (statement.requests[i] instanceof ProcedureParameter) {
                    bindProcedureParameters((ProcedureParameter) statement.requests[i]);
                }
            }
        }
    }

    /**
     * The index comes straight from the statement and is passed unchanged to the index-based
     * overloads. getColumnValue subtracts one from it, so the getters treat it as a 1-based
     * position.
     */
    protected int findParameterIndex(final String name) throws SQLException {
        int id = this.statement.getParameterIndex(name);
        return id;
    }

    /**
     * Looks the procedure up in the connection's current catalog by the request's procedureName
     * and checks that its declared count equals the count the request reports. It then registers a
     * ProcedureCall built on this statement and the procedure's SQL. For example, a procedure
     * declaring 3 parameters but called with 2 fails with code 270337.
     */
    private void bindProcedureParameters(
            final ProcedureParameter procedureParameter) throws SQLException {
        final ProcedureMeta procedure = connection.getProcedure(
                connection.getCatalog(), null, procedureParameter.procedureName);
        if (procedure.getParameterCount() != procedureParameter.parameterCount()) {
            // Thrown before any ProcedureCall is created, so a mismatched request gets no entry in
            // cursorCache.
            throw SQLState.SQLException("Call Stored procedure with wrong parameter count.", 270337);

        }
        // Created once per request and reused by every later fetchParameterValue for it, so the
        // call's row buffers persist between executions.
        final ProcedureCall call = new ProcedureCall(connection, this,
                procedure.sql);
        this.statement.cursorCache.put(procedureParameter, call);
    }

    /**
     * Needs the call that the constructor bound for this same request object. filter is passed
     * unchanged to executeFirst. The result is returned, and when resultRef is set it is also
     * stored in the outer row.
     */
    protected Object fetchParameterValue(final ProcedureParameter procedureParameter, final int filter)
            throws SQLException {
        final ProcedureCall call = (ProcedureCall) this.statement.cursorCache.get(procedureParameter);
        // Set Input parameter...
        if (procedureParameter.argumentRefs != null) {
            // Arguments are addressed as one block starting at the first reference's index.
            // Example: a first index of 4 and a call row width of 3 copy outer slots 4, 5 and 6
            // into call slots 0, 1 and 2.
            final int inBaseIdx = procedureParameter.argumentRefs[0].getIndex();
            // Parameter 1 of the nested call is set to null through the normal setter before the
            // loop writes the call's row 0 flag and value arrays directly.
            call.statement.setObject(1, null);
            // The loop width is the call buffer's row length, not the number of argument
            // references. The outer row must have at least inBaseIdx plus that width slots, or the
            // copy throws ArrayIndexOutOfBoundsException. Both the flags and the values are
            // copied.
            for (int i = 0; i < call.statement.statement.statementInfo.flagRows[0].length; i++) {
                // batchCount picks the outer row currently being filled, so the arguments come
                // from that row rather than from a fixed first row.
                call.statement.statement.statementInfo.flagRows[0][i] = statement.statementInfo.flagRows[statement.statementInfo.batchCount][inBaseIdx + i];
                call.statement.statement.statementInfo.valueRows[0][i] = statement.statementInfo.valueRows[statement.statementInfo.batchCount][inBaseIdx + i];
            }

        }
        // Runs whether or not argumentRefs is set. With no argument references, nothing is copied
        // into the call beforehand.
        final Object result = connection.executeFirst(call.statement, filter, call.statement.statement, null, null);
        // Get Out parameters...
        if (procedureParameter.argumentRefs != null) {
            // Only the values are copied back, from the call to the same outer positions. The outer
            // flags stay as they were.
            final int inBaseIdx = procedureParameter.argumentRefs[0].getIndex();
            // Uses the same base and width as the input copy. Every outer slot from inBaseIdx
            // through inBaseIdx plus width minus one is overwritten with the call's value,
            // including slots that only carried inputs.
            for (int i = 0; i < call.statement.statement.statementInfo.flagRows[0].length; i++) {
                statement.statementInfo.valueRows[statement.statementInfo.batchCount][inBaseIdx + i] = call.statement.statement.statementInfo.valueRows[0][i];
            }

        }
        // Set result parameter...
        if (procedureParameter.resultRef != null) {
            // The result goes into the values of the current outer row, at the result parameter's
            // index, where getColumnValue reads it. This is the same array the copy-back loop
            // above fills.
            final int outIndex1 = procedureParameter.resultRef.getIndex();
            // Written after the copy-back. If the result index falls inside the argument block,
            // the result replaces the value copied back to that slot.
            statement.statementInfo.valueRows[statement.statementInfo.batchCount][outIndex1] = result;

        }
        return result;
    }

    /**
     * @see com.valsalia.sql.PreparedStatementImpl#close()
     */
    public void close() throws SQLException {
        super.close();
        // Cleared after the superclass close, so wasNull returns true after close.
        this.lastValue = null;
    }

    /**
     * Maps a 1-based index onto getParamValues. A null array surfaces as code 139264. An index
     * below 1 or past the array end surfaces as code 139299; for example, index 0 reads slot -1
     * and is reported as an invalid column index.
     */
    protected Object getColumnValue(int columnIndex) throws SQLException {
        try {
            // lastValue is assigned only after the array read succeeds, so a failed read leaves
            // wasNull reporting the previous value.
            this.lastValue = this.getParamValues()[columnIndex - 1];
            return this.lastValue;
        } catch (NullPointerException e) {
            throw SQLState.SQLException(
                    "Please move the cursor to a data row first!", 139264);
        } catch (ArrayIndexOutOfBoundsException e) {
            throw SQLState.SQLException(
                    "Invalid column index: " + columnIndex, 139299);
        }
    }

    /*
     * @see java.sql.CallableStatement#registerOutParameter(int, int)
     */
    public void registerOutParameter(int parameterIndex, int sqlType)
            throws SQLException {
        // sqlType is neither stored nor checked. The only effect is markParamFlagSet on the index,
        // and the getter the caller later picks decides the conversion.
        this.markParamFlagSet(parameterIndex);
    }

    /*
     * @see java.sql.CallableStatement#registerOutParameter(int, int, int)
     */
    public void registerOutParameter(int parameterIndex, int sqlType, int scale)
            throws SQLException {
        // TODO scale is not support now!
        this.registerOutParameter(parameterIndex, sqlType);
    }

    /*
     * @see java.sql.CallableStatement#wasNull()
     */
    public boolean wasNull() throws SQLException {
        // True before any read, after close, and whenever the last read found null. This includes
        // reads made by the primitive getters, which return whatever SqlValueConverter makes of
        // that null.
        return this.lastValue == null;
    }

    /*
     * @see java.sql.CallableStatement#getString(int)
     */
    public String getString(int parameterIndex) throws SQLException {
        // getNString uses the same conversion, so both return the same string for a given value.
        return com.valsalia.global.SqlValueConverter.toStringValue(this.getColumnValue(parameterIndex), this.getEncoding());
    }

    /**
     * @see java.sql.CallableStatement#getBoolean(int)
     */
    public boolean getBoolean(int parameterIndex) throws SQLException {
        // Unlike the other primitive getters, the boolean conversion is given no encoding.
        return com.valsalia.global.SqlValueConverter.toBoolean(this.getColumnValue(parameterIndex));
    }

    /**
     * @see java.sql.CallableStatement#getByte(int)
     */
    public byte getByte(int parameterIndex) throws SQLException {
        // The integer-family getters pass the raw value and getEncoding() to SqlValueConverter,
        // where the conversion rules live.
        return com.valsalia.global.SqlValueConverter.toByte(this.getColumnValue(parameterIndex), this.getEncoding());
    }

    /**
     * @see java.sql.CallableStatement#getShort(int)
     */
    public short getShort(int parameterIndex) throws SQLException {
        return com.valsalia.global.SqlValueConverter.toShort(this.getColumnValue(parameterIndex), this.getEncoding());
    }

    /**
     * @see java.sql.CallableStatement#getInt(int)
     */
    public int getInt(int parameterIndex) throws SQLException {
        return com.valsalia.global.SqlValueConverter.toInt(this.getColumnValue(parameterIndex), this.getEncoding());
    }

    /**
     * @see java.sql.CallableStatement#getLong(int)
     */
    public long getLong(int parameterIndex) throws SQLException {
        return com.valsalia.global.SqlValueConverter.toLong(this.getColumnValue(parameterIndex), this.getEncoding());
    }

    /**
     * @see java.sql.CallableStatement#getFloat(int)
     */
    public float getFloat(int parameterIndex) throws SQLException {
        return com.valsalia.global.SqlValueConverter.toFloat(this.getColumnValue(parameterIndex), this.getEncoding());
    }

    /**
     * @see java.sql.CallableStatement#getDouble(int)
     */
    public double getDouble(int parameterIndex) throws SQLException {
        return com.valsalia.global.SqlValueConverter.toPrimitiveDouble(this.getColumnValue(parameterIndex), this.getEncoding(), null);
    }

    /**
     * @see java.sql.CallableStatement#getBigDecimal(int, int)
     */
    public BigDecimal getBigDecimal(int parameterIndex, int scale)
            throws SQLException {
        // The caller's scale goes to the converter. The one-argument getBigDecimal uses a
        // converter that takes no scale.
        return com.valsalia.global.SqlValueConverter.toScaledBigDecimal(this.getColumnValue(parameterIndex), scale, this.getEncoding());
    }

    /**
     * @see java.sql.CallableStatement#getBytes(int)
     */
    public byte[] getBytes(int parameterIndex) throws SQLException {
        return com.valsalia.global.SqlValueConverter.toBytes(this.getColumnValue(parameterIndex), this.getEncoding());
    }

    /**
     * @see java.sql.CallableStatement#getDate(int)
     */
    public Date getDate(int parameterIndex) throws SQLException {
        // Delegates with getDefaultCalendar, so the value is read once, inside the calendar
        // overload.
        return this.getDate(parameterIndex, this.getDefaultCalendar());
    }

    /**
     * @see java.sql.CallableStatement#getTime(int)
     */
    public Time getTime(int parameterIndex) throws SQLException {
        // Same pattern as getDate: the default calendar is supplied and the read happens in the
        // calendar overload.
        return this.getTime(parameterIndex, this.getDefaultCalendar());
    }

    /**
     * @see java.sql.CallableStatement#getTimestamp(int)
     */
    public Timestamp getTimestamp(int parameterIndex) throws SQLException {
        return this.getTimestamp(parameterIndex, this.getDefaultCalendar());
    }

    /**
     * @see java.sql.CallableStatement#getObject(int)
     */
    public Object getObject(int parameterIndex) throws SQLException {
        return this.getColumnValue(parameterIndex);
    }

    /**
     * @see java.sql.CallableStatement#getTimestamp(int, java.util.Calendar)
     */
    public Timestamp getTimestamp(int parameterIndex, Calendar cal)
            throws SQLException {
        // The calendar getters for timestamp, date and time all pass the same trailing null and
        // true arguments to their converters.
        return com.valsalia.global.SqlValueConverter.toTimestamp(this.getColumnValue(parameterIndex), cal, this.getEncoding(), null, true);
    }

    /**
     * @see java.sql.CallableStatement#getDate(int, java.util.Calendar)
     */
    public Date getDate(int parameterIndex, Calendar cal) throws SQLException {
        return com.valsalia.global.SqlValueConverter.toDate(this.getColumnValue(parameterIndex), cal, this.getEncoding(), null, true);
    }

    /**
     * @see java.sql.CallableStatement#getTime(int, java.util.Calendar)
     */
    public Time getTime(int parameterIndex, Calendar cal) throws SQLException {
        return com.valsalia.global.SqlValueConverter.toTime(this.getColumnValue(parameterIndex), cal, this.getEncoding(), null, true);
    }

    /**
     * @see java.sql.CallableStatement#registerOutParameter(int, int,
     *      java.lang.String)
     */
    public void registerOutParameter(int parameterIndex, int sqlType,
            String typeName) throws SQLException {
        // typeName is ignored, like sqlType, so this does the same as the two-argument form.
        markParamFlagSet(parameterIndex);
    }

    /**
     * @see java.sql.CallableStatement#getArray(int)
     */
    public Array getArray(int parameterIndex) throws SQLException {
        // No conversion is tried. Null returns null, an Array is returned as is, and any other
        // object fails with code 139264, with its class and value in the message.
        Object o = this.getColumnValue(parameterIndex);
        if (o == null)
            return null;
        if (o instanceof Array) {
            return (Array) o;
        } else {
            throw SQLState.SQLException(
                    "Failed to get a java.sql.Array object from " + o.getClass().getName() + ": " + o, 139264);
        }
    }

    /**
     * @see java.sql.CallableStatement#getClob(int)
     */
    public Clob getClob(int parameterIndex) throws SQLException {
        return com.valsalia.global.SqlValueConverter.toClob(this.getColumnValue(parameterIndex), this.getEncoding());
    }

    /**
     * @see java.sql.CallableStatement#getBlob(int)
     */
    public Blob getBlob(int parameterIndex) throws SQLException {
        return com.valsalia.global.SqlValueConverter.toBlob(this.getColumnValue(parameterIndex), this.getEncoding());
    }

    /**
     * @see java.sql.CallableStatement#getRef(int)
     */
    public Ref getRef(int parameterIndex) throws SQLException {
        // Same rule as getArray, applied to Ref values.
        Object o = this.getColumnValue(parameterIndex);
        if (o == null)
            return null;
        if (o instanceof Ref) {
            return (Ref) o;
        } else {
            throw SQLState.SQLException(
                    "Failed to get a java.sql.Ref value "+" from " + o.getClass().getName() + ": " + o, 139264);
        }

    }

    /**
     * @see java.sql.CallableStatement#getObject(int, java.util.Map)
     */
    public Object getObject(int parameterIndex, Map map) throws SQLException {
        // The type map is ignored, so this returns the raw value exactly as getObject(int) does.
        return this.getColumnValue(parameterIndex);
    }

    /**
     * @see java.sql.CallableStatement#getBigDecimal(int)
     */
    public BigDecimal getBigDecimal(int parameterIndex) throws SQLException {
        return com.valsalia.global.SqlValueConverter.toBigDecimal(this.getColumnValue(parameterIndex), this.getEncoding());
    }

    /**
     * @see java.sql.CallableStatement#registerOutParameter(java.lang.String,
     *      int)
     */
    public void registerOutParameter(String parameterName, int sqlType)
            throws SQLException {
        // Names resolve through findParameterIndex. What happens for an unknown name depends on
        // the statement's getParameterIndex.
        this.registerOutParameter(this.findParameterIndex(parameterName), sqlType);
    }

    /**
     * @see java.sql.CallableStatement#registerOutParameter(java.lang.String,
     *      int, int)
     */
    public void registerOutParameter(String parameterName, int sqlType,
            int scale) throws SQLException {
        // The scale is later dropped by the index overload, as the index form does.
        this.registerOutParameter(this.findParameterIndex(parameterName), sqlType, scale);
    }

    /**
     * @see java.sql.CallableStatement#registerOutParameter(java.lang.String,
     *      int,
     *      java.lang.String)
     */
    public void registerOutParameter(String parameterName, int sqlType,
            String typeName) throws SQLException {
        this.registerOutParameter(this.findParameterIndex(parameterName), sqlType, typeName);
    }

    /**
     * @see java.sql.CallableStatement#getURL(int)
     */
    public URL getURL(int parameterIndex) throws SQLException {
        return com.valsalia.global.SqlValueConverter.toURL(this.getColumnValue(parameterIndex), this.getEncoding());
    }

    /**
     * @see java.sql.CallableStatement#setURL(java.lang.String, java.net.URL)
     */
    public void setURL(String parameterName, URL val) throws SQLException {
        // Setters by name resolve the index and reuse the inherited index-based setters, so values
        // land in the same slots as positional binding.
        this.setURL(this.findParameterIndex(parameterName), val);
    }

    /**
     * @see java.sql.CallableStatement#setNull(java.lang.String, int)
     */
    public void setNull(String parameterName, int sqlType) throws SQLException {
        this.setNull(this.findParameterIndex(parameterName), sqlType);
    }

    /**
     * @see java.sql.CallableStatement#setBoolean(java.lang.String, boolean)
     */
    public void setBoolean(String parameterName, boolean x) throws SQLException {
        this.setBoolean(this.findParameterIndex(parameterName), x);
    }

    /**
     * @see java.sql.CallableStatement#setByte(java.lang.String, byte)
     */
    public void setByte(String parameterName, byte x) throws SQLException {
        this.setByte(this.findParameterIndex(parameterName), x);
    }

    /**
     * @see java.sql.CallableStatement#setShort(java.lang.String, short)
     */
    public void setShort(String parameterName, short x) throws SQLException {
        this.setShort(this.findParameterIndex(parameterName), x);
    }

    /**
     * @see java.sql.CallableStatement#setInt(java.lang.String, int)
     */
    public void setInt(String parameterName, int x) throws SQLException {
        this.setInt(this.findParameterIndex(parameterName), x);
    }

    /**
     * @see java.sql.CallableStatement#setLong(java.lang.String, long)
     */
    public void setLong(String parameterName, long x) throws SQLException {
        this.setLong(this.findParameterIndex(parameterName), x);
    }

    /**
     * @see java.sql.CallableStatement#setFloat(java.lang.String, float)
     */
    public void setFloat(String parameterName, float x) throws SQLException {
        this.setFloat(this.findParameterIndex(parameterName), x);
    }

    /**
     * @see java.sql.CallableStatement#setDouble(java.lang.String, double)
     */
    public void setDouble(String parameterName, double x) throws SQLException {
        this.setDouble(this.findParameterIndex(parameterName), x);
    }

    /**
     * @see java.sql.CallableStatement#setBigDecimal(java.lang.String,
     *  java.math.BigDecimal)
     */
    public void setBigDecimal(String parameterName, BigDecimal x)
            throws SQLException {
        this.setBigDecimal(this.findParameterIndex(parameterName), x);
    }

    /**
     * @see java.sql.CallableStatement#setString(java.lang.String,
     *  java.lang.String)
     */
    public void setString(String parameterName, String x) throws SQLException {
        this.setString(this.findParameterIndex(parameterName), x);
    }

    /**
     * @see java.sql.CallableStatement#setBytes(java.lang.String, byte[])
     */
    public void setBytes(String parameterName, byte[] x) throws SQLException {
        this.setBytes(this.findParameterIndex(parameterName), x);
    }

    /**
     * @see java.sql.CallableStatement#setDate(java.lang.String, java.sql.Date)
     */
    public void setDate(String parameterName, Date x) throws SQLException {
        // Passes the default calendar to the overload that takes a name and a calendar, which does
        // the single name lookup.
        this.setDate(parameterName, x, this.getDefaultCalendar());
    }

    /**
     * @see java.sql.CallableStatement#setTime(java.lang.String, java.sql.Time)
     */
    public void setTime(String parameterName, Time x) throws SQLException {
        this.setTime(parameterName, x, this.getDefaultCalendar());
    }

    /**
     * @see java.sql.CallableStatement#setTimestamp(java.lang.String,
     *  java.sql.Timestamp)
     */
    public void setTimestamp(String parameterName, Timestamp x)
            throws SQLException {
        this.setTimestamp(parameterName, x, this.getDefaultCalendar());
    }

    /**
     * @see java.sql.CallableStatement#setAsciiStream(java.lang.String,
     *  java.io.InputStream, int)
     */
    public void setAsciiStream(String parameterName, InputStream x, int length)
            throws SQLException {
        this.setAsciiStream(this.findParameterIndex(parameterName), x, length);
    }

    /**
     * @see java.sql.CallableStatement#setBinaryStream(java.lang.String,
     *  java.io.InputStream, int)
     */
    public void setBinaryStream(String parameterName, InputStream x, int length)
            throws SQLException {
        this.setBinaryStream(this.findParameterIndex(parameterName), x, length);
    }

    /**
     * @see java.sql.CallableStatement#setObject(java.lang.String,
     *  java.lang.Object, int, int)
     */
    public void setObject(String parameterName, Object x, int targetSqlType,
            int scale) throws SQLException {
        this.setObject(this.findParameterIndex(parameterName), x, targetSqlType, scale);
    }

    /**
     * @see java.sql.CallableStatement#setObject(java.lang.String,
     *  java.lang.Object, int)
     */
    public void setObject(String parameterName, Object x, int targetSqlType)
            throws SQLException {
        this.setObject(this.findParameterIndex(parameterName), x, targetSqlType);
    }

    /**
     * @see java.sql.CallableStatement#setObject(java.lang.String,
     *  java.lang.Object)
     */
    public void setObject(String parameterName, Object x) throws SQLException {
        this.setObject(this.findParameterIndex(parameterName), x);
    }

    /**
     * @see java.sql.CallableStatement#setCharacterStream(java.lang.String,
     *  java.io.Reader, int)
     */
    public void setCharacterStream(String parameterName, Reader reader,
            int length) throws SQLException {
        this.setCharacterStream(this.findParameterIndex(parameterName), reader, length);
    }

    /**
     * @see java.sql.CallableStatement#setDate(java.lang.String,
     *  java.sql.Date, java.util.Calendar)
     */
    public void setDate(String parameterName, Date x, Calendar cal)
            throws SQLException {
        this.setDate(this.findParameterIndex(parameterName), x, cal);
    }

    /**
     * @see java.sql.CallableStatement#setTime(java.lang.String,
     *  java.sql.Time,
     *  java.util.Calendar)
     */
    public void setTime(String parameterName, Time x, Calendar cal)
            throws SQLException {
        this.setTime(this.findParameterIndex(parameterName), x, cal);
    }

    /**
     * @see java.sql.CallableStatement#setTimestamp(java.lang.String,
     *  java.sql.Timestamp, java.util.Calendar)
     */
    public void setTimestamp(String parameterName, Timestamp x, Calendar cal)
            throws SQLException {
        this.setTimestamp(this.findParameterIndex(parameterName), x, cal);
    }

    /**
     * @see java.sql.CallableStatement#setNull(java.lang.String, int,
     *  java.lang.String)
     */
    public void setNull(String parameterName, int sqlType, String typeName)
            throws SQLException {
        this.setNull(this.findParameterIndex(parameterName), sqlType, typeName);
    }

    /**
     * @see java.sql.CallableStatement#getString(java.lang.String)
     */
    public String getString(String parameterName) throws SQLException {
        // Each name-based getter resolves the index first, so getColumnValue and lastValue behave
        // exactly as they do for positional reads.
        return this.getString(this.findParameterIndex(parameterName));
    }

    /**
     * @see java.sql.CallableStatement#getBoolean(java.lang.String)
     */
    public boolean getBoolean(String parameterName) throws SQLException {
        return this.getBoolean(this.findParameterIndex(parameterName));
    }

    /**
     * @see java.sql.CallableStatement#getByte(java.lang.String)
     */
    public byte getByte(String parameterName) throws SQLException {
        return this.getByte(this.findParameterIndex(parameterName));
    }

    /**
     * @see java.sql.CallableStatement#getShort(java.lang.String)
     */
    public short getShort(String parameterName) throws SQLException {
        return this.getShort(this.findParameterIndex(parameterName));
    }

    /**
     * @see java.sql.CallableStatement#getInt(java.lang.String)
     */
    public int getInt(String parameterName) throws SQLException {
        return this.getInt(this.findParameterIndex(parameterName));
    }

    /**
     * @see java.sql.CallableStatement#getLong(java.lang.String)
     */
    public long getLong(String parameterName) throws SQLException {
        return this.getLong(this.findParameterIndex(parameterName));
    }

    /**
     * @see java.sql.CallableStatement#getFloat(java.lang.String)
     */
    public float getFloat(String parameterName) throws SQLException {
        return this.getFloat(this.findParameterIndex(parameterName));
    }

    /**
     * @see java.sql.CallableStatement#getDouble(java.lang.String)
     */
    public double getDouble(String parameterName) throws SQLException {
        return this.getDouble(this.findParameterIndex(parameterName));
    }

    /**
     * @see java.sql.CallableStatement#getBytes(java.lang.String)
     */
    public byte[] getBytes(String parameterName) throws SQLException {
        return this.getBytes(this.findParameterIndex(parameterName));
    }

    /**
     * @see java.sql.CallableStatement#getDate(java.lang.String)
     */
    public Date getDate(String parameterName) throws SQLException {
        // Goes through getDate(int), which in turn applies the default calendar.
        return this.getDate(this.findParameterIndex(parameterName));
    }

    /**
     * @see java.sql.CallableStatement#getTime(java.lang.String)
     */
    public Time getTime(String parameterName) throws SQLException {
        return this.getTime(this.findParameterIndex(parameterName));
    }

    /**
     * @see java.sql.CallableStatement#getTimestamp(java.lang.String)
     */
    public Timestamp getTimestamp(String parameterName) throws SQLException {
        return this.getTimestamp(this.findParameterIndex(parameterName));
    }

    /**
     * @see java.sql.CallableStatement#getObject(java.lang.String)
     */
    public Object getObject(String parameterName) throws SQLException {
        return this.getObject(this.findParameterIndex(parameterName));
    }

    /**
     * @see java.sql.CallableStatement#getBigDecimal(java.lang.String)
     */
    public BigDecimal getBigDecimal(String parameterName) throws SQLException {
        return this.getBigDecimal(this.findParameterIndex(parameterName));
    }

    /**
     * @see java.sql.CallableStatement#getObject(java.lang.String,
     *  java.util.Map)
     */
    public Object getObject(String parameterName, Map map) throws SQLException {
        // The map is passed on, but getObject(int, Map) ignores it.
        return this.getObject(this.findParameterIndex(parameterName), map);
    }

    /**
     * @see java.sql.CallableStatement#getRef(java.lang.String)
     */
    public Ref getRef(String parameterName) throws SQLException {
        return this.getRef(this.findParameterIndex(parameterName));
    }

    /**
     * @see java.sql.CallableStatement#getBlob(java.lang.String)
     */
    public Blob getBlob(String parameterName) throws SQLException {
        return this.getBlob(this.findParameterIndex(parameterName));
    }

    /**
     * @see java.sql.CallableStatement#getClob(java.lang.String)
     */
    public Clob getClob(String parameterName) throws SQLException {
        return this.getClob(this.findParameterIndex(parameterName));
    }

    /**
     * @see java.sql.CallableStatement#getArray(java.lang.String)
     */
    public Array getArray(String parameterName) throws SQLException {
        return this.getArray(this.findParameterIndex(parameterName));
    }

    /**
     * @see java.sql.CallableStatement#getDate(java.lang.String,
     *  java.util.Calendar)
     */
    public Date getDate(String parameterName, Calendar cal) throws SQLException {
        return this.getDate(this.findParameterIndex(parameterName), cal);
    }

    /**
     * @see java.sql.CallableStatement#getTime(java.lang.String,
     *  java.util.Calendar)
     */
    public Time getTime(String parameterName, Calendar cal) throws SQLException {
        return this.getTime(this.findParameterIndex(parameterName), cal);
    }

    /**
     * @see java.sql.CallableStatement#getTimestamp(java.lang.String,
     *  java.util.Calendar)
     */
    public Timestamp getTimestamp(String parameterName, Calendar cal)
            throws SQLException {
        return this.getTimestamp(this.findParameterIndex(parameterName), cal);
    }

    /**
     * @see java.sql.CallableStatement#getURL(java.lang.String)
     */
    public URL getURL(String parameterName) throws SQLException {

        return this.getURL(this.findParameterIndex(parameterName));
    }

    /**
     * @see java.sql.CallableStatement#getRowId(java.lang.String)
     */
    public RowId getRowId(String parameterName) throws SQLException {
        // The name is resolved before getRowId(int) throws, so a name that fails to resolve
        // reports that lookup error instead.
        return this.getRowId(this.findParameterIndex(parameterName));
    }

    /**
     * Not supported; always throws.
     * 
     * @param parameterIndex int
     * @return RowId
     * @throws SQLException always, the feature is unsupported.
     */
    public RowId getRowId(int parameterIndex) throws SQLException {
        // Always fails with code 40960. getRowId by name also ends here.
        throw SQLState.SQLException("CallableStatement.getRowId(int parameterIndex) isn't supported now.", 40960);
    }

    /**
     * @see java.sql.CallableStatement#setRowId(java.lang.String,
     *  java.sql.RowId)
     */
    public void setRowId(String parameterName, RowId x) throws SQLException {
        this.setRowId(this.findParameterIndex(parameterName), x);
    }

    /**
     * @see java.sql.CallableStatement#setNString(java.lang.String,
     *  java.lang.String)
     */
    public void setNString(String parameterName, String value)
            throws SQLException {
        this.setNString(this.findParameterIndex(parameterName), value);
    }

    /**
     * @see java.sql.CallableStatement#setNCharacterStream(java.lang.String,
     *  java.io.Reader, long)
     */
    public void setNCharacterStream(String parameterName, Reader value,
            long length) throws SQLException {
        this.setNCharacterStream(this.findParameterIndex(parameterName), value, length);
    }

    /**
     * @see java.sql.CallableStatement#setNClob(java.lang.String,
     *  java.sql.NClob)
     */
    public void setNClob(String parameterName, NClob value) throws SQLException {
        this.setNClob(this.findParameterIndex(parameterName), value);
    }

    /**
     * @see java.sql.CallableStatement#setClob(java.lang.String,
     *  java.io.Reader, long)
     */
    public void setClob(String parameterName, Reader reader, long length)
            throws SQLException {
        this.setClob(this.findParameterIndex(parameterName), reader, length);
    }

    /**
     * @see java.sql.CallableStatement#setBlob(java.lang.String,
     *  java.io.InputStream, long)
     */
    public void setBlob(String parameterName, InputStream inputStream,
            long length) throws SQLException {
        this.setBlob(this.findParameterIndex(parameterName), inputStream, length);
    }

    /**
     * @see java.sql.CallableStatement#setNClob(java.lang.String,
     *  java.io.Reader, long)
     */
    public void setNClob(String parameterName, Reader reader, long length)
            throws SQLException {
        this.setNClob(this.findParameterIndex(parameterName), reader, length);
    }

    /**
     * @see java.sql.CallableStatement#getNClob(int)
     */
    public NClob getNClob(int parameterIndex) throws SQLException {
        // NClob values go through their own converter with the statement encoding, like the Clob
        // getter.
        return com.valsalia.global.SqlValueConverter.toNClob(this.getColumnValue(parameterIndex), this.getEncoding());
    }

    /**
     * @see java.sql.CallableStatement#getNClob(java.lang.String)
     */
    public NClob getNClob(String parameterName) throws SQLException {
        return this.getNClob(this.findParameterIndex(parameterName));
    }

    /**
     * @see java.sql.CallableStatement#setSQLXML(java.lang.String,
     *  java.sql.SQLXML)
     */
    public void setSQLXML(String parameterName, SQLXML value)
            throws SQLException {
        this.setSQLXML(this.findParameterIndex(parameterName), value);
    }

    /**
     * Not supported; always throws.
     * 
     * @param parameterIndex int
     * @return SQLXML
     * @throws SQLException always, the feature is unsupported.
     */
    public SQLXML getSQLXML(int parameterIndex) throws SQLException {
        // Always fails with code 40960. getSQLXML by name also ends here, after resolving the
        // name.
        throw SQLState.SQLException("CallableStatement.getSQLXML( parameterIndex) isn't supported now.", 40960);
    }

    /**
     * @see java.sql.CallableStatement#getSQLXML(java.lang.String)
     */
    public SQLXML getSQLXML(String parameterName) throws SQLException {
        return this.getSQLXML(this.findParameterIndex(parameterName));
    }

    /**
     * @see java.sql.CallableStatement#getNString(int)
     */
    public String getNString(int parameterIndex) throws SQLException {
        return com.valsalia.global.SqlValueConverter.toStringValue(this.getColumnValue(parameterIndex), this.getEncoding());
    }

    /**
     * @see java.sql.CallableStatement#getNString(java.lang.String)
     */
    public String getNString(String parameterName) throws SQLException {
        return this.getNString(this.findParameterIndex(parameterName));
    }

    /**
     * @see java.sql.CallableStatement#getNCharacterStream(int)
     */
    public Reader getNCharacterStream(int parameterIndex) throws SQLException {
        // getNCharacterStream and getCharacterStream use the same reader conversion and encoding.
        return com.valsalia.global.SqlValueConverter.toCharacterReader(this.getColumnValue(parameterIndex), this.getEncoding());
    }

    /**
     * @see java.sql.CallableStatement#getNCharacterStream(java.lang.String)
     */
    public Reader getNCharacterStream(String parameterName)
            throws SQLException {
        return this.getNCharacterStream(this.findParameterIndex(parameterName));
    }

    /**
     * @see java.sql.CallableStatement#getCharacterStream(int)
     */
    public Reader getCharacterStream(int parameterIndex) throws SQLException {
        return com.valsalia.global.SqlValueConverter.toCharacterReader(this.getColumnValue(parameterIndex), this.getEncoding());
    }

    /**
     * @see java.sql.CallableStatement#getCharacterStream(java.lang.String)
     */
    public Reader getCharacterStream(String parameterName) throws SQLException {
        return this.getCharacterStream(this.findParameterIndex(parameterName));
    }

    /**
     * @see java.sql.CallableStatement#setBlob(java.lang.String,
     *  java.sql.Blob)
     */
    public void setBlob(String parameterName, Blob inputStream)
            throws SQLException {
        this.setBlob(this.findParameterIndex(parameterName), inputStream);
    }

    /**
     * @see java.sql.CallableStatement#setClob(java.lang.String,
     *  java.sql.Clob)
     */
    public void setClob(String parameterName, Clob reader) throws SQLException {

        this.setClob(this.findParameterIndex(parameterName), reader);
    }

    /**
     * @see java.sql.CallableStatement#setAsciiStream(java.lang.String,
     *  java.io.InputStream, long)
     */
    public void setAsciiStream(String parameterName, InputStream x, long length)
            throws SQLException {
        this.setAsciiStream(this.findParameterIndex(parameterName), x, length);
    }

    /**
     * @see java.sql.CallableStatement#setBinaryStream(java.lang.String,
     *  java.io.InputStream, long)
     */
    public void setBinaryStream(String parameterName, InputStream x,
            long length) throws SQLException {
        this.setBinaryStream(this.findParameterIndex(parameterName), x, length);
    }

    /**
     * @see java.sql.CallableStatement#setCharacterStream(java.lang.String,
     *  java.io.Reader, long)
     */
    public void setCharacterStream(String parameterName, Reader reader,
            long length) throws SQLException {
        this.setCharacterStream(this.findParameterIndex(parameterName), reader, length);
    }

    /**
     * @see java.sql.CallableStatement#setAsciiStream(java.lang.String,
     *  java.io.InputStream)
     */
    public void setAsciiStream(String parameterName, InputStream x)
            throws SQLException {
        // The stream setters without a length delegate to the matching inherited index-based
        // forms.
        this.setAsciiStream(this.findParameterIndex(parameterName), x);
    }

    /**
     * @see java.sql.CallableStatement#setBinaryStream(java.lang.String,
     *  java.io.InputStream)
     */
    public void setBinaryStream(String parameterName, InputStream x)
            throws SQLException {
        this.setBinaryStream(this.findParameterIndex(parameterName), x);
    }

    /**
     * @see java.sql.CallableStatement#setCharacterStream(java.lang.String,
     *  java.io.Reader)
     */
    public void setCharacterStream(String parameterName, Reader reader)
            throws SQLException {
        this.setCharacterStream(this.findParameterIndex(parameterName), reader);
    }

    /**
     * @see java.sql.CallableStatement#setNCharacterStream(java.lang.String,
     *  java.io.Reader)
     */
    public void setNCharacterStream(String parameterName, Reader reader)
            throws SQLException {
        this.setNCharacterStream(this.findParameterIndex(parameterName), reader);
    }

    /**
     * @see java.sql.CallableStatement#setClob(java.lang.String,
     *  java.io.Reader)
     */
    public void setClob(String parameterName, Reader reader)
            throws SQLException {
        this.setClob(this.findParameterIndex(parameterName), reader);
    }

    /**
     * @see java.sql.CallableStatement#setBlob(java.lang.String,
     *  java.io.InputStream)
     */
    public void setBlob(String parameterName, InputStream inputStream)
            throws SQLException {
        this.setBlob(this.findParameterIndex(parameterName), inputStream);
    }

    /**
     * @see java.sql.CallableStatement#setNClob(java.lang.String,
     *  java.io.Reader)
     */
    public void setNClob(String parameterName, Reader reader)
            throws SQLException {
        this.setNClob(this.findParameterIndex(parameterName), reader);
    }

    /**
     * Converts the value into the given class; a null value stays null.
     *
     * @see java.sql.CallableStatement#getObject(int, java.lang.Class)
     */
    public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException {
        // A null type fails with code 139299 before the parameter is read, so lastValue is
        // untouched.
        if (type == null)
            throw SQLState.SQLException("CallableStatement.getObject(int parameterIndex, Class type) needs a type.", 139299);
        Object o = this.getColumnValue(parameterIndex);
        // A null value returns null for any requested type, and a value already of that type is
        // returned unconverted. For example, an Integer requested as Number comes back as the same
        // object.
        if (o == null || type.isInstance(o))
            return type.cast(o);
        Object result;
        // Types are matched by identity, not by assignability, so any class not listed falls
        // through to transferValueException. Some branches convert o directly, while others call
        // an index-based getter that reads the parameter again through getColumnValue.
        if (type == String.class)
            result = this.getString(parameterIndex);
        else if (type == Integer.class)
            result = com.valsalia.global.SqlValueConverter.toIntegerObject(o, this.getEncoding());
        else if (type == Long.class)
            result = com.valsalia.global.SqlValueConverter.toLongObject(o, this.getEncoding());
        else if (type == Short.class)
            result = new Short(this.getShort(parameterIndex));
        else if (type == Byte.class)
            result = new Byte(this.getByte(parameterIndex));
        else if (type == Boolean.class)
            result = com.valsalia.global.SqlValueConverter.toBooleanObject(o);
        else if (type == Double.class)
            result = com.valsalia.global.SqlValueConverter.toDoubleObject(o, this.getEncoding(), null);
        else if (type == Float.class)
            result = com.valsalia.global.SqlValueConverter.toFloatObject(o, this.getEncoding());
        else if (type == BigDecimal.class)
            result = this.getBigDecimal(parameterIndex);
        else if (type == byte[].class)
            result = this.getBytes(parameterIndex);
        else if (type == Date.class)
            result = this.getDate(parameterIndex);
        else if (type == Time.class)
            result = this.getTime(parameterIndex);
        else if (type == Timestamp.class)
            result = this.getTimestamp(parameterIndex);
        else if (type == Blob.class)
            result = this.getBlob(parameterIndex);
        else if (type == NClob.class)
            result = this.getNClob(parameterIndex);
        else if (type == Clob.class)
            result = this.getClob(parameterIndex);
        else if (type == URL.class)
            result = this.getURL(parameterIndex);
        else
            throw SQLState.transferValueException(o, "a " + type.getName() + " object");
        return type.cast(result);
    }

    /**
     * @see java.sql.CallableStatement#getObject(java.lang.String, java.lang.Class)
     */
    public <T> T getObject(String parameterName, Class<T> type) throws SQLException {
        // Resolves the name, then applies the same null, instance and conversion rules as the
        // index form.
        return this.getObject(this.findParameterIndex(parameterName), type);
    }
}
