package com.valsalia.sql;

/**
 * A row changed in a table: its row id, and its record bytes before and after the change (null
 * for an insert or a delete).
 */
public class KeyedEntry {

    public byte[] key;

    public byte[] oldData;

    public byte[] data;

    /**
     * The arrays are kept as passed, not copied.
     */
    public KeyedEntry(byte[] key, byte[] oldData, byte[] data) {
        this.key = key;
        this.oldData = oldData;
        this.data = data;
    }
}
