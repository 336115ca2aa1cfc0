package com.valsalia.sql.common;

import java.io.IOException;
import java.net.SocketException;

/**
 * A listening socket of the server; each accepted client comes back as a SocketLayer.
 */
public interface ServerSocketLayer
{

    public boolean isClosed();

    public void close()
        throws IOException;

    /**
     * Waits for the next client, which is handed back as its own SocketLayer.
     */
    public SocketLayer accept()
        throws IOException;

    public void setSoTimeout(int i)
        throws SocketException;
}
