/*
 * Client-side JDBC CallableStatement that hands out-parameter work to a RemoteCallableInterface
 * over RMI. Any RemoteException becomes an SQLException built with one fixed code. Most
 * index-based methods make a single remote call. Name-based methods first ask the remote side for
 * the index through findParameter and then call the index form, so they cost two round trips and
 * fail before the main call if the lookup fails. Name-based setters end in index-based setters
 * inherited from RemoteStatement2. Out values, their conversion and the wasNull state stay on the
 * remote side. Only getObject with a Class chooses a conversion here, and it does so by calling
 * the other remote getters.
 */
package com.valsalia.sql.remote;

import com.valsalia.global.SQLState;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.rmi.RemoteException;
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
 * Client-side CallableStatement that forwards every call over RMI to a RemoteCallableInterface
 * held in the inherited remoteStatement field; the constructor's interface argument is what makes
 * the casts of remoteStatement in this class hold.
 */
public class RemoteCallableStatement extends RemoteStatement2 implements CallableStatement {

	/**
	 * The connection and interface pass to RemoteStatement2 unchanged; this class sets no state of
	 * its own.
	 */
	public RemoteCallableStatement(RemoteConnection2 paramRemoteConnection2, RemoteCallableInterface paramRemoteCallableInterface) {
		super(paramRemoteConnection2, paramRemoteCallableInterface);
	}

	public void registerOutParameter(int paramInt1, int paramInt2) throws SQLException {
		// The registration is handled entirely by the remote statement. paramInt1 is the index and
		// paramInt2 the SQL type, as in CallableStatement.
		try {
			((RemoteCallableInterface) this.remoteStatement).registerOutParameter(paramInt1, paramInt2);
			return;
		} catch (RemoteException localRemoteException) {
			// A transport failure becomes an SQLException built from a null message, the
			// RemoteException and code 655616. Every remote call in this class repeats this same
			// mapping.
			throw SQLState.SQLException(null, localRemoteException, 655616);
		}
	}

	public void registerOutParameter(int paramInt1, int paramInt2, int paramInt3) throws SQLException {
		// The third int is the scale and is forwarded unchanged.
		try {
			((RemoteCallableInterface) this.remoteStatement).registerOutParameter(paramInt1, paramInt2, paramInt3);
			return;
		} catch (RemoteException localRemoteException) {
			throw SQLState.SQLException(null, localRemoteException, 655616);
		}
	}

	public boolean wasNull() throws SQLException {
		try {
			// Asked remotely, so the answer concerns the last value the remote statement read;
			// nothing is tracked in this class.
			return ((RemoteCallableInterface) this.remoteStatement).wasNull();
		} catch (RemoteException localRemoteException) {
			throw SQLState.SQLException(null, localRemoteException, 655616);
		}
	}

	public String getString(int paramInt) throws SQLException {
		try {
			// Each index getter forwards the index and returns the remote result as is. No
			// conversion or null handling happens in this class.
			return ((RemoteCallableInterface) this.remoteStatement).getString(paramInt);
		} catch (RemoteException localRemoteException) {
			throw SQLState.SQLException(null, localRemoteException, 655616);
		}
	}

	public boolean getBoolean(int paramInt) throws SQLException {
		try {
			return ((RemoteCallableInterface) this.remoteStatement).getBoolean(paramInt);
		} catch (RemoteException localRemoteException) {
			throw SQLState.SQLException(null, localRemoteException, 655616);
		}
	}

	public byte getByte(int paramInt) throws SQLException {
		try {
			return ((RemoteCallableInterface) this.remoteStatement).getByte(paramInt);
		} catch (RemoteException localRemoteException) {
			throw SQLState.SQLException(null, localRemoteException, 655616);
		}
	}

	public short getShort(int paramInt) throws SQLException {
		try {
			return ((RemoteCallableInterface) this.remoteStatement).getShort(paramInt);
		} catch (RemoteException localRemoteException) {
			throw SQLState.SQLException(null, localRemoteException, 655616);
		}
	}

