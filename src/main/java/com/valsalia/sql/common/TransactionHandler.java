package com.valsalia.sql.common;

import java.sql.SQLException;

/**
 * Receives the transaction events of connections and pools: the event code (for example 200 a
 * connection opened, 201 closed, 202 and 203 a statement started and ended, 300 and 301 an object
 * opened and released by a connection) and what it is about.
 */
public interface TransactionHandler {

  /**
   * The type is one of the event codes above, and data is what that event is about.
   */
  public void doTransaction(int type, TransactionParticipant data) throws SQLException;
}
