package com.valsalia.concurrent;

import java.sql.SQLException;

/**
 * A held lock on a byte range of a stream, as returned by BaseStream.lockRange. The owner is the
 * object the lock was taken for.
 */
public abstract class RegionLock {
    private Object owner;

    protected RegionLock(Object owner) {
        this.owner = owner;
    }

    public Object getOwner() {
        return owner;
    }

    protected abstract void unlock() throws SQLException;

    /**
     * A null lock, e.g. one that was never taken, is skipped.
     */
    public static void release(RegionLock lock) throws SQLException {
        if (lock != null) {
            lock.unlock();
        }
    }

    public static void releaseAll(RegionLock[] locks) throws SQLException {
        // A null array throws NullPointerException, and null entries are skipped. A release that
        // throws ends the loop, and the locks after it stay held.
        for (int i = 0; i < locks.length; i++) {
            release(locks[i]);
        }
    }
}
