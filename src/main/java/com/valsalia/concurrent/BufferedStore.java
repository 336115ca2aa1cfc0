/*
 * Forwards each stream call to the backing stream it was built on, so a subclass overrides only
 * what it changes. Only seek passes its position through toBackingOffset; read and write act at
 * the backing stream's current position, and truncate and the range-lock calls pass their values
 * unchanged.
 */
package com.valsalia.concurrent;

import java.sql.SQLException;

/**
 * A stream layered on another one. Every operation is handed on to the wrapped stream; a
 * subclass that keeps its data at another place of the wrapped stream maps positions in
 * toBackingOffset.
 */
abstract class BufferedStore extends BaseStream {
    /**
     * Set by the constructor and used by every overridden method, so it must not be null.
     */
    protected BaseStream backing;

    protected BufferedStore(BaseStream backing) {
        this.backing = backing;
    }

    /**
     * The default returns the offset unchanged; a subclass returning offset + 16 would turn
     * seek(0) into backing.seek(16).
     */
    protected long toBackingOffset(long offset) {
        return offset;
    }

    @Override
    public void seek(long pos) throws SQLException {
        backing.seek(toBackingOffset(pos));
    }

    @Override
    public int read(byte[] b, int off, int len) throws SQLException {
        return backing.read(b, off, len);
    }

    @Override
    public void write(byte[] b, int off, int len) throws SQLException {
        backing.write(b, off, len);
    }

    @Override
    protected void beginOperation() throws SQLException {
        // The begin and end calls both pass through, so the backing stream sees the same pairing.
        backing.beginOperation();
    }

    @Override
    protected void endOperation() {
        backing.endOperation();
    }

    @Override
    public void setMode(int mode) throws SQLException {
        backing.setMode(mode);
    }

    @Override
    public boolean checkLock(int requestedLockType) throws SQLException {
        return backing.checkLock(requestedLockType);
    }

    @Override
    public void close() throws SQLException {
        backing.close();
    }

    @Override
    protected void truncate(long byteSize) throws SQLException {
        backing.truncate(byteSize);
    }

    @Override
    protected long size() throws SQLException {
        return backing.size();
    }

    @Override
    public RegionLock lockRange(Object whom, long offset, long len,
            boolean exclusive, int retryCount) throws SQLException {
        return backing.lockRange(whom, offset, len, exclusive, retryCount);
    }

    @Override
    public boolean testLock(long offset, long len, boolean exclusive)
            throws SQLException {
        return backing.testLock(offset, len, exclusive);
    }

    @Override
    protected void unlockRange(long offset, long len) throws SQLException {
        backing.unlockRange(offset, len);
    }
}
