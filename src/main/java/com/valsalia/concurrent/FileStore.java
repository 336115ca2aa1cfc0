/*
 * Stores data in a RandomAccessFile and keeps one memory-mapped window of at most blockSize bytes,
 * starting on a block boundary. readAt serves reads from the window and remaps the block
 * containing the position when a read falls outside it. Reads longer than blockSize go straight to
 * the file. writeAt puts bytes into the window only when the write lands inside its mapped
 * capacity, and writes to the file otherwise. Region locks come from a LockManager keyed by start
 * position, and every lock call first checks under syncLock that raf is still open.
 */
package com.valsalia.concurrent;

import com.valsalia.global.SQLState;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.sql.SQLException;

/**
 * Caches one memory-mapped region of at most blockSize bytes, starting on a block boundary. Reads
 * and writes go through it when they fall inside it, and straight to the file otherwise. seek,
 * read and write share a single position.
 */
class FileStore extends LockedFile {

    private File file = null;
    private RandomAccessFile raf = null;
    /**
     * Maps file bytes [bufferStart, bufferStart + bufferLength). Its capacity equals the length at
     * mapping time, which writeAt uses as the upper bound.
     */
    private MappedByteBuffer buffer = null;
    private long bufferStart = 0;
    private int bufferLength = 0;
    private long position = 0;
    private int blockSize;
    private LockManager lockTable = null;

    /**
     * Modes 0 to 3 are writable, and "rws" makes each write reach the device synchronously. Every
     * other mode opens the file read-only.
     */
    private static String accessMode(int mode) {
        switch (mode) {
            case 0:
            case 1:
            case 2:
            case 3:
                return "rws";
        }
        return "r";
    }

    /**
     * Kept in step with accessMode, since a READ_WRITE mapping needs a channel opened for writing.
     */
    private static FileChannel.MapMode mapMode(int mode) {
        switch (mode) {
            case 0:
            case 1:
            case 2:
            case 3:
                return FileChannel.MapMode.READ_WRITE;
        }
        return FileChannel.MapMode.READ_ONLY;
    }

    public FileStore(File f, int mode, int blockSize, int concurrent)
            throws SQLException {
        super(f.getName(), mode, concurrent);
        this.file = f;
        this.blockSize = blockSize;
        try {
            this.raf = new RandomAccessFile(f, accessMode(mode));
            this.lockTable = new LockManager();
        } catch (IOException e) {
            throw wrapIOException(e);
        }
    }

    public void close() throws SQLException {
        try {
            // Closing under syncLock means lockRange, unlockRange and testLock see raf as either
            // open or null, never half-closed.
            synchronized (syncLock) {
                if (raf != null) {
                    try {
                        raf.close();
                    } finally {
                        raf = null;
                    }
                }
            }
        } catch (IOException e) {
            throw wrapIOException(e);
        } finally {
            // These fields are cleared even when raf.close throws. A lockRange that passed its
            // closed check just before this point then hits the null lockTable, and its
            // NullPointerException handler reports the file as closed.
            file = null;
            lock = null;
            lockTable = null;
            buffer = null;
        }
    }

    public void setMode(int mode) throws SQLException {
        if (this.mode == mode) {
            return;
        }
        // Reopens raf with the new access mode and drops the mapping, whose map mode no longer
        // matches. On IOException, endOperation still runs and this.mode keeps its old value.
        beginOperation();
        try {
            synchronized (syncLock) {
                raf.close();
                raf = null;
                raf = new RandomAccessFile(file, accessMode(mode));
                buffer = null;
                bufferStart = 0;
                bufferLength = 0;
            }
            this.mode = mode;
        } catch (IOException e) {
            endOperation();
            throw wrapIOException(e);
        }
        endOperation();
    }

    public void seek(long position) throws SQLException {
        this.position = position;
    }

    public int read(byte[] buf, int offset, int len) throws SQLException {
        int re = readAt(position, buf, offset, len);
        if (re > 0) this.position += re;
        return re;
    }

    public void write(byte[] b, int off, int len) throws SQLException {
        writeAt(position, b, off, len);
        position += len;
    }

    protected void truncate(long size) throws SQLException {
        // A cached region reaching past the new size is dropped; a length of 0 forces a
        // remap on the next read. A region that ends at or below the new size is kept.
        if (bufferStart + bufferLength > size) {
            buffer = null;
            bufferStart = 0;
            bufferLength = 0;
        }
        try {
            FileCacheStore.setFileLength(raf, size);
        } catch (IOException e) {
            throw wrapIOException(e);
        }
    }

    protected long size() throws SQLException {
        try {
            return raf.length();
        } catch (IOException e) {
            throw wrapIOException(e);
        }
    }

