package com.valsalia.sql.common;

/**
 * An admin command to the server (RequestWorker.dispatchCommand): its code, and as its data the
 * ids it is about, or the pair {ids, data} when it carries data.
 */
public class ServerEvent extends Command
{

    public ServerEvent(int code, int ids[], Object data)
    {
        // Without data the ids go bare rather than in a pair, so a reader must check which shape
        // it got.
        super(code, data == null ? (Object) ids : new Object[] { ids, data }, MESSAGE);
    }
}