	public int getInt(int paramInt) throws SQLException {
		try {
			return ((RemoteCallableInterface) this.remoteStatement).getInt(paramInt);
		} catch (RemoteException localRemoteException) {
			throw SQLState.SQLException(null, localRemoteException, 655616);
		}
	}

	public long getLong(int paramInt) throws SQLException {
		try {
			return ((RemoteCallableInterface) this.remoteStatement).getLong(paramInt);
		} catch (RemoteException localRemoteException) {
			throw SQLState.SQLException(null, localRemoteException, 655616);
		}
	}

	public float getFloat(int paramInt) throws SQLException {
		try {
			return ((RemoteCallableInterface) this.remoteStatement).getFloat(paramInt);
		} catch (RemoteException localRemoteException) {
			throw SQLState.SQLException(null, localRemoteException, 655616);
		}
	}

	public double getDouble(int paramInt) throws SQLException {
		try {
			return ((RemoteCallableInterface) this.remoteStatement).getDouble(paramInt);
		} catch (RemoteException localRemoteException) {
			throw SQLState.SQLException(null, localRemoteException, 655616);
		}
	}

	public BigDecimal getBigDecimal(int paramInt1, int paramInt2) throws SQLException {
		try {
			// Deprecated scaled form; paramInt2 is the scale and goes to the remote call
			// unchanged.
			return ((RemoteCallableInterface) this.remoteStatement).getBigDecimal(paramInt1, paramInt2);
		} catch (RemoteException localRemoteException) {
			throw SQLState.SQLException(null, localRemoteException, 655616);
		}
	}

	public byte[] getBytes(int paramInt) throws SQLException {
		try {
			return ((RemoteCallableInterface) this.remoteStatement).getBytes(paramInt);
		} catch (RemoteException localRemoteException) {
			throw SQLState.SQLException(null, localRemoteException, 655616);
		}
	}

	public Date getDate(int paramInt) throws SQLException {
		try {
			// The calendar-free date, time and timestamp getters send only the index; no calendar
			// is supplied from this side.
			return ((RemoteCallableInterface) this.remoteStatement).getDate(paramInt);
		} catch (RemoteException localRemoteException) {
			throw SQLState.SQLException(null, localRemoteException, 655616);
		}
	}

	public Time getTime(int paramInt) throws SQLException {
		try {
			return ((RemoteCallableInterface) this.remoteStatement).getTime(paramInt);
		} catch (RemoteException localRemoteException) {
			throw SQLState.SQLException(null, localRemoteException, 655616);
		}
	}

	public Timestamp getTimestamp(int paramInt) throws SQLException {
		try {
			return ((RemoteCallableInterface) this.remoteStatement).getTimestamp(paramInt);
		} catch (RemoteException localRemoteException) {
			throw SQLState.SQLException(null, localRemoteException, 655616);
		}
	}

	public Object getObject(int paramInt) throws SQLException {
		try {
			// Returns whatever object the remote getObject produces, with no type check here.
			return ((RemoteCallableInterface) this.remoteStatement).getObject(paramInt);
		} catch (RemoteException localRemoteException) {
			throw SQLState.SQLException(null, localRemoteException, 655616);
		}
	}

	public void registerOutParameter(int paramInt1, int paramInt2, String paramString) throws SQLException {
		// The type name is forwarded with the index and SQL type.
		try {
			((RemoteCallableInterface) this.remoteStatement).registerOutParameter(paramInt1, paramInt2, paramString);
			return;
		} catch (RemoteException localRemoteException) {
			throw SQLState.SQLException(null, localRemoteException, 655616);
		}
	}

