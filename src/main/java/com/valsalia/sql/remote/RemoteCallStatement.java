/*
 * Implements the JDBC CallableStatement on top of a remote prepared statement. Out values are read
 * by index from the inherited remoteSession and passed through wrapResult. Each value is then
 * remembered in lastValue and converted by SqlValueConverter to the type the getter asks for.
 * Every name-based getter and setter first turns the name into an index through
 * resolveParameterIndex, then calls its index-based counterpart, so both paths behave the same.
 * wasNull reports only on the most recent value read through readOutValue, so it must be called
 * after the getter it refers to. Registering an out parameter only marks the index as set; the SQL
 * type, scale and type name are not kept.
 */
package com.valsalia.sql.remote;

import com.valsalia.global.SQLState;
import com.valsalia.global.SqlValueConverter;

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

public class RemoteCallStatement extends RemotePreparedStatement implements CallableStatement{

	/**
	 * All settings go unchanged to RemotePreparedStatement; the only state this class adds is
	 * lastValue.
	 */
	public RemoteCallStatement(RemoteProtocol protocol, RemoteConnection3 connection,
			int resultSetType, int resultSetConcurrency, int holdability, int fetchDirection) throws SQLException{
		super(protocol, connection, resultSetType, resultSetConcurrency, holdability, fetchDirection);
	}

	/**
	 * Holds the wrapped value of the last out parameter read by readOutValue. It is null before
	 * any read and after close, so wasNull returns true in both of those states.
	 */
	private Object lastValue = null;
	
	public void close() throws SQLException{
		// Cleared before super.close(), so a later wasNull answers true even if the superclass
		// close throws.
		lastValue = null;
		super.close();
	}
	
	// Maps a named parameter to its index.
	private int resolveParameterIndex(String parameterName) throws SQLException{
		// A closed statement fails here before the session is asked. The returned int is used as
		// the index as is, with no range check in this class.
		checkNotClosed();
		return remoteSession.getPropertyInt(parameterName);
	}
	
	// Fetches and converts an out parameter value, remembering it for wasNull().
	private Object readOutValue(int parameterIndex) throws SQLException{
		checkNotClosed();
		// The raw session value is stored first and then replaced by its wrapped form, so
		// lastValue and the returned value are always the same wrapped object.
		lastValue = remoteSession.fetchRow(parameterIndex);
		lastValue = wrapResult(lastValue);
		return lastValue;
	}
	
	/**
	 * sqlType is not stored; markParamSet only records the index, so later getters convert
	 * whatever value the session returns.
	 */
	public void registerOutParameter(int paramIndex, int sqlType) throws SQLException{
		markParamSet(paramIndex);
	}

	/**
	 * Drops scale and reuses the two-argument form, so the index is marked exactly as it is there.
	 */
	public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException{
		this.registerOutParameter(parameterIndex, sqlType);
	}

	public boolean wasNull() throws SQLException{
		// True when the last readOutValue produced null. getRowId and getSQLXML throw without
		// reading, and so does a failed name lookup, so each of these leaves the previous answer
		// in place.
		return lastValue==null;
	}

	public String getString(int parameterIndex) throws SQLException{
		// Each typed getter follows one pattern: readOutValue fetches the value and records it for
		// wasNull, then a SqlValueConverter method turns it into the asked type, with getSql() as
		// a further argument.
		return SqlValueConverter.toStringValue(readOutValue(parameterIndex), getSql());
	}

	public boolean getBoolean(int parameterIndex) throws SQLException{
		// Unlike the other converters here, toBoolean receives no SQL text.
		return SqlValueConverter.toBoolean(readOutValue(parameterIndex));
	}

	public byte getByte(int parameterIndex) throws SQLException{
		return SqlValueConverter.toByte(readOutValue(parameterIndex), getSql());
	}

	public short getShort(int parameterIndex) throws SQLException{
		return SqlValueConverter.toShort(readOutValue(parameterIndex), getSql());
	}

