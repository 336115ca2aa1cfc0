/*
 * Declares the calls a client makes over RMI to a server-side callable statement. The client
 * registers OUT parameters by index and SQL type, then reads each value back by index with a typed
 * getter, and wasNull reports on the last read. It extends RemotePreparedService, so one stub also
 * carries the prepared-statement calls. Each method declares both RemoteException for transport
 * failure and SQLException for database errors, and it is up to the caller to turn one into the
 * other.
 */
package com.valsalia.sql.remote;

import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.rmi.RemoteException;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 *
 * Remote object interface contains a subset of {@link java.sql.CallableStatement} method.
 */
public interface RemoteCallableInterface extends RemotePreparedService {

	/**
	 * Turns a parameter name into an int. Every getter here takes only an index, so a read by name
	 * has to go through this first.
	 */
	public int findParameter(String parameterName) throws RemoteException, SQLException;

	/**
	 * As with CallableStatement.wasNull, this reports on the last OUT value read, so it only means
	 * something right after a getter.
	 */
	public boolean wasNull() throws RemoteException, SQLException;

	public boolean getBoolean(int parameterIndex) throws RemoteException, SQLException;

	public byte getByte(int parameterIndex) throws RemoteException, SQLException;

	public String getString(int parameterIndex) throws RemoteException, SQLException;

	/**
	 * An OUT parameter has to be registered with a java.sql.Types code before the call runs and
	 * before any getter reads it.
	 */
	public void registerOutParameter(int parameterIndex, int sqlType) throws RemoteException, SQLException;

	public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws RemoteException, SQLException;

	public short getShort(int parameterIndex) throws RemoteException, SQLException;

	public int getInt(int parameterIndex) throws RemoteException, SQLException;

	public long getLong(int parameterIndex) throws RemoteException, SQLException;

	public float getFloat(int parameterIndex) throws RemoteException, SQLException;

	public double getDouble(int parameterIndex) throws RemoteException, SQLException;

	public BigDecimal getBigDecimal(int parameterIndex, int scale) throws RemoteException, SQLException;

	public byte[] getBytes(int parameterIndex) throws RemoteException, SQLException;

	public Date getDate(int parameterIndex) throws RemoteException, SQLException;

	public Time getTime(int parameterIndex) throws RemoteException, SQLException;

	public Timestamp getTimestamp(int parameterIndex) throws RemoteException, SQLException;

	public Object getObject(int parameterIndex) throws RemoteException, SQLException;

	public Timestamp getTimestamp(int parameterIndex, Calendar cal) throws RemoteException, SQLException;

	public Date getDate(int parameterIndex, Calendar cal) throws RemoteException, SQLException;

	public Time getTime(int parameterIndex, Calendar cal) throws RemoteException, SQLException;

	public BigDecimal getBigDecimal(int parameterIndex) throws RemoteException, SQLException;

	/**
	 * The parameter i is the same 1-based index that the other getters call parameterIndex.
	 */
	public Array getArray(int i) throws RemoteException, SQLException;

	public Clob getClob(int i) throws RemoteException, SQLException;

	public Blob getBlob(int i) throws RemoteException, SQLException;

	public Ref getRef(int i) throws RemoteException, SQLException;

	/**
	 * The raw map is a type map from SQL type names to Java classes, as in
	 * CallableStatement.getObject(int, Map).
	 */
	public Object getObject(int i, Map map) throws RemoteException, SQLException;

	/**
	 * Despite the name columnIndex, this is a parameter index; name gives the SQL type name for
	 * user-defined or REF types.
	 */
	public void registerOutParameter(int columnIndex, int sqlType, String name) throws RemoteException, SQLException;

	public URL getURL(int parameterIndex) throws RemoteException, SQLException;

	public RowId getRowId(int parameterIndex) throws RemoteException, SQLException;

	public NClob getNClob(int parameterIndex) throws RemoteException, SQLException;

	public String getNString(int parameterIndex) throws RemoteException, SQLException;

	public Reader getNCharacterStream(int parameterIndex) throws RemoteException, SQLException;

	public Reader getCharacterStream(int parameterIndex) throws RemoteException, SQLException;

}
