/*
 * Runs a client's prepared statement on the embedded PreparedStatement, taking all the parameters
 * with each execute call rather than one setter call at a time. executeQuery, executeUpdate and
 * execute each first hand the status, type and value arrays to setParameters. setParameters walks
 * those arrays and calls setParameter, whose switch picks the JDBC setter for each type code; only
 * then does the statement run. A query's result set is wrapped by remoteResultSet from
 * StatementServer. Result-set metadata is handed out as a remote object, while parameter metadata
 * is copied whole into a serializable ParameterInfo.
 */
package com.valsalia.sql.server;

import com.valsalia.global.SQLState;
import com.valsalia.sql.remote.RemotePreparedService;
import com.valsalia.sql.remote.RemoteResultSet2;
import com.valsalia.sql.remote.RemoteResultSetMetaData;

import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.io.Serializable;
import java.math.BigDecimal;
import java.net.URL;
import java.rmi.RemoteException;
import java.sql.Array;
import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;

/**
 * The remote object behind a client's prepared statement (RemoteStatement2). The client sends
 * its parameters with each call; they are set here on the embedded statement by their type codes
 * before it runs.
 */
public class PreparedStatementServer extends StatementServer implements RemotePreparedService {

	private static final long serialVersionUID = 1L;

	/**
	 * The same object that is handed to StatementServer, kept here under its PreparedStatement
	 * type so the setters and execute methods can be called without a cast.
	 */
	private PreparedStatement statement;

	public PreparedStatementServer(PreparedStatement statement, String charSet) throws RemoteException {
		super(statement, charSet);
		this.statement = statement;
	}

	public RemoteResultSet2 executeQuery(byte[] paramStatus, byte[] paramTypes, Object[] paramValues)
			throws RemoteException, SQLException {
		setParameters(paramStatus, paramTypes, paramValues);
		return remoteResultSet(statement.executeQuery());
	}

	public int executeUpdate(byte[] paramStatus, byte[] paramTypes, Object[] paramValues)
			throws RemoteException, SQLException {
		setParameters(paramStatus, paramTypes, paramValues);
		return statement.executeUpdate();
	}

	public boolean execute(byte[] paramStatus, byte[] paramTypes, Object[] paramValues)
			throws RemoteException, SQLException {
		setParameters(paramStatus, paramTypes, paramValues);
		return statement.execute();
	}

	/**
	 * Sets every parameter whose status is 2 (set on the client); the arrays are null when the
	 * client has set none.
	 */
	public void setParameters(byte[] paramStatus, byte[] paramTypes, Object[] paramValues)
			throws RemoteException, SQLException {
		// A null status array means there is nothing to set, and the statement runs with the
		// parameters it already holds.
		if (paramStatus == null)
			return;
		// The three arrays run in step, with position i holding parameter i + 1 because JDBC
		// counts from 1. Status {2, 0, 2} sets parameters 1 and 3, while parameter 2 keeps
		// whatever the embedded statement already holds, since nothing here clears it.
		for (int i = 0; i < paramStatus.length; i++) {
			if (paramStatus[i] == 2)
				setParameter(i + 1, paramTypes[i], paramValues[i]);
		}
	}

