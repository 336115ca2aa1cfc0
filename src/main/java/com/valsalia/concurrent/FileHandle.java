/*
 * Wraps one file opened through a FileProxyClient, identified by the numeric id the proxy returns.
 * Each operation first confirms through checkedId that the handle is still open, then forwards
 * that id to the proxy. Proxy failures, reported as false, negative or short results, become
 * IOExceptions. After close() clears the id, every call fails. lockWithRetry polls tryLockRegion
 * until it succeeds or its time budget runs out.
 */
package com.valsalia.concurrent;

import java.io.IOException;

public final class FileHandle
{
    private FileProxyClient fs;
    private RealFile tempFile;
    private int mode;
    private long fileId;

    /**
     * An id of 0 or less marks the handle closed; doClose stores 0.
     */
    private long checkedId() throws IOException
    {
        if (this.fileId <= 0L)
        {
            throw new IOException("Try to access a closed file object.");
        }
        else
        {
            return this.fileId;
        }
    }

    public FileHandle(FileSource file, int mode) throws IOException
    {
        this.fs = null;
        this.tempFile = null;
        this.mode = 6;
        this.fs = file.fileProxy;
        this.tempFile = file;
        this.mode = mode;
        this.fileId = this.fs.openFile(file.getPath(), mode);

        if (this.fileId < 0L)
        {
            throw new IOException("Failed to open " + file + '.');
        }
    }

    /**
     * Closes on finalization in case close() was never called; after an explicit close the id is
     * 0, so the proxy is not called again.
     */
    @Override
    protected void finalize() throws IOException
    {
        this.close();
    }

    public void close() throws IOException
    {
        this.doClose();
    }

    private void doClose() throws IOException
    {
        // The finally block clears the id and file reference even when the proxy call throws, so
        // the handle reads as closed after any close attempt and repeated closes skip the proxy.
        try
        {
            if (this.fileId > 0L)
            {
                this.fs.isAvailable(this.fileId);
            }
        }
        finally
        {
            this.tempFile = null;
            this.fileId = 0L;
        }
    }

    public void seek(long offset) throws IOException
    {
        if (!this.fs.lockRange(checkedId(), offset))
        {
            throw new IOException("Failed to move the file pointer to " + offset + '.');
        }
    }

    public int read(byte[] buffer, int offset, int length) throws IOException
    {
        return this.fs.readAt(checkedId(), buffer, offset, length);
    }

    public void write(byte[] data, int offset, int length) throws IOException
    {
        if (this.fs.writeAt(checkedId(), data, offset, length) != length)
        {
            throw new IOException("Failed to write data.");
        }
    }

    public long length() throws IOException
    {
        long len = this.fs.queryLength(checkedId());

        if (len < 0L)
        {
            throw new IOException("Failed to know file length.");
        }
        else
        {
            return len;
        }
    }

    public void setLength(long length) throws IOException
    {
        if (!this.fs.unlockRange(checkedId(), length))
        {
            throw new IOException("Failed to set file length.");
        }
    }

    public boolean lockWithRetry(long start, long end, boolean exclusive, long timeout)
        throws IOException
    {
        if (this.fs.tryLockRegion(checkedId(), start, end, exclusive))
        {
            return true;
        }
        else
        {
            // A timeout of 0 means a default of 1000 ms. Each retry takes 5 ms off the budget, so
            // a timeout of 12 allows three retries after the first attempt. An interrupt during
            // the sleep is swallowed and polling goes on.
            if (timeout == 0L)
            {
                timeout = 1000L;
            }

            // Poll every 5 ms until the region is locked or the timeout runs out
            while (timeout > 0L)
            {
                timeout -= 5L;

                try
                {
                    Thread.sleep(5L);
                }
                catch (InterruptedException interruptedException)
                {
                }

                if (this.fs.tryLockRegion(checkedId(), start, end, exclusive))
                {
                    return true;
                }
            }

            return false;
        }
    }

    public boolean tryLock(long start, long end, boolean exclusive)
        throws IOException
    {
        return this.fs.tryLockRegion(checkedId(), start, end, exclusive);
    }

    public boolean unlock(long start, long end)
        throws IOException
    {
        return this.fs.releaseRegion(checkedId(), start, end);
    }
}