	public Timestamp getTimestamp(int paramInt, Calendar paramCalendar) throws SQLException {
		try {
			// The caller's Calendar is passed to the remote call as an RMI argument along with the
			// index; getDate and getTime below do the same.
			return ((RemoteCallableInterface) this.remoteStatement).getTimestamp(paramInt, paramCalendar);
		} catch (RemoteException localRemoteException) {
			throw SQLState.SQLException(null, localRemoteException, 655616);
		}
	}

	public Date getDate(int paramInt, Calendar paramCalendar) throws SQLException {
		try {
			return ((RemoteCallableInterface) this.remoteStatement).getDate(paramInt, paramCalendar);
		} catch (RemoteException localRemoteException) {
			throw SQLState.SQLException(null, localRemoteException, 655616);
		}
	}

	public Time getTime(int paramInt, Calendar paramCalendar) throws SQLException {
		try {
			return ((RemoteCallableInterface) this.remoteStatement).getTime(paramInt, paramCalendar);
		} catch (RemoteException localRemoteException) {
			throw SQLState.SQLException(null, localRemoteException, 655616);
		}
	}

	public Array getArray(int paramInt) throws SQLException {
		try {
			// Array, Clob, Blob and Ref results come back as whatever objects the remote call
			// returns; this class adds no wrapping or type check.
			return ((RemoteCallableInterface) this.remoteStatement).getArray(paramInt);
		} catch (RemoteException localRemoteException) {
			throw SQLState.SQLException(null, localRemoteException, 655616);
		}
	}

	public Clob getClob(int paramInt) throws SQLException {
		try {
			return ((RemoteCallableInterface) this.remoteStatement).getClob(paramInt);
		} catch (RemoteException localRemoteException) {
			throw SQLState.SQLException(null, localRemoteException, 655616);
		}
	}

	public Blob getBlob(int paramInt) throws SQLException {
		try {
			return ((RemoteCallableInterface) this.remoteStatement).getBlob(paramInt);
		} catch (RemoteException localRemoteException) {
			throw SQLState.SQLException(null, localRemoteException, 655616);
		}
	}

	public Ref getRef(int paramInt) throws SQLException {
		try {
			return ((RemoteCallableInterface) this.remoteStatement).getRef(paramInt);
		} catch (RemoteException localRemoteException) {
			throw SQLState.SQLException(null, localRemoteException, 655616);
		}
	}

	public Object getObject(int paramInt, Map paramMap) throws SQLException {
		try {
			// The type map is sent as an argument to the remote getObject, unlike the
			// calendar-free getters that send only the index.
			return ((RemoteCallableInterface) this.remoteStatement).getObject(paramInt, paramMap);
		} catch (RemoteException localRemoteException) {
			throw SQLState.SQLException(null, localRemoteException, 655616);
		}
	}

	public BigDecimal getBigDecimal(int paramInt) throws SQLException {
		try {
			return ((RemoteCallableInterface) this.remoteStatement).getBigDecimal(paramInt);
		} catch (RemoteException localRemoteException) {
			throw SQLState.SQLException(null, localRemoteException, 655616);
		}
	}

	public void registerOutParameter(String paramString, int paramInt) throws SQLException {
		// Two remote calls: the name lookup, then the index-based registration.
		int i = resolveParameterIndex(paramString);
		registerOutParameter(i, paramInt);
	}

	private int resolveParameterIndex(String paramString) throws SQLException {
		try {
			// findParameter runs on the remote side. The int it returns is used as the index
			// without checks here, and a RemoteException during the lookup gets the same coded
			// SQLException as any other call.
			return ((RemoteCallableInterface) this.remoteStatement).findParameter(paramString);
		} catch (RemoteException localRemoteException) {
			throw SQLState.SQLException(null, localRemoteException, 655616);
		}
	}

	public void registerOutParameter(String paramString, int paramInt1, int paramInt2) throws SQLException {
		// The lookup happens before the scale form is called, so a failed lookup registers
		// nothing.
		int i = resolveParameterIndex(paramString);
		registerOutParameter(i, paramInt1, paramInt2);
	}

