package com.valsalia.security;

/**
 * The DES block cipher of FIPS 46-3. A block travels as two ints read little-endian from its
 * bytes, as TripleDes reads them: IP turns them into the halves L and R of the standard,
 * des_encrypt2 runs the 16 rounds, and FP turns the result back into two such ints.
 */
public class DES {
	/** Initial permutation; bits are numbered from 1, the most significant bit of byte 0. */
	private static final int[] IP_TABLE = { 58, 50, 42, 34, 26, 18, 10, 2, 60, 52, 44, 36, 28,
			20, 12, 4, 62, 54, 46, 38, 30, 22, 14, 6, 64, 56, 48, 40, 32, 24, 16, 8, 57, 49, 41,
			33, 25, 17, 9, 1, 59, 51, 43, 35, 27, 19, 11, 3, 61, 53, 45, 37, 29, 21, 13, 5, 63,
			55, 47, 39, 31, 23, 15, 7 };
	/** Final permutation, the inverse of IP. */
	private static final int[] FP_TABLE = { 40, 8, 48, 16, 56, 24, 64, 32, 39, 7, 47, 15, 55,
			23, 63, 31, 38, 6, 46, 14, 54, 22, 62, 30, 37, 5, 45, 13, 53, 21, 61, 29, 36, 4, 44,
			12, 52, 20, 60, 28, 35, 3, 43, 11, 51, 19, 59, 27, 34, 2, 42, 10, 50, 18, 58, 26, 33,
			1, 41, 9, 49, 17, 57, 25 };
	/** Expansion of R from 32 to 48 bits. */
	private static final int[] E_TABLE = { 32, 1, 2, 3, 4, 5, 4, 5, 6, 7, 8, 9, 8, 9, 10, 11,
			12, 13, 12, 13, 14, 15, 16, 17, 16, 17, 18, 19, 20, 21, 20, 21, 22, 23, 24, 25, 24,
			25, 26, 27, 28, 29, 28, 29, 30, 31, 32, 1 };
	/** Permutation of the S-box outputs. */
	private static final int[] P_TABLE = { 16, 7, 20, 21, 29, 12, 28, 17, 1, 15, 23, 26, 5, 18,
			31, 10, 2, 8, 24, 14, 32, 27, 3, 9, 19, 13, 30, 6, 22, 11, 4, 25 };
	/** Permuted choice 1: the 56 key bits that form C (first 28) and D. */
	private static final int[] PC1_TABLE = { 57, 49, 41, 33, 25, 17, 9, 1, 58, 50, 42, 34, 26,
			18, 10, 2, 59, 51, 43, 35, 27, 19, 11, 3, 60, 52, 44, 36, 63, 55, 47, 39, 31, 23, 15,
			7, 62, 54, 46, 38, 30, 22, 14, 6, 61, 53, 45, 37, 29, 21, 13, 5, 28, 20, 12, 4 };
	/** Permuted choice 2: the 48 bits of C and D that form a round key. */
	private static final int[] PC2_TABLE = { 14, 17, 11, 24, 1, 5, 3, 28, 15, 6, 21, 10, 23, 19,
			12, 4, 26, 8, 16, 7, 27, 20, 13, 2, 41, 52, 31, 37, 47, 55, 30, 40, 51, 45, 33, 48,
			44, 49, 39, 56, 34, 53, 46, 42, 50, 36, 29, 32 };
	/** Left shifts of C and D before each round. */
	private static final int[] SHIFTS = { 1, 1, 2, 2, 2, 2, 2, 2, 1, 2, 2, 2, 2, 2, 2, 1 };
	/** S1 to S8, each 4 rows of 16 columns. */
	private static final int[][] S_BOXES = {
			{ 14, 4, 13, 1, 2, 15, 11, 8, 3, 10, 6, 12, 5, 9, 0, 7, 0, 15, 7, 4, 14, 2, 13, 1, 10,
					6, 12, 11, 9, 5, 3, 8, 4, 1, 14, 8, 13, 6, 2, 11, 15, 12, 9, 7, 3, 10, 5, 0, 15,
					12, 8, 2, 4, 9, 1, 7, 5, 11, 3, 14, 10, 0, 6, 13 },
			{ 15, 1, 8, 14, 6, 11, 3, 4, 9, 7, 2, 13, 12, 0, 5, 10, 3, 13, 4, 7, 15, 2, 8, 14, 12,
					0, 1, 10, 6, 9, 11, 5, 0, 14, 7, 11, 10, 4, 13, 1, 5, 8, 12, 6, 9, 3, 2, 15, 13,
					8, 10, 1, 3, 15, 4, 2, 11, 6, 7, 12, 0, 5, 14, 9 },
			{ 10, 0, 9, 14, 6, 3, 15, 5, 1, 13, 12, 7, 11, 4, 2, 8, 13, 7, 0, 9, 3, 4, 6, 10, 2, 8,
					5, 14, 12, 11, 15, 1, 13, 6, 4, 9, 8, 15, 3, 0, 11, 1, 2, 12, 5, 10, 14, 7, 1,
					10, 13, 0, 6, 9, 8, 7, 4, 15, 14, 3, 11, 5, 2, 12 },
			{ 7, 13, 14, 3, 0, 6, 9, 10, 1, 2, 8, 5, 11, 12, 4, 15, 13, 8, 11, 5, 6, 15, 0, 3, 4,
					7, 2, 12, 1, 10, 14, 9, 10, 6, 9, 0, 12, 11, 7, 13, 15, 1, 3, 14, 5, 2, 8, 4, 3,
					15, 0, 6, 10, 1, 13, 8, 9, 4, 5, 11, 12, 7, 2, 14 },
			{ 2, 12, 4, 1, 7, 10, 11, 6, 8, 5, 3, 15, 13, 0, 14, 9, 14, 11, 2, 12, 4, 7, 13, 1, 5,
					0, 15, 10, 3, 9, 8, 6, 4, 2, 1, 11, 10, 13, 7, 8, 15, 9, 12, 5, 6, 3, 0, 14, 11,
					8, 12, 7, 1, 14, 2, 13, 6, 15, 0, 9, 10, 4, 5, 3 },
			{ 12, 1, 10, 15, 9, 2, 6, 8, 0, 13, 3, 4, 14, 7, 5, 11, 10, 15, 4, 2, 7, 12, 9, 5, 6,
					1, 13, 14, 0, 11, 3, 8, 9, 14, 15, 5, 2, 8, 12, 3, 7, 0, 4, 10, 1, 13, 11, 6, 4,
					3, 2, 12, 9, 5, 15, 10, 11, 14, 1, 7, 6, 0, 8, 13 },
			{ 4, 11, 2, 14, 15, 0, 8, 13, 3, 12, 9, 7, 5, 10, 6, 1, 13, 0, 11, 7, 4, 9, 1, 10, 14,
					3, 5, 12, 2, 15, 8, 6, 1, 4, 11, 13, 12, 3, 7, 14, 10, 15, 6, 8, 0, 5, 9, 2, 6,
					11, 13, 8, 1, 4, 10, 7, 9, 5, 0, 15, 14, 2, 3, 12 },
			{ 13, 2, 8, 4, 6, 15, 11, 1, 10, 9, 3, 14, 5, 0, 12, 7, 1, 15, 13, 8, 10, 3, 7, 4, 12,
					5, 6, 11, 0, 14, 9, 2, 7, 11, 4, 1, 9, 12, 14, 2, 0, 6, 10, 13, 15, 3, 5, 8, 2,
					1, 14, 7, 4, 10, 8, 13, 15, 12, 9, 0, 3, 5, 6, 11 } };