	public int getInt(int parameterIndex) throws SQLException{
		return SqlValueConverter.toInt(readOutValue(parameterIndex),getSql());
	}

	public long getLong(int parameterIndex) throws SQLException{
		return SqlValueConverter.toLong(readOutValue(parameterIndex),getSql());
	}

	public float getFloat(int parameterIndex) throws SQLException{
		return SqlValueConverter.toFloat(readOutValue(parameterIndex), getSql());
	}

	public double getDouble(int parameterIndex) throws SQLException{
		// toPrimitiveDouble takes one more argument, which is passed as null.
		return SqlValueConverter.toPrimitiveDouble(readOutValue(parameterIndex), getSql(),null);
	}

	@SuppressWarnings("deprecation")
	public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException{
		// Deprecated JDBC form; the caller's scale goes straight to toScaledBigDecimal.
		return SqlValueConverter.toScaledBigDecimal(readOutValue(parameterIndex),scale,getSql());
	}

	public byte[] getBytes(int parameterIndex) throws SQLException{
		return SqlValueConverter.toBytes(readOutValue(parameterIndex),getSql());
	}

	public java.sql.Date getDate(int parameterIndex) throws SQLException{
		// Without a calendar the statement's getCalendar() is used, so getDate(i) equals
		// getDate(i, getCalendar()); getTime and getTimestamp below work the same way.
		return getDate(parameterIndex, getCalendar());
	}

	public java.sql.Time getTime(int parameterIndex) throws SQLException{
		return getTime(parameterIndex, getCalendar());
	}

	public java.sql.Timestamp getTimestamp(int parameterIndex) throws SQLException{
		return getTimestamp(parameterIndex, getCalendar());
	}

	public Object getObject(int parameterIndex) throws SQLException{
		return readOutValue(parameterIndex);
	}

	public Timestamp getTimestamp(int index, Calendar cal) throws SQLException{
		// The caller's calendar goes to the converter with a null and a true argument; getDate and
		// getTime below pass the same pair.
		return SqlValueConverter.toTimestamp(readOutValue(index),cal,getSql(),null,true);
	}

	public java.sql.Date getDate(int index, Calendar cal) throws SQLException{		
		return SqlValueConverter.toDate(readOutValue(index),cal,getSql(),null,true);
	}

	public java.sql.Time getTime(int index, Calendar cal) throws SQLException{
		return SqlValueConverter.toTime(readOutValue(index),cal,getSql(),null,true);
	}

	public void registerOutParameter(int paramIndex, int sqlType, String typeName) throws SQLException{
		// Like the other register forms, this one keeps neither typeName nor sqlType.
		markParamSet(paramIndex);
	}
	
	public Array getArray(int paramIndex) throws SQLException{
		Object ret = readOutValue(paramIndex);
		// A null out value gives a null Array, and wasNull then answers true.
		if(ret == null) return null;
		
		if(ret instanceof Array) return(Array)ret;
		// Any non-Array value is reported with its class name and its text.
		throw SQLState.SQLException("Failed to get a java.sql.Array object from "+ret.getClass().getName()+": "+ret, 139264); 
	}

	public Clob getClob(int parameterIndex) throws SQLException{
		return SqlValueConverter.toClob(readOutValue(parameterIndex),getSql());
	}

	public Blob getBlob(int parameterIndex) throws SQLException{
		return SqlValueConverter.toBlob(readOutValue(parameterIndex),getSql());
	}

	public Ref getRef(int parameterIndex) throws SQLException{
		Object ret = readOutValue(parameterIndex);
		// A null value stays null; a non-Ref value fails the same way as in getArray.
		if(ret == null) return null;

		if(ret instanceof Ref) return(Ref)ret;
		throw SQLState.SQLException("Failed to get a java.sql.Ref value  from "+ret.getClass().getName()+": "+ret,139264);
	}
	
