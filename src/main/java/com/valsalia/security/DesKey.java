package com.valsalia.security;

/**
 * An 8-byte DES key (FIPS 46-3). The low bit of each byte is a parity bit that DES itself
 * ignores.
 */
public class DesKey {
	final byte[] key = new byte[8];

	/**
	 * Takes length bytes from offset; a longer or shorter range is folded into the 8 key bytes by
	 * xor, so a short one is padded with zeros.
	 * 
	 * @param setParity
	 *            whether each key byte gets odd parity in its low bit
	 */
	public DesKey(final byte[] data, final int offset, final int length, final boolean setParity) {
		for (int i = 0; i < length; i++) {
			key[i % 8] ^= data[offset + i];
		}
		if (setParity) {
			for (int i = 0; i < 8; i++) {
				// Keeps the seven high bits and sets the low bit so the byte has an odd number of
				// ones: 0x10 stays 0x10, and 0x30 becomes 0x31.
				key[i] = (byte) (key[i] & 0xFE | (Integer.bitCount(key[i] & 0xFE) + 1) & 1);
			}
		}
	}
}
