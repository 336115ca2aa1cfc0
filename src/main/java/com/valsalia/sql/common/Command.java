package com.valsalia.sql.common;

import com.valsalia.global.GrowableByteBuffer;

import java.sql.SQLException;

/**
 * A message sent without a handle or request id, which gets no reply: an admin command to the
 * server, or a notice from the server to an admin client.
 */
public class Command
{

    /**
     * The flags of a message frame; they stand where a request frame has the length of its
     * handle, so a reader tells the two apart by that byte.
     */
    public static final int MESSAGE = -1;

    public int code;
    public Object data;
    public int flags;

    public Command(int code, Object data, int flags)
    {
        this.code = code;
        this.data = data;
        this.flags = flags;
    }

    /**
     * Writes the frame into w, which is reset first: the int32 total length, the flags byte, the
     * int32 code, then the data as ValueCodec writes it. SocketSession hands the code and the data
     * on to the receiver's onMessage.
     */
    public static void write(GrowableByteBuffer w, int code, Object data, int flags)
        throws SQLException
    {
        w.reset();
        // Leaves room for the int32 length, which is known only once the data is written; it is
        // filled in last, at position 0.
        w.setCount(4);
        w.writeByte((byte)flags);
        w.writeIntBigEndian(code);
        ValueCodec.writeValue(w, data);
        // The length counts its own four bytes. For example, data encoded in 2 bytes makes a frame
        // of 4 + 1 + 4 + 2 = 11.
        w.putIntBigEndian(0, w.count());
    }
}