	public Object getObject(int astype, Map impliedNames) throws SQLException{
		// The map is not consulted and no type mapping is applied. astype is used as the parameter
		// index, and the value is returned exactly as readOutValue gives it.
		return readOutValue(astype);
	}

	public BigDecimal getBigDecimal(int index) throws SQLException{
		return SqlValueConverter.toBigDecimal(readOutValue(index),getSql());
	}

	public void registerOutParameter(String parameterName, int sqlType) throws SQLException{
		// Name forms resolve the index and reuse the index forms, so they too only mark the index
		// as set.
		registerOutParameter(resolveParameterIndex(parameterName), sqlType);
	}

	public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException{
		registerOutParameter(resolveParameterIndex(parameterName), sqlType, scale);
	}

	public void registerOutParameter(String paramName, int sqlType, String typeName) throws SQLException{
		registerOutParameter(resolveParameterIndex(paramName), sqlType, typeName);
	}

	public URL getURL(int parameterIndex) throws SQLException{
		return SqlValueConverter.toURL(readOutValue(parameterIndex), getSql());
	}

	public void setURL(String parameterName, URL x) throws SQLException{
		// Name-based setters resolve the index first, which fails on a closed statement. They then
		// call the inherited index-based setter with the same arguments.
		setURL(resolveParameterIndex(parameterName),x);
	}

	public void setNull(String parameterName, int sqlType) throws SQLException{
		setNull(resolveParameterIndex(parameterName), sqlType);
	}

	public void setBoolean(String parameterName, boolean x) throws SQLException{
		setBoolean(resolveParameterIndex(parameterName), x);
	}

	public void setByte(String parameterName, byte x) throws SQLException{
		setByte(resolveParameterIndex(parameterName), x);
	}

	public void setShort(String parameterName, short x) throws SQLException{
		setShort(resolveParameterIndex(parameterName), x);
	}

	public void setInt(String parameterName, int x) throws SQLException{
		setInt(resolveParameterIndex(parameterName), x);
	}

	public void setLong(String parameterName, long x) throws SQLException{
		setLong(resolveParameterIndex(parameterName), x);
	}

	public void setFloat(String parameterName, float x) throws SQLException{
		setFloat(resolveParameterIndex(parameterName), x);
	}

	public void setDouble(String parameterName, double x) throws SQLException{
		setDouble(resolveParameterIndex(parameterName),x);
	}

	public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException{
		setBigDecimal(resolveParameterIndex(parameterName),x);
	}

	public void setString(String parameterName, String x) throws SQLException{
		setString(resolveParameterIndex(parameterName), x);
	}

	public void setBytes(String parameterName, byte[] x) throws SQLException{
		setBytes(resolveParameterIndex(parameterName), x);
	}

	public void setDate(String parameterName, java.sql.Date x) throws SQLException{
		// The calendar-free setDate, setTime and setTimestamp go through the name-and-calendar
		// overloads with getCalendar(), and those overloads resolve the index.
		setDate(parameterName, x, getCalendar());
	}

	public void setTime(String parameterName, java.sql.Time x) throws SQLException{
		setTime(parameterName, x, getCalendar());
	}

	public void setTimestamp(String parameterName, java.sql.Timestamp x) throws SQLException{
		setTimestamp(parameterName, x, getCalendar());
	}

	public void setAsciiStream(String parameterName, java.io.InputStream x, int length) throws SQLException{
		setAsciiStream(resolveParameterIndex(parameterName), x, length);
	}

	public void setBinaryStream(String parameterName, java.io.InputStream x, int length) throws SQLException{
		setBinaryStream(resolveParameterIndex(parameterName), x, length);
	}

	public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException{
		setObject(resolveParameterIndex(parameterName), x, targetSqlType, scale);
	}

	public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException{
		setObject(resolveParameterIndex(parameterName), x, targetSqlType);
	}

	public void setObject(String parameterName, Object x) throws SQLException{
		setObject(resolveParameterIndex(parameterName), x);
	}

