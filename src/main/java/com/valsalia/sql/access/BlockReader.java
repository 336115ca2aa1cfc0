package com.valsalia.sql.access;

class BlockReader {
    byte[] buffer;
    int[] indices;
    int[] flags;
    int offset;
    byte[] cache;

    /**
     * Both arrays get the same length, so an index valid for one is valid for the other.
     */
    BlockReader(int size) {
        indices = new int[size];
        flags = new int[size];
    }

    /**
     * Reads the record addressed by the 3-byte page number and the 1-byte row
     * number stored at the current offset.
     */
    byte[] readBlock() {
        // Needs at least four bytes from offset: three for the page number, then one unsigned row
        // byte, for example 0xFF as 255.
        return AccessDatabase.encodePageRef(
                com.valsalia.global.ByteUtil.readUintAt(buffer, offset, 3), com.valsalia.global.ByteUtil.unsignedByte(buffer[offset + 3]));
    }
}
