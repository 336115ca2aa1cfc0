/*
 * Base for a database session that tracks the child participants registered under it and reports
 * transaction events up a chain of handlers. Each session gets an id from a shared counter.
 * doTransaction updates the local child list or the transaction time for a known code, then
 * forwards the same code and participant to the parent, so a session whose parent is a
 * ConnectionPool reaches the pool the same way. getStatus measures idle time from lastActive,
 * which setTransactionTime and markActive move forward.
 */
package com.valsalia.sql.common;

import com.valsalia.global.CalendarFactory;
import com.valsalia.global.ConnectionSettings;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public abstract class AbstractSession implements TransactionHandler, TransactionParticipant {

  private static final transient Object counterLock = new Object();
  /**
   * Seeded from the clock truncated to int and masked to a non-negative value, so the first id
   * depends on the start time and is never negative.
   */
  private static transient int idCounter =(int)CalendarFactory.currentTime() & 0x7fffffff;

  /**
   * After Integer.MAX_VALUE the counter restarts, so the next id returned is 1 rather than
   * overflowing to a negative value.
   */
  private static int nextId() {
    synchronized (counterLock) {
      if (idCounter == Integer.MAX_VALUE)
        idCounter = 0;
      return ++idCounter;
    }
  }

  private int sessionId;
  protected TransactionHandler parent;
  protected Vector children = new Vector();
  protected ConnectionSettings config;
  private long transactionTime;
  private int timeout=-1;
  private long lastActive;
  private String description;

  @Override
  public int getSessionId() {
    return sessionId;
  }

  @Override
  public ConnectionPool getPool() {
    return parent instanceof ConnectionPool ? (ConnectionPool)parent : null;
  }

  public void setParent(ConnectionPool parent) {
    this.parent = parent;
  }

  /**
   * Walks from the end so that removing released children by index does not skip elements.
   * Released entries are pruned as a side effect, and null comes back when no live child has the
   * id. Elements are cast to TrackedChild.
   */
  public TrackedChild findChild(int sessionId) {
    synchronized (children) {
      for (int i = children.size() - 1; i >= 0; i--) {
        TrackedChild child = (TrackedChild)children.elementAt(i);
        if (child.isReleased())
          children.removeElementAt(i);
        else if (child.getChildId() == sessionId)
          return child;
      }
      return null;
    }
  }

  @Override
  public void doTransaction(int type, TransactionParticipant data) throws SQLException {
    if (parent != null) {
      switch (type) {
        case 200:
          setTransactionTime(CalendarFactory.currentTime());
          break;
        case 201:
          children.removeAllElements();
          break;
        case 300:
          children.addElement(data);
          break;
        case 301:
          children.removeElement(data);
          break;
      }
      parent.doTransaction(type, data);
    }
  }

  /**
   * @return the time zone that the connection is used
   */
  public Calendar getCalendar() {
    return config.timeZone;
  }

  protected AbstractSession(ConnectionSettings config, TransactionHandler parent_) {
    this(nextId(), ServerConstants.defaultTimeout(), config, parent_);
  }

  protected AbstractSession(int sessionId_, int timeout, ConnectionSettings config, TransactionHandler parent_) {
    this.sessionId = sessionId_;
    setTimeout(timeout);
    this.config = config;
    this.parent = parent_;
  }

  /**
   * Print short description of the connection
   */
  @Override
  public String toString() {
    return describe();
  }

  public String describe() {
    String computer = getDomain();
    // With no host the bare database name is returned. Otherwise host db1, port 0 and database
    // sales give //db1:8029/sales, because getPort substitutes 8029 for a zero port.
    if (computer == null || computer.length() == 0)
      return getName();
    else
      return "//" + computer + ":" + getPort() + "/" + getName();
  }

  public String getHost() {
    return config.urlPrefix;
  }

  public String getName() {
    return config.database;
  }

  public String getDomain() {
    return config.host == null ? "" : config.host;
  }

  public int getPort() {
    int port = 0;
    if (config.host != null)
      port = config.port == 0 ? 8029 : config.port;
    return port;
  }

  public abstract boolean isClosed() throws SQLException;

  /**
   * Close the connection.
   */
  public abstract void close() throws SQLException;

  /**
   * Also moves lastActive, so getStatus reports the session as running right after a transaction
   * starts.
   */
  public void setTransactionTime(long time) {
    transactionTime = time;
    lastActive = time;
  }

  public Date getTransactionDate() {
    return new Date(transactionTime);
  }

  public int getTimeout() {
    return timeout;
  }

  public void setTimeout(int timeout) {
    this.timeout = timeout;
  }

  public void markActive() {
    lastActive = CalendarFactory.currentTime();
  }

  protected long getLastActive() {
    return lastActive;
  }

  /*
  * Gets the current status of the connection
  */
  public String getStatus() throws SQLException {
    String status = "unknown";
    if (isClosed())
      status = "closed";
    else if (config.hostConfigured) {
      // Whole seconds since lastActive: up to 2 counts as running, under 120 is shown in seconds,
      // and from 120 up it is shown in integer minutes, so 150 seconds gives idle 2 minutes.
      // Without hostConfigured an open session is always reported as running.
      long time = (CalendarFactory.currentTime() - lastActive)/1000L;
      if (time <= 2)
        status = "running";
      else if (time < 120L) {
      status = "idle " + time + " seconds";
    } else
      status = "idle " + (time/ 60L) + " minutes";
    } else
      status = "running";
    return status;
  }

  public String getDescription() {
    return description == null ? "" : description;
  }

  protected void setDescription(String description) {
    this.description = description;
  }

  /**
   * Copies under the children lock so callers can iterate the snapshot without holding that lock.
   */
  public Vector copyChildren() {
    Vector list = new Vector();
    copyChildrenInto(list);
    return list;
  }

  public void copyChildrenInto(Vector list) {
    synchronized (children) {
      for (int i = 0; i < children.size(); i++)
        list.addElement(children.elementAt(i));
    }
  }

  public Vector getDescendants() {
    Vector flatVector = new Vector();
    collectDescendants(flatVector);
    return flatVector;
  }

  public abstract void collectDescendants(Vector flatVector);
}