    private int readAt(long pos, byte[] buf, int offset, int len)
            throws SQLException {
        // Gives the offset of pos inside the mapped window. A value below 0 or at least
        // bufferLength means pos lies outside the window.
        int rel = (int) (pos - bufferStart);
        // Reads longer than one block can't fit a window, so they go to the file. A read at
        // position 0 while the window starts later also goes direct and leaves the window in
        // place.
        if ((pos == 0 && rel < 0) || len > this.blockSize) { // no use cache
            try {
                raf.seek(pos);
                return raf.read(buf, offset, len);
            } catch (IOException e) {
                throw wrapIOException(e);
            }
        }

        boolean canRead = true;
        if (rel < 0 || rel >= bufferLength) { // out of cache range
            // Maps the block containing pos. For example, with blockSize 4096 and pos 10000, the
            // block starts at 8192 and rel is 1808.
            long pos2 = (pos / blockSize) * blockSize;
            mapRegion(pos2);
            this.bufferStart = pos2;
            rel = (int) (pos - bufferStart);

            // mapRegion leaves a negative length when the block starts past the end of the file,
            // and rel at or past the length means pos is at or beyond the end.
            if (bufferLength < 0 || rel >= bufferLength) { // eof?
                return -1;
            }
            // A window shorter than a block reaches the end of the file, so nothing can follow it.
            if (bufferLength < blockSize) {
                canRead = false;
            }
        }

        int re = bufferLength - rel;
        if (re >= len) {
            re = len;
        }
        this.buffer.position(rel);
        this.buffer.get(buf, offset, re);

        // Continues at the window's end, which remaps the next block. A -1 from there keeps the
        // bytes already copied.
        if (re < len && canRead) {
            int re2 = readAt(bufferStart + bufferLength, buf, offset + re, len
                    - re);
            if (re2 > 0) {
                re += re2;
            }
        }
        return re;
    }

    private void writeAt(long pos, byte[] b, int off, int len)
            throws SQLException {
        int rel = (int) (pos - bufferStart);
        // The write goes into the mapping only if it starts within or right at the end of the
        // window and fits its capacity. bufferLength then grows to cover it. All other writes go
        // to raf and leave the window as it is.
        if (buffer != null && rel >= 0 && rel <= bufferLength && buffer.capacity() >= rel + len) {
            buffer.position(rel);
            buffer.put(b, off, len);
            if (rel + len > bufferLength) {
                bufferLength = rel + len;
            }
        } else {
            try {
                raf.seek(pos);
                raf.write(b, off, len);
            } catch (IOException e) {
                throw wrapIOException(e);
            }
        }
    }

    /**
     * The window length is the number of file bytes from pos, capped at blockSize. For example,
     * with a file size of 10000 and pos 8192, the length is 1808; with pos 12288 it is -2288, so
     * buffer becomes null.
     */
    private void mapRegion(long pos) throws SQLException {
        try {
            FileChannel fc = raf.getChannel();
            FileChannel.MapMode mod = mapMode(this.mode);
            this.bufferStart = pos;
            this.bufferLength = (int) (fc.size() - pos);
            if (this.bufferLength < 0) {
                this.buffer = null;
                return;
            }
            if (this.bufferLength > blockSize) {
                this.bufferLength = blockSize;
            }
            this.buffer = fc.map(mod, bufferStart, bufferLength);
        } catch (IOException e) {
            throw wrapIOException(e);
        }
    }

    public RegionLock lockRange(Object id, long pos, long len,
                                boolean shareable, int timeout) throws SQLException {
        // The closed check is under syncLock, but the lock wait below is not, so a slow tryLock
        // does not block close.
        synchronized (syncLock) {
            if (raf == null) {
                throw SQLState.SQLException("Failed to access file " + fileName
                        + " for it has been closed.", 393216);
            }
        }
        try {
            // Waits up to timeout in LockManager for the entry at pos. A refusal becomes an
            // SQLException that names the requested range.
            if (!lockTable.tryLock(pos, timeout)) {
                throw SQLState.SQLException("Failed to lock the data region["
                        + pos + "," + (pos + len) + "] of " + fileName,
                        721152);
            }
            return new RegionAccess(id, this, pos, len, shareable);
        } catch (NullPointerException e) {
            throw SQLState.SQLException("Failed to access file " + fileName
                    + " for it has been closed.", 393216);
        }
    }

    protected void unlockRange(long pos, long len) throws SQLException {
        synchronized (syncLock) {
            if (raf == null) {
                throw SQLState.SQLException("Failed to access file " + fileName
                        + " for it has been closed.", 393216);
            }
            // Lock entries are keyed by start position alone, and the release happens under
            // syncLock so close can't null lockTable midway.
            lockTable.unlock(pos);
        }
    }

    public boolean testLock(long pos, long len, boolean sharable)
            throws SQLException {
        synchronized(syncLock) {
            if (raf == null) {
                throw SQLState.SQLException("Failed to access file " + fileName
                        + " for it has been closed.", 393216);
            }
            // The answer comes from the lock table entry at pos, read under syncLock for the same
            // reason as unlockRange.
            return lockTable.releaseWait(pos);
        }
    }
}