	// The tables above split into one lookup table per input byte.
	private static final long[][] IP_BYTES = byteTables(IP_TABLE, 64);
	/**
	 * Each gives inBits / 8 tables of 256 longs: IP, FP and PC1 read 64-bit input, E 32 bits, and
	 * PC2 the 56 bits of C and D.
	 */
	private static final long[][] FP_BYTES = byteTables(FP_TABLE, 64);
	private static final long[][] E_BYTES = byteTables(E_TABLE, 32);
	private static final long[][] PC1_BYTES = byteTables(PC1_TABLE, 64);
	private static final long[][] PC2_BYTES = byteTables(PC2_TABLE, 56);
	/** S-box i followed by P, for each 6-bit input. */
	private static final int[][] SP = new int[8][64];

	static {
		// P reads 32 input bits, the eight 4-bit S-box outputs.
		final long[][] p = byteTables(P_TABLE, 32);
		for (int i = 0; i < 8; i++) {
			// v is the 6-bit S-box input; e.g. v = 33 (100001) picks row 3, column 0.
			for (int v = 0; v < 64; v++) {
				// the outer bits pick the row, the inner four the column
				final int s = S_BOXES[i][(v >>> 4 & 2 | v & 1) * 16 + (v >>> 1 & 0xF)];
				// S-box i's 4-bit output sits at bit 28 - 4i, S1 highest, where P expects it in
				// the standard.
				SP[i][v] = (int) permute((long) s << (28 - 4 * i), 32, p);
			}
		}
	}

