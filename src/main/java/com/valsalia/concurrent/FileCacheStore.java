package com.valsalia.concurrent;

import com.valsalia.global.SQLState;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.SQLException;

/**
 * File accessed through a RandomAccessFile, with locking of data regions.
 */
class FileCacheStore extends LockedFile {
    /**
     * Cleared to null by close; later calls that touch raFile or rangeLocks then fail, and
     * lockRange turns that NullPointerException into a closed-file error.
     */
    private File file = null;
    private RandomAccessFile raFile = null;
    private LockManager rangeLocks = null;

    /**
     * Convert the access mode to string format
     *
     * @param mode file access mode
     * @return "rw" for modes 0 to 3, "r" otherwise
     */
    private static String modeFor(int mode) {
        // Modes 0 to 3 open the file read-write and any other value read-only, so a read-only mode
        // makes write and setLength fail with an IOException.
        switch (mode) {
            case 0:
            case 1:
            case 2:
            case 3:
                return "rw";
            default:
                return "r";
        }
    }

    /**
     * Constructor
     *
     * @param file     File instance
     * @param mode     access mode
     * @param flags    file operation flags
     * @throws SQLException
     */
    public  FileCacheStore(File file, int mode, int flags) throws SQLException {
        super(file.getName(), mode, flags);
        this.file = file;
        try {
            // RandomAccessFile opens the file here, so a missing file in read-only mode or an
            // unwritable path fails before rangeLocks is created.
            raFile = new RandomAccessFile(file, modeFor(mode));
            rangeLocks = new LockManager();
        } catch (IOException e) {
            throw wrapIOException(e);
        }
    }

    /**
     * close and release the file resource
     *
     * @throws SQLException
     */
    @Override
    public void close() throws SQLException {
        try {
            // Closing under syncLock keeps lockRange, unlockRange and testLock from seeing
            // a half-closed raFile, because they test it under the same lock.
            synchronized (syncLock) {
                if (raFile != null) {
                    try {
                        raFile.close();
                    } finally {
                        // raFile is nulled even when close throws, so a second close call does
                        // not try to close it again.
                        raFile = null;
                    }
                }
            }
        } catch (IOException e) {
            throw wrapIOException(e);
        } finally {
            // These fields are cleared whether or not close succeeded, so the store cannot be
            // reused after close.
            file = null;
            lock = null;
            rangeLocks = null;
        }
    }

    /**
     * set access mode to specific value
     *
     * @param mode mode to set
     * @throws SQLException
     */
    @Override
    public void setMode(int mode) throws SQLException {
        // Asking for the current mode returns early without reopening the file.
        if (this.mode == mode) return;
        beginOperation();
        try {
            synchronized (syncLock) {
                // The file is closed before it is reopened in the new mode. If the reopen fails,
                // raFile stays null; endOperation() runs before wrapIOException closes the store.
                raFile.close();
                raFile = null;
                raFile = new RandomAccessFile(file, modeFor(mode));
            }
            // mode only changes after the reopen succeeds, so it matches how raFile is open.
            this.mode = mode;
        } catch (IOException e) {
            endOperation();
            throw wrapIOException(e);
        } finally {
            endOperation();
        }
    }

    /**
     * Move position to specific position of the file
     *
     * @param pos position to move
     * @throws SQLException
     */
    @Override
    public void seek(long pos) throws SQLException {
        try {
            // seek, read and write share one file pointer and are not synchronized, so callers
            // must order seek-then-read or seek-then-write themselves.
            raFile.seek(pos);
        } catch (IOException e) {
            throw wrapIOException(e);
        }
    }

    /**
     * read file and write bytes to buffer at specific position
     *
     * @param buffer byte array buffer
     * @param off offset of the buffer
     * @param len length of the bytes to read
     * @return number of bytes read
     * @throws SQLException
     */
    @Override
    public int read(byte[] buffer, int off, int len) throws SQLException {
        try {
            // Returns -1 at end of file and may return fewer than len bytes.
            return raFile.read(buffer, off, len);
        } catch (IOException e) {
            throw wrapIOException(e);
        }
    }