	public void registerOutParameter(String paramString1, int paramInt, String paramString2) throws SQLException {
		// The type-name form follows the same two-step pattern.
		int i = resolveParameterIndex(paramString1);
		registerOutParameter(i, paramInt, paramString2);
	}

	public URL getURL(int paramInt) throws SQLException {
		try {
			// Returns the remote URL object as is.
			return ((RemoteCallableInterface) this.remoteStatement).getURL(paramInt);
		} catch (RemoteException localRemoteException) {
			throw SQLState.SQLException(null, localRemoteException, 655616);
		}
	}

	public void setURL(String paramString, URL paramURL) throws SQLException {
		// Name-based setters resolve the index remotely and then call the inherited index-based
		// setter of RemoteStatement2 with the same arguments; a failed lookup leaves the parameter
		// unset.
		int i = resolveParameterIndex(paramString);
		setURL(i, paramURL);
	}

	public void setNull(String paramString, int paramInt) throws SQLException {
		int i = resolveParameterIndex(paramString);
		setNull(i, paramInt);
	}

	public void setBoolean(String paramString, boolean paramBoolean) throws SQLException {
		int i = resolveParameterIndex(paramString);
		setBoolean(i, paramBoolean);
	}

	public void setByte(String paramString, byte paramByte) throws SQLException {
		int i = resolveParameterIndex(paramString);
		setByte(i, paramByte);
	}

	public void setShort(String paramString, short paramShort) throws SQLException {
		int i = resolveParameterIndex(paramString);
		setShort(i, paramShort);
	}

	public void setInt(String paramString, int paramInt) throws SQLException {
		int i = resolveParameterIndex(paramString);
		setInt(i, paramInt);
	}

	public void setLong(String paramString, long paramLong) throws SQLException {
		int i = resolveParameterIndex(paramString);
		setLong(i, paramLong);
	}

	public void setFloat(String paramString, float paramFloat) throws SQLException {
		int i = resolveParameterIndex(paramString);
		setFloat(i, paramFloat);
	}

	public void setDouble(String paramString, double paramDouble) throws SQLException {
		int i = resolveParameterIndex(paramString);
		setDouble(i, paramDouble);
	}

	public void setBigDecimal(String paramString, BigDecimal paramBigDecimal) throws SQLException {
		int i = resolveParameterIndex(paramString);
		setBigDecimal(i, paramBigDecimal);
	}

	public void setString(String paramString1, String paramString2) throws SQLException {
		int i = resolveParameterIndex(paramString1);
		setString(i, paramString2);
	}

	public void setBytes(String paramString, byte[] paramArrayOfByte) throws SQLException {
		int i = resolveParameterIndex(paramString);
		setBytes(i, paramArrayOfByte);
	}

	public void setDate(String paramString, Date paramDate) throws SQLException {
		// No calendar is added here; the index form receives only the index and the date, and
		// setTime and setTimestamp below do likewise.
		int i = resolveParameterIndex(paramString);
		setDate(i, paramDate);
	}

	public void setTime(String paramString, Time paramTime) throws SQLException {
		int i = resolveParameterIndex(paramString);
		setTime(i, paramTime);
	}

	public void setTimestamp(String paramString, Timestamp paramTimestamp) throws SQLException {
		int i = resolveParameterIndex(paramString);
		setTimestamp(i, paramTimestamp);
	}

	public void setAsciiStream(String paramString, InputStream paramInputStream, int paramInt) throws SQLException {
		int i = resolveParameterIndex(paramString);
		setAsciiStream(i, paramInputStream, paramInt);
	}

	public void setBinaryStream(String paramString, InputStream paramInputStream, int paramInt) throws SQLException {
		int i = resolveParameterIndex(paramString);
		setBinaryStream(i, paramInputStream, paramInt);
	}

