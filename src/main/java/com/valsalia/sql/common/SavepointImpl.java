package com.valsalia.sql.common;

import java.sql.SQLException;
import java.sql.Savepoint;

/**
 * A savepoint of a connection's transaction, known by its id and by its name; the name is null
 * for a savepoint set without one.
 */
public class SavepointImpl implements Savepoint, java.io.Serializable {

  private final int id;

  private final String name;

  private SavepointImpl(int id, String name) {
    this.id = id;
    this.name = name;
  }

  /**
   * The id and the name never change after creation.
   */
  public static SavepointImpl create(int id, String name) {
    return new SavepointImpl(id, name);
  }

  public int getSavepointId() throws SQLException {
    return id;
  }

  /**
   * The connection rolls back to and releases a savepoint by this name.
   */
  public String getSavepointName() throws SQLException {
    // May be null, for a savepoint set without a name.
    return name;
  }
}
