/*
 * Wraps another BaseStream with its own cursor and serves reads from a single cached window of the
 * backing data, while every write goes to backing first. seek only records the position; each read
 * or write seeks backing itself, and truncate trims the window before passing the call on.
 */
package com.valsalia.concurrent;

import java.sql.SQLException;

/**
 * Caches one window of backing aligned to bufferSize; writes always go through to backing and then
 * either update the window or drop it.
 */
class BufferedDataAccess extends BufferedStore {
    private byte[] buffer;
    private int bufferSize;
    private long bufferStart = 0;
    private int bufferLength = 0;
    /**
     * This wrapper's own cursor; backing's cursor is moved afresh on every access.
     */
    private long position = 0;

    public BufferedDataAccess(BaseStream stream, int bufferSize)
            throws SQLException {
        super(stream);
        this.bufferSize = bufferSize;
        this.buffer = new byte[this.bufferSize];
    }

    @Override
    public void seek(long pos) throws SQLException {
        this.position = pos;
    }

    @Override
    public int read(byte[] b, int off, int len) throws SQLException {
        int bytesRead = readBuffered(position, b, off, len);
        if (bytesRead > 0) {
            position += bytesRead;
        }
        return bytesRead;
    }

    @Override
    public void write(byte[] b, int off, int len) throws SQLException {
        writeBuffered(position, b, off, len);
        position += len;
    }

    @Override
    protected void truncate(long byteSize) throws SQLException {
        // Trims the window so it never holds bytes at or past the new size; a window starting at
        // or after byteSize is emptied.
        if (bufferStart >= byteSize) {
            bufferStart = 0;
            bufferLength = 0;
        } else if (bufferStart + bufferLength > byteSize) {
            bufferLength = (int) (byteSize - bufferStart);
        }
        super.truncate(byteSize);
    }

    /**
     * With bufferSize 2048, a read at 5000 outside the window refills from 4096 and copies from
     * window offset 904; if len exceeds the 1144 bytes there, reading continues recursively from
     * 6144 unless that refill came back shorter than bufferSize, which marks the end of data.
     */
    private int readBuffered(long pos, byte[] b, int off, int len)
            throws SQLException {
        int startFrom = (int) (pos - bufferStart);
        // Reads longer than the window go straight to backing, as does a read at 0 while the window
        // lies further on; neither refills the window.
        if (pos == 0 && startFrom < 0 || len > bufferSize) {
            backing.seek(pos);
            return backing.read(b, off, len);
        }
        boolean chk = true;
        if (startFrom < 0 || startFrom >= bufferLength) {
            long where = pos / bufferSize * bufferSize; // align to the buffer size
            backing.seek(where);
            bufferLength = backing.read(buffer, 0, bufferSize);
            bufferStart = where;
            startFrom = (int) (pos - bufferStart);
            // No bytes exist at pos after the refill, so end of data is reported.
            if (bufferLength < 0 || startFrom >= bufferLength) {
                return -1;
            } else if (bufferLength < bufferSize) {
                chk = false;
            }
        }
        int toRead = bufferLength - startFrom;
        if (toRead >= len) {
            toRead = len;
        }
        System.arraycopy(buffer, startFrom, b, off, toRead);
        if (toRead < len && chk) {
            int remain = readBuffered(bufferStart + bufferLength, b, off
                    + toRead, len - toRead);
            if (remain > 0) {
                toRead += remain;
            }
        }
        return toRead;
    }

    private void writeBuffered(long pos, byte[] b, int off, int len)
            throws SQLException {
        backing.seek(pos);
        backing.write(b, off, len);
        boolean flag = false;
        int startFrom = (int) (pos - bufferStart);
        // The window is updated only when the write starts inside it or right at its end and
        // finishes within bufferSize; with a window at 4096 holding 100 bytes, 10 bytes written at
        // 4196 give length 110. Any other write empties the window.
        if (startFrom >= 0 && startFrom <= bufferLength) {
            if (bufferSize >= startFrom + len) {
                System.arraycopy(b, off, buffer, startFrom, len);
                if (startFrom + len > bufferLength) {
                    bufferLength = (startFrom + len);
                }
            } else {
                flag = true;
            }
        } else {
            flag = true;
        }
        if (flag) {
            bufferStart = 0;
            bufferLength = 0;
        }
    }
}