	public void setObject(String paramString, Object paramObject, int paramInt1, int paramInt2) throws SQLException {
		// paramInt1 and paramInt2 keep their meaning from the index form, the target SQL type and
		// the scale.
		int i = resolveParameterIndex(paramString);
		setObject(i, paramObject, paramInt1, paramInt2);
	}

	public void setObject(String paramString, Object paramObject, int paramInt) throws SQLException {
		int i = resolveParameterIndex(paramString);
		setObject(i, paramObject, paramInt);
	}

	public void setObject(String paramString, Object paramObject) throws SQLException {
		int i = resolveParameterIndex(paramString);
		setObject(i, paramObject);
	}

	public void setCharacterStream(String paramString, Reader paramReader, int paramInt) throws SQLException {
		int i = resolveParameterIndex(paramString);
		setCharacterStream(i, paramReader, paramInt);
	}

	public void setDate(String paramString, Date paramDate, Calendar paramCalendar) throws SQLException {
		// With a calendar, the caller's Calendar goes to the index form unchanged.
		int i = resolveParameterIndex(paramString);
		setDate(i, paramDate, paramCalendar);
	}

	public void setTime(String paramString, Time paramTime, Calendar paramCalendar) throws SQLException {
		int i = resolveParameterIndex(paramString);
		setTime(i, paramTime, paramCalendar);
	}

	public void setTimestamp(String paramString, Timestamp paramTimestamp, Calendar paramCalendar) throws SQLException {
		int i = resolveParameterIndex(paramString);
		setTimestamp(i, paramTimestamp, paramCalendar);
	}

	public void setNull(String paramString1, int paramInt, String paramString2) throws SQLException {
		// The type name travels with the SQL type to the index form.
		int i = resolveParameterIndex(paramString1);
		setNull(i, paramInt, paramString2);
	}

	public String getString(String paramString) throws SQLException {
		// Each name-based getter makes the lookup call and then the value call, so wasNull
		// afterwards reflects the value call.
		int i = resolveParameterIndex(paramString);
		return getString(i);
	}

	public boolean getBoolean(String paramString) throws SQLException {
		int i = resolveParameterIndex(paramString);
		return getBoolean(i);
	}

	public byte getByte(String paramString) throws SQLException {
		int i = resolveParameterIndex(paramString);
		return getByte(i);
	}

	public short getShort(String paramString) throws SQLException {
		int i = resolveParameterIndex(paramString);
		return getShort(i);
	}

	public int getInt(String paramString) throws SQLException {
		int i = resolveParameterIndex(paramString);
		return getInt(i);
	}

	public long getLong(String paramString) throws SQLException {
		int i = resolveParameterIndex(paramString);
		return getLong(i);
	}

	public float getFloat(String paramString) throws SQLException {
		int i = resolveParameterIndex(paramString);
		return getFloat(i);
	}

	public double getDouble(String paramString) throws SQLException {
		int i = resolveParameterIndex(paramString);
		return getDouble(i);
	}

	public byte[] getBytes(String paramString) throws SQLException {
		int i = resolveParameterIndex(paramString);
		return getBytes(i);
	}

	public Date getDate(String paramString) throws SQLException {
		int i = resolveParameterIndex(paramString);
		return getDate(i);
	}

	public Time getTime(String paramString) throws SQLException {
		int i = resolveParameterIndex(paramString);
		return getTime(i);
	}

	public Timestamp getTimestamp(String paramString) throws SQLException {
		int i = resolveParameterIndex(paramString);
		return getTimestamp(i);
	}

	public Object getObject(String paramString) throws SQLException {
		int i = resolveParameterIndex(paramString);
		// Same two-step path; the result is the remote getObject value.
		return getObject(i);
	}

	public BigDecimal getBigDecimal(String paramString) throws SQLException {
		int i = resolveParameterIndex(paramString);
		return getBigDecimal(i);
	}

