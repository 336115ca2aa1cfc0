/*
 * Wraps a client Socket behind SocketLayer, taking its input and output streams once. Reads,
 * writes, timeouts and address queries go straight to the socket or those streams.
 */
package com.valsalia.sql.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

public class SocketConnection
    implements SocketLayer
{

    private Socket socket;
    private InputStream input;
    private OutputStream output;
    private boolean closed;

    public SocketConnection(String s, int i)
        throws IOException
    {
        this(new Socket(s, i));
    }

    protected SocketConnection(Socket socket1)
        throws IOException
    {
        closed = true;
        socket = socket1;
        try
        {
            input = socket1.getInputStream();
            output = socket1.getOutputStream();
        }
        catch(IOException ioexception)
        {
            // If either stream cannot be obtained, the socket is closed before the original
            // exception is rethrown. A failure of that close is ignored so it cannot hide the
            // first error.
            try
            {
                socket1.close();
            }
            catch(IOException ioexception1) { }
            throw ioexception;
        }
        closed = false;
    }

    public boolean isClosed()
    {
        return closed;
    }

    public void close()
        throws IOException
    {
        // A second close does nothing; the stream fields are cleared before the socket itself
        // closes.
        if(!closed)
        {
            closed = true;
            output = null;
            input = null;
            socket.close();
        }
    }

    public void write(byte abyte0[], int i, int j)
        throws IOException
    {
        output.write(abyte0, i, j);
    }

    public void flush()
        throws IOException
    {
        output.flush();
    }

    public int read(byte abyte0[], int i, int j)
        throws IOException
    {
        // Returns the number of bytes read, or -1 at end of stream. It blocks up to the socket
        // timeout when one is set.
        return input.read(abyte0, i, j);
    }

    public int getSoTimeout()
        throws SocketException
    {
        return socket.getSoTimeout();
    }

    public void setSoTimeout(int i)
        throws SocketException
    {
        socket.setSoTimeout(i);
    }

    public InetAddress getLocalAddress()
    {
        return socket.getLocalAddress();
    }

    public int getLocalPort()
    {
        return socket.getLocalPort();
    }

    public InetAddress getInetAddress()
    {
        return socket.getInetAddress();
    }

    public int getPort()
    {
        return socket.getPort();
    }
}
