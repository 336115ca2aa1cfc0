/*
 * Serves a client's callable statement over RMI by handing each call to a CallableStatement of the
 * embedded connection. The same statement object is also given to PreparedStatementServer, so the
 * inherited setters and execute methods act on the statement whose out parameters are read here.
 * The expected order is the JDBC one: register out parameters, run the statement through the
 * inherited methods, then read values with the getters below, calling wasNull right after the
 * getter it concerns. Name lookup is done here from the statement's parameter metadata. A few
 * getters pass their value through ResultSetServer.serializable before it goes back to the client.
 */
package com.valsalia.sql.server;

import com.valsalia.global.SQLState;
import com.valsalia.sql.HxttParameterMetaData;
import com.valsalia.sql.remote.RemoteCallableInterface;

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
import java.sql.ParameterMetaData;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * The remote object behind a client's callable statement (RemoteCallableStatement): out
 * parameters are registered and read on a callable statement of the embedded connection.
 */
public class CallableStatementServer extends PreparedStatementServer implements RemoteCallableInterface {

	private static final long serialVersionUID = 1L;

	/**
	 * The same object the superclass receives, held with its callable type so the out-parameter
	 * getters below need no cast.
	 */
	private CallableStatement statement;

	/**
	 * The charSet is passed on to PreparedStatementServer unchanged; nothing in this class reads
	 * it.
	 */
	public CallableStatementServer(CallableStatement statement, String charSet) throws RemoteException {
		super(statement, charSet);
		this.statement = statement;
	}

	/**
	 * The index of the parameter that the statement's parameter metadata gives this name, compared
	 * without regard to case.
	 */
	public int findParameter(String parameterName) throws RemoteException, SQLException {
		// Names can be resolved only when this metadata is an HxttParameterMetaData; for any other
		// metadata the loop is skipped and the method falls through to the exception, whatever
		// name is asked for.
		ParameterMetaData metaData = statement.getParameterMetaData();
		if (metaData instanceof HxttParameterMetaData) {
			HxttParameterMetaData parameters = (HxttParameterMetaData) metaData;
			// Indexes are 1-based and the scan returns at the first hit, so with parameters named
			// ID and Total a lookup of "total" gives 2, and when two names differ only in case the
			// lower index wins.
			for (int i = 1; i <= parameters.getParameterCount(); i++) {
				// The parameterName is the receiver here, so it must not be null; a null name
				// coming from the metadata compares unequal and the scan goes on.
				if (parameterName.equalsIgnoreCase(parameters.getParameterName(i)))
					return i;
			}
		}
		// Reached both when no name matches and when the metadata offers no names to compare.
		throw SQLState.SQLException("Unknown parameter name: " + parameterName, 139299);
	}

	public boolean wasNull() throws RemoteException, SQLException {
		// Reports on the last value read by a getter of this statement, so it only means something
		// when called after that getter and before the next one.
		return statement.wasNull();
	}

	public boolean getBoolean(int parameterIndex) throws RemoteException, SQLException {
		return statement.getBoolean(parameterIndex);
	}

	public byte getByte(int parameterIndex) throws RemoteException, SQLException {
		return statement.getByte(parameterIndex);
	}

	public String getString(int parameterIndex) throws RemoteException, SQLException {
		return statement.getString(parameterIndex);
	}

	public void registerOutParameter(int parameterIndex, int sqlType) throws RemoteException, SQLException {
		// Registration has to happen before the statement runs; the getters below read what the
		// registered parameters hold after execution.
		statement.registerOutParameter(parameterIndex, sqlType);
	}

	public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws RemoteException, SQLException {
		statement.registerOutParameter(parameterIndex, sqlType, scale);
	}

	public short getShort(int parameterIndex) throws RemoteException, SQLException {
		return statement.getShort(parameterIndex);
	}

	public int getInt(int parameterIndex) throws RemoteException, SQLException {
		return statement.getInt(parameterIndex);
	}

	public long getLong(int parameterIndex) throws RemoteException, SQLException {
		return statement.getLong(parameterIndex);
	}

