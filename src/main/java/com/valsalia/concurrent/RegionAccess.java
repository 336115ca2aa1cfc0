package com.valsalia.concurrent;

import java.sql.SQLException;

/**
 * A region lock kept by the stream itself; releasing it hands the range back through
 * unlockRange, once.
 */
class RegionAccess extends RegionLock {
    private LockedFile file;
    private long pos;
    private long len;

    RegionAccess(Object owner, LockedFile file, long pos, long len,
            boolean shared) {
        super(owner);
        this.file = file;
        this.pos = pos;
        this.len = len;
    }

    @Override
    protected void unlock() throws SQLException {
        if (file != null) {
            try {
                file.unlockRange(pos, len);
            } finally {
                // Cleared even when unlockRange throws, so a second unlock does nothing and the
                // range is never handed back twice.
                file = null;
            }
        }
    }
}
