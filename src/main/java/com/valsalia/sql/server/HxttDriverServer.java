/*
 * Serves each JDBC connection call that arrives over RMI by running it on one embedded connection,
 * which is opened only when a call first needs it. Every public method except close and isClosed
 * reaches that connection through connection(); the setClientInfo pair does so by way of
 * clientInfoConnection. connection() opens the connection when the field is null and records its
 * encoding in charSet. The statement, prepared, callable and metadata methods then wrap what the
 * embedded connection returns in server objects that carry that encoding. The connection and
 * charSet fields are the only state the calls share. connection() and close() are synchronized on
 * this object, and after close the field is null again, so the next call opens a new connection.
 */
package com.valsalia.sql.server;

import com.valsalia.concurrent.FileOptions;
import com.valsalia.global.ConnectionSettings;
import com.valsalia.global.SQLState;
import com.valsalia.sql.BaseConnection;
import com.valsalia.sql.access.AccessDatabaseMetaData;
import com.valsalia.sql.common.ConnectionPool;
import com.valsalia.sql.remote.RemoteCallableInterface;
import com.valsalia.sql.remote.RemoteConnectionService;
import com.valsalia.sql.remote.RemoteMetaData;
import com.valsalia.sql.remote.RemotePreparedService;
import com.valsalia.sql.remote.RemoteStatement;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.sql.Array;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Savepoint;
import java.sql.Struct;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The RMI object that a service of server type RMI binds under its URL (see
 * RmiRegistrationTask). Every client that looks the name up gets a stub of this object, which
 * runs its calls on an embedded connection to the service's database. The connection is opened
 * on the first call, as CallInterface opens one for a socket client, and joins the pool; once a
 * client has closed it, the next call opens a new one. Statements, result sets and metadata are
 * handed out as remote objects of their own.
 */
public class HxttDriverServer extends UnicastRemoteObject implements RemoteConnectionService {

	private static final long serialVersionUID = 1L;

	/**
	 * The pool of the service this object serves. connection() checks that it is active, reads the
	 * URL and properties from its config and passes it to each new connection.
	 */
	private ConnectionPool pool;

	/**
	 * Null until the first call and after close. A connection that the pool closed stays here, so
	 * later calls fail as on any closed connection.
	 */
	private BaseConnection connection = null;

	/**
	 * The encoding of the connection, which the result sets convert their values with.
	 */
	private String charSet = null;

	/**
	 * The superclass constructor exports this object on an anonymous port, so it can take remote
	 * calls once it is bound. A failed export surfaces as the RemoteException.
	 */
	public HxttDriverServer(ConnectionPool pool) throws RemoteException {
		super();
		this.pool = pool;
	}

	/**
	 * The embedded connection, opened with the service's URL and properties when there is none.
	 */
	private synchronized BaseConnection connection() throws SQLException {
		// Synchronized so that two remote calls arriving together on different RMI threads can't
		// both find the field null and each open a connection.
		if (connection == null) {
			// The pool is consulted only here, when a connection has to be opened; a connection
			// that is already open is not checked again.
			if (!pool.isActive())
				throw SQLState.SQLException("The service " + pool.getName() + " isn't running.", 32771);
			ConnectionSettings config = pool.getConfig();
			// The config's properties are copied into a fresh Properties object, so FileOptions
			// and the connection get their own table rather than the one stored in the config.
			Properties props = new Properties();
			if (config.properties != null)
				props.putAll(config.properties);
			FileOptions settings = new FileOptions(config.driverIndex, config.rawUrl, props, config.database);
			BaseConnection con = new AccessDatabaseMetaData(settings, props, pool);
			// doTransaction runs on the new connection before it is stored, so if it throws,
			// connection stays null and the next call tries again to open one.
			con.doTransaction(200, con);
			// charSet is set here, before the connection is published, so any caller that has got
			// a connection back also sees its encoding.
			charSet = settings.charSet;
			connection = con;
		}
		return connection;
	}

	public RemoteStatement createStatement() throws RemoteException, SQLException {
		// Java evaluates the constructor's arguments left to right, so
		// connection().createStatement() runs before charSet is read. Even on the very first call,
		// the wrapper therefore gets the fresh encoding rather than null; every wrapping method
		// below relies on this order.
		return new StatementServer(connection().createStatement(), charSet);
	}

	public RemotePreparedService prepareStatement(String sql) throws RemoteException, SQLException {
		return new PreparedStatementServer(connection().prepareStatement(sql), charSet);
	}

	public RemoteCallableInterface prepareCall(String sql) throws RemoteException, SQLException {
		return new CallableStatementServer(connection().prepareCall(sql), charSet);
	}

	public String nativeSQL(String sql) throws RemoteException, SQLException {
		return connection().nativeSQL(sql);
	}

	public void setAutoCommit(boolean autoCommit) throws RemoteException, SQLException {
		connection().setAutoCommit(autoCommit);
	}

	public boolean getAutoCommit() throws RemoteException, SQLException {
		return connection().getAutoCommit();
	}

	public void commit() throws RemoteException, SQLException {
		connection().commit();
	}

	public void rollback() throws RemoteException, SQLException {
		connection().rollback();
	}

	/**
	 * Closes the embedded connection; the pool hears of it from the connection.
	 */
	public synchronized void close() throws RemoteException, SQLException {
		// The field is cleared before con.close() runs, so even when closing throws, the next call
		// opens a new connection instead of reusing this one.
		if (connection != null) {
			BaseConnection con = connection;
			connection = null;
			con.close();
		}
	}

	public synchronized boolean isClosed() throws RemoteException, SQLException {
		return connection != null && connection.isClosed();
	}

