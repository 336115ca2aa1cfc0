/*
 * Defines an abstract random-access byte store: subclasses supply a cursor, raw read and write,
 * size, truncation, mode switching, closing and region locking. Each *At helper here calls
 * beginOperation, seeks, transfers, and calls endOperation in a finally block, so the seek and the
 * transfer that depends on it form one bracketed step. The protected single-value helpers share
 * the scratch array and the current cursor, and here they are called only inside such brackets.
 * closeWithException and wrapIOException close the store while building the error to throw.
 */
package com.valsalia.concurrent;

import com.valsalia.global.SQLState;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

public abstract class BaseStream {
    /**
     * Shared four-byte staging buffer for readByte, writeByte and the int writers; every call
     * overwrites it, so its contents hold only until the next such call on this instance.
     */
    protected byte[] scratch = new byte[4];

    public abstract void seek(long pos) throws SQLException;

    public abstract int read(byte[] b, int off, int len) throws SQLException;

    public abstract void write(byte[] b, int off, int len) throws SQLException;

    protected abstract void beginOperation() throws SQLException;

    protected abstract void endOperation();

    public abstract void setMode(int mode) throws SQLException;

    public abstract boolean checkLock(int requestedLockType)
            throws SQLException;

    public abstract void close() throws SQLException;

    protected abstract void truncate(long byteSize) throws SQLException;

    protected abstract long size() throws SQLException;

    /**
     * Returns the next byte as 0 to 255, or -1 when read returns zero or less; the mask keeps a
     * byte such as 0xFF from sign-extending to -1 and looking like end of data.
     */
    protected final int readByte() throws SQLException {
        int bytesRead = read(scratch, 0, 1);
        if (bytesRead > 0) {
            return scratch[0] & 0xFF;
        } else {
            return -1;
        }
    }

    protected final void writeByte(int val) throws SQLException {
        scratch[0] = (byte) val;
        write(scratch, 0, 1);
    }

    /**
     * writeInt encodes with ByteUtil.writeUint and writeIntReversed with ByteUtil.writeUintLE;
     * both write all four scratch bytes at the cursor.
     */
    protected final void writeInt(int val) throws SQLException {
        com.valsalia.global.ByteUtil.writeUint(val, scratch, 0, 4);
        write(scratch, 0, 4);
    }

    protected final void writeIntReversed(int val) throws SQLException {
        com.valsalia.global.ByteUtil.writeUintLE(val, scratch, 0, 4);
        write(scratch, 0, 4);
    }

    /**
     * Writes only the first n encoded bytes, so n must be at most 4, the scratch length.
     */
    protected final void writeIntN(int val, int n) throws SQLException {
        com.valsalia.global.ByteUtil.writeUintLE(val, scratch, 0, n);
        write(scratch, 0, n);
    }

    public final int readAt(long pos, byte[] b) throws SQLException {
        return readRangeAt(pos, b, 0, b.length);
    }

    public final void writeAt(long pos, byte[] b) throws SQLException {
        writeRangeAt(pos, b, 0, b.length);
    }

    /**
     * Returns the offset just past the written bytes so appends can be chained; writing 8 bytes at
     * 100 returns 108.
     */
    public final long appendAt(long pos, byte[] b) throws SQLException {
        writeRangeAt(pos, b, 0, b.length);
        return pos + b.length;
    }

    public void writeIntAt(long pos, int val) throws SQLException {
        beginOperation();
        try {
            seek(pos);
            writeInt(val);
        } finally {
            endOperation();
        }
    }

    public void writeIntReversedAt(long pos, int val) throws SQLException {
        beginOperation();
        try {
            seek(pos);
            writeIntReversed(val);
        } finally {
            endOperation();
        }
    }

    public void writeIntsAt(long pos, int val, int n) throws SQLException {
        beginOperation();
        try {
            seek(pos);
            writeIntN(val, n);
        } finally {
            endOperation();
        }
    }

    /**
     * Copies the stream from pos onward in 4096-byte chunks until stream.read returns -1; the
     * stream is left open, and an IOException from it is rethrown as an SQLException after
     * endOperation has run.
     */
    public void writeStreamAt(long pos, InputStream stream) throws SQLException {
        beginOperation();
        try {
            seek(pos);
            final int bufSize = 4096;
            byte[] buf = new byte[bufSize];
            for (int n; (n = stream.read(buf, 0, bufSize)) != -1;) {
                write(buf, 0, n);
            }
        } catch (IOException ioe) {
            throw SQLState.SQLException(null, ioe, 393216);
        } finally {
            endOperation();
        }
    }

