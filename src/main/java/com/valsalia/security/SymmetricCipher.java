package com.valsalia.security;

/**
 * A block cipher with one key for both directions, as used for encrypted database files.
 */
public abstract class SymmetricCipher {
	/**
	 * The cipher for a crypt method code (the one an encrypted file keeps in its header). Triple
	 * DES is the only cipher here, so every method gets it. The key is folded by xor into 24
	 * bytes, zero-padded when shorter, which give the three DES keys; so trailing zero bytes
	 * don't change the cipher.
	 */
	public static SymmetricCipher create(final byte[] key, final int method) {
		final byte[] k = new byte[24];
		for (int i = 0; i < key.length; i++) {
			// Byte 25 of a longer key is xored into k[1]. A key of 24 bytes or less lands
			// unchanged, with zeros after it.
			k[i % 24] ^= key[i];
		}
		// k[0..7], k[8..15] and k[16..23] become the three DES keys in that order, with their
		// parity bits left as folded.
		return new TripleDes(new DesKey(k, 0, 8, false), new DesKey(k, 8, 8, false),
				new DesKey(k, 16, 8, false));
	}

	public int getBlockSize() {
		return 8;
	}

	/**
	 * Encrypts length bytes, a whole number of blocks, into output.
	 */
	public abstract void encrypt(byte[] input, int inOff, int length, byte[] output, int outOff);

	/**
	 * Decrypts length bytes, a whole number of blocks, into output.
	 */
	public abstract void decrypt(byte[] input, int inOff, int length, byte[] output, int outOff);

	/**
	 * Encrypts the range into a new array; a last partial block is padded with zero bytes.
	 */
	public byte[] encryptRange(final byte[] input, final int offset, final int length) {
		final int size = getBlockSize();
		// Rounds up to whole blocks: 13 bytes give 16, 16 stay 16, and 0 gives an empty array. The
		// bytes past length stay zero.
		final byte[] plain = new byte[(length + size - 1) / size * size];
		System.arraycopy(input, offset, plain, 0, length);
		final byte[] out = new byte[plain.length];
		encrypt(plain, 0, plain.length, out, 0);
		return out;
	}

	/**
	 * Decrypts the range, a whole number of blocks, into a new array.
	 */
	public byte[] decryptRange(final byte[] input, final int offset, final int length) {
		final byte[] out = new byte[length];
		decrypt(input, offset, length, out, 0);
		return out;
	}
}
