package com.valsalia.sql.common;

/**
 * Defaults shared by the server and its clients.
 */
public class ServerConstants
{

    /**
     * Milliseconds a client waits for the answer to a request.
     */
    private static final int DEFAULT_TIMEOUT = 30000;

    public static int defaultTimeout()
    {
        // 30000 ms, or 30 seconds, for every request.
        return DEFAULT_TIMEOUT;
    }
}
