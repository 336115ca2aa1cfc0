/*
 * Pool of sessions for one connection configuration; it keeps the live sessions in a vector and
 * relays transaction events to its own parent. doTransaction stamps lastTime for code 100, clears
 * the vector for 101, adds for 200 and removes for 201, then forwards every code; sessions whose
 * parent is this pool arrive through that path. A pool without a host is anonymous: it is forced
 * into the running state, start does nothing, and closeAllConnections leaves it untouched. Closed
 * sessions stay in the vector until findConnection drops them or the vector is cleared.
 */
package com.valsalia.sql.common;

import com.valsalia.global.CalendarFactory;
import com.valsalia.global.ConnectionSettings;

import java.sql.SQLException;
import java.util.Date;
import java.util.Vector;

/**
 * Pool class managing connections
 */
public class ConnectionPool extends NamedOption implements TransactionHandler, TransactionParticipant {
  private int poolId;
  protected TransactionHandler parent;
  private SQLException lastError ;
  private Vector connections = new Vector();
  protected ConnectionSettings config;
  private long lastTime;
  private int maxConnections = -1;
  protected int state = STATE_STOPPED;

  public static final int STATE_STOPPED = 0, STATE_RUNNING = 1
                        , STATE_SLEEPING = 2, STATE_CLOSED = 3;

  @Override
  public int getSessionId() {
    return poolId;
  }

  public void setPoolId(int poolId) {
    this.poolId = poolId;
  }

  public TransactionHandler getParent() {
    return parent;
  }

  @Override
  public ConnectionPool getPool() {
    return this;
  }

  public SQLException getLastError() {
    return lastError;
  }

  public void setLastError(SQLException lastError) {
    this.lastError = lastError;
  }

  public ConnectionSettings getConfig() {
    return config;
  }

  /**
   * The type argument becomes the initial state; for an anonymous pool it is overridden to running
   * and try mode is switched off.
   */
  public ConnectionPool(int poolId_, int maxConnections, int type
                      , ConnectionSettings config, TransactionHandler parent
                      ,String hostAddr, boolean tryMode, boolean recoveryMode, String charset) {
    super(hostAddr, tryMode, recoveryMode, charset);
    this.poolId = poolId_;
    setMaxConnections(maxConnections);
    this.state = type;
    this.config = config;
    this.parent = parent;

    //a pool without host is anonymous and always running
    if (isAnonymous()) {
      this.state = STATE_RUNNING;
      if (tryMode)
        setTryMode(false);
    }
  }

  @Override
  public void doTransaction(int type, TransactionParticipant data) throws SQLException {
      switch (type) {
        case 100:
          setLastTime(CalendarFactory.currentTime());
          break;
        case 101:
          connections.removeAllElements();
          break;
        case 200:
          connections.addElement(data);
          break;
        case 201:
          connections.removeElement(data);
          break;
      }
    if (parent != null) {
      parent.doTransaction(type, data);
    }
  }

  /**
   * The raw connection string
   * @return the raw JDBC URL
   */
  @Override
  public String getRawUrl() {
    return config.rawUrl;
  }

  /**
   * Gets the connection string
   * @return the JDBC URL
   */
  public String getConnectionString() {
    return config.url;
  }

  protected int getIdleTimeout() {
    return config.serverType;
  }

  /**
   * Print short description of the connection pool
   */
  @Override
  public String toString() {
    return getConnectionString();
  }

  /**
   * Checks if the pool has no host
   * @return true if the pool is anonymous
   */
  public boolean isAnonymous() {
    return config.host == null;
  }

  public boolean isActive() throws SQLException {
    return state==STATE_RUNNING || state == STATE_SLEEPING;
  }

  /**
   * An anonymous pool is already running, so it neither changes state nor reports code 100.
   */
  public void start() throws SQLException {
    if (!isAnonymous()) {
      markActive();
    }
  }

  /**
   * Puts the pool in the running state and reports it (100); a pool served from elsewhere first
   * opens what serves it.
   */
  public void markActive() throws SQLException {
    this.state = STATE_RUNNING;
    if (parent != null)
      parent.doTransaction(100, this);
  }

  public boolean isRunning() throws SQLException {
    return isActive();
  }

  /**
   * Stops the pool: its connections are closed.
   */
  public void close() throws SQLException {
    closeAllConnections();
  }

