package com.valsalia.sql.common;

/**
 * A transaction event of a pool, a connection or a statement, as the server reports it to its
 * admin clients: the event code, the ids of the pool and session it is about, and its details.
 */
public class TransactionEvent extends Notice
{

    public TransactionEvent(int code, int ids[], Object data)
    {
        // All three arguments go to Notice unchanged; this class adds no state of its own.
        super(code, ids, data);
    }
}