	public void setCharacterStream(String parameterName, java.io.Reader reader, int length) throws SQLException{
		setCharacterStream(resolveParameterIndex(parameterName), reader, length);
	}

	public void setDate(String parameterName, java.sql.Date x, Calendar cal) throws SQLException{
		setDate(resolveParameterIndex(parameterName), x, cal);

	}

	public void setTime(String parameterName, java.sql.Time x, Calendar cal) throws SQLException{
		setTime(resolveParameterIndex(parameterName),x,cal);
	}

	public void setTimestamp(String parameterName, java.sql.Timestamp x, Calendar cal) throws SQLException{
		setTimestamp(resolveParameterIndex(parameterName),x, cal);
	}

	public void setNull(String parameterName, int sqlType, String typeName) throws SQLException{
		setNull(resolveParameterIndex(parameterName),sqlType,typeName);
	}

	public String getString(String parameterName) throws SQLException{
		// Name-based getters resolve the index before reading. A failed lookup therefore throws
		// before any value is fetched, and wasNull keeps its earlier answer.
		return getString(resolveParameterIndex(parameterName));
	}

	public boolean getBoolean(String parameterName) throws SQLException{
		return getBoolean(resolveParameterIndex(parameterName));
	}

	public byte getByte(String parameterName) throws SQLException{
		return getByte(resolveParameterIndex(parameterName));
	}

	public short getShort(String parameterName) throws SQLException{
		return getShort(resolveParameterIndex(parameterName));
	}

	public int getInt(String parameterName) throws SQLException{
		return getInt(resolveParameterIndex(parameterName));
	}

	public long getLong(String parameterName) throws SQLException{
		return getLong(resolveParameterIndex(parameterName));
	}

	public float getFloat(String parameterName) throws SQLException{
		return getFloat(resolveParameterIndex(parameterName));
	}

	public double getDouble(String parameterName) throws SQLException{
		return getDouble(resolveParameterIndex(parameterName));
	}

	public byte[] getBytes(String parameterName) throws SQLException{
		return getBytes(resolveParameterIndex(parameterName));
	}

	public java.sql.Date getDate(String parameterName) throws SQLException{
		return getDate(resolveParameterIndex(parameterName));
	}

	public java.sql.Time getTime(String parameterName) throws SQLException{
		return getTime(resolveParameterIndex(parameterName));
	}

	public java.sql.Timestamp getTimestamp(String parameterName) throws SQLException{
		return getTimestamp(resolveParameterIndex(parameterName));
	}

	public Object getObject(String parameterName) throws SQLException{
		return getObject(resolveParameterIndex(parameterName));
	}

	public java.math.BigDecimal getBigDecimal(String parameterName) throws SQLException{
		return getBigDecimal(resolveParameterIndex(parameterName));
	}

	public Object getObject(String parameterName, Map map) throws SQLException{
		// The map is passed on, but the index form does not use it.
		return getObject(resolveParameterIndex(parameterName), map);
	}

	public Ref getRef(String parameterName) throws SQLException{
		return getRef(resolveParameterIndex(parameterName));
	}

	public Blob getBlob(String parameterName) throws SQLException{
		return getBlob(resolveParameterIndex(parameterName));
	}

	public Clob getClob(String parameterName) throws SQLException{
		return getClob(resolveParameterIndex(parameterName));
	}

	public Array getArray(String parameterName) throws SQLException{
		return getArray(resolveParameterIndex(parameterName));
	}

	public Date getDate(String parameterName,Calendar cal) throws SQLException{
		return getDate(resolveParameterIndex(parameterName), cal);
	}

	public Time getTime(String parameterName,Calendar cal) throws SQLException{
		return getTime(resolveParameterIndex(parameterName), cal);
	}

	public Timestamp getTimestamp(String parameterName,Calendar cal) throws SQLException{
		return getTimestamp(resolveParameterIndex(parameterName), cal);
	}

