/*
 * Declares what a session offers beyond string appending: setting flags and a range, commit, close
 * and reset, a closed and a releasable check, and access to an underlying handle.
 */
package com.valsalia.concurrent;

import com.valsalia.global.StringAppender;

import java.sql.SQLException;

public interface Session extends StringAppender
{
  void setFlags(int flags)
    throws SQLException;
  
  void setRange(int start, int len)
      throws SQLException;
  
	boolean isClosed();
	
	void commit()
      throws SQLException;
  
  void close()
      throws SQLException;
  
  void reset();
  
  boolean isReleasable();
  
  Object getHandle();
}
