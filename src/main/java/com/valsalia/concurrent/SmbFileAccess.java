package com.valsalia.concurrent;

import com.valsalia.global.SQLState;

import java.io.IOException;
import java.io.InputStream;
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

  /**
   * Modes 0 to 3 open the file for reading and writing. Every other value opens it read-only.
   */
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
      // The LockManager exists only once the open has succeeded.
      locks = new LockManager();
    }
    catch (IOException ex)
    {
      throw wrapIOException(ex);
    }
  }

  @Override
  public void close()
      throws SQLException
  {
    try
    {
      // The handle is nulled even if closing it throws. The lock fields are cleared in finally, so
      // later lock calls report a closed file.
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
      throw wrapIOException(ex);
    }
    finally
    {
      smbFile = null;
      lock = null;
      locks = null;
    }
  }

  @Override
  public void setMode(int newMode)
      throws SQLException
  {
    // With the same mode, nothing is reopened.
    if (mode == newMode) // If not changing.
      return;
    // Protecting an operation by lock.
    beginOperation();
    try
    {
      // protect close/open operating.
      synchronized (syncLock)
      {
        // no matter what, must close firstly.
        randomAccess.close();
        randomAccess = null;
        // Holding syncLock hides the brief null handle from the closed-file checks in the lock
        // methods.
        randomAccess = new SmbRandomAccessFile(smbFile, toAccessMode(newMode));
      }
      // The mode changes only after the reopen succeeds.
      mode = newMode;
    }
    catch (IOException ex)
    {
      endOperation();
      throw wrapIOException(ex);
    }
    finally
    {
      // Releases a lock of current file-object.
      endOperation();
    }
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
      throw wrapIOException(ex);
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
      throw wrapIOException(ex);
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
      throw wrapIOException(ex);
    }
  }

  @Override
  protected void truncate(long newLength)
      throws SQLException
  {
    try
    {
      randomAccess.setLength(newLength);
    }
    catch (IOException ex)
    {
      throw wrapIOException(ex);
    }
  }
  
  @Override
  protected long size()
      throws SQLException
  {
    try
    {
      return randomAccess.length();
    }
    catch (IOException ex)
    {
      throw wrapIOException(ex);
    }
  }
  
  @Override
  public RegionLock lockRange(Object owner, long taskId, long len, boolean byFileLock, int timeout)
      throws SQLException
  {
    synchronized (syncLock)
    {
      // close() can clear locks after this check, because tryLock runs outside syncLock. The
      // NullPointerException catch reports that case as a closed file.
      if (randomAccess == null)
        throw SQLState.SQLException("Failed to access file " + fileName + " for it has been closed.",
                      393216);
    }
    try
    {
      // Only taskId decides a conflict here. len appears only in the message and the returned
      // RegionAccess.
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
  protected void unlockRange(long taskId, long len)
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
  public boolean testLock(long taskId, long len, boolean acquire)
      throws SQLException
  {
    synchronized (syncLock)
    {
      if (randomAccess == null)
        throw SQLState.SQLException("Failed to access file " + fileName + " for it has been closed.",
                      393216);        
      // The answer comes from releaseWait for taskId alone. len and acquire are not used.
      return locks.releaseWait(taskId);
    }
  }
  /**
   * Opens a stream on a shared file loaded by loadObject.
   */
  protected static SmbFileAccess open(Object raw, int mode, int timeout)
      throws SQLException
  {
    // raw must be the SmbFile returned by loadObject. timeout is passed on as the base class flag.
    return new SmbFileAccess((SmbFile) raw, mode, timeout);
  }

  /**
   * Returns the shared file of an smb:// url; nothing is read from the network here.
   */
  protected static Object loadObject(String url)
      throws SQLException
  {
    try
    {
      return new SmbFile(url);
    }
    catch (IOException ex)
    {
      // All static helpers turn an IOException into an SQLException with the same code.
      throw SQLState.SQLException(null, ex, 393216);
    }
  }

  /**
   * Drops the loaded file from RemoteFile's cache, so a later load asks the server again.
   */
  protected static void release(Object raw)
  {
    RemoteFile.cache.remove(raw);
  }

  protected static InputStream getStream(Object raw)
      throws SQLException
  {
    try
    {
      return ((SmbFile) raw).getInputStream();
    }
    catch (IOException ex)
    {
      throw SQLState.SQLException(null, ex, 393216);
    }
  }

  protected static long getLength(Object raw)
      throws SQLException
  {
    try
    {
      return ((SmbFile) raw).length();
    }
    catch (IOException ex)
    {
      throw SQLState.SQLException(null, ex, 393216);
    }
  }

  protected static long getLastModified(Object raw)
      throws SQLException
  {
    try
    {
      return ((SmbFile) raw).lastModified();
    }
    catch (IOException ex)
    {
      throw SQLState.SQLException(null, ex, 393216);
    }
  }

  /**
   * Answers as DbFile.isReadOnly does for local files: whether the file cannot be written.
   */
  protected static boolean isReadOnly(Object raw)
      throws SQLException
  {
    try
    {
      return !((SmbFile) raw).canWrite();
    }
    catch (IOException ex)
    {
      throw SQLState.SQLException(null, ex, 393216);
    }
  }

  /**
   * 1 for a file, 2 for a directory and -1 when nothing is there, as DbFile.getType.
   */
  protected static int getType(Object raw)
      throws SQLException
  {
    try
    {
      SmbFile file = (SmbFile) raw;
      if (file.isDirectory())
        return 2;
      if (file.isFile())
        return 1;
      return -1;
    }
    catch (IOException ex)
    {
      throw SQLState.SQLException(null, ex, 393216);
    }
  }

  /**
   * Lists a directory; the server wants a directory url to end with '/'.
   */
  protected static String[] list(Object raw, String url)
      throws SQLException
  {
    try
    {
      SmbFile dir = (SmbFile) raw;
      if (!url.endsWith("/"))
        dir = new SmbFile(url + '/');
      return dir.list();
    }
    catch (IOException ex)
    {
      throw SQLState.SQLException(null, ex, 393216);
    }
  }

  protected static void delete(Object raw)
      throws SQLException
  {
    try
    {
      ((SmbFile) raw).delete();
    }
    catch (IOException ex)
    {
      throw SQLState.SQLException(null, ex, 393216);
    }
  }

  protected static void createDirectory(Object raw)
      throws SQLException
  {
    try
    {
      ((SmbFile) raw).mkdirs();
    }
    catch (IOException ex)
    {
      throw SQLState.SQLException(null, ex, 393216);
    }
  }

  /**
   * Moves source onto target, as DbFile.copyFrom does for local files.
   */
  protected static void copy(Object source, Object target)
      throws SQLException
  {
    try
    {
      ((SmbFile) source).renameTo((SmbFile) target);
    }
    catch (IOException ex)
    {
      throw SQLState.SQLException(null, ex, 393216);
    }
  }
}