    /**
     * Performs a single read, so the count returned may be less than len, exactly as the
     * subclass's read reports it.
     */
    public final int readRangeAt(long pos, byte[] b, int off, int len)
            throws SQLException {
        beginOperation();
        try {
            seek(pos);
            return read(b, off, len);
        } finally {
            endOperation();
        }
    }

    public void writeRangeAt(long pos, byte[] b, int off, int len)
            throws SQLException {
        beginOperation();
        try {
            seek(pos);
            write(b, off, len);
        } finally {
            endOperation();
        }
    }

    public final int readByteAt(long pos) throws SQLException {
        beginOperation();
        try {
            seek(pos);
            return readByte();
        } finally {
            endOperation();
        }
    }

    public final void writeByteAt(long pos, int val) throws SQLException {
        beginOperation();
        try {
            seek(pos);
            writeByte(val);
        } finally {
            endOperation();
        }
    }

    public void readTwoAt(long pos, byte[] b1, byte[] b2) throws SQLException {
        beginOperation();
        try {
            seek(pos);
            read(b1, 0, b1.length);
            read(b2, 0, b2.length);
        } finally {
            endOperation();
        }
    }

    public void writeTwoAt(long pos, byte[] b1, byte[] b2) throws SQLException {
        beginOperation();
        try {
            seek(pos);
            write(b1, 0, b1.length);
            write(b2, 0, b2.length);
        } finally {
            endOperation();
        }
    }

    public void writeBytesAndByteAt(long pos, byte[] b, byte val)
            throws SQLException {
        beginOperation();
        try {
            seek(pos);
            write(b, 0, b.length);
            writeByte(val);
        } finally {
            endOperation();
        }
    }

    public void closeStore() throws SQLException {
        close();
    }

    /**
     * Closes the store and returns the error to throw: if close itself fails, the close error is
     * returned with errorCause chained as its next exception; otherwise errorCause comes back
     * unchanged.
     */
    protected SQLException closeWithException(SQLException errorCause) {
        try {
            close();
        } catch (SQLException ioe) {
            ioe.setNextException(errorCause);
            errorCause = ioe;
        }
        return errorCause;
    }

    /**
     * Unlike closeWithException, the wrapped error built from the IOException's text stays first,
     * and any close failure is chained after it.
     */
    protected SQLException wrapIOException(IOException errorCause) {
        SQLException errorCauseSQL = SQLState.SQLException(
                errorCause.toString(), 393216);
        try {
            close();
        } catch (SQLException ioe) {
            errorCauseSQL.setNextException(ioe);
        }
        return errorCauseSQL;
    }

    @Override
    protected void finalize() throws SQLException {
        close();
    }

    public long length() throws SQLException {
        beginOperation();
        try {
            return size();
        } finally {
            endOperation();
        }
    }

    /**
     * Copies bytes from pos into gbb up to the first CR or LF, reading buf-sized chunks through
     * readAt, and returns how many bytes were consumed including the line ending, counting both
     * bytes of a CR LF pair even across chunks. For example, ab CR LF cd puts ab into gbb and
     * returns 4. Without a terminator, copying goes on until readAt returns zero or less.
     */
    public int copyLinesTo(long pos, com.valsalia.global.GrowableByteBuffer gbb,
            byte[] buf) throws SQLException {
        int lineNo = 0, b = -1;
        boolean done = false;
        for (int n; (n = readAt(pos, buf)) > 0 && !done;) {
            pos += n;
            for (int i = 0; i < n; i++) {
                lineNo++;
                b = buf[i];
                if (b != 0xD && b != 0xA) {
                    gbb.write(buf, i, 1);
                } else {
                    done = true;
                    if (b == 0xD) { // a \r may be followed by \n, possibly
                        // at the start of the next chunk
                        if (++i == n) {
                            // The CR was the chunk's last byte, so the next chunk is read from
                            // pos, already advanced past this one, and buf[0] is then the byte
                            // after the CR.
                            i = 0;
                            n = readAt(pos, buf);
                        }
                        if (n > 0) {
                            if (buf[i] == 0xA)
                                lineNo++;
                        }
                    }
                    break;
                }
            }
        }
        return lineNo;
    }

    public void truncateAt(long byteSize) throws SQLException {
        beginOperation();
        try {
            truncate(byteSize);
        } finally {
            endOperation();
        }
    }

    public abstract RegionLock lockRange(Object whom, long offset, long len,
            boolean exclusive, int retryCount) throws SQLException;

    public abstract boolean testLock(long offset, long len, boolean exclusive)
            throws SQLException;

    protected abstract void unlockRange(long offset, long len)
            throws SQLException;
}
