package com.valsalia.sql.access;

/**
 * The position of one entry of an index page while the page is searched: the entry bytes, where
 * its key starts and ends, and where its pointer starts.
 */
class RecordCursor {
    /** The bytes holding the current entry; a page buffer or scratch. */
    byte[] bytes;
    /** Reusable buffer for entries rebuilt from a shared prefix. */
    byte[] scratch;
    int keyOffset;
    int keyLength;
    int pointerOffset;
    /** How many leading key columns take part in comparisons. */
    int keyColumnCount;

    RecordCursor(int keyColumnCount) {
        this.keyColumnCount = keyColumnCount;
    }

    /**
     * The row id in the pointer of a leaf entry: the 3-byte page and the row byte after it.
     */
    byte[] getRowId() {
        return AccessDatabase.encodePageRef(com.valsalia.global.ByteUtil.readUintAt(bytes, pointerOffset, 3),
                com.valsalia.global.ByteUtil.unsignedByte(bytes[pointerOffset + 3]));
    }
}
