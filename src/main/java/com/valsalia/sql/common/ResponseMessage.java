package com.valsalia.sql.common;

import com.valsalia.global.GrowableByteBuffer;

import java.sql.SQLException;

/**
 * A notice the server pushed to an admin client (Notice.write): its code, the ids it is about and
 * its details.
 */
public class ResponseMessage
{

    public int command;
    public int arguments[];
    public Object data;

    private ResponseMessage(int command, int arguments[], Object data)
    {
        this.command = command;
        this.arguments = arguments;
        this.data = data;
    }

    /**
     * Reads a message buffer: the int32 code, then the pair {ids, details}.
     */
    public static ResponseMessage parse(GrowableByteBuffer b)
        throws SQLException
    {
        // The data starts after the int32 code at offset 4. It has to decode to a two-item array
        // whose first item is an int[]; any other shape fails with ClassCastException.
        Object pair[] = (Object[]) ValueCodec.decodeValue(b.getBuffer(), 4, b.count() - 4);
        return new ResponseMessage(b.readIntBigEndian(0), (int[]) pair[0], pair[1]);
    }
}
