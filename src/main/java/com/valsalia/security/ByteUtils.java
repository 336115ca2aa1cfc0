/*
 * Static byte and bit helpers. They cover little-endian int reads and writes, big-endian long
 * reads and writes, packing two ints into a long, and reads and writes of up to eight bytes as two
 * little-endian ints. Two bit-swap helpers take one-element int arrays so the caller sees the
 * change, and indexOf binary-searches a sorted byte table.
 */
package com.valsalia.security;

public class ByteUtils {
	/**
	 * Sorted lookup table searched by indexOf.
	 */
	private static final byte ENCODING_TABLE[] = { '.', '/',
			'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H',
			'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z',
			'a',
			'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's',
			't', 'u', 'v', 'w', 'x', 'y', 'z' };
	/**
	 * 读出一个整数
	 * 
	 * @param b
	 * @param offset
	 * @return
	 */
	static public int readIntLE(final byte[] b, final int offset) {
		// The byte at offset is least significant, so bytes 01 02 03 04 read as 0x04030201.
		// Masking with 0xFF stops negative bytes from sign-extending over the higher bytes.
		return (int) ((b[offset] & 0xFF) | ((b[offset + 1] & 0xFF) << 8)
				| ((b[offset + 2] & 0xFF) << 16) | ((b[offset + 3] & 0xFF) << 24));
	}
	/**
	 * 从字节数组中读出长整数
	 * 
	 * @param b
	 * @param offset
	 */
	static public long readLongLE(final byte[] b, final int offset) {
		final int a = readIntLE(b, offset);
		final int b2 = readIntLE(b, offset + 4);
		// The low word must be masked after widening, or a negative a would set all of the high 32
		// bits.
		return (long) b2 << 32 | ((long) a & 0xFFFFFFFFL);
	}
	/**
	 * 向字节数组中写入整数
	 * 
	 * @param bytes
	 * @param off
	 * @param iv
	 */
	static public void writeIntLE(final byte[] bytes, int off, final int iv) {
		bytes[off++] = (byte) (iv & 0xFF);
		bytes[off++] = (byte) (iv >>> 8 & 0xFF);
		bytes[off++] = (byte) (iv >>> 16 & 0xFF);
		bytes[off++] = (byte) (iv >>> 24 & 0xFF);
	}
	/**
	 * Reads up to 8 bytes into two little-endian ints; returns count.
	 */
	static public int readPartial(final byte[] input, final int offset, int count, final int[] iv) {
		final int nBytes = count;
		int iLeft = 0;
		int iRight = 0;
		iv[0] = iLeft;
		iv[1] = iRight;

		// Cases fall through from count down to 1. Bytes 0-3 fill iLeft and bytes 4-7 fill iRight,
		// little-endian, and any missing high bytes stay zero. Example: count 5 sets iRight to
		// input[offset+4] and iLeft to the first four bytes. A count outside 1..8 leaves both iv
		// entries zero but still returns count.
		switch (count) {
		case 8:
			iRight |= ((int) input[offset + (--count)] & 0xFF) << 24;

		case 7:
			iRight |= ((int) input[offset + (--count)] & 0xFF) << 16;

		case 6:
			iRight |= ((int) input[offset + (--count)] & 0xFF) << 8;

		case 5:
			iRight |= ((int) input[offset + (--count)] & 0xFF);

		case 4:
			iLeft |= ((int) input[offset + (--count)] & 0xFF) << 24;

		case 3:
			iLeft |= ((int) input[offset + (--count)] & 0xFF) << 16;

		case 2:
			iLeft |= ((int) input[offset + (--count)] & 0xFF) << 8;

		case 1:
			iLeft |= ((int) input[offset + (--count)] & 0xFF);
		}
        iv[0] = iLeft;
        iv[1] = iRight;
		return nBytes;
	}
	/**
	 * Writes the first count bytes of two little-endian ints; returns count.
	 */
	static public int writePartial(final byte[] output, final int offset, int count,
			int iLeft, int iRight) {
		final int nBytes = count;
		// Mirror of readPartial: only output[offset..offset+count-1] is written, so bytes past a
		// short block are untouched.
		switch (count) {
		case 8:
			output[offset + (--count)] = (byte) (iRight >>> 24 & 0xFF);

		case 7:
			output[offset + (--count)] = (byte) (iRight >>> 16 & 0xFF);

		case 6:
			output[offset + (--count)] = (byte) (iRight >>> 8 & 0xFF);

		case 5:
			output[offset + (--count)] = (byte) (iRight & 0xFF);

		case 4:
			output[offset + (--count)] = (byte) (iLeft >>> 24 & 0xFF);

		case 3:
			output[offset + (--count)] = (byte) (iLeft >>> 16 & 0xFF);

		case 2:
			output[offset + (--count)] = (byte) (iLeft >>> 8 & 0xFF);

		case 1:
			output[offset + (--count)] = (byte) (iLeft & 0xFF);
		}
		return nBytes;
	}
	/**
	 * Swaps the bits selected by mask m between xl (shifted by n) and xr.
	 */
	static public void swapBits(int[] xl, int[] xr, int temp, final int n, final int m) {
		// Delta swap: temp marks the bits under m where xl >>> n and xr differ. XORing temp into
		// xr and temp << n into xl exchanges those bit pairs. The passed-in temp is only scratch.
		temp = (xl[0] >>> n ^ xr[0]) & m;
		xr[0] ^= temp;
		xl[0] ^= temp << n;
	}
	/**
	 * Swaps bits selected by mask m within x, at distance 16 - n.
	 */
	static public void permuteBits(int[] x, int temp, final int n, final int m) {
		// temp is again only scratch. Bits where x shifted left by 16 - n differs from x under m
		// are flipped at both positions, which swaps them.
		temp = ((x[0] << (16 - n)) ^ x[0]) & m;
		x[0] = x[0] ^ temp ^ temp >>> (16 - n);
	}
	/**
	 * find index of b in ENCODING_TABLE
	 * 
	 * @param b
	 *            char to look up
	 * @return index of b in ENCODING_TABLE, 0 if not found
	 */
	protected static final int indexOf(final byte b) {
		int low = 0;
		int high = ENCODING_TABLE.length - 1;
		int mid = 0;
		byte and = 0;
		// A byte below the first table entry or above the last skips the search entirely.
		if(b<=ENCODING_TABLE[high] && b>=ENCODING_TABLE[low]){			
			while (low <= high) {
				mid = (low + high) / 2;
				and = (byte) (b - ENCODING_TABLE[mid]);
				if (and < 0) {
					high = mid - 1;
				} else if (b > ENCODING_TABLE[mid]) {
					low = mid + 1;
				} else {
					return mid;
				}
			}
		}
		return 0;
	}
	public static long readLongBE(final byte[] b, final int offset) {
		// Big-endian: the byte at offset is most significant. It needs no mask because shifting
		// left 56 drops its sign-extended bits.
		return ((long) b[offset] << 56 | ((long) b[offset + 1] & 0xFFL) << 48
				| ((long) b[offset + 2] & 0xFFL) << 40 | ((long) b[offset + 3] & 0xFFL) << 32
				| ((long) b[offset + 4] & 0xFFL) << 24 | ((long) b[offset + 5] & 0xFFL) << 16
				| ((long) b[offset + 6] & 0xFFL) << 8 | (long) b[offset + 7] & 0xFFL);
	}
    public static void writeLongBE(final long v, final byte[] bytes, final int offset) {
        bytes[offset] = (byte)(v >>> 56);
        bytes[offset + 1] = (byte)(v >>> 48 & 0xFFL);
        bytes[offset + 2] = (byte)(v >>> 40 & 0xFFL);
        bytes[offset + 3] = (byte)(v >>> 32 & 0xFFL);
        bytes[offset + 4] = (byte)(v >>> 24 & 0xFFL);
        bytes[offset + 5] = (byte)(v >>> 16 & 0xFFL);
        bytes[offset + 6] = (byte)(v >>> 8 & 0xFFL);
        bytes[offset + 7] = (byte)(v & 0xFFL);
    }
    public static long makeLong(final int lo, final int hi) {
        // hi fills the upper 32 bits, and lo is masked so a negative lo cannot overwrite them.
        // lowInt and highInt undo this split.
        return (long)hi << 32 | ((long)lo & 0xFFFFFFFFL);
    }

    public static int lowInt(final long v) {
        return (int)v;
    }

    public static int highInt(final long v) {
        return (int)(v >>> 32);
    }

}
