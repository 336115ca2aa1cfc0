package com.valsalia.sql;

/**
 * What a server cursor was created with: its type and id, the data it was created from, its
 * handle, how its rows are read, and the file it reads.
 */
public abstract class ServerCursor implements CursorOperations {

    /**
     * The class is abstract, so its subclasses supply the CursorOperations methods.
     */
    public int cursorType;

    public byte[] creationData;

    public byte[] cursorId;

    public int handle;

    public int readMode;

    public String fileName;
}