	public Object getObject(String paramString, Map paramMap) throws SQLException {
		// The map goes on to the index form, which sends it to the remote side.
		int i = resolveParameterIndex(paramString);
		return getObject(i, paramMap);
	}

	public Ref getRef(String paramString) throws SQLException {
		int i = resolveParameterIndex(paramString);
		return getRef(i);
	}

	public Blob getBlob(String paramString) throws SQLException {
		int i = resolveParameterIndex(paramString);
		return getBlob(i);
	}

	public Clob getClob(String paramString) throws SQLException {
		int i = resolveParameterIndex(paramString);
		return getClob(i);
	}

	public Array getArray(String paramString) throws SQLException {
		int i = resolveParameterIndex(paramString);
		return getArray(i);
	}

	public Date getDate(String paramString, Calendar paramCalendar) throws SQLException {
		int i = resolveParameterIndex(paramString);
		// The caller's calendar is kept for the index form after the lookup.
		return getDate(i, paramCalendar);
	}

	public Time getTime(String paramString, Calendar paramCalendar) throws SQLException {
		int i = resolveParameterIndex(paramString);
		return getTime(i, paramCalendar);
	}

	public Timestamp getTimestamp(String paramString, Calendar paramCalendar) throws SQLException {
		int i = resolveParameterIndex(paramString);
		return getTimestamp(i, paramCalendar);
	}

	public URL getURL(String paramString) throws SQLException {
		int i = resolveParameterIndex(paramString);
		return getURL(i);
	}

	public RowId getRowId(int paramInt) throws SQLException {
		try {
			// Forwarded like the other getters; the remote side decides whether a RowId can be
			// produced.
			return ((RemoteCallableInterface) this.remoteStatement).getRowId(paramInt);
		} catch (RemoteException localRemoteException) {
			throw SQLState.SQLException(null, localRemoteException, 655616);
		}
	}

	public RowId getRowId(String paramString) throws SQLException {
		// Resolves the name, then uses the remote getRowId above.
		int i = resolveParameterIndex(paramString);
		return getRowId(i);
	}

	public void setRowId(String paramString, RowId paramRowId) throws SQLException {
		// The RowId goes to the inherited index-based setter after the lookup.
		int i = resolveParameterIndex(paramString);
		setRowId(i, paramRowId);
	}

	public void setNString(String paramString1, String paramString2) throws SQLException {
		// National-character setters follow the same lookup-then-index pattern.
		int i = resolveParameterIndex(paramString1);
		setNString(i, paramString2);
	}

	public void setNCharacterStream(String paramString, Reader paramReader, long paramLong) throws SQLException {
		int i = resolveParameterIndex(paramString);
		setNCharacterStream(i, paramReader, paramLong);
	}

	public void setNClob(String paramString, NClob paramNClob) throws SQLException {
		int i = resolveParameterIndex(paramString);
		setNClob(i, paramNClob);
	}

	public void setClob(String paramString, Reader paramReader, long paramLong) throws SQLException {
		int i = resolveParameterIndex(paramString);
		setClob(i, paramReader, paramLong);
	}

	public void setBlob(String paramString, InputStream paramInputStream, long paramLong) throws SQLException {
		int i = resolveParameterIndex(paramString);
		setBlob(i, paramInputStream, paramLong);
	}

	public void setNClob(String paramString, Reader paramReader, long paramLong) throws SQLException {
		int i = resolveParameterIndex(paramString);
		setNClob(i, paramReader, paramLong);
	}

	public NClob getNClob(int paramInt) throws SQLException {
		try {
			// Returns the remote NClob as is.
			return ((RemoteCallableInterface) this.remoteStatement).getNClob(paramInt);
		} catch (RemoteException localRemoteException) {
			throw SQLState.SQLException(null, localRemoteException, 655616);
		}
	}

	public NClob getNClob(String paramString) throws SQLException {
		int i = resolveParameterIndex(paramString);
		return getNClob(i);
	}