	public RemoteMetaData getMetaData() throws RemoteException, SQLException {
		return new DatabaseMetaDataServer(connection().getMetaData(), charSet);
	}

	public void setReadOnly(boolean readOnly) throws RemoteException, SQLException {
		connection().setReadOnly(readOnly);
	}

	public boolean isReadOnly() throws RemoteException, SQLException {
		return connection().isReadOnly();
	}

	public void setCatalog(String catalog) throws RemoteException, SQLException {
		connection().setCatalog(catalog);
	}

	public String getCatalog() throws RemoteException, SQLException {
		return connection().getCatalog();
	}

	public void setTransactionIsolation(int level) throws RemoteException, SQLException {
		connection().setTransactionIsolation(level);
	}

	public int getTransactionIsolation() throws RemoteException, SQLException {
		return connection().getTransactionIsolation();
	}

	public SQLWarning getWarnings() throws RemoteException, SQLException {
		return connection().getWarnings();
	}

	public void clearWarnings() throws RemoteException, SQLException {
		connection().clearWarnings();
	}

	public RemoteCallableInterface prepareCall(String sql, int resultSetType, int resultSetConcurrency)
			throws RemoteException, SQLException {
		return new CallableStatementServer(connection().prepareCall(sql, resultSetType, resultSetConcurrency), charSet);
	}

	public void setTypeMap(Map map) throws RemoteException, SQLException {
		connection().setTypeMap(map);
	}

	public Map getTypeMap() throws RemoteException, SQLException {
		return connection().getTypeMap();
	}

	public RemotePreparedService prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
			throws RemoteException, SQLException {
		return new PreparedStatementServer(connection().prepareStatement(sql, resultSetType, resultSetConcurrency),
				charSet);
	}

	public RemoteStatement createStatement(int resultSetType, int resultSetConcurrency) throws RemoteException,
			SQLException {
		return new StatementServer(connection().createStatement(resultSetType, resultSetConcurrency), charSet);
	}

	public void setHoldability(int holdability) throws RemoteException, SQLException {
		connection().setHoldability(holdability);
	}

	public int getHoldability() throws RemoteException, SQLException {
		return connection().getHoldability();
	}

	/**
	 * Savepoints, like warnings, arrays and structs, are returned as the embedded connection made
	 * them, with no server object of their own.
	 */
	public Savepoint setSavepoint() throws RemoteException, SQLException {
		return connection().setSavepoint();
	}

	public Savepoint setSavepoint(String name) throws RemoteException, SQLException {
		return connection().setSavepoint(name);
	}

	public void rollback(Savepoint savepoint) throws RemoteException, SQLException {
		connection().rollback(savepoint);
	}

	public void releaseSavepoint(Savepoint savepoint) throws RemoteException, SQLException {
		connection().releaseSavepoint(savepoint);
	}

	public RemoteStatement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
			throws RemoteException, SQLException {
		return new StatementServer(connection().createStatement(resultSetType, resultSetConcurrency,
				resultSetHoldability), charSet);
	}

	public RemotePreparedService prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws RemoteException, SQLException {
		return new PreparedStatementServer(connection().prepareStatement(sql, resultSetType, resultSetConcurrency,
				resultSetHoldability), charSet);
	}

	public RemoteCallableInterface prepareCall(String sql, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws RemoteException, SQLException {
		return new CallableStatementServer(connection().prepareCall(sql, resultSetType, resultSetConcurrency,
				resultSetHoldability), charSet);
	}

	public RemotePreparedService prepareStatement(String sql, int autoGeneratedKeys) throws RemoteException,
			SQLException {
		return new PreparedStatementServer(connection().prepareStatement(sql, autoGeneratedKeys), charSet);
	}

	public RemotePreparedService prepareStatement(String sql, int[] columnIndexes) throws RemoteException,
			SQLException {
		return new PreparedStatementServer(connection().prepareStatement(sql, columnIndexes), charSet);
	}

	public RemotePreparedService prepareStatement(String sql, String[] columnNames) throws RemoteException,
			SQLException {
		return new PreparedStatementServer(connection().prepareStatement(sql, columnNames), charSet);
	}

	/**
	 * Because isValid also goes through connection(), calling it first opens the connection, and
	 * it fails with the not-running error while the pool is inactive.
	 */
	public boolean isValid(int timeout) throws RemoteException, SQLException {
		return connection().isValid(timeout);
	}

	public void setClientInfo(String name, String value) throws RemoteException, SQLClientInfoException {
		clientInfoConnection().setClientInfo(name, value);
	}

	public void setClientInfo(Properties properties) throws RemoteException, SQLClientInfoException {
		clientInfoConnection().setClientInfo(properties);
	}

	/**
	 * The connection for the two setClientInfo methods, which may throw only
	 * SQLClientInfoException: a failure to open it is carried by one.
	 */
	private BaseConnection clientInfoConnection() throws SQLClientInfoException {
		try {
			return connection();
		} catch (SQLException e) {
			// The empty map says that no single property was refused: the whole call failed
			// because no connection could be opened. The original SQLException is kept as the
			// cause, with its state and code copied.
			throw new SQLClientInfoException(e.getMessage(), e.getSQLState(), e.getErrorCode(), new HashMap(), e);
		}
	}

	public String getClientInfo(String name) throws RemoteException, SQLException {
		return connection().getClientInfo(name);
	}

	public Properties getClientInfo() throws RemoteException, SQLException {
		return connection().getClientInfo();
	}

	public Array createArrayOf(String typeName, Object[] elements) throws RemoteException, SQLException {
		return connection().createArrayOf(typeName, elements);
	}

	public Struct createStruct(String typeName, Object[] attributes) throws RemoteException, SQLException {
		return connection().createStruct(typeName, attributes);
	}

}
