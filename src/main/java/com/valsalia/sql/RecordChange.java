package com.valsalia.sql;

/**
 * A change written to a row: its row number and its record bytes after the change.
 */
public class RecordChange {

    public int rowId;

    public byte[] data;

    /**
     * The bytes are kept as given, not copied.
     */
    public RecordChange(int rowId, byte[] data) {
        this.rowId = rowId;
        this.data = data;
    }
}
