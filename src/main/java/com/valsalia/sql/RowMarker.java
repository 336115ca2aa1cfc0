package com.valsalia.sql;

import java.io.Serializable;

/**
 * The hidden last value of a row read from a table: the bytes that find the record again, and
 * flags that tell whether the row was deleted (1), updated (2) or inserted (4) through the result
 * set.
 */
public class RowMarker implements Serializable {

    public byte flags;

    public byte[] rowBytes;

    /**
     * A missing marker has no flag set.
     */
    public static boolean hasFlag(RowMarker marker, byte flag) {
        // Any bit of flag counts, so a flag of 3 asks for deleted or updated.
        return marker != null && (marker.flags & flag) != 0;
    }
}
