package com.valsalia.concurrent;

import com.valsalia.global.StringAppender;

import java.sql.SQLException;

public interface Session extends StringAppender
{
  void setFlags(int flags)
    throws SQLException;
  
  void setRange(int start, int len)
      throws SQLException;
  
	boolean isOpen();
	
	void commit()
      throws SQLException;
  
  void rollback()
      throws SQLException;
  
  void reset();
  
  boolean isReadOnly();
  
  Object getHandle();
}