	/**
	 * Calls the setter that the type code of RemoteStatement2 stands for. Date, time and timestamp
	 * values come with their calendar as {value, calendar}, a null with its type name as {type,
	 * name}, and setObject's arguments as an array of one to three elements.
	 */
	private void setParameter(int index, byte type, Object value) throws SQLException {
		// Only an Object[] counts as an argument array. byte[] and char[] are primitive arrays,
		// not Object[], so for them args stays null and value itself is used.
		Object[] args = value instanceof Object[] ? (Object[]) value : null;
		switch (type) {
		case 0:
			// With args, the null carries {SQL type as an Integer, type name}; otherwise value is
			// just the SQL type as an Integer.
			if (args != null)
				statement.setNull(index, ((Integer) args[0]).intValue(), (String) args[1]);
			else
				statement.setNull(index, ((Integer) value).intValue());
			break;
		case 1:
			statement.setBoolean(index, ((Boolean) value).booleanValue());
			break;
		case 2:
			statement.setByte(index, ((Byte) value).byteValue());
			break;
		case 3:
			statement.setShort(index, ((Short) value).shortValue());
			break;
		case 4:
			statement.setInt(index, ((Integer) value).intValue());
			break;
		case 5:
			statement.setFloat(index, ((Float) value).floatValue());
			break;
		case 6:
			statement.setLong(index, ((Long) value).longValue());
			break;
		case 7:
			statement.setDouble(index, ((Double) value).doubleValue());
			break;
		case 8:
			statement.setBigDecimal(index, (BigDecimal) value);
			break;
		case 9:
			statement.setString(index, (String) value);
			break;
		case 10:
			statement.setBytes(index, (byte[]) value);
			break;
		case 11:
			if (args != null)
				statement.setDate(index, (Date) args[0], (Calendar) args[1]);
			else
				statement.setDate(index, (Date) value);
			break;
		case 12:
			if (args != null)
				statement.setTime(index, (Time) args[0], (Calendar) args[1]);
			else
				statement.setTime(index, (Time) value);
			break;
		case 13:
			// A null stream arrives as setObject's {null} under this code.
			if (value instanceof byte[])
				statement.setAsciiStream(index, new ByteArrayInputStream((byte[]) value), ((byte[]) value).length);
			else
				statement.setObject(index, null);
			break;
		case 14:
			if (args != null)
				statement.setTimestamp(index, (Timestamp) args[0], (Calendar) args[1]);
			else
				statement.setTimestamp(index, (Timestamp) value);
			break;
		case 15:
			// The stream is built over the whole array with its length, so a 10-byte array is set
			// as a 10-byte binary stream.
			statement.setBinaryStream(index, new ByteArrayInputStream((byte[]) value), ((byte[]) value).length);
			break;
		case 16:
			// args is {value}, {value, target SQL type} or {value, target SQL type, scale or
			// length}. A length of 2 calls the two-argument form with args[1] as the type; 3 or
			// more calls the four-argument form and uses only the first three elements.
			if (args.length == 1)
				statement.setObject(index, args[0]);
			else if (args.length == 2)
				statement.setObject(index, args[0], ((Integer) args[1]).intValue());
			else
				statement.setObject(index, args[0], ((Integer) args[1]).intValue(), ((Integer) args[2]).intValue());
			break;
		case 19:
			statement.setArray(index, (Array) value);
			break;
		case 20:
			// A CLOB arrives as a String and a BLOB as a byte[]. Each is rebuilt as a serial
			// object on this side, and a null value is passed on as a null Clob or Blob.
			statement.setClob(index, value == null ? null : new SerialClob(((String) value).toCharArray()));
			break;
		case 21:
			statement.setBlob(index, value == null ? null : new SerialBlob((byte[]) value));
			break;
		case 22:
			statement.setRef(index, (Ref) value);
			break;
		case 27:
			// Character streams arrive as char[] and are given to the statement through a
			// CharArrayReader with the array's length; case 29 does the same for the national
			// character stream.
			statement.setCharacterStream(index, new CharArrayReader((char[]) value), ((char[]) value).length);
			break;
		case 28:
			statement.setURL(index, (URL) value);
			break;
		case 29:
			statement.setNCharacterStream(index, new CharArrayReader((char[]) value), ((char[]) value).length);
			break;
		default:
			// Codes without a case, such as 17, 18 or 23 to 26, end here with an SQLException
			// naming the code and the parameter index.
			throw SQLState.SQLException("Unknown parameter type " + type + " for parameter " + index, 0x22023);
		}
	}

	public void clearParameters() throws RemoteException, SQLException {
		statement.clearParameters();
	}

	public void addBatch() throws RemoteException, SQLException {
		statement.addBatch();
	}