	public void setSQLXML(String paramString, SQLXML paramSQLXML) throws SQLException {
		int i = resolveParameterIndex(paramString);
		setSQLXML(i, paramSQLXML);
	}

	public SQLXML getSQLXML(int paramInt) throws SQLException {
		// Throws locally without contacting the remote side.
		throw SQLState.SQLException("CallableStatement.getSQLXML( parameterIndex) isn't supported now.",
				40960);
	}

	public SQLXML getSQLXML(String paramString) throws SQLException {
		// The name is still looked up remotely before the local throw, so a lookup failure is
		// reported in place of the unsupported-operation error.
		int i = resolveParameterIndex(paramString);
		return getSQLXML(i);
	}

	public String getNString(int paramInt) throws SQLException {
		try {
			// The national-string getter is a separate remote call from getString; which
			// conversion applies is up to the remote side.
			return ((RemoteCallableInterface) this.remoteStatement).getNString(paramInt);
		} catch (RemoteException localRemoteException) {
			throw SQLState.SQLException(null, localRemoteException, 655616);
		}
	}

	public String getNString(String paramString) throws SQLException {
		int i = resolveParameterIndex(paramString);
		return getNString(i);
	}

	public Reader getNCharacterStream(int paramInt) throws SQLException {
		try {
			// Returns the remote Reader as is; the caller reads from that object.
			return ((RemoteCallableInterface) this.remoteStatement).getNCharacterStream(paramInt);
		} catch (RemoteException localRemoteException) {
			throw SQLState.SQLException(null, localRemoteException, 655616);
		}
	}

	public Reader getNCharacterStream(String paramString) throws SQLException {
		int i = resolveParameterIndex(paramString);
		return getNCharacterStream(i);
	}

	public Reader getCharacterStream(int paramInt) throws SQLException {
		try {
			// Plain character stream, forwarded as its own remote call.
			return ((RemoteCallableInterface) this.remoteStatement).getCharacterStream(paramInt);
		} catch (RemoteException localRemoteException) {
			throw SQLState.SQLException(null, localRemoteException, 655616);
		}
	}

	public Reader getCharacterStream(String paramString) throws SQLException {
		int i = resolveParameterIndex(paramString);
		return getCharacterStream(i);
	}

	public void setBlob(String paramString, Blob paramBlob) throws SQLException {
		// Object-based setBlob and setClob also resolve the name first.
		int i = resolveParameterIndex(paramString);
		setBlob(i, paramBlob);
	}

	public void setClob(String paramString, Clob paramClob) throws SQLException {
		int i = resolveParameterIndex(paramString);
		setClob(i, paramClob);
	}

	public void setAsciiStream(String paramString, InputStream paramInputStream, long paramLong) throws SQLException {
		// The long-length stream setters keep the length type of the index forms they call.
		int i = resolveParameterIndex(paramString);
		setAsciiStream(i, paramInputStream, paramLong);
	}

	public void setBinaryStream(String paramString, InputStream paramInputStream, long paramLong) throws SQLException {
		int i = resolveParameterIndex(paramString);
		setBinaryStream(i, paramInputStream, paramLong);
	}

	public void setCharacterStream(String paramString, Reader paramReader, long paramLong) throws SQLException {
		int i = resolveParameterIndex(paramString);
		setCharacterStream(i, paramReader, paramLong);
	}

	public void setAsciiStream(String paramString, InputStream paramInputStream) throws SQLException {
		// The stream setters without a length forward only the index and the stream.
		int i = resolveParameterIndex(paramString);
		setAsciiStream(i, paramInputStream);
	}

	public void setBinaryStream(String paramString, InputStream paramInputStream) throws SQLException {
		int i = resolveParameterIndex(paramString);
		setBinaryStream(i, paramInputStream);
	}

	public void setCharacterStream(String paramString, Reader paramReader) throws SQLException {
		int i = resolveParameterIndex(paramString);
		setCharacterStream(i, paramReader);
	}

