/*
 * Exposes a statement that runs on a server as a java.sql.Statement on the client. Most methods
 * forward one call to the wrapped RemoteStatement and turn a RemoteException into an SQLException
 * with code 655616. Query results and generated keys come back as remote result sets and are
 * wrapped in CachedResultSet objects that receive this adapter. getConnection, unwrap,
 * isWrapperFor, closeOnCompletion and isCloseOnCompletion are answered locally without a remote
 * call. This class sets both fields once in the constructor and never reassigns them.
 */
package com.valsalia.sql.remote;

import com.valsalia.global.SQLState;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;

public class StatementAdapter implements java.sql.Statement {

    /**
     * Returned as is by getConnection; no other method here uses it.
     */
    private RemoteConnection2 connection = null;
    /**
     * Protected so subclasses can reach the same remote statement; every forwarding method
     * dereferences it without a null check.
     */
    protected RemoteStatement remoteStatement = null;

    /**
     * Neither argument is checked: a null stat makes every forwarding call fail with a
     * NullPointerException, and a null con makes getConnection return null.
     */
    public StatementAdapter(RemoteConnection2 con, RemoteStatement stat) {
        connection = con;
        remoteStatement = stat;
    }

    /**
     * The SQL text goes to the server untouched, and the remote result is wrapped in a
     * CachedResultSet tied to this adapter.
     */
    public ResultSet executeQuery(String sql) throws SQLException {
        try {
            return new CachedResultSet(this, remoteStatement.executeQuery(sql));
        } catch (RemoteException e) {
            // Only RemoteException is converted here and in the methods below; every other
            // exception from the remote call passes through unchanged.
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    public int executeUpdate(String sql) throws SQLException {
        try {
            return remoteStatement.executeUpdate(sql);
        } catch (RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * The boolean is the server's answer: true means a result set is available through
     * getResultSet, and false means an update count or no result, as JDBC defines execute.
     */
    public boolean execute(String sql) throws SQLException {
        try {
            return remoteStatement.execute(sql);
        } catch (RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    public void close() throws SQLException {
        try {
            remoteStatement.close();
        } catch (RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Null when the statement has no result set now, as the server answers.
     */
    public ResultSet getResultSet() throws SQLException {
        try {
            RemoteResultSet2 rs = remoteStatement.getResultSet();
            // Wrapping happens only for a non-null remote result, so a null from the server is not
            // turned into an empty CachedResultSet.
            return rs == null ? null : new CachedResultSet(this, rs);
        } catch (RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    public int getUpdateCount() throws SQLException {
        try {
            return remoteStatement.getUpdateCount();
        } catch (RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Advancing happens on the server; the next getResultSet or getUpdateCount call then reads the
     * new current result remotely.
     */
    public boolean getMoreResults() throws SQLException {
        try {
            return remoteStatement.getMoreResults();
        } catch (RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    public int getMaxFieldSize() throws SQLException {
        try {
            return remoteStatement.getMaxFieldSize();
        } catch (RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Settings such as this one are stored on the server, not cached here, so the matching getter
     * makes a fresh remote call every time.
     */
    public void setMaxFieldSize(int max) throws SQLException {
        try {
            remoteStatement.setMaxFieldSize(max);
        } catch (RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    public int getMaxRows() throws SQLException {
        try {
            return remoteStatement.getMaxRows();
        } catch (RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    public void setMaxRows(int max) throws SQLException {
        try {
            remoteStatement.setMaxRows(max);
        } catch (RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    public void setEscapeProcessing(boolean enable) throws SQLException {
        try {
            remoteStatement.setEscapeProcessing(enable);
        } catch (RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    public int getQueryTimeout() throws SQLException {
        try {
            return remoteStatement.getQueryTimeout();
        } catch (RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    public void setQueryTimeout(int seconds) throws SQLException {
        try {
            remoteStatement.setQueryTimeout(seconds);
        } catch (RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    public void cancel() throws SQLException {
        try {
            remoteStatement.cancel();
        } catch (RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * The SQLWarning chain is returned just as it arrives from the server.
     */
    public SQLWarning getWarnings() throws SQLException {
        try {
            return remoteStatement.getWarnings();
        } catch (RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    public void clearWarnings() throws SQLException {
        try {
            remoteStatement.clearWarnings();
        } catch (RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    public void setCursorName(String name) throws SQLException {
        try {
            remoteStatement.setCursorName(name);
        } catch (RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    public void setFetchDirection(int direction) throws SQLException {
        try {
            remoteStatement.setFetchDirection(direction);
        } catch (RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    public int getFetchDirection() throws SQLException {
        try {
            return remoteStatement.getFetchDirection();
        } catch (RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    public void setFetchSize(int rows) throws SQLException {
        try {
            remoteStatement.setFetchSize(rows);
        } catch (RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    public int getFetchSize() throws SQLException {
        try {
            return remoteStatement.getFetchSize();
        } catch (RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    public int getResultSetConcurrency() throws SQLException {
        try {
            return remoteStatement.getResultSetConcurrency();
        } catch (RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    public int getResultSetType() throws SQLException {
        try {
            return remoteStatement.getResultSetType();
        } catch (RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Batch entries are collected on the server. executeBatch then returns the per-statement
     * update counts in the order the entries were added, as JDBC specifies.
     */
    public void addBatch(String sql) throws SQLException {
        try {
            remoteStatement.addBatch(sql);
        } catch (RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    public void clearBatch() throws SQLException {
        try {
            remoteStatement.clearBatch();
        } catch (RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    public int[] executeBatch() throws SQLException {
        try {
            return remoteStatement.executeBatch();
        } catch (RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Answered locally from the constructor argument, so this call needs no round trip and cannot
     * throw.
     */
    public Connection getConnection() throws SQLException {
        return connection;
    }

    public boolean getMoreResults(int current) throws SQLException {
        try {
            return remoteStatement.getMoreResults(current);
        } catch (RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * As in executeQuery, the remote result is wrapped in a CachedResultSet owned by this adapter.
     */
    public ResultSet getGeneratedKeys() throws SQLException {
        try {
            return new CachedResultSet(this, remoteStatement.getGeneratedKeys());
        } catch (RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * The extra argument, whether a generated-keys flag, column indexes or column names, is
     * forwarded so the server knows which keys getGeneratedKeys should return later.
     */
    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
        try {
            return remoteStatement.executeUpdate(sql, autoGeneratedKeys);
        } catch (RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
        try {
            return remoteStatement.executeUpdate(sql, columnIndexes);
        } catch (RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    public int executeUpdate(String sql, String[] columnNames) throws SQLException {
        try {
            return remoteStatement.executeUpdate(sql, columnNames);
        } catch (RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
        try {
            return remoteStatement.execute(sql, autoGeneratedKeys);
        } catch (RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    public boolean execute(String sql, int[] columnIndexes) throws SQLException {
        try {
            return remoteStatement.execute(sql, columnIndexes);
        } catch (RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    public boolean execute(String sql, String[] columnNames) throws SQLException {
        try {
            return remoteStatement.execute(sql, columnNames);
        } catch (RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    public int getResultSetHoldability() throws SQLException {
        try {
            return remoteStatement.getResultSetHoldability();
        } catch (RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * This one checks the local adapter rather than the remote statement. On a plain
     * StatementAdapter, unwrap(java.sql.Statement.class) returns this, while unwrap(String.class)
     * fails the cast and throws with code 217353.
     */
    public Object unwrap(Class iface) throws SQLException {
        try { // Attempt to cast to Class
            return iface.cast(this);
        } catch (ClassCastException e) { // Unable to unwrap, throw new exception
            throw SQLState.SQLException("Unable to unwrap to " + iface.toString(), 217353);
        }
    }

    public boolean isWrapperFor(Class iface) throws SQLException {
        // A null interface yields false rather than an exception.
        return iface != null && iface.isInstance(this);
    }

    /**
     * The closed state is read from the server on each call, since close() above also only signals
     * the server.
     */
    public boolean isClosed() throws SQLException {
        try {
            return remoteStatement.isClosed();
        } catch (RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    public void setPoolable(boolean poolable) throws SQLException {
        try {
            remoteStatement.setPoolable(poolable);
        } catch (RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    public boolean isPoolable() throws SQLException {
        try {
            return remoteStatement.isPoolable();
        } catch (RemoteException e) {
            throw SQLState.SQLException(e.toString(), 655616);
        }
    }

    /**
     * Close-on-completion is not offered: asking for it throws with code 40960, and the matching
     * query below reports false.
     */
    public void closeOnCompletion() throws SQLException {
        throw SQLState.SQLException("Statement.closeOnCompletion() isn't supported now.", 40960);
    }

    /**
     * A constant false, consistent with closeOnCompletion refusing to enable the mode.
     */
    public boolean isCloseOnCompletion() throws SQLException {
        return false;
    }

}
