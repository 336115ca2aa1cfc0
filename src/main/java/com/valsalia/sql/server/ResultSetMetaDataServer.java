/*
 * Exports one JDBC ResultSetMetaData over RMI: every remote method passes its column index
 * straight to the same method of the wrapped metadata and returns the answer unchanged, so a bad
 * index or a driver error reaches the client as the driver's own SQLException. Because the class
 * extends UnicastRemoteObject, the constructor exports the object and clients hold a stub to it,
 * not a copy. ResultSetServer.getMetaData builds a new one for each request.
 */
package com.valsalia.sql.server;

import com.valsalia.sql.remote.RemoteResultSetMetaData;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * The remote object behind a client's result set metadata (ResultSetMetaDataAdapter): every call
 * is answered by the metadata of a result set or prepared statement of the embedded connection.
 */
public class ResultSetMetaDataServer extends UnicastRemoteObject implements RemoteResultSetMetaData {

	private static final long serialVersionUID = 1L;

	/**
	 * The driver's metadata that every call is forwarded to; it is set once in the constructor and
	 * never replaced.
	 */
	private ResultSetMetaData metaData;

	/**
	 * The super() call exports the object on an anonymous port, which is why construction can
	 * throw RemoteException.
	 */
	public ResultSetMetaDataServer(ResultSetMetaData metaData) throws RemoteException {
		super();
		this.metaData = metaData;
	}

	public String getCatalogName(int column) throws RemoteException, SQLException {
		// Column indexes follow JDBC numbering, starting at 1, and are passed on here without a
		// range check.
		return metaData.getCatalogName(column);
	}

	public int getColumnCount() throws RemoteException, SQLException {
		return metaData.getColumnCount();
	}

	public int getColumnDisplaySize(int column) throws RemoteException, SQLException {
		return metaData.getColumnDisplaySize(column);
	}

	public String getColumnLabel(int column) throws RemoteException, SQLException {
		return metaData.getColumnLabel(column);
	}

	public String getColumnName(int column) throws RemoteException, SQLException {
		return metaData.getColumnName(column);
	}

	public int getColumnType(int column) throws RemoteException, SQLException {
		return metaData.getColumnType(column);
	}

	public String getColumnTypeName(int column) throws RemoteException, SQLException {
		return metaData.getColumnTypeName(column);
	}

	public int getPrecision(int column) throws RemoteException, SQLException {
		return metaData.getPrecision(column);
	}

	public int getScale(int column) throws RemoteException, SQLException {
		return metaData.getScale(column);
	}

	public String getSchemaName(int column) throws RemoteException, SQLException {
		return metaData.getSchemaName(column);
	}

	public String getTableName(int column) throws RemoteException, SQLException {
		return metaData.getTableName(column);
	}

	public boolean isAutoIncrement(int column) throws RemoteException, SQLException {
		return metaData.isAutoIncrement(column);
	}

	public boolean isCaseSensitive(int column) throws RemoteException, SQLException {
		return metaData.isCaseSensitive(column);
	}

	public boolean isCurrency(int column) throws RemoteException, SQLException {
		return metaData.isCurrency(column);
	}

	public boolean isDefinitelyWritable(int column) throws RemoteException, SQLException {
		return metaData.isDefinitelyWritable(column);
	}

	/**
	 * Returns one of the ResultSetMetaData codes columnNoNulls, columnNullable or
	 * columnNullableUnknown, not a boolean.
	 */
	public int isNullable(int column) throws RemoteException, SQLException {
		return metaData.isNullable(column);
	}

	public boolean isReadOnly(int column) throws RemoteException, SQLException {
		return metaData.isReadOnly(column);
	}

	public boolean isSearchable(int column) throws RemoteException, SQLException {
		return metaData.isSearchable(column);
	}

	public boolean isSigned(int column) throws RemoteException, SQLException {
		return metaData.isSigned(column);
	}

	public boolean isWritable(int column) throws RemoteException, SQLException {
		return metaData.isWritable(column);
	}

	public String getColumnClassName(int column) throws RemoteException, SQLException {
		return metaData.getColumnClassName(column);
	}

	public Object unwrap(Class iface) throws RemoteException, SQLException {
		// The driver's object is marshalled back to the client as the return value, so this call
		// only succeeds when that object can be serialized or is itself exported.
		return metaData.unwrap(iface);
	}

	public boolean isWrapperFor(Class iface) throws RemoteException, SQLException {
		return metaData.isWrapperFor(iface);
	}

}
