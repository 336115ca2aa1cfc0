/*
 * Gives LockedFile its file access through a FileHandle, turning each IOException into an
 * SQLException with wrapIOException. The handle is replaced or cleared only while syncLock is
 * held: close() drops it, setMode() reopens it in the new mode, and the locking methods check
 * under that lock that it still exists. Byte-range locks are taken through the handle and returned
 * as RegionAccess objects.
 */
package com.valsalia.concurrent;

import com.valsalia.global.SQLState;

import java.io.IOException;
import java.sql.SQLException;

class LockingFile extends LockedFile
{
    private FileSource file = null;
    private FileHandle fileHandle = null;

    /**
     * Maps modes 0 and 2 to "w", 1 and 3 to "rw", and any other mode to "r".
     */
    private static String modeToString(int mode)
    {
        switch (mode)
        {
            case 0:
                return "w";

            case 1:
                return "rw";

            case 2:
                return "w";

            case 3:
                return "rw";

            default:
                return "r";
        }
    }

    public LockingFile(FileSource file, int mode, int limit) throws SQLException
    {
        // The base class is built from the underlying file before the handle opens; a failed open
        // surfaces as an SQLException.
        super(file.getBaseFile(), mode, limit);
        this.file = file;

        try
        {
            this.fileHandle = new FileHandle(file, mode);
        }
        catch (IOException e)
        {
            throw wrapIOException(e);
        }
    }

    @Override
    public void close() throws SQLException
    {
        // The handle is set to null even if its close throws, and file and lock are cleared in
        // every case, so this object is unusable afterwards whether or not the underlying close
        // succeeded; a second close skips the handle.
        try
        {
            synchronized (this.syncLock)
            {
                if (this.fileHandle != null)
                {
                    try
                    {
                        this.fileHandle.close();
                    }
                    finally
                    {
                        this.fileHandle = (FileHandle)null;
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
            this.file = (FileSource)null;
            this.lock = null;
        }
    }

    @Override
    public void setMode(int mode) throws SQLException
    {
        // Switching modes reopens the handle. beginOperation() keeps other users out while no
        // handle exists.
        if (this.mode == mode)
        {
            return;
        }
        else
        {
            this.beginOperation();

            try
            {
                synchronized (this.syncLock)
                {
                    this.fileHandle.close();
                    this.fileHandle = (FileHandle)null;
                    this.fileHandle = new FileHandle(this.file, mode);
                }

                // The mode is recorded only after the new handle opens, so a failed reopen keeps
                // the old mode value.
                this.mode = mode;
            }
            catch (IOException e)
            {
                this.endOperation();
                throw wrapIOException(e);
            }
            finally
            {
                this.endOperation();
            }
        }
    }

    @Override
    public void seek(long offset) throws SQLException
    {
        try
        {
            this.fileHandle.seek(offset);
        }
        catch (IOException e)
        {
            throw wrapIOException(e);
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws SQLException
    {
        try
        {
            int ret = this.fileHandle.read(buffer, offset, length);
            return ret;
        }
        catch (IOException e)
        {
            throw wrapIOException(e);
        }
    }

    @Override
    public void write(byte[] data, int offset, int length) throws SQLException
    {
        try
        {
            this.fileHandle.write(data, offset, length);
        }
        catch (IOException e)
        {
            throw wrapIOException(e);
        }
    }

    @Override
    protected void truncate(long length) throws SQLException
    {
        try
        {
            this.fileHandle.setLength(length);
        }
        catch (IOException e)
        {
            throw wrapIOException(e);
        }
    }

    @Override
    protected long size() throws SQLException
    {
        try
        {
            return this.fileHandle.length();
        }
        catch (IOException e)
        {
            throw wrapIOException(e);
        }
    }

    @Override
    public RegionAccess lockRange(Object owner, long start, long end, boolean exclusive, int timeout)
        throws SQLException
    {
        try
        {
            synchronized (this.syncLock)
            {
                if (this.fileHandle == null)
                {
                    throw SQLState.SQLException("Failed to access file " + this.fileName +
                        " for it has been closed.", 393216);
                }
            }

            // The closed check runs under syncLock but the lock attempt does not, so it can wait
            // out its retry window without holding syncLock. A close that clears the handle
            // meanwhile shows up as a NullPointerException and is reported as the same closed-file
            // error.
            try
            {
                // A timeout of 0 gives the handle's default 1000 ms retry window.
                if (!this.fileHandle.lockWithRetry(start, end, exclusive, timeout))
                {
                    throw SQLState.SQLException("Failed to lock the data region[" + start + "," +
                        (start + end) + "] of " + this.fileName, 721152);
                }
                else
                {
                    return new RegionAccess(owner, this, start, end, exclusive);
                }
            }
            catch (NullPointerException nullPointerException)
            {
                throw SQLState.SQLException("Failed to access file " + this.fileName +
                    " for it has been closed.", 393216);
            }
        }
        catch (IOException e)
        {
            throw wrapIOException(e);
        }
    }

    @Override
    protected void unlockRange(long start, long end) throws SQLException
    {
        try
        {
            // The check and the unlock both happen under syncLock, so the handle cannot be cleared
            // between them.
            synchronized (this.syncLock)
            {
                if (this.fileHandle == null)
                {
                    throw SQLState.SQLException("Failed to access file " + this.fileName +
                        " for it has been closed.", 393216);
                }

                this.fileHandle.unlock(start, end);
            }
        }
        catch (IOException e)
        {
            throw wrapIOException(e);
        }
    }

    @Override
    public boolean testLock(long start, long end, boolean exclusive) throws SQLException
    {
        try
        {
            synchronized (this.syncLock)
            {
                if (this.fileHandle == null)
                {
                    throw SQLState.SQLException("Failed to access file " + this.fileName +
                        " for it has been closed.", 393216);
                }

                // Probes by trying the lock: if it cannot be had, the region counts as held
                // elsewhere and true is returned; if it can, it is released at once and false is
                // returned.
                if (!this.fileHandle.tryLock(start, end, exclusive))
                {
                    return true;
                }

                this.fileHandle.unlock(start, end);
            }

            return false;
        }
        catch (IOException e)
        {
            throw wrapIOException(e);
        }
    }
}