	private final long[] subKeys = new long[16];

	public DES(final DesKey key) {
		// PC1 keeps 56 of the 64 key bits: C lands in the top 28 bits of cd, D in the low 28.
		final long cd = permute(ByteUtils.readLongBE(key.key, 0), 64, PC1_BYTES);
		int c = (int) (cd >>> 28);
		int d = (int) cd & 0x0FFFFFFF;
		for (int i = 0; i < 16; i++) {
			final int n = SHIFTS[i];
			// A rotation left by n within 28 bits; the mask drops what moved above bit 27, e.g.
			// for n = 1 bit 27 goes to bit 0.
			c = (c << n | c >>> (28 - n)) & 0x0FFFFFFF;
			d = (d << n | d >>> (28 - n)) & 0x0FFFFFFF;
			// The shifts add up to 28, so after round 16 C and D are back where PC1 left them.
			subKeys[i] = permute((long) c << 28 | d, 56, PC2_BYTES);
		}
	}

	/**
	 * One lookup table per input byte: entry v holds the output bits that come from that byte
	 * when its value is v.
	 */
	private static long[][] byteTables(final int[] table, final int inBits) {
		final long[][] t = new long[inBits / 8][256];
		for (int j = 0; j < table.length; j++) {
			// Entries count from 1, most significant first: bit >>> 3 is the input byte, bit & 7
			// the place in it from the top.
			final int bit = table[j] - 1;
			// Entry j lands at output bit table.length - 1 - j, e.g. entry 0 of E's 48 becomes bit
			// 47.
			final long out = 1L << (table.length - 1 - j);
			for (int v = 0; v < 256; v++) {
				// The shift binds tighter than &, so this tests the bit's own place in v.
				if ((v & 0x80 >>> (bit & 7)) != 0)
					t[bit >>> 3][v] |= out;
			}
		}
		return t;
	}

	private static long permute(final long in, final int inBits, final long[][] t) {
		// Each output bit comes from one input bit, so OR-ing the lookups of all bytes gives the
		// whole permutation.
		long out = 0;
		for (int i = 0; i < t.length; i++) {
			// Byte i of the input, most significant first, e.g. for 56 bits byte 0 is in >>> 48.
			out |= t[i][(int) (in >>> (inBits - 8 - 8 * i)) & 0xFF];
		}
		return out;
	}

