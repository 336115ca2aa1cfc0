package com.valsalia.sql.remote;

import java.rmi.RemoteException;
import java.sql.ParameterMetaData;
import java.sql.SQLException;

/**
 * Remote view of a prepared statement. The client keeps the parameters itself and sends them
 * with each call as three parallel arrays, indexed by parameter index minus one: a status (2 for
 * a parameter that was set), a type code that names the setter, and the value (see
 * RemoteStatement2).
 */
public interface RemotePreparedService extends RemoteStatement {

	/**
	 * The three arrays are read together by position, index i standing for parameter i+1, so they
	 * must all have the same length.
	 */
	public RemoteResultSet2 executeQuery(byte[] paramStatus, byte[] paramTypes, Object[] paramValues)
			throws RemoteException, SQLException;

	public int executeUpdate(byte[] paramStatus, byte[] paramTypes, Object[] paramValues)
			throws RemoteException, SQLException;

	public boolean execute(byte[] paramStatus, byte[] paramTypes, Object[] paramValues)
			throws RemoteException, SQLException;

	/**
	 * Sets the parameters without running the statement, as before addBatch.
	 */
	public void setParameters(byte[] paramStatus, byte[] paramTypes, Object[] paramValues)
			throws RemoteException, SQLException;

	public void clearParameters() throws RemoteException, SQLException;

	/**
	 * Adds the parameters last passed to setParameters, so setParameters has to be called first
	 * for each row of the batch.
	 */
	public void addBatch() throws RemoteException, SQLException;

	public RemoteResultSetMetaData getMetaData() throws RemoteException, SQLException;

	/**
	 * Whatever is returned must be serializable to cross the remote boundary.
	 */
	public ParameterMetaData getParameterMetaData() throws RemoteException, SQLException;

}
