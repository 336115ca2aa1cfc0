/*
 * Wraps a ServerSocket so that each accepted client is returned as a SocketConnection behind the
 * SocketLayer interface.
 */
package com.valsalia.sql.common;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketException;

public class ServerSocketConnection
    implements ServerSocketLayer
{

    protected ServerSocket serverSocket;
    private boolean closed;

    public ServerSocketConnection(int i, int j, InetAddress inetaddress)
        throws IOException
    {
        closed = false;
        serverSocket = new ServerSocket(i, j, inetaddress);
    }

    protected ServerSocketConnection(ServerSocket serversocket)
        throws IOException
    {
        closed = false;
        serverSocket = serversocket;
    }

    /**
     * Also counts as closed while the socket reports no local port, which ServerSocket signals
     * with -1 when unbound.
     */
    public boolean isClosed()
    {
        return closed || serverSocket.getLocalPort() <= 0;
    }

    public void close()
        throws IOException
    {
        closed = true;
        serverSocket.close();
    }

    /**
     * Blocks until a client connects or the timeout from setSoTimeout runs out, which throws
     * SocketTimeoutException.
     */
    public SocketLayer accept()
        throws IOException
    {
        return new SocketConnection(serverSocket.accept());
    }

    public void setSoTimeout(int i)
        throws SocketException
    {
        serverSocket.setSoTimeout(i);
    }
}
