/*
 * Cursor contract over stored records: opening and closing, record and field counts, and
 * positioning on a record by index.
 */
package com.valsalia.paradox;

import java.sql.SQLException;

public abstract interface RecordCursor
{
  public abstract void open()
    throws SQLException;

  public abstract void close()
    throws SQLException;

  public abstract int getRecordCount()
    throws SQLException;

  public abstract int getFieldCount();

  public abstract boolean moveTo(int index)
    throws SQLException;
}
