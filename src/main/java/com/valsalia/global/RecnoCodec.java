package com.valsalia.global;

/**
 * Record numbers written as key bytes: a marker byte and the number, four bytes big-endian, so
 * keys made from numbers, negative ones too, are told apart from the row ids of a table.
 */
public class RecnoCodec {

    private static final byte MARKER = (byte) 0xFF;

    public static byte[] encode(int recno) {
        // The number is split into big-endian bytes after the marker, e.g. 258 gives FF 00 00 01
        // 02, and -1 gives FF FF FF FF FF.
        return new byte[] { MARKER, (byte) (recno >>> 24), (byte) (recno >>> 16), (byte) (recno >>> 8), (byte) recno };
    }

    public static boolean isEncoded(byte[] key) {
        // Only a 5-byte key that starts with the marker counts; a null key is not encoded.
        return key != null && key.length == 5 && key[0] == MARKER;
    }

    /**
     * The record number of a key made by encode; any other key is read as an unsigned number.
     */
    public static int decode(byte[] key) {
        if (isEncoded(key)) {
            // Each & 0xFF undoes sign extension of the byte; the shifts put the bits back, so
            // negative numbers survive.
            return ((key[1] & 0xFF) << 24) | ((key[2] & 0xFF) << 16) | ((key[3] & 0xFF) << 8) | (key[4] & 0xFF);
        }
        return ByteUtil.readUint(key);
    }
}