	public void setNCharacterStream(String paramString, Reader paramReader) throws SQLException {
		// Reader-based setters without a length follow the same pattern to the end of the
		// name-based group.
		int i = resolveParameterIndex(paramString);
		setNCharacterStream(i, paramReader);
	}

	public void setClob(String paramString, Reader paramReader) throws SQLException {
		int i = resolveParameterIndex(paramString);
		setClob(i, paramReader);
	}

	public void setBlob(String paramString, InputStream paramInputStream) throws SQLException {
		// Stream-based setBlob without a length resolves the name, then uses the index form.
		int i = resolveParameterIndex(paramString);
		setBlob(i, paramInputStream);
	}

	public void setNClob(String paramString, Reader paramReader) throws SQLException {
		// The last name-based setter; like the rest, it does nothing once the lookup fails.
		int i = resolveParameterIndex(paramString);
		setNClob(i, paramReader);
	}

	/**
	 * Reads the out value through the getter of the asked type; a null value stays null.
	 */
	public <T> T getObject(int paramInt, Class<T> paramClass) throws SQLException {
		// A null type is rejected before any remote call is made.
		if (paramClass == null)
			throw SQLState.SQLException("CallableStatement.getObject(int parameterIndex, Class type) needs a type.", 139299);
		// First remote call; the raw out value decides between returning directly and converting.
		Object value = getObject(paramInt);
		// paramClass.cast(null) yields null, so a null value returns null for any type. A value
		// already of the type is returned unchanged, e.g. an Integer asked as Number.
		if (value == null || paramClass.isInstance(value))
			return paramClass.cast(value);
		Object result;
		// Classes are compared exactly, so a subclass or a primitive class such as int.class
		// matches nothing and ends in transferValueException. On a match the typed getter makes a
		// second remote call. For example, a remote Integer 7 asked as Long goes to
		// getLong(paramInt), and its long is boxed by Long.valueOf.
		if (paramClass == String.class)
			result = getString(paramInt);
		else if (paramClass == Integer.class)
			result = Integer.valueOf(getInt(paramInt));
		else if (paramClass == Long.class)
			result = Long.valueOf(getLong(paramInt));
		else if (paramClass == Short.class)
			result = Short.valueOf(getShort(paramInt));
		else if (paramClass == Byte.class)
			result = Byte.valueOf(getByte(paramInt));
		else if (paramClass == Boolean.class)
			result = Boolean.valueOf(getBoolean(paramInt));
		else if (paramClass == Double.class)
			result = Double.valueOf(getDouble(paramInt));
		else if (paramClass == Float.class)
			result = Float.valueOf(getFloat(paramInt));
		else if (paramClass == BigDecimal.class)
			result = getBigDecimal(paramInt);
		else if (paramClass == byte[].class)
			result = getBytes(paramInt);
		else if (paramClass == Date.class)
			result = getDate(paramInt);
		else if (paramClass == Time.class)
			result = getTime(paramInt);
		else if (paramClass == Timestamp.class)
			result = getTimestamp(paramInt);
		else if (paramClass == Blob.class)
			result = getBlob(paramInt);
		else if (paramClass == NClob.class)
			result = getNClob(paramInt);
		else if (paramClass == Clob.class)
			result = getClob(paramInt);
		else if (paramClass == URL.class)
			result = getURL(paramInt);
		else
			throw SQLState.transferValueException(value, "a " + paramClass.getName() + " object");
		// Boxing in the branches makes result an instance of paramClass, so this cast succeeds for
		// each listed type.
		return paramClass.cast(result);
	}

	public <T> T getObject(String paramString, Class<T> paramClass) throws SQLException {
		// Resolves the name remotely, then applies the same rules, for up to three remote calls in
		// all.
		return getObject(resolveParameterIndex(paramString), paramClass);
	}
}
