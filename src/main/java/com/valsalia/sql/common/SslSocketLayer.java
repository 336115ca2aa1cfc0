package com.valsalia.sql.common;

import java.io.IOException;

import javax.net.ssl.SSLSocketFactory;

/**
 * The client end of an SSL connection to the server, opened with the default SSL socket factory
 * (the javax.net.ssl system properties), as SslServerSocket is on the server.
 */
public class SslSocketLayer extends SocketConnection
{

    public SslSocketLayer(String host, int port)
        throws IOException
    {
        // Connects in the constructor, so a host that cannot be reached fails here with an
        // IOException.
        super(SSLSocketFactory.getDefault().createSocket(host, port));
    }
}
