/*
 * Adapts a BlockCache to java.io.InputStream by reading at an absolute position that this stream
 * tracks itself. Every read, skip, available and reset works against that int position, and
 * SQLExceptions are rethrown as IOException carrying only the message.
 */
package com.valsalia.concurrent;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

class StoreInputStream extends InputStream {
    private BlockCache source;
    protected byte[] oneByte = new byte[1];
    protected int position;
    protected int markPosition = 0;

    protected StoreInputStream(BlockCache source) {
        this.source = source;
    }

    public int read() throws IOException {
        // Masks the byte to 0–255 so that a 0xFF byte is not taken for end of stream.
        return read(oneByte) == 1 ? (oneByte[0] & 0xff) : -1;
    }

    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    public int read(byte[] b, int offset, int len) throws IOException {
        try {
            int re = source.read(position, b, offset, len);
            if (re > 0) position += re;
            return re;
        } catch (SQLException e) {
            throw new IOException(e.getMessage());
        }
    }

    public long skip(long n) throws IOException {
        try {
            // Clamps n to the bytes left. For example, with length 100, position 90 and n 50, the
            // skip is 10. A position past the end gives a negative value, and 0 is returned.
            if (position + n > source.length()) {
                n = (int) (source.length() - position);
            }
            if (n < 0) {
                return 0;
            }
            position = (int) (position + n);
            return n;
        } catch (SQLException e) {
            throw new IOException(e.getMessage());
        }
    }

    public int available() throws IOException {
        try {
            return (int) (source.length() - position);
        } catch (SQLException e) {
            throw new IOException(e.getMessage());
        }
    }

    public void close() throws IOException {
        source = null;
    }

    public synchronized void mark(int readlimit) {
        markPosition = position;
    }

    public synchronized void reset() throws IOException {
        // readlimit is ignored, so a mark stays valid for any distance. Without a mark, reset
        // returns to 0.
        position = markPosition;
    }

    public boolean markSupported() {
        return true;
    }
}
