package com.valsalia.sql;

/**
 * Tests on the record bytes a statement keeps for the rows it changed.
 */
public class RecordUtil {

    /**
     * A deleted row is kept with no record bytes.
     */
    public static boolean isDeleted(byte[] record) {
        // Only null counts as deleted; an empty array is a row with empty record bytes.
        return record == null;
    }
}