	public URL getURL(String parameterName) throws SQLException{
		return getURL(resolveParameterIndex(parameterName));
	}

	public RowId getRowId(int parameterIndex) throws SQLException{
		// Throws at once without reading a value, so lastValue is left unchanged.
		throw SQLState.SQLException("CallableStatement.getRowId(int parameterIndex) isn't supported now.", 40960);
	}

	public RowId getRowId(String parameterName) throws SQLException{
		return getRowId(resolveParameterIndex(parameterName));
	}

	public void setRowId(String parameterName, RowId x) throws SQLException{
		setRowId(resolveParameterIndex(parameterName),x);
		
	}

	public void setNString(String parameterName, String value) throws SQLException{
		setNString(resolveParameterIndex(parameterName),value);
		
	}

	public void setNCharacterStream(String parameterName, Reader value, long length) throws SQLException{
		setNCharacterStream(resolveParameterIndex(parameterName),value,length);
	}

	public void setNClob(String parameterName, NClob value) throws SQLException{
		setNClob(resolveParameterIndex(parameterName),value);
	}

	public void setClob(String parameterName, Reader reader, long length) throws SQLException{
		setClob(resolveParameterIndex(parameterName),reader,length);
	}

	public void setBlob(String parameterName, InputStream inputStream, long length) throws SQLException{
		setBlob(resolveParameterIndex(parameterName),inputStream,length);
	}

	public void setNClob(String parameterName, Reader reader, long length) throws SQLException{
		setNClob(resolveParameterIndex(parameterName),reader,length);
	}

	public NClob getNClob(int parameterIndex) throws SQLException{
		// Reads like the other getters and converts with toNClob.
		return SqlValueConverter.toNClob(readOutValue(parameterIndex),getSql());
	}

	public NClob getNClob(String parameterName) throws SQLException{
		return getNClob(resolveParameterIndex(parameterName));
	}

	public void setSQLXML(String parameterName, SQLXML xmlObject) throws SQLException{
		setSQLXML(resolveParameterIndex(parameterName),xmlObject);
	}

	public SQLXML getSQLXML(int parameterIndex) throws SQLException{
		throw SQLState.SQLException("CallableStatement.getSQLXML( parameterIndex) isn't supported now.", 40960);
	}

	public SQLXML getSQLXML(String parameterName) throws SQLException{
		return getSQLXML(resolveParameterIndex(parameterName));
	}

	public String getNString(int parameterIndex) throws SQLException{
		// Uses the same toStringValue conversion as getString, so both forms return equal text for
		// the same value.
		return SqlValueConverter.toStringValue(readOutValue(parameterIndex),getSql());
	}

	public String getNString(String parameterName) throws SQLException{
		return getNString(resolveParameterIndex(parameterName));
	}

	public Reader getNCharacterStream(int parameterIndex) throws SQLException{
		// Both character-stream getters convert with toReader, so the national and plain forms
		// behave alike.
		return SqlValueConverter.toReader(readOutValue(parameterIndex),getSql());
	}

	public Reader getNCharacterStream(String parameterName) throws SQLException{
		return getNCharacterStream(resolveParameterIndex(parameterName));
	}

	public Reader getCharacterStream(int parameterIndex) throws SQLException{
		return SqlValueConverter.toReader(readOutValue(parameterIndex),getSql());
	}

	public Reader getCharacterStream(String parameterName) throws SQLException{
		return getCharacterStream(resolveParameterIndex(parameterName));
	}

	public void setBlob(String parameterName, Blob x) throws SQLException{
		setBlob(resolveParameterIndex(parameterName), x);
	}

	public void setClob(String parameterName, Clob x) throws SQLException{
		setClob(resolveParameterIndex(parameterName), x);
	}

	public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException{
		setAsciiStream(resolveParameterIndex(parameterName), x, length);
	}

	public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException{
		setBinaryStream(resolveParameterIndex(parameterName), x, length);
	}

