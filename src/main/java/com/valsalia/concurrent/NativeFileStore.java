/*
 * Provides random-access file storage backed by a native JNIFile handle, implementing LockedFile's
 * I/O and byte-range locking. Every native IOException is rethrown as an SQLException through
 * wrapIOException. Changes to the handle itself (close, and the reopen in setMode) and the unlock
 * and test calls run under syncLock; seek, read, write, truncate and size call the handle without
 * taking it. After close the handle is null, and the locking methods report a closed file.
 */
package com.valsalia.concurrent;

import com.dorlafen.concurrent.JNIFile;
import com.valsalia.global.SQLState;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

public class NativeFileStore extends LockedFile
{
    private File file = null;
    private JNIFile jniFile = null;
    
    /**
     * Maps access mode codes to mode strings: 1 and 3 give rw, 0 and 2 give w, and any other value
     * gives r.
     */
    private static String toAccessMode(int mode)
    {
        switch (mode)
        {
            case 0:
            case 2:
                 return "w";
            case 1:
            case 3:
                 return "rw";
            default:
                 return "r";
        }
    }
    
    /**
     * Opens the native handle at once, so a constructed store is ready for I/O; a failed open
     * surfaces as an SQLException.
     */
    public NativeFileStore(File file, int mode, int cacheSize)
    throws SQLException
    {
        super(file.getName(), mode, cacheSize);
        this.file = file;
        try
        {
            jniFile = new JNIFile(file, mode);
        }
        catch (IOException e)
        {
            throw wrapIOException(e);
        }
    }
    
    @Override
    public void close()
    throws SQLException
    {
        try
        {
            // Nulling jniFile in finally marks the store closed even when the native close throws,
            // so later lock calls see a closed file.
            synchronized (syncLock)
            {
                if (jniFile != null)
                {
                    try
                    {
                        jniFile.close();
                    }
                    finally
                    {
                        jniFile = null;
                    }
                }
            }
        }
        catch (IOException e)
        {
            throw wrapIOException(e);
        }
        finally
        {
            // The file and lock references are dropped whether or not the close above succeeded.
            file = null;
            lock = null;
        }
    }
    
    /**
     * Switches access mode by closing and reopening the native handle on the same file, and
     * returns early for the current mode. The swap runs between beginOperation and endOperation
     * and under syncLock. mode changes only after the reopen succeeds; if the reopen throws,
     * jniFile stays null and mode keeps its old value.
     */
    @Override
    public void setMode(int newAccessMode)
    throws SQLException
    {
        if (mode == newAccessMode)
            return;
        beginOperation();
        try
        {
            synchronized (syncLock)
            {
                jniFile.close();
                jniFile = null;
                // reopen random-access file in new access mode
                jniFile = new JNIFile(file, newAccessMode); 
            }
            mode = newAccessMode;
        }
        catch (IOException e)
        {
            endOperation();
            throw wrapIOException(e);
        }
        finally
        {
            endOperation();
        }
    }
    
    @Override
    public void seek(long index)
    throws SQLException
    {
        try
        {
            jniFile.seek(index);
        }
        catch (IOException e)
        {
            throw wrapIOException(e);
        }
    }
    
    @Override
    public int read(byte[] buf, int off, int count)
    throws SQLException
    {
        try
        {
            return jniFile.read(buf, off, count);
        }
        catch (IOException e)
        {
            throw wrapIOException(e);
        }
    }

    @Override
    public void write(byte[] buf, int off, int count)
    throws SQLException
    {
        try
        {
            jniFile.write(buf, off, count);
        }
        catch (IOException e)
        {
            throw wrapIOException(e);
        }
    }
 
    @Override
    protected void truncate(long newLength)
    throws SQLException
    {
        try
        {
            jniFile.setLength(newLength);
        }
        catch (IOException e)
        {
            throw wrapIOException(e);
        }
    }

    @Override
    protected long size()
    throws SQLException
    {
        try
        {
            return jniFile.length();
        }
        catch (IOException e)
        {
            throw wrapIOException(e);
        }
    }
    
    /**
     * Locks [start, start+length) of the file, shared or exclusive, and returns a RegionAccess for
     * the held region; a refused lock becomes an SQLException rather than a false result.
     */
    @Override
    public RegionLock lockRange(Object owner, long start, long length, boolean shared, int mode)
    throws SQLException
    {
        try
        {
            synchronized (syncLock)
            {
                if (jniFile == null)
                    throw SQLState.SQLException(
                        "Failed to access file " +  fileName + " for it has been closed.",
                        393216);
            }
            // jniFile may be nulled by close after the check above, since the lock call runs
            // outside syncLock; the NullPointerException is reported as a closed file.
            try
            {
                if (!jniFile.lock(start, length, shared, mode))
                    throw SQLState.SQLException(
                        "Failed to lock the data region[" +  start + 
                        "," + (start + length) + "] of " + fileName,
                        721152);
                return new RegionAccess(owner, this, start, length, shared);
            }
            catch (NullPointerException x)
            {
                throw SQLState.SQLException(
                    "Failed to access file " +  fileName + " for it has been closed.",
                    393216);
            }
        }
        catch (IOException e)
        {
            throw wrapIOException(e);
        }
    }
    
    /**
     * Releases a region taken by lockRange; on a closed store it throws instead of doing nothing.
     */
    @Override
    protected void unlockRange(long start, long length)
    throws SQLException
    {
        try
        {
            synchronized (syncLock)
            {
                if (jniFile == null)
                    throw SQLState.SQLException(
                        "Failed to access file " +  fileName + " for it has been closed.",
                        393216);
                jniFile.unlock(start, length);
            }
        }
        catch (IOException e)
        {
            throw wrapIOException(e);
        }
    }
    
    /**
     * Probes whether a region is held elsewhere: it tries the lock and, if that is granted,
     * releases it at once and returns false, so true means the lock could not be taken. Holding
     * syncLock keeps close from nulling the handle between the try and the unlock.
     */
    @Override
    public boolean testLock(long start, long length, boolean shared)
    throws SQLException
    {
        try
        {
            synchronized (syncLock)
            {
                if (jniFile == null)
                    throw SQLState.SQLException(
                        "Failed to access file " +  fileName + " for it has been closed.",
                        393216);
                if (jniFile.tryLock(start, length, shared))
                {
                    jniFile.unlock(start, length);
                    return false;
                }
                return true;
            }
        }
        catch (IOException e)
        {
            throw wrapIOException(e);
        }
    }
}
