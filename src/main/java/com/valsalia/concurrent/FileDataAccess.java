/*
 * Implements BaseStream over a RandomAccessFile and its FileChannel, with region locks taken
 * through FileChannel.tryLock and returned wrapped in FileLockAccess. Failed file operations are
 * rethrown through wrapIOException, which also closes the file, except in lockRange, where they
 * become the lock-failure error. syncLock guards closing or replacing the file and channel in
 * close and setMode, the closed check in lockRange and all of testLock; reads, writes and
 * lockRange's retry loop run without it. unlockRange does nothing here.
 */
package com.valsalia.concurrent;

import com.valsalia.global.SQLState;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.sql.SQLException;

public class FileDataAccess extends LockedFile {
    private File file = null;
    private RandomAccessFile randomAccessFile = null;
    private FileChannel channel = null;

    /**
     * Modes 0 to 3 open the file read-write with rws, which makes each update to content or
     * metadata reach storage synchronously; any other mode opens it read-only.
     */
    private static String modeFor(int mode) {
        switch (mode) {
        case 0:
        case 1:
        case 2:
        case 3:
            return "rws";
        default:
            return "r";
        }
    }

    public FileDataAccess(File file, int openMode, int timeout)
            throws SQLException {
        super(file.getName(), openMode, timeout);
        this.file = file;
        try {
            randomAccessFile = new RandomAccessFile(file, modeFor(openMode));
            channel = randomAccessFile.getChannel();
        } catch (IOException i) {
            // A file that cannot be opened surfaces here, since RandomAccessFile reports it with
            // FileNotFoundException, an IOException.
            throw wrapIOException(i);
        }
    }

    @Override
    public void close() throws SQLException {
        try {
            Object localLock = syncLock;
            synchronized (localLock) {
                if (randomAccessFile != null) {
                    try {
                        // References are cleared even if close throws, so a later close finds null
                        // and does nothing; file and lock are cleared in every case.
                        randomAccessFile.close();
                    } finally {
                        randomAccessFile = null;
                        channel = null;
                    }
                }
            }
        } catch (IOException i) {
            throw wrapIOException(i);
        } finally {
            file = null;
            lock = null;
        }
    }

    @Override
    public void setMode(int mode) throws SQLException {
        // Switching modes reopens the file with the new access string, so the cursor restarts at 0
        // and callers must seek again; mode changes only after the reopen succeeds.
        if (this.mode == mode) {
            return;
        }
        beginOperation();
        try {
            Object localLock = syncLock;
            synchronized (localLock) {
                randomAccessFile.close();
                randomAccessFile = null;
                channel = null;
                randomAccessFile = new RandomAccessFile(file, modeFor(mode));
                channel = randomAccessFile.getChannel();
            }
            this.mode = mode;
        } catch (IOException i) {
            // endOperation runs on this path and on the success path below, and mode keeps its old
            // value on failure.
            endOperation();
            throw wrapIOException(i);
        }
        endOperation();
    }

    @Override
    public void seek(long pos) throws SQLException {
        try {
            randomAccessFile.seek(pos);
        } catch (IOException i) {
            throw wrapIOException(i);
        }
    }

    @Override
    public int read(byte[] b, int off, int len) throws SQLException {
        try {
            return randomAccessFile.read(b, off, len);
        } catch (IOException i) {
            throw wrapIOException(i);
        }
    }

    @Override
    public void write(byte[] b, int off, int len) throws SQLException {
        try {
            randomAccessFile.write(b, off, len);
        } catch (IOException i) {
            throw wrapIOException(i);
        }
    }

    @Override
    protected void truncate(long byteSize) throws SQLException {
        try {
            FileCacheStore.setFileLength(randomAccessFile, byteSize);
        } catch (IOException e) {
            throw wrapIOException(e);
        }
    }

    @Override
    protected long size() throws SQLException {
        try {
            return randomAccessFile.length();
        } catch (IOException i) {
            throw wrapIOException(i);
        }
    }

    /**
     * readMode is passed to tryLock as its shared flag, so true asks for a shared lock and false
     * for an exclusive one.
     */
    @Override
    public RegionLock lockRange(Object whom, long lockPos, long lockLength,
            boolean readMode, int timeout) throws SQLException {
        Object localLock = syncLock;
        // the file may have been closed by another thread
        synchronized (localLock) {
            if (randomAccessFile == null) {
                throw SQLState.SQLException(
                        "Failed to access file " + fileName
                                + " for it has been closed.",
                        393216);
            }
        }

        // blocking IO runs without synchronization
        try {
            FileLock fileLock = null;
            try {
                fileLock = lockWithRetry(lockPos, lockLength, readMode, timeout);
                if (fileLock != null) {
                    return new FileLockAccess(whom, fileLock);
                }
            } catch (IOException i) {
                // reported below as a lock failure
            }
            throw SQLState.SQLException(
                    "Failed to lock the data region[" + lockPos + ","
                            + (lockPos + lockLength) + "] of " + fileName,
                    721152);

        } catch (NullPointerException ex) {
            // closed by another thread after the check above
            throw SQLState.SQLException("Failed to access file " + fileName
                    + " for it has been closed.", 393216);
        }
    }

    // a region already locked within this JVM counts as not acquired
    private FileLock tryLockRegion(long offset, long len, boolean shared)
            throws IOException {
        try {
            return channel.tryLock(offset, len, shared);
        } catch (OverlappingFileLockException e) {
            return null;
        }
    }

    /**
     * Tries once, then retries every 5 ms while the budget lasts; timeout is spent in 5 ms steps
     * with no clock check, and 0 means 1000, giving about 200 retries. Interrupted sleeps still
     * use up budget, and null comes back when the region stays unavailable.
     */
    private FileLock lockWithRetry(long lockPos, long lockLength,
            boolean readMode, long timeout) throws IOException {
        FileLock fileLock = tryLockRegion(lockPos, lockLength, readMode);
        if (fileLock != null) {
            return fileLock;
        }
        if (timeout == 0) {
            timeout = 1000;
        }
        while (timeout > 0) {
            timeout -= 5;
            try {
                Thread.sleep(5);
            } catch (InterruptedException i) {
            }
            fileLock = tryLockRegion(lockPos, lockLength, readMode);
            if (fileLock != null) {
                return fileLock;
            }
        }
        return null;
    }

    @Override
    protected void unlockRange(long lockPos, long lockLength)
            throws SQLException {
    }

    /**
     * Probes with a real tryLock: returns true when the region cannot be locked now, whether held
     * by another process or within this JVM, and false when it could, releasing the probe lock at
     * once.
     */
    @Override
    public boolean testLock(long offset, long len, boolean readMode)
            throws SQLException {
        Object localLock = syncLock;
        synchronized (localLock) {
            if (randomAccessFile == null) {
                throw SQLState.SQLException(
                        "Failed to access file " + fileName
                                + " for it has been closed.",
                        393216);
            }
            try {
                FileLock fileLock = tryLockRegion(offset, len, readMode);
                if (fileLock == null) {
                    return true;
                } else {
                    fileLock.release();
                    return false;
                }
            } catch (IOException i) {
                throw wrapIOException(i);
            }
        }
    }
}
