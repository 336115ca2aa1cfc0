/*
 * Wraps a java.nio FileLock as a RegionLock, so unlocking releases the file lock and turns an
 * IOException from the release into an SQLException.
 */
package com.valsalia.concurrent;

import com.valsalia.global.SQLState;

import java.io.IOException;
import java.nio.channels.FileLock;
import java.sql.SQLException;

/**
 * A region lock held as a java.nio FileLock.
 */
class FileLockAccess extends RegionLock {
    private FileLock fileLock;

    FileLockAccess(Object owner, FileLock fileLock) {
        super(owner);
        this.fileLock = fileLock;
    }

    @Override
    protected void unlock() throws SQLException {
        try {
            fileLock.release();
        } catch (IOException e) {
            throw SQLState.SQLException(e.toString(), 393216);
        }
    }
}
