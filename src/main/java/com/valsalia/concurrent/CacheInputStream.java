package com.valsalia.concurrent;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * Using data cache to simulate a InputStream
 */
public class CacheInputStream extends InputStream {
    BaseStream accessor;
    /**
     * Shared with BaseStream and not copied. The stream length is read from it on every call, so
     * it can change between calls.
     */
    ByteRangeMap data;
    /**
     * current position of data read/write.
     */
    long position;
    /**
     * position marked by mark() method.
     */
    long markPosition;

    /**
     * Constructor
     *
     * @param stream    BaseStream instance
     * @param data      the ByteRangeMap which contains the content of the file.
     */
    public CacheInputStream(BaseStream stream, ByteRangeMap data) {
        accessor = stream;
        this.data = data;
        markPosition = 0;
        position = 0;
    }

    /**
     * Read one byte
     *
     * @return -1 if reach end of stream.
     * @throws IOException if IO error occurs.
     */
    @Override
    public int read() throws IOException {
        try {
            // End of stream is decided by data's current length, not by the accessor.
            if (position >= data.getLength()) {
                return -1;
            }
            int b = data.readByte(position, accessor);
            // position only moves when a byte was actually returned, so a negative result leaves
            // the stream where it was.
            if (b >= 0) position++;
            return b;
        } catch (SQLException x) {
            throw new IOException(x.getMessage());
        }
    }

    /**
     * Get the count of bytes readed
     *
     * @param b     byte array
     * @param off   offset
     * @param len   number of bytes to be read.
     * @return int
     * @throws IOException
     */
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // Caps len at the bytes remaining. For example, length 100, position 95 and len 20 reads 5
        // bytes. At the end this returns -1 unless len is 0.
        if (len > 0 && position >= data.getLength()) {
            return -1;
        }
        if (len > data.getLength() - position) {
            len = (int)(data.getLength() - position);
        }
        try {
            int lens = accessor.readRangeAt(position, b, off, len);
            if (lens > 0) {
                position += lens;
            }
            return lens;
        } catch (SQLException x) {
            throw new IOException(x.getMessage());
        }
    }

    /**
     * move position forward
     *
     * @param n number of bytes to skip
     * @return number of bytes skipped.
     * @throws IOException
     */
    @Override
    public long skip(long n) throws IOException {
        if (n > data.getLength() - position) {
            // Caps n at the bytes remaining, and a negative request skips nothing. For example,
            // length 100, position 40 and n 100 skips 60.
            n = (int)(data.getLength() - position);
        }
        if (n < 0) {
            n = 0;
        } else {
            position += n;
        }
        return n;
    }

    /**
     * @return How many characters left to be read.
     * @throws IOException
     */
    @Override
    public int available() throws IOException {
        // The remaining count is narrowed to int, so a stream with more than Integer.MAX_VALUE
        // bytes left gives a wrong result.
        return (int)(data.getLength() - position);
    }

    /**
     * close stream, release resources.
     *
     * @throws IOException
     */
    @Override
    public void close() throws IOException {
        // Only the accessor reference is dropped; data is left in place, so read() still compares
        // against its length.
        accessor = null;
    }

    /* (non-Javadoc)
      * @see java.io.InputStream#mark(int)
      */
    @Override
    public synchronized void mark(int readlimit) {
        // readlimit is ignored; reset() can return to the mark however far the stream has read.
        markPosition = position;
    }

    /* (non-Javadoc)
      * @see java.io.InputStream#reset()
      */
    @Override
    public synchronized void reset() throws IOException {
        position = markPosition;
    }

    /* (non-Javadoc)
      * @see java.io.InputStream#markSupported()
      */
    @Override
    public boolean markSupported() {
        return true;
    }
}