	public void setCharacterStream(String parameterName, Reader reader, long length) throws SQLException{
		setCharacterStream(resolveParameterIndex(parameterName), reader, length);	
	}

	public void setAsciiStream(String parameterName, InputStream x) throws SQLException{
		setAsciiStream(resolveParameterIndex(parameterName), x);
	}

	public void setBinaryStream(String parameterName, InputStream x) throws SQLException{
		setBinaryStream(resolveParameterIndex(parameterName), x);
	}

	public void setCharacterStream(String parameterName, Reader reader) throws SQLException{
		setCharacterStream(resolveParameterIndex(parameterName), reader);
	}

	public void setNCharacterStream(String parameterName, Reader value) throws SQLException{
		setNCharacterStream(resolveParameterIndex(parameterName), value);
	}

	public void setClob(String parameterName, Reader reader) throws SQLException{
		setClob(resolveParameterIndex(parameterName), reader);
	}

	public void setBlob(String parameterName, InputStream inputStream) throws SQLException{
		setBlob(resolveParameterIndex(parameterName), inputStream);
	}

	public void setNClob(String parameterName, Reader reader) throws SQLException{
		setNClob(resolveParameterIndex(parameterName), reader);
	}

	/**
	 * Reads the out value through the getter of the asked type; a null value stays null.
	 */
	public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException{
		// A null type is rejected before any value is read.
		if(type == null)
			throw SQLState.SQLException("CallableStatement.getObject(int parameterIndex, Class type) needs a type.", 139299);
		// The value is read once here to choose a path.
		Object value = readOutValue(parameterIndex);
		// type.cast(null) yields null, so a null out value returns null for every type, even one
		// with no branch below. A value already of the asked type is returned unchanged, e.g. an
		// Integer asked as Number or Object.
		if(value == null || type.isInstance(value))
			return type.cast(value);
		Object result;
		// Classes are compared exactly, so a subclass or a primitive class such as int.class
		// matches no branch and ends in transferValueException. On a match the typed getter reads
		// the value again through readOutValue and converts it; lastValue then holds that second
		// read. For example, an Integer 5 asked as String goes through getString to toStringValue.
		if(type == String.class)
			result = getString(parameterIndex);
		else if(type == Integer.class)
			result = Integer.valueOf(getInt(parameterIndex));
		else if(type == Long.class)
			result = Long.valueOf(getLong(parameterIndex));
		else if(type == Short.class)
			result = Short.valueOf(getShort(parameterIndex));
		else if(type == Byte.class)
			result = Byte.valueOf(getByte(parameterIndex));
		else if(type == Boolean.class)
			result = Boolean.valueOf(getBoolean(parameterIndex));
		else if(type == Double.class)
			result = Double.valueOf(getDouble(parameterIndex));
		else if(type == Float.class)
			result = Float.valueOf(getFloat(parameterIndex));
		else if(type == BigDecimal.class)
			result = getBigDecimal(parameterIndex);
		else if(type == byte[].class)
			result = getBytes(parameterIndex);
		else if(type == Date.class)
			result = getDate(parameterIndex);
		else if(type == Time.class)
			result = getTime(parameterIndex);
		else if(type == Timestamp.class)
			result = getTimestamp(parameterIndex);
		else if(type == Blob.class)
			result = getBlob(parameterIndex);
		else if(type == NClob.class)
			result = getNClob(parameterIndex);
		else if(type == Clob.class)
			result = getClob(parameterIndex);
		else if(type == URL.class)
			result = getURL(parameterIndex);
		else
			throw SQLState.transferValueException(value, "a " + type.getName() + " object");
		// The branches box primitives, so result is an instance of type for every listed type and
		// this cast succeeds.
		return type.cast(result);
	}

	public <T> T getObject(String parameterName, Class<T> type) throws SQLException{
		// Resolves the name, then follows the same conversion rules as the index form.
		return getObject(resolveParameterIndex(parameterName), type);
	}
}
