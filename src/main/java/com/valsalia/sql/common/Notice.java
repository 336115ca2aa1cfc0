package com.valsalia.sql.common;

import com.valsalia.global.GrowableByteBuffer;

import java.sql.SQLException;

/**
 * An event the server reports to its admin clients: a code, and what it is about.
 */
public class Notice
{

    public int code;
    public Object message;
    public Object cause;

    public Notice(int code, Object message, Object cause)
    {
        this.code = code;
        this.message = message;
        this.cause = cause;
    }

    /**
     * Writes the notice as a message frame (Command.write) whose data is the pair
     * {message, cause}.
     */
    public static void write(GrowableByteBuffer w, int code, Object message, Object cause)
        throws SQLException
    {
        // The pair always has two items, even when both are null, so ResponseMessage.parse can
        // read both slots.
        Command.write(w, code, new Object[] { message, cause }, Command.MESSAGE);
    }
}