	public RemoteResultSetMetaData getMetaData() throws RemoteException, SQLException {
		ResultSetMetaData metaData = statement.getMetaData();
		// The embedded statement may return null, for instance when it can't describe its result
		// before it runs; that null goes back to the client instead of a wrapper.
		return metaData == null ? null : new ResultSetMetaDataServer(metaData);
	}

	/**
	 * A copy of the statement's parameter metadata, which travels to the client whole.
	 */
	public ParameterMetaData getParameterMetaData() throws RemoteException, SQLException {
		// The answers are read once, when this method is called; the client then queries its copy
		// without any further remote calls.
		return new ParameterInfo(statement.getParameterMetaData());
	}

	/**
	 * The answers of a ParameterMetaData for each of its parameters, kept so that they can be
	 * serialized.
	 */
	static class ParameterInfo implements ParameterMetaData, Serializable {

		private static final long serialVersionUID = 1L;

		private int count;
		private int[] nullable;
		private boolean[] signed;
		private int[] precision;
		private int[] scale;
		private int[] type;
		private String[] typeName;
		private String[] className;
		private int[] mode;

		/**
		 * Each array gets one slot per parameter, filled by asking about parameters 1 to count.
		 * With count 3, slots 0, 1 and 2 hold parameters 1, 2 and 3; with count 0 the arrays are
		 * empty and every getter throws.
		 */
		ParameterInfo(ParameterMetaData metaData) throws SQLException {
			count = metaData.getParameterCount();
			nullable = new int[count];
			signed = new boolean[count];
			precision = new int[count];
			scale = new int[count];
			type = new int[count];
			typeName = new String[count];
			className = new String[count];
			mode = new int[count];
			for (int i = 0; i < count; i++) {
				nullable[i] = metaData.isNullable(i + 1);
				signed[i] = metaData.isSigned(i + 1);
				precision[i] = metaData.getPrecision(i + 1);
				scale[i] = metaData.getScale(i + 1);
				type[i] = metaData.getParameterType(i + 1);
				typeName[i] = metaData.getParameterTypeName(i + 1);
				className[i] = metaData.getParameterClassName(i + 1);
				mode[i] = metaData.getParameterMode(i + 1);
			}
		}

		/**
		 * Maps the 1-based JDBC index to an array slot and rejects 0, negatives and anything above
		 * count. For example, with count 2, param 2 gives slot 1 and param 3 throws.
		 */
		private int index(int param) throws SQLException {
			if (param < 1 || param > count)
				throw SQLState.SQLException("ParameterIndex is from 1 to " + count + ", but you have used " + param, 139299);
			return param - 1;
		}

		public int getParameterCount() throws SQLException {
			return count;
		}

		public int isNullable(int param) throws SQLException {
			return nullable[index(param)];
		}

		public boolean isSigned(int param) throws SQLException {
			return signed[index(param)];
		}

		public int getPrecision(int param) throws SQLException {
			return precision[index(param)];
		}

		public int getScale(int param) throws SQLException {
			return scale[index(param)];
		}

		public int getParameterType(int param) throws SQLException {
			return type[index(param)];
		}

		public String getParameterTypeName(int param) throws SQLException {
			return typeName[index(param)];
		}

		public String getParameterClassName(int param) throws SQLException {
			return className[index(param)];
		}

		public int getParameterMode(int param) throws SQLException {
			return mode[index(param)];
		}

		/**
		 * The only possible result is this object itself: a type it implements, such as
		 * ParameterMetaData or Serializable, returns it, and any other class throws.
		 */
		public Object unwrap(Class iface) throws SQLException {
			try {
				return iface.cast(this);
			} catch (ClassCastException cce) {
				throw SQLState.SQLException("Unable to unwrap to " + iface.toString(), 217353);
			}
		}

		public boolean isWrapperFor(Class iface) throws SQLException {
			return iface != null && iface.isInstance(this);
		}
	}

}