	/** The cipher function f(R, K). */
	private static int f(final int r, final long k) {
		// The mask keeps R unsigned, so its sign doesn't fill the upper half of the long.
		final long e = permute(r & 0xFFFFFFFFL, 32, E_BYTES) ^ k;
		int out = 0;
		for (int i = 0; i < 8; i++) {
			// Six-bit group i of the 48-bit value from the top, e.g. i = 0 is e >>> 42.
			out |= SP[i][(int) (e >>> (42 - 6 * i)) & 0x3F];
		}
		return out;
	}

	/**
	 * Initial permutation: l and r hold bytes 0-3 and 4-7 of the block, little-endian; they come
	 * back as L0 and R0.
	 */
	public void IP(final int[] l, final int[] r) {
		// reverseBytes puts byte 0 of the block on top; the mask stops r's sign from overwriting
		// l.
		final long v = permute((long) Integer.reverseBytes(l[0]) << 32
				| Integer.reverseBytes(r[0]) & 0xFFFFFFFFL, 64, IP_BYTES);
		l[0] = (int) (v >>> 32);
		r[0] = (int) v;
	}

	/**
	 * Final permutation of the block whose left half is l and right half r (as des_encrypt2
	 * leaves them); l and r come back as bytes 0-3 and 4-7 of the result, little-endian.
	 */
	public void FP(final int[] r, final int[] l) {
		// The pre-output is R16 then L16, so the second argument, the first of des_encrypt2's
		// swapped halves, goes on top.
		final long v = permute((long) l[0] << 32 | r[0] & 0xFFFFFFFFL, 64, FP_BYTES);
		// The halves go back into little-endian ints, the form the caller writes out.
		l[0] = Integer.reverseBytes((int) (v >>> 32));
		r[0] = Integer.reverseBytes((int) v);
	}

	/**
	 * The 16 rounds, between IP and FP: data holds L and R, and gets back the halves swapped
	 * (R16, L16), ready for FP or for the next DES of a Triple DES.
	 */
	public void des_encrypt2(final int[] data, final boolean forEncryption) {
		int l = data[0];
		int r = data[1];
		for (int i = 0; i < 16; i++) {
			// Decryption uses the round keys in reverse order.
			final int t = l ^ f(r, subKeys[forEncryption ? i : 15 - i]);
			l = r;
			r = t;
		}
		// Handing back the halves swapped saves the standard's last swap.
		data[0] = r;
		data[1] = l;
	}

	/**
	 * ECB over the range; a last partial block is padded with zero bytes, so the result is a
	 * whole number of blocks.
	 */
	public byte[] encrypt(final byte[] input, final int offset, final int length) {
		return process(input, offset, length, true);
	}

	public byte[] decrypt(final byte[] input, final int offset, final int length) {
		return process(input, offset, length, false);
	}

	private byte[] process(final byte[] input, final int offset, final int length,
			final boolean forEncryption) {
		// Rounds the length up to whole blocks, e.g. 13 bytes gives 16 with three zero bytes;
		// decryption keeps that padding, and 0 bytes gives an empty array.
		final byte[] out = new byte[(length + 7) / 8 * 8];
		// The input is copied first, so it is never changed.
		System.arraycopy(input, offset, out, 0, length);
		final int[] l = new int[1];
		final int[] r = new int[1];
		final int[] tmp = new int[2];
		for (int i = 0; i < out.length; i += 8) {
			// Each block is read as two little-endian ints, the form IP expects.
			l[0] = ByteUtils.readIntLE(out, i);
			r[0] = ByteUtils.readIntLE(out, i + 4);
			IP(l, r);
			// tmp carries both halves, as des_encrypt2 takes them in one array.
			tmp[0] = l[0];
			tmp[1] = r[0];
			des_encrypt2(tmp, forEncryption);
			l[0] = tmp[0];
			r[0] = tmp[1];
			FP(r, l);
			ByteUtils.writeIntLE(out, i, l[0]);
			ByteUtils.writeIntLE(out, i + 4, r[0]);
		}
		return out;
	}
}
