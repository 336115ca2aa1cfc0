package com.dorlafen.concurrent;

import java.io.File;
import java.io.IOException;

/**
 * JNI adaptation interface
 */
public final class JNIFile
{

  /**
   * Load native lib.
   */
  static
  {
    System.loadLibrary("JNIFile");
  }

  /**
   * Return the valid handle.
   */
  private long validHandle() throws IOException
  {
    // Zero marks a closed object, because releaseHandle resets the field to 0, and negative values
    // are rejected too. After close, every public operation throws IOException instead of passing
    // a stale handle to native code.
    if (handle <= 0)
      throw new IOException("Try to access a closed file object.");
    else
      return handle;
  }

  /**
   * Constructs from a file name.
   */
  public JNIFile(File theFile, int theMode) throws java.io.IOException
  {
    handle = getHandle(theFile.getAbsolutePath(), theMode);
    // The native open reports failure with a negative value. A zero result is not caught here, but
    // any later call would still reject it as closed.
    if (handle < 0)
      throw new java.io.IOException("Failed to open "+theFile+".");
  }

  /**
   * Construct a native file object.
   */
  private static native long getHandle(String name, int accsess);

  /**
   * Destroy a native file object.
   */
  protected void finalize() throws java.io.IOException
  {
    // Runs close as a fallback when the caller never closed. This is harmless after an explicit
    // close, since a zero handle is skipped.
    close();
  }

  /**
   * Closes this file.
   */
  public void close() throws java.io.IOException
  {
    releaseHandle();
  }

  /**
   * The pointer to the native file object.
   */
  private long handle;

  /**
   * Null the handle and try to close it.
   */
  private void releaseHandle() throws java.io.IOException
  {
    try
    {
      // The finally block zeroes the handle even if the native close throws. A second close or the
      // finalizer then skips the native call instead of closing the same handle twice.
      if (handle > 0) closeHandle(handle);
    }
    finally
    {
      handle = 0;
    }
  }

  /**
   * Close the native file object.
   */
  private static native boolean closeHandle(long hFile);

  /**
   * Seek to a position.
   */
  public void seek(long pos) throws java.io.IOException
  {
    if (!seek(validHandle(), pos))
      throw new java.io.IOException(
          "Failed to move the file pointer to " + pos + ".");
  }

  /**
   * Seek for the native file object.
   */
  private static native boolean seek(
      long hFile,
      long pos
  );

  /**
   * Read data from the file only once.
   */
  public int read(byte[] bytes, int off, int len) throws java.io.IOException
  {
    return read(validHandle(), bytes, off, len);
  }

  /**
   * Read for the native file object.
   */
  private static native int read(
      long hFile,
      byte[] bytes,
      int off,
      int len
  );

  /**
   * Writes the contents of the byte array from start to end to a file object.
   */
  public void write(byte[] bytes, int off, int len) throws java.io.IOException
  {

    // A partial write counts as a failure, and the remainder is not retried.
    if (write(validHandle(), bytes, off, len) != len)
      throw new java.io.IOException("Failed to write data.");
  }

  /**
   * Write for the native file object.
   */
  private static native int write(
      long hFile,
      byte[] bytes,
      int off,
      int len
  );

  /**
   * Retrieve a length for a file object.
   */
  public long length() throws java.io.IOException
  {
    long l = length(validHandle());
    if (l < 0)
      throw new java.io.IOException("Failed to know file length.");
    else
      return l;
  }

  /**
   * Get length for the native file object.
   */
  private static native long length(long hFile);

  /**
   * Resize the file.
   */
  public void setLength(long newLength) throws java.io.IOException
  {
    if (!setLength(validHandle(), newLength))
      throw new java.io.IOException("Failed to set file length.");
  }

  /**
   * Set length for the native file object.
   */
  private static native boolean setLength(
      long hFile,
      long newLength
  );

  /**
   * Locks a region of a file, retrying every 5 ms until the timeout
   * (1000 ms when 0) runs out.
   */
  public boolean lock(
      long beginPosition,
      long length,
      boolean sharedLock,
      long timeout) throws java.io.IOException
  {
    if (tryLock(validHandle(), beginPosition, length, sharedLock)) return true;
    // Only zero means the default, which gives up to 200 retries after the first attempt. A
    // negative timeout makes just the single attempt above.
    if (timeout == 0) timeout = 1000;
    // The wait is counted in 5 ms steps, so a timeout of 12 gives three retries (12 to 7 to 2 to
    // -3).
    while (timeout > 0)
    {
      try
      {
        Thread.sleep(5);
        timeout -= 5;
      }
      catch (InterruptedException e)
      {
        // An interrupt stops the waiting and is reported as the lock not being obtained.
        return false;
      }
      if (tryLock(validHandle(), beginPosition, length, sharedLock))
        return true;
    }
    return false;
  }

  /**
   * Locks a region of a file.
   */
  public boolean tryLock(long beginPosition, long length, boolean sharedLock)
      throws java.io.IOException
  {
    return tryLock(validHandle(), beginPosition, length, sharedLock);
  }

  /**
   * Locks a region of a file.
   */
  private static native boolean tryLock(
      long hFile,
      long beginPosition,
      long length,
      boolean sharedLock
  );

  /**
   * Unlocks a region of a file.
   */
  public boolean unlock(long beginPosition, long length)
      throws java.io.IOException
  {
    return unlock(validHandle(), beginPosition, length);
  }

  /**
   * Unlocks a region of a file.
   */
  private static native boolean unlock(
      long hFile,
      long beginPosition,
      long length
  );

}
