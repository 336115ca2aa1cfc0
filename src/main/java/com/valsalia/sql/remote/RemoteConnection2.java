/*
 * Implements java.sql.Connection on the client by forwarding each call to a
 * RemoteConnectionService stub. Statement factories wrap the returned remote objects in local
 * adapters that keep a reference to this connection, and getMetaData does the same with
 * ClientDatabaseMetaData. Each RemoteException becomes an SQLException carrying the same code and
 * the exception's text, so callers of most methods see only SQLException. The closed state is
 * cached in a local flag, and the parent handler is told once when the connection is found closed.
 * The LOB and SQLXML factories always throw and make no remote call.
 */
package com.valsalia.sql.remote;

import com.valsalia.global.ConnectionSettings;
import com.valsalia.global.SQLState;
import com.valsalia.sql.common.AbstractConnection;
import com.valsalia.sql.common.TransactionHandler;

import java.rmi.RemoteException;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 *
 * Connection which using rmi as underlying implemetation.
 *
 * @see PreparedStatement
 * @see Statement 
 *
 */
public class RemoteConnection2 extends AbstractConnection implements Connection {

	/**
	 * Stub that receives every forwarded call; the constructor sets it and finalize clears it.
	 */
	private RemoteConnectionService remote = null;
	/**
	 * Local flag that only ever goes from false to true. Once it is set, close returns at once and
	 * isClosed stops asking the server.
	 */
	private boolean closed = false;
	@SuppressWarnings("unused")
	private int mode = 1;

	/**
	 * Does nothing, so this connection adds nothing to the vector it is given.
	 */
	@Override
	public void collectDescendants(Vector e) {
		// ignore 
	}
	

	/**
	 * <p> Build a connection.
	 * 
	 * @param remote remote sever stub
	 * @param clo {@link ConnectionSettings} object
	 */
	public RemoteConnection2(RemoteConnectionService remote, ConnectionSettings clo, TransactionHandler context) throws SQLException {
		// clo must not be null, since clo.properties is read before the stub is stored.
		super(clo, clo.properties, context);
		this.remote = remote;
	}

	/**
	 * The remote statement is wrapped with this connection as owner, so the adapter can refer back
	 * to the connection that made it.
	 */
	public Statement createStatement() throws SQLException {
		try {
			return new StatementAdapter(this, remote.createStatement());
		} catch (RemoteException re) {
			// Every forwarding method uses this conversion: re.toString() becomes the message and
			// 655616 the code, so callers never see a RemoteException.
			throw SQLState.SQLException(re.toString(), 655616);
		}
	}

	public PreparedStatement prepareStatement(String sql) throws SQLException {
		try {
			// Plain prepared statements go to RemoteStatement2, while unprepared ones above go to
			// StatementAdapter.
			return new RemoteStatement2(this, remote.prepareStatement(sql));
		} catch (RemoteException re) {
			throw SQLState.SQLException(re.toString(), 655616);
		}
	}

	public CallableStatement prepareCall(String sql) throws SQLException {
		try {
			// Callable statements get their own adapter, RemoteCallableStatement, built over the
			// stub the server returns.
			return new RemoteCallableStatement(this, remote.prepareCall(sql));
		} catch (RemoteException re) {
			throw SQLState.SQLException(re.toString(), 655616);
		}
	}

	/**
	 * The server translates the SQL; nothing is parsed or changed locally.
	 */
	public String nativeSQL(String sql) throws SQLException {
		try {
			return remote.nativeSQL(sql);
		} catch (RemoteException re) {
			throw SQLState.SQLException(re.toString(), 655616);
		}
	}

