package com.valsalia.concurrent;

import com.valsalia.global.SQLState;

import java.io.IOException;
import java.sql.SQLException;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbRandomAccessFile;

// Smb data sharing file
class SmbFileAccess extends LockedFile
{
  /**
   * The shared SMB file.
   */
	private SmbFile smbFile = null;
  /**
   * Random access handle of the shared file.
   */
  private SmbRandomAccessFile randomAccess = null;
  /**
   * Region locks.
   */
  private LockManager locks = null;

  private static String toAccessMode(int mode)
  {
    switch (mode)
    {
    case 0:
    case 1:
    case 2:
    case 3:
      return "rw";
    default:
      return "r";
    }
  }

 /**
  * Open the shared file and convert an IOException into an SQLException.
  * @param file the shared file.
  * @param mode the open mode; modes 0 to 3 open it for reading and writing.
  * @param flag passed on to the base class.
  * @throws SQLException
  */
  public SmbFileAccess(final SmbFile file, int mode, int flag)
      throws SQLException
  {
    super(file.getName(), mode, flag);
    smbFile = file;
    try
    {
      randomAccess = new SmbRandomAccessFile(file, toAccessMode(mode));
      locks = new LockManager();
    }
    catch (IOException ex)
    {
      throw toSQLException(ex);
    }
  }

  @Override
  protected void closeHandle()
      throws SQLException
  {
    try
    {
      synchronized (syncLock)
      {
        if (randomAccess != null)
        {
          try
          {
            randomAccess.close();
          }
          finally
          {
            randomAccess = null;
          }
        }
      }
    }
    catch (IOException ex)
    {
      throw toSQLException(ex);
    }
    finally
    {
      smbFile = null;
      lock = null;
      locks = null;
    }
  }

  @Override
  public void setMode2(int newMode)
      throws SQLException
  {
    if (mode == newMode) // If not changing.
      return;
    // Protecting an operation by lock.
    acquire();
    try
    {
      // protect close/open operating.
      synchronized (syncLock)
      {
        // no matter what, must close firstly.
        randomAccess.close();
        randomAccess = null;
        randomAccess = new SmbRandomAccessFile(smbFile, toAccessMode(newMode));
      }
      mode = newMode;
    }
    catch (IOException ex)
    {
      throw toSQLException(ex);
    }
    // Releases a lock of current file-object.
    release();
  }
  
  @Override
  public void seek(long position)
      throws SQLException
  {
    try
    {
      randomAccess.seek(position);
    }
    catch (IOException ex)
    {
      throw toSQLException(ex);
    }
  }

  @Override
  public int read(byte[] buffer, int offset, int lgth)
      throws SQLException
  {
    try
    {
      return randomAccess.read(buffer, offset, lgth);
    }
    catch (IOException ex)
    {
      throw toSQLException(ex);
    }
  }

  @Override
  public void write(byte[] buffer, int offset, int lgth)
      throws SQLException
  {
    try
    {
      randomAccess.write(buffer, offset, lgth);
    }
    catch (IOException ex)
    {
      throw toSQLException(ex);
    }
  }

  @Override
  protected void setLength(long newLength)
      throws SQLException
  {
    try
    {
      randomAccess.setLength(newLength);
    }
    catch (IOException ex)
    {
      throw toSQLException(ex);
    }
  }
  
  @Override
  protected long length()
      throws SQLException
  {
    try
    {
      return randomAccess.length();
    }
    catch (IOException ex)
    {
      throw toSQLException(ex);
    }
  }
  
  @Override
  public RegionLock lockRegion(Object owner, long taskId, long len, boolean byFileLock, int timeout)
      throws SQLException
  {
    synchronized (syncLock)
    {
      if (randomAccess == null)
        throw SQLState.SQLException("Failed to access file " + fileName + " for it has been closed.",
                      393216);
    }
    try
    {
      if (!locks.tryLock(taskId, timeout))
        throw SQLState.SQLException("Failed to lock the data region[" + taskId + "," + (taskId+len) + "] of " + fileName,
                721152);
      return new RegionAccess(owner, this, taskId, len, byFileLock);
    }
    catch (NullPointerException ex)
    {
      throw SQLState.SQLException("Failed to access file " + fileName + " for it has been closed.",
          393216);
    }
  }

  @Override
  protected void unlockRegion(long taskId, long len)
      throws SQLException
  {
    synchronized (syncLock)
    {
      if (randomAccess == null)
        throw SQLState.SQLException("Failed to access file " + fileName + " for it has been closed.",
                      393216);        
      locks.unlock(taskId);
    }
  }

  @Override
  public boolean isLocked(long taskId, long len, boolean acquire)
      throws SQLException
  {
    synchronized (syncLock)
    {
      if (randomAccess == null)
        throw SQLState.SQLException("Failed to access file " + fileName + " for it has been closed.",
                      393216);        
      return locks.releaseWait(taskId);
    }
  }
}
