package com.valsalia.sql;

/**
 * The encoded keys of a row.
 */
public class KeyRow {

    /**
     * One encoded key per byte array.
     */
    public byte[][] keys;
}