	public float getFloat(int parameterIndex) throws RemoteException, SQLException {
		return statement.getFloat(parameterIndex);
	}

	public double getDouble(int parameterIndex) throws RemoteException, SQLException {
		return statement.getDouble(parameterIndex);
	}

	public BigDecimal getBigDecimal(int parameterIndex, int scale) throws RemoteException, SQLException {
		return statement.getBigDecimal(parameterIndex, scale);
	}

	public byte[] getBytes(int parameterIndex) throws RemoteException, SQLException {
		return statement.getBytes(parameterIndex);
	}

	public Date getDate(int parameterIndex) throws RemoteException, SQLException {
		return statement.getDate(parameterIndex);
	}

	public Time getTime(int parameterIndex) throws RemoteException, SQLException {
		return statement.getTime(parameterIndex);
	}

	public Timestamp getTimestamp(int parameterIndex) throws RemoteException, SQLException {
		return statement.getTimestamp(parameterIndex);
	}

	public Object getObject(int parameterIndex) throws RemoteException, SQLException {
		// Unlike the plain getters, this value is passed through ResultSetServer.serializable
		// before the RMI layer sends it back.
		return ResultSetServer.serializable(statement.getObject(parameterIndex));
	}

	public Timestamp getTimestamp(int parameterIndex, Calendar cal) throws RemoteException, SQLException {
		return statement.getTimestamp(parameterIndex, cal);
	}

	public Date getDate(int parameterIndex, Calendar cal) throws RemoteException, SQLException {
		return statement.getDate(parameterIndex, cal);
	}

	public Time getTime(int parameterIndex, Calendar cal) throws RemoteException, SQLException {
		return statement.getTime(parameterIndex, cal);
	}

	public BigDecimal getBigDecimal(int parameterIndex) throws RemoteException, SQLException {
		return statement.getBigDecimal(parameterIndex);
	}

	public Array getArray(int i) throws RemoteException, SQLException {
		// The Array, Ref, URL, RowId and the two readers further down go back as the embedded
		// driver returns them, without ResultSetServer.serializable, so they reach the client only
		// if RMI can serialize them.
		return statement.getArray(i);
	}

	public Clob getClob(int i) throws RemoteException, SQLException {
		// The result of serializable is cast back to Clob, so whatever it yields for a Clob must
		// still be a Clob or the call ends in a ClassCastException; getBlob relies on the same
		// rule for Blob.
		return (Clob) ResultSetServer.serializable(statement.getClob(i));
	}

	public Blob getBlob(int i) throws RemoteException, SQLException {
		return (Blob) ResultSetServer.serializable(statement.getBlob(i));
	}

	public Ref getRef(int i) throws RemoteException, SQLException {
		return statement.getRef(i);
	}

	public Object getObject(int i, Map map) throws RemoteException, SQLException {
		return ResultSetServer.serializable(statement.getObject(i, map));
	}

	public void registerOutParameter(int columnIndex, int sqlType, String name) throws RemoteException, SQLException {
		// The String is the SQL type name JDBC asks for with user-defined and REF out parameters.
		statement.registerOutParameter(columnIndex, sqlType, name);
	}

	public URL getURL(int parameterIndex) throws RemoteException, SQLException {
		return statement.getURL(parameterIndex);
	}

	public RowId getRowId(int parameterIndex) throws RemoteException, SQLException {
		return statement.getRowId(parameterIndex);
	}

	public NClob getNClob(int parameterIndex) throws RemoteException, SQLException {
		return ResultSetServer.serializable(statement.getNClob(parameterIndex));
	}

	public String getNString(int parameterIndex) throws RemoteException, SQLException {
		return statement.getNString(parameterIndex);
	}

	public Reader getNCharacterStream(int parameterIndex) throws RemoteException, SQLException {
		return statement.getNCharacterStream(parameterIndex);
	}

	public Reader getCharacterStream(int parameterIndex) throws RemoteException, SQLException {
		return statement.getCharacterStream(parameterIndex);
	}

}