  /**
   * Close connections and free resources
   */
  protected void closeIdleConnections() throws SQLException {
    //-- Free timed out connections to release idle resources
    if (config.serverType == 1) {
      SQLException exc = null;
      synchronized (connections) {
        for (int i = connections.size() - 1; i >= 0; i--) {
          AbstractSession session = (AbstractSession)connections.elementAt(i);
          try {
            if (CalendarFactory.currentTime()-session.getLastActive()>session.config.maxIdleTime)
              session.close();
          } catch ( SQLException exc1 ) {
            if ( exc == null )
              exc = exc1;
            else
              exc.setNextException ( exc1 );
          }
        }
      }
      if ( exc != null )
        throw exc;
    }
  }

  /**
   * The state becomes closed before any session is closed, and the vector is emptied in finally
   * even if a close throws. Failures are chained onto the first one and thrown. Only when all
   * closes succeed and a parent exists is code 101 sent through doTransaction, which clears the
   * already empty vector and forwards the code.
   */
  public void closeAllConnections() throws SQLException {
    if (!isAnonymous()) {
      this.state = STATE_CLOSED;
      SQLException exc = null;
      synchronized (connections) {
        try {
          for (int i = connections.size() - 1; i >= 0; i--) {
            AbstractSession session = (AbstractSession)connections.elementAt(i);
            try {
              session.close();
            } catch ( SQLException exc1 ) {
              if ( exc == null )
                exc = exc1;
              else
                exc.setNextException ( exc1 );
            }
          }
        } finally {
          connections.removeAllElements();
        }
      }
      if ( exc != null )
        throw exc;
      else if (parent != null)
        doTransaction(101, this);
    }
  }

  public void setLastTime(long time) {
    lastTime = time;
  }

  public Date getLastTime() {
    return new Date(lastTime);
  }

  public int getMaxConnections() {
    return maxConnections;
  }

  public void setMaxConnections(int max) {
    this.maxConnections = max;
  }

/*
* Gets the current status of the pool
*/
  public int getState() {
    return state;
  }

  /**
   * Any state that isActive rejects, including closed, is reported as STOPPED.
   */
  public String getStateName() throws SQLException {
    String stat = "UNKNOWN";
    if (!isActive())
      stat = "STOPPED";
    else {
      switch (state) {
        case STATE_RUNNING:
          stat = "RUNNING";
          break;
        case STATE_SLEEPING:
          stat = "SLEEPING";
          break;
      }
    }
    return stat;
  }

  public void setState(int state) {
    this.state = state;
  }

  public Vector getConnections() {
    Vector list = new Vector();
    copyConnectionsInto(list);
    return list;
  }

  public void copyConnectionsInto(Vector list) {
    synchronized (connections) {
      for (int i = 0; i < connections.size(); i++)
        list.addElement(connections.elementAt(i));
    }
  }

  /**
   * Holds both the pool monitor and the connections lock while copying, so the ids come out in
   * vector order from one consistent snapshot.
   */
  public synchronized int[] getConnectionIds() {
    int[] ids;
    synchronized (connections) {
      ids = new int[connections.size()];
      for (int i = 0; i < ids.length; i++) {
        AbstractSession conn = (AbstractSession)connections.get(i);
        ids[i] = conn.getSessionId();
      }
    }
    return ids;
  }

  /**
   * Searches from the end, dropping closed sessions by index as it goes. If isClosed throws, the
   * session is kept and still compared by id.
   */
  public AbstractSession findConnection(int sessionId) {
    synchronized (connections) {
      for (int i = connections.size() - 1; i >= 0; i--) {
        AbstractSession session = (AbstractSession)connections.elementAt(i);
        try {
          if (session.isClosed()) {
            connections.removeElementAt(i);
            continue;
          }
        } catch (SQLException e) {
        }
        if (session.getSessionId() == sessionId)
          return session;
      }
      return null;
    }
  }

  //--- Returns the descendants of all connections held by the pool
  public Vector getAllConnections() {
    Vector flatVector = new Vector();
    collectDescendants(flatVector);
    return flatVector;
  }

  /**
   * Runs under the connections lock; each session appends its own descendants, so the result
   * depends on the sessions' collectDescendants.
   */
  public void collectDescendants(Vector flatVector) {
    synchronized (connections) {
      for (int i = 0; i < connections.size(); i++) {
        AbstractSession rc = (AbstractSession)connections.elementAt(i);
        rc.collectDescendants(flatVector);
      }
    }
  }
}