	/**
	 * Auto-commit lives only on the server. Nothing is cached here, so each get and set is a round
	 * trip.
	 */
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		try {
			remote.setAutoCommit(autoCommit);
		} catch (RemoteException re) {
			throw SQLState.SQLException(re.toString(), 655616);
		}
	}

	public boolean getAutoCommit() throws SQLException {
		try {
			return remote.getAutoCommit();
		} catch (RemoteException re) {
			throw SQLState.SQLException(re.toString(), 655616);
		}
	}

	public void commit() throws SQLException {
		try {
			remote.commit();
		} catch (RemoteException re) {
			throw SQLState.SQLException(re.toString(), 655616);
		}
	}

	public void rollback() throws SQLException {
		try {
			remote.rollback();
		} catch (RemoteException re) {
			throw SQLState.SQLException(re.toString(), 655616);
		}
	}

	/**
	 * The flag is set before the remote call, so a second close, including the one from finalize,
	 * returns early even if this remote close failed.
	 */
	public void close() throws SQLException {
		if (closed) return;
		closed = true;
		try {
			remote.close();
		} catch (RemoteException re) {
			throw SQLState.SQLException(re.toString(), 655616);
		} finally {
			// Runs in finally, so the parent is told whether or not remote.close threw; isClosed
			// then skips its own notice because the flag is already true.
			if (parent != null) {
				parent.doTransaction(201, this);
			}
		}
	}

	/**
	 * Any SQLException is dropped because nobody can receive it here; the stub reference is
	 * released after the close attempt.
	 */
	protected void finalize() {
		try {
			close();
		} catch (SQLException e) {
		}
		remote = null;
	}

	/**
	 * Asks the server only while the local flag is false. For example, if the server ended the
	 * session, the first call gets true, stores it, and notifies the parent. Later calls return
	 * true with no round trip and no second notice.
	 */
	public boolean isClosed() throws SQLException {
		try {
			if (closed == false) {
				closed = remote.isClosed();
				if (closed) {
					if (parent != null) {
						parent.doTransaction(201, this);
					}
				}
			}
			return closed;
		} catch (RemoteException re) {
			throw SQLState.SQLException(re.toString(), 655616);
		}
	}

	/**
	 * The server's metadata stub is wrapped together with this connection, so the metadata object
	 * can refer back to its connection.
	 */
	public DatabaseMetaData getMetaData() throws SQLException {
		try {
			return new ClientDatabaseMetaData(this, remote.getMetaData());
		} catch (RemoteException re) {
			throw SQLState.SQLException(re.toString(), 655616);
		}
	}

	public void setReadOnly(boolean readOnly) throws SQLException {
		try {
			remote.setReadOnly(readOnly);
		} catch (RemoteException re) {
			throw SQLState.SQLException(re.toString(), 655616);
		}
	}

	public boolean isReadOnly() throws SQLException {
		try {
			return remote.isReadOnly();
		} catch (RemoteException re) {
			throw SQLState.SQLException(re.toString(), 655616);
		}
	}

	public void setCatalog(String catalog) throws SQLException {
		try {
			remote.setCatalog(catalog);
		} catch (RemoteException re) {
			throw SQLState.SQLException(re.toString(), 655616);
		}
	}

	public String getCatalog() throws SQLException {
		try {
			return remote.getCatalog();
		} catch (RemoteException re) {
			throw SQLState.SQLException(re.toString(), 655616);
		}
	}

	public void setTransactionIsolation(int level) throws SQLException {
		try {
			remote.setTransactionIsolation(level);
		} catch (RemoteException re) {
			throw SQLState.SQLException(re.toString(), 655616);
		}
	}

	public int getTransactionIsolation() throws SQLException {
		try {
			return remote.getTransactionIsolation();
		} catch (RemoteException re) {
			throw SQLState.SQLException(re.toString(), 655616);
		}
	}

	/**
	 * Get the first warning reported by calls on this Connection.
	 */
	public SQLWarning getWarnings() throws SQLException {
		// Warnings come straight from the server's connection object and are not held or chained
		// here.
		try {
			return remote.getWarnings();
		} catch (RemoteException re) {
			throw SQLState.SQLException(re.toString(), 655616);
		}
	}

	public void clearWarnings() throws SQLException {
		try {
			remote.clearWarnings();
		} catch (RemoteException re) {
			throw SQLState.SQLException(re.toString(), 655616);
		}
	}

	public Map getTypeMap() throws SQLException {
		try {
			// The raw map comes back from the server as is; setTypeMap sends the caller's map the
			// same way.
			return remote.getTypeMap();
		} catch (RemoteException re) {
			throw SQLState.SQLException(re.toString(), 655616);
		}
	}

	public void setTypeMap(Map map) throws SQLException {
		try {
			remote.setTypeMap(map);
		} catch (RemoteException re) {
			throw SQLState.SQLException(re.toString(), 655616);
		}
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
			throws SQLException {
		try {
			// Result set type and concurrency go to the server unchanged; any check on them is
			// left to the server.
			return new RemoteStatement2(this, remote.prepareStatement(sql, resultSetType, resultSetConcurrency));
		} catch (RemoteException re) {
			throw SQLState.SQLException(re.toString(), 655616);
		}
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		try {
			return new StatementAdapter(this, remote.createStatement(resultSetType, resultSetConcurrency));
		} catch (RemoteException re) {
			throw SQLState.SQLException(re.toString(), 655616);
		}
	}

	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		try {
			return new RemoteCallableStatement(this, remote.prepareCall(sql, resultSetType, resultSetConcurrency));
		} catch (RemoteException re) {
			throw SQLState.SQLException(re.toString(), 655616);
		}
	}

	public void setHoldability(int holdability) throws SQLException {
		try {
			remote.setHoldability(holdability);
		} catch (RemoteException re) {
			throw SQLState.SQLException(re.toString(), 655616);
		}
	}

	public int getHoldability() throws SQLException {
		try {
			return remote.getHoldability();
		} catch (RemoteException re) {
			throw SQLState.SQLException(re.toString(), 655616);
		}
	}

	public Savepoint setSavepoint() throws SQLException {
		try {
			// The Savepoint comes from the server; rollback and releaseSavepoint send the same
			// object back to it.
			return remote.setSavepoint();
		} catch (RemoteException re) {
			throw SQLState.SQLException(re.toString(), 655616);
		}
	}

	public Savepoint setSavepoint(String name) throws SQLException {
		try {
			return remote.setSavepoint(name);
		} catch (RemoteException re) {
			throw SQLState.SQLException(re.toString(), 655616);
		}
	}

	public void rollback(Savepoint savepoint) throws SQLException {
		try {
			remote.rollback(savepoint);
		} catch (RemoteException re) {
			throw SQLState.SQLException(re.toString(), 655616);
		}
	}

	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		try {
			remote.releaseSavepoint(savepoint);
		} catch (RemoteException re) {
			throw SQLState.SQLException(re.toString(), 655616);
		}
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		try {
			return new StatementAdapter(this, remote
					.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability));
		} catch (RemoteException re) {
			throw SQLState.SQLException(re.toString(), 655616);
		}
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		try {
			return new RemoteStatement2(this, remote.prepareStatement(sql, resultSetType, resultSetConcurrency,
					resultSetHoldability));
		} catch (RemoteException re) {
			throw SQLState.SQLException(re.toString(), 655616);
		}
	}

	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		try {
			return new RemoteCallableStatement(this, remote.prepareCall(sql, resultSetType, resultSetConcurrency,
					resultSetHoldability));
		} catch (RemoteException re) {
			throw SQLState.SQLException(re.toString(), 655616);
		}
	}

	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
		try {
			return new RemoteStatement2(this, remote.prepareStatement(sql, autoGeneratedKeys));
		} catch (RemoteException re) {
			throw SQLState.SQLException(re.toString(), 655616);
		}
	}

	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
		try {
			return new RemoteStatement2(this, remote.prepareStatement(sql, columnIndexes));
		} catch (RemoteException re) {
			throw SQLState.SQLException(re.toString(), 655616);
		}
	}

	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
		try {
			return new RemoteStatement2(this, remote.prepareStatement(sql, columnNames));
		} catch (RemoteException re) {
			throw SQLState.SQLException(re.toString(), 655616);
		}
	}

	/**
	 * Casts this connection, not the remote stub. For example, unwrap(Connection.class) returns
	 * this, while unwrap(String.class) hits a ClassCastException and throws an SQLException with
	 * code 217353.
	 */
	public Object unwrap(Class iface) throws SQLException {
		try {
			return iface.cast(this);
		} catch (ClassCastException cce) {
			throw SQLState.SQLException("Unable to unwrap to " + iface.toString(), 217353);
		}
	}

	public boolean isWrapperFor(Class iface) throws SQLException {
		// Returns false for null instead of throwing.
		return iface != null && iface.isInstance(this);
	}

	public String getClientInfo(String name) throws SQLException {
		try {
			return remote.getClientInfo(name);
		} catch (RemoteException re) {
			throw SQLState.SQLException(re.toString(), 655616);
		}
	}

	public Properties getClientInfo() throws SQLException {
		try {
			return remote.getClientInfo();
		} catch (RemoteException re) {
			throw SQLState.SQLException(re.toString(), 655616);
		}
	}

	/**
	 * Its signature allows only SQLClientInfoException, so the exception is built here with the
	 * SQL state looked up for 655616 and an empty map of failed properties.
	 */
	public void setClientInfo(String name, String value) throws SQLClientInfoException {
		try {
			remote.setClientInfo(name, value);
		} catch (RemoteException re) {
			throw new SQLClientInfoException(re.toString(), SQLState.getSQLState(655616),
					655616, new HashMap());
		}
	}

	public void setClientInfo(Properties properties) throws SQLClientInfoException {
		try {
			remote.setClientInfo(properties);
		} catch (RemoteException re) {
			throw new SQLClientInfoException(re.toString(), SQLState.getSQLState(655616),
					655616, new HashMap());
		}
	}

	/**
	 * Always throws code 40960 without contacting the server; the other create methods down to
	 * createSQLXML do the same.
	 */
	public Clob createClob() throws SQLException {
		throw SQLState.SQLException("Connection.createClob() isn't supported now.", 40960);
	}

	public Blob createBlob() throws SQLException {
		throw SQLState.SQLException("Connection.createBlob() isn't supported now.", 40960);
	}

	public NClob createNClob() throws SQLException {
		throw SQLState.SQLException("Connection.createNClob() isn't supported now.", 40960);
	}

	public SQLXML createSQLXML() throws SQLException {
		throw SQLState.SQLException("Connection.createSQLXML() isn't supported now.", 40960);
	}

	/**
	 * A transport failure throws here instead of returning false.
	 */
	public boolean isValid(int timeout) throws SQLException {
		try {
			return remote.isValid(timeout);
		} catch (RemoteException re) {
			throw SQLState.SQLException(re.toString(), 655616);
		}
	}

	/**
	 * Both the array and the struct are built by the server from the given type name and elements.
	 */
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		try {
			return remote.createArrayOf(typeName, elements);
		} catch (RemoteException re) {
			throw SQLState.SQLException(re.toString(), 655616);
		}
	}

	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		try {
			return remote.createStruct(typeName, attributes);
		} catch (RemoteException re) {
			throw SQLState.SQLException(re.toString(), 655616);
		}
	}
}
