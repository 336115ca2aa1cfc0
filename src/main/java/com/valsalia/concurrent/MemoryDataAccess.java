/*
 * Implements BaseStream over an in-memory BlockCache with its own cursor, tracking region locks in
 * a LockManager keyed by each region's start offset. close only drops references, setMode only
 * records the mode, and after close every locking call fails with the closed-file error.
 */
package com.valsalia.concurrent;

import com.valsalia.global.SQLState;

import java.sql.SQLException;

class MemoryDataAccess extends LockedFile {
    private BlockCache store = null;
    private long position = 0;
    private LockManager regionLocks = null;

    public MemoryDataAccess(String fileName, BlockCache store, int openMode,
            int timeout) throws SQLException {
        super(fileName, openMode, timeout);
        this.store = store;
        this.regionLocks = new LockManager();
    }

    @Override
    public void close() throws SQLException {
        lock = null;
        regionLocks = null;
        store = null;
    }

    @Override
    public void setMode(int mode) throws SQLException {
        if (this.mode == mode) {
            return;
        }
        beginOperation();
        this.mode = mode;
        endOperation();
    }

    @Override
    public void seek(long pos) throws SQLException {
        this.position = pos;
    }

    /**
     * The cursor advances only on a positive count, so a -1 or 0 result leaves it where it was.
     */
    @Override
    public int read(byte[] b, int off, int len) throws SQLException {
        int bytesRead = store.read(position, b, off, len);
        if (bytesRead > 0) {
            position += bytesRead;
        }
        return bytesRead;
    }

    @Override
    public void write(byte[] b, int off, int len) throws SQLException {
        store.write(position, b, off, len);
        position += len;
    }

    @Override
    protected void truncate(long byteSize) throws SQLException {
        store.setLength(byteSize);
    }

    @Override
    protected long size() throws SQLException {
        return store.length();
    }

    /**
     * Only lockPos and timeout reach the LockManager; lockLength and readMode are kept only in the
     * returned RegionAccess, so the LockManager tells regions apart by start offset alone.
     */
    @Override
    public RegionLock lockRange(Object whom, long lockPos, long lockLength,
            boolean readMode, int timeout) throws SQLException {
        Object localLock = syncLock;
        synchronized (localLock) {
            if (store == null) {
                throw SQLState.SQLException(
                        "Failed to access file " + fileName
                                + " for it has been closed.",
                        393216);
            }
        }
        try {
            if (regionLocks.tryLock(lockPos, timeout)) {
                return new RegionAccess(whom, this, lockPos, lockLength,
                        readMode);
            } else {
                throw SQLState
                        .SQLException(
                                "Failed to lock the data region["
                                        + lockPos
                                        + ","
                                        + (lockPos + lockLength)
                                        + "] of "
                                        + fileName,
                                721152);
            }
        } catch (NullPointerException ex) {
            // A close on another thread between the check and tryLock nulls regionLocks, and the
            // resulting NullPointerException is reported as the closed-file error.
            throw SQLState.SQLException("Failed to access file " + fileName
                    + " for it has been closed.", 393216);
        }
    }

    @Override
    protected void unlockRange(long offset, long len) throws SQLException {
        Object localLock = syncLock;
        synchronized (localLock) {
            if (store == null) {
                throw SQLState.SQLException(
                        "Failed to access file " + fileName
                                + " for it has been closed.",
                        393216);
            }
            // Releases by start offset alone, matching how lockRange registered the region.
            regionLocks.unlock(offset);
        }
    }

    @Override
    public boolean testLock(long offset, long len, boolean readMode)
            throws SQLException {
        Object localLock = syncLock;
        synchronized (localLock) {
            if (store == null) {
                throw SQLState.SQLException(
                        "Failed to access file " + fileName
                                + " for it has been closed.",
                        393216);
            }
            return regionLocks.releaseWait(offset);
        }
    }

}
