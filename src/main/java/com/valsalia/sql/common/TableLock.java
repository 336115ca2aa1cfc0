package com.valsalia.sql.common;

/**
 * A table a connection holds open, as the admin shows it: its name, the connection, and whether
 * it is open or closed.
 */
public interface TableLock extends TransactionParticipant {

  /**
   * The name this table is listed under in the admin's view of open tables.
   */
  public String getDisplayName();

  public AbstractSession getSession();

  public String getState();
}
