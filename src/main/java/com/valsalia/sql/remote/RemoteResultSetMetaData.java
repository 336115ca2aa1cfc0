/*
 * Declares an RMI remote interface carrying the column queries of java.sql.ResultSetMetaData, so a
 * client can read result-set column details from an object in another JVM. Each call can fail with
 * RemoteException for transport problems as well as with SQLException.
 */
package com.valsalia.sql.remote;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.sql.SQLException;

  /**
   * Extending Remote means an implementation is exported for RMI and callers hold a stub, so every
   * method call crosses the network.
   */
  public interface RemoteResultSetMetaData extends Remote {
	public abstract String getCatalogName(int column) throws RemoteException, SQLException;

	public abstract int getColumnCount() throws RemoteException, SQLException;

	public abstract int getColumnDisplaySize(int column) throws RemoteException, SQLException;

	public abstract String getColumnLabel(int column) throws RemoteException, SQLException;

	public abstract String getColumnName(int column) throws RemoteException, SQLException;

	public abstract int getColumnType(int column) throws RemoteException, SQLException;

	public abstract String getColumnTypeName(int column) throws RemoteException, SQLException;

	public abstract int getPrecision(int column) throws RemoteException, SQLException;

	public abstract int getScale(int column) throws RemoteException, SQLException;

	public abstract String getSchemaName(int column) throws RemoteException, SQLException;

	public abstract String getTableName(int column) throws RemoteException, SQLException;

	public abstract boolean isAutoIncrement(int column) throws RemoteException, SQLException;

	public abstract boolean isCaseSensitive(int column) throws RemoteException, SQLException;

	public abstract boolean isCurrency(int column) throws RemoteException, SQLException;

	public abstract boolean isDefinitelyWritable(int column) throws RemoteException, SQLException;

	public abstract int isNullable(int column) throws RemoteException, SQLException;

	public abstract boolean isReadOnly(int column) throws RemoteException, SQLException;

	public abstract boolean isSearchable(int column) throws RemoteException, SQLException;

	public abstract boolean isSigned(int column) throws RemoteException, SQLException;

	public abstract boolean isWritable(int column) throws RemoteException, SQLException;

	public abstract String getColumnClassName(int column) throws RemoteException, SQLException;

	/**
	 * As with any RMI return value, the object must be serializable or an exported remote object
	 * to reach the caller.
	 */
	public abstract Object unwrap (Class iface) throws RemoteException, SQLException;

	public abstract boolean isWrapperFor (Class iface) throws RemoteException, SQLException;

  }
