package com.valsalia.sql;

/**
 * The raw record of a row handed along with the values evaluated against it, and whether the
 * cursor it came from was empty.
 */
public class BlobValue {

    /**
     * Kept as passed, not copied.
     */
    public final byte[] bytes;

    public final boolean empty;

    public BlobValue(byte[] bytes, boolean empty) {
        this.bytes = bytes;
        this.empty = empty;
    }
}
