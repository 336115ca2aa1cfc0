package com.valsalia.sql;

/**
 * What a result state keeps to open its cursors again: the sources of the plan and the columns
 * read from them.
 */
class LobCache {
    /**
     * Nothing here checks, copies or pairs the two arrays.
     */
    protected Object[] sources;
    protected Object[] columns;
}
