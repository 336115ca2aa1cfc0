package com.valsalia.sql.common;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * One connected socket, as the client and the server read and write it; SocketConnection is the
 * plain one.
 */
public interface SocketLayer
{

    public boolean isClosed();

    public void close()
        throws IOException;

    public void write(byte abyte0[], int i, int j)
        throws IOException;

    public void flush()
        throws IOException;

    /**
     * Follows InputStream.read. SocketSession takes a negative count as the other end closing, and
     * an InterruptedIOException as a timeout to retry.
     */
    public int read(byte abyte0[], int i, int j)
        throws IOException;

    public void setSoTimeout(int i)
        throws SocketException;

    public InetAddress getInetAddress();

    public int getPort();
}
