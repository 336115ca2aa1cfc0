/*
 * A cursor over the rows of a QueryStatement that hands open, close, next, fetch and load to the
 * owner's statement implementation, passing itself or its paramIndex. readMode keeps getMethod
 * offset by 2000.
 */
package com.valsalia.sql;

import java.sql.SQLException;

public class StreamCursor extends ServerCursor implements CursorOperations {

  public int paramIndex;
  public QueryStatement owner;

  public StreamCursor(QueryStatement owner, int cursorType, int paramIndex,
                      byte[] creationData, byte[] id, int handle, int getMethod,
                      String fileName) {
    this.owner = owner;
	  this.cursorType = cursorType;
    this.paramIndex = paramIndex;

    this.creationData = creationData;
	  this.cursorId = id;
    this.handle = handle;
    this.readMode = getMethod + 2000;
    this.fileName = fileName;

  }

	@Override
	public void open(boolean forward) throws SQLException {
	  owner.getStatementImpl().openCursor(this, forward);
  }

	@Override
	public void close() throws SQLException {
	  owner.getStatementImpl().closeCursor(this);
  }

	@Override
	public boolean next() throws SQLException {
	  return owner.getStatementImpl().advanceCursor(this);
  }

	@Override
	public boolean fetch(Object val) throws SQLException {
    // A paramIndex of 0 or below gives false without fetching; otherwise success means fetchRow
    // returned non-null.
    return paramIndex > 0 && owner.getStatementImpl().fetchRow(val, this.paramIndex, false, this.readMode) !=
        null;
  }

  @Override
  public void load(Object parameter) throws SQLException {
	  owner.getStatementImpl().loadRow(parameter, this.paramIndex);
  }
}
