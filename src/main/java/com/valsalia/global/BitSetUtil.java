/*
 * Static helpers for single bits in a byte, in an int, or in an int[] bit set where bit i sits in
 * word i>>>5 at position i&31. Also counts set bits through a 256-entry table filled once at class
 * load, and does word-by-word AND, OR, XOR and NOT over such arrays. The table is the only state,
 * and no method changes it.
 */
package com.valsalia.global;

public class BitSetUtil {

    /**
     * Entry b is the number of set bits in byte value b; for example, entry 7 is 3 and entry 255
     * is 8.
     */
    private static final int[] BIT_COUNT_TABLE = new int[256];

    static {
        for (int i = 0; i < 256; i++) {
            for (int j = 0; j < 8; j++) {
                // For i above 127 the cast gives a negative byte, which is sign-extended when
                // shifted, but only bits 0..7 are read, so the count stays right; i = 200
                // (11001000) adds 3.
                BIT_COUNT_TABLE[i] += getBit((byte) i, j);
            }
        }
    }


    /**
     * Returns 0 or 1. The byte is sign-extended to int first, so index 8..31 returns bit 7, and
     * Java masks the shift count, so index 32 reads bit 0.
     */
    public static byte getBit(byte bitSet, int index) {
        return (byte) (bitSet >>> index & 1);
    }

    public static int getBitInt(int bitSet, int index) {
        return (int) (bitSet >>> index & 1);
    }

    /**
     * Index 37 reads word 1, bit 5. An index past the array's end reads as 0 instead of throwing;
     * a negative index becomes a huge word index through >>>, so it also reads 0.
     */
    public static int getBitFromArray(int[] bitSetArray, int index) {
        try {
            return (int) ((bitSetArray[index >>> 5] >>> (index & 31)) & 1);
        } catch (ArrayIndexOutOfBoundsException e) {
            return 0;
        }
    }

    /**
     * Index 7 gives 128, which the cast turns into -128; for index 8..31 the set bit is cut off by
     * the cast.
     */
    public static byte setBit(byte bitSet, int index) {
        return (byte) (bitSet | 1 << index);
    }

    public static int setBitInt(int bitSet, int index) {
        return bitSet | 1 << index;
    }

    /**
     * Unlike getBitFromArray, an index past the end throws, so the array needs at least index/32 +
     * 1 words.
     */
    public static void setBitInArray(int[] bitSetArray, int index) {
        bitSetArray[index >>> 5] |= 1 << (index & 31);
    }

    public static byte clearBit(byte bitSet, int index) {
        return (byte) (bitSet & ~(1 << index));
    }

    public static int clearBitInt(int bitSet, int index) {
        return bitSet & ~(1 << index);
    }

    public static void clearBitInArray(int[] bitSetArray, int index) {
        bitSetArray[index >>> 5] &= ~(1 << (index & 31));
    }

    /**
     * Masking with 255 maps a negative byte to the table range; -1 becomes 255 and counts 8.
     */
    public static final int bitCountByte(byte x) {
        return BIT_COUNT_TABLE[x & 255];
    }

    public static final int bitCountInt(int x) {


        // Adds the counts of the four bytes; x = -1 gives 8+8+8+8 = 32.
        return BIT_COUNT_TABLE[x & 255] + BIT_COUNT_TABLE[x >>> 8 & 255] +
            BIT_COUNT_TABLE[x >>> 16 & 255] + BIT_COUNT_TABLE[x >>> 24 & 255];
    }

    /**
     * Whole words of 0 or -1 skip the table lookups; -1 adds 32 directly.
     */
    public static final int cardinality(int[] nnBitSetArray) {
        int cnt = 0;
        for (int i = 0, max = nnBitSetArray.length; i < max; i++) {
            switch (nnBitSetArray[i]) {
                case 0:
                    continue;
                case -1:
                    cnt += 32;
                    continue;
                default:
                    cnt += bitCountInt(nnBitSetArray[i]);
                    continue;
            }
        }
        return cnt;
    }

    /**
     * ORs bit x of the source into the target, so it can set a bit but never clears one; if either
     * array is too short for word x>>>5, the exception is caught and the target is unchanged.
     */
    public static final void copyBitIfPresent(int[] nnTo, int[] nnBitSetArray, int x) {
        try {
            int wordIndex = x >>> 5;      // x / 32
            int wordOffset = x & 31;      // x % 32
            int bitMask = 1 << wordOffset;
            nnTo[wordIndex] |= bitMask & nnBitSetArray[wordIndex];
        } catch (ArrayIndexOutOfBoundsException e) {
            // ignore
        }
    }

    /**
     * The result is as long as the shorter input; lengths 3 and 5 give 3 words, and the longer
     * input's extra words are dropped.
     */
    public static final int[] andBits(int[] nnBitSetA, int[] nnBitSetB) {
        int minLen = nnBitSetA.length <= nnBitSetB.length ? nnBitSetA.length : nnBitSetB.length;
        int[] result = new int[minLen];
        for (int i = 0; i < minLen; i++) {
            result[i] = nnBitSetA[i] & nnBitSetB[i];
        }
        return result;
    }

    /**
     * Words of A beyond B's length keep their old value rather than being cleared.
     */
    public static final void andBitsInPlace(int[] nnBitSetA, int[] nnBitSetB) {
        int minLen = nnBitSetA.length <= nnBitSetB.length ? nnBitSetA.length : nnBitSetB.length;
        for (int i = 0; i < minLen; i++) {
            nnBitSetA[i] = nnBitSetA[i] & nnBitSetB[i];
        }
    }

    public static final int[] orBits(int[] nnBitSetA, int[] nnBitSetB) {
        int minLen = nnBitSetA.length <= nnBitSetB.length ? nnBitSetA.length : nnBitSetB.length;
        int[] result = new int[minLen];
        for (int i = 0; i < minLen; i++) {
            result[i] = nnBitSetA[i] | nnBitSetB[i];
        }
        return result;
    }

    /**
     * Words of A beyond B's length stay as they are, and B's extra words are ignored.
     */
    public static final void orBitsInPlace(int[] nnBitSetA, int[] nnBitSetB) {
        int minLen = nnBitSetA.length <= nnBitSetB.length ? nnBitSetA.length : nnBitSetB.length;
        for (int i = 0; i < minLen; i++) {
            nnBitSetA[i] = nnBitSetA[i] | nnBitSetB[i];
        }
    }

    /**
     * Like andBits, the result has the shorter input's length.
     */
    public static final int[] xorBits(int[] nnBitSetA, int[] nnBitSetB) {
        int minLen = nnBitSetA.length <= nnBitSetB.length ? nnBitSetA.length : nnBitSetB.length;
        int[] result = new int[minLen];
        for (int i = 0; i < minLen; i++) {
            result[i] = nnBitSetA[i] ^ nnBitSetB[i];
        }
        return result;
    }

    /**
     * Flips all 32 bits of every word, including bits past any logical size the caller tracks.
     */
    public static final int[] notBits(int[] nnBitSetA) {
        int len = nnBitSetA.length;
        int[] result = new int[len];
        for (int i = 0; i < len; i++) {
            result[i] = ~nnBitSetA[i];
        }
        return result;
    }


}
