package com.valsalia.sql.common;

import com.valsalia.global.ConnectionSettings;
import com.valsalia.global.SQLState;

import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Struct;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * Common base of the JDBC connections, the local ones (BaseConnection) and the remote ones
 * (RemoteConnection3). A connection is a session: its settings are the session's config, and the
 * transaction listener it is given is the session's parent, which hears of its events.
 */
public abstract class AbstractConnection extends AbstractSession {

  /**
   * Set once by close and never reset.
   */
  protected boolean closed = false;

  /**
   * Executions running on this connection, the outermost one included.
   */
  private int activeCalls = 0;

  /**
   * Kept with this object alone and never sent to the server.
   */
  private Properties clientInfo = new Properties();

  private int networkTimeout = 0;

  /**
   * @param settings the settings parsed from the URL and properties
   * @param info the properties the settings were built from
   * @param listener the transaction listener that hears of this connection's events, or null
   */
  protected AbstractConnection(ConnectionSettings settings, Properties info, TransactionHandler listener) throws SQLException {
    super(settings, listener);
  }

  protected void checkOpen() throws SQLException {
    if (closed)
      throw SQLState.SQLException("Connection has been closed.", 32771);
  }

  /**
   * The number of executions that run inside another execution on this connection; 0 for the
   * outermost one.
   */
  public int getNestedCount() {
    // Example: three executions running gives 2; none running gives 0, not -1.
    return activeCalls > 0 ? activeCalls - 1 : 0;
  }

  /**
   * Counts an execution that starts on this connection; every call is paired with endCall.
   */
  public synchronized void beginCall() {
    // Synchronized so executions on several threads count correctly; each call must be matched by
    // endCall, or the count stays high.
    activeCalls++;
  }

  public synchronized void endCall() {
    activeCalls--;
  }

  public <T> T unwrap(Class<T> iface) throws SQLException {
    try {
      // A class cast fails for an interface this connection does not implement, and is turned into
      // an SQLException.
      return iface.cast(this);
    } catch (ClassCastException cce) {
      throw SQLState.SQLException("Unable to unwrap to " + iface.toString(), 217353);
    }
  }

  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    // A null interface gives false rather than an exception.
    return (iface != null && iface.isInstance(this));
  }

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

  public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
    throw SQLState.SQLException("Connection.createArrayOf(String typeName, Object[] elements) isn't supported now.", 40960);
  }

  public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
    throw SQLState.SQLException("Connection.createStruct(String typeName, Object[] attributes) isn't supported now.", 40960);
  }

  /**
   * Client info is kept with the connection only; a null value removes the property.
   */
  public void setClientInfo(String name, String value) throws SQLClientInfoException {
    // Properties rejects null values, so a null value removes the name instead.
    if (value == null)
      clientInfo.remove(name);
    else
      clientInfo.setProperty(name, value);
  }

  public void setClientInfo(Properties properties) throws SQLClientInfoException {
    // Replaces the whole set; the entries are copied, so later changes to the argument do not show
    // here, and null clears everything.
    clientInfo = new Properties();
    if (properties != null)
      clientInfo.putAll(properties);
  }

  public String getClientInfo(String name) throws SQLException {
    return clientInfo.getProperty(name);
  }

  public Properties getClientInfo() throws SQLException {
    // A copy, so changes by the caller do not reach the connection.
    Properties copy = new Properties();
    copy.putAll(clientInfo);
    return copy;
  }

  /**
   * Schemas are not supported; the request is ignored.
   */
  public void setSchema(String schema) throws SQLException {
    checkOpen();
  }

  public String getSchema() throws SQLException {
    checkOpen();
    return null;
  }

  /**
   * Closes the connection on the executor.
   */
  public void abort(Executor executor) throws SQLException {
    // Checked before the closed test, so a null executor is rejected even on a closed connection.
    if (executor == null)
      throw SQLState.SQLException("Connection.abort(Executor executor) needs an executor.", 139299);
    if (closed)
      return;
    // The close runs on the executor's thread; any error it raises there is dropped.
    executor.execute(new Runnable() {
      public void run() {
        try {
          close();
        } catch (SQLException e) {
        }
      }
    });
  }

  public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
    checkOpen();
    // Zero is accepted; the value is only stored and returned.
    if (milliseconds < 0)
      throw SQLState.SQLException("Invalid network timeout: " + milliseconds, 139299);
    networkTimeout = milliseconds;
  }

  public int getNetworkTimeout() throws SQLException {
    checkOpen();
    return networkTimeout;
  }
}