    /**
     * write the bytes in buffer to file streamer
     *
     * @param buffer byte array buffer
     * @param off offset of the buffer
     * @param len length of the bytes to write
     * @throws SQLException
     */
    @Override
    public void write(byte[] buffer, int off, int len) throws SQLException {
        try {
            raFile.write(buffer, off, len);
        } catch (IOException e) {
            throw wrapIOException(e);
        }
    }

    /**
     * truncate the file
     *
     * @param size length of the file to truncate
     * @throws SQLException
     */
    @Override
    protected void truncate(long size) throws SQLException {
        try {
            setFileLength(raFile, size);
        } catch (IOException e) {
            throw wrapIOException(e);
        }
    }

    /**
     * truncate the file
     *
     * @param raf RandomAccessFile instance
     * @param size length to truncate
     * @throws IOException
     */
    protected final static void setFileLength(RandomAccessFile raf, long size) throws IOException {
        // A size smaller than the current length cuts off the tail; a larger size extends the file
        // with unspecified content.
        raf.setLength(size);
    }

    /**
     * get the file length
     *
     * @return file length
     * @throws SQLException
     */
    @Override
    protected long size() throws SQLException {
        try {
            return raFile.length();
        } catch (IOException e) {
            throw wrapIOException(e);
        }
    }

    /**
     * lock the data region
     *
     * @param owner lock owner
     * @param pos start position of the region
     * @param len length of the region
     * @param mode lock mode
     * @param mask lock type
     * @return RegionAccess instance
     * @throws SQLException
     */
    @Override
    public RegionAccess lockRange(Object owner, long pos, long len, boolean mode, int mask) throws SQLException {
        // This check only gives a clearer error. close can still run after it, which the
        // NullPointerException catch below covers.
        synchronized (syncLock) {
            if (raFile == null) {
                throw SQLState.SQLException("Failed to access file " + fileName + " for it has been closed.", 393216);
            }
        }
        try {
            // tryLock is keyed by pos and mask only, so len plays no part in the conflict test.
            // Two regions at different starts never block each other.
            if (rangeLocks.tryLock(pos, mask)) {
                return new RegionAccess(owner, this, pos, len, mode);
            } else {
                throw SQLState.SQLException("Failed to lock the data region[" + pos + "," + (pos + len) + "] of " + fileName,
                        721152);
            }
        } catch (NullPointerException nx) {
            // rangeLocks was nulled by a concurrent close, so this is reported as the same
            // closed-file error as the check above.
            throw SQLState.SQLException("Failed to access file " + fileName + " for it has been closed.", 393216);
        }
    }

    /**
     * unlock the data region locked
     *
     * @param pos start position of the region
     * @param len length of the region
     * @throws SQLException
     */
    @Override
    protected void unlockRange(long pos, long len) throws SQLException {
        synchronized (syncLock) {
            if (raFile == null) {
                throw SQLState.SQLException("Failed to access file " + fileName + " for it has been closed.", 393216);
            }
            // Unlocking is keyed by start position only, so pos must equal the pos given to
            // lockRange.
            rangeLocks.unlock(pos);
        }
    }

    /**
     * test if input range has any records locked
     *
     * @param pos start position of the region
     * @param len length of the region
     * @param mode lock mode
     * @return true if input range has any records locked, false otherwise
     * @throws SQLException
     */
    @Override
    public boolean testLock(long pos, long len, boolean mode) throws SQLException {
        synchronized (syncLock) {
            if (raFile == null) {
                throw SQLState.SQLException("Failed to access file " + fileName + " for it has been closed.", 393216);
            }
            // Only pos is passed on; len and mode do not affect the result.
            return rangeLocks.releaseWait(pos);
        }
    }
}
