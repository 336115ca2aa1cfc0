package com.valsalia.sql.common;

/**
 * Something a transaction event is about: a connection, a pool or an object a connection holds
 * open. Listeners learn which session it belongs to and the pool that session came from.
 */
public interface TransactionParticipant {

  /**
   * The id of the session this participant belongs to, asked of every kind of participant alike.
   */
  public int getSessionId();

  /**
   * @return the pool this participant belongs to, or null when it belongs to none
   */
  public ConnectionPool getPool();
}
