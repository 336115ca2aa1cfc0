/*
 * Checks the DES and triple-DES ciphers against fixed key, plaintext and ciphertext blocks. It
 * then checks that a key wrapped under a second cipher, as an encrypted file stores it, can be
 * restored and used.
 */
package com.valsalia.security;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class DesTest {
	private static final byte[] KEY = { 0x66, 0x20, 0x11, 0x6B, (byte) 0xAC, (byte) 0x86,
			(byte) 0xA0, (byte) 0xBC };
	private static final byte[] PLAIN = { 0x01, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xAB,
			(byte) 0xCD, (byte) 0xEF };
	private static final byte[] CIPHER = { (byte) 0x85, (byte) 0xE8, 0x13, 0x54, 0x0F, 0x0A,
			(byte) 0xB4, 0x05 };

	@Test
	public void desKnownAnswer() {
		// One 8-byte block each way: encrypting PLAIN must give CIPHER, and decrypting CIPHER must
		// give PLAIN back.
		final DES des = new DES(new DesKey(KEY, 0, KEY.length, false));
		assertArrayEquals(CIPHER, des.encrypt(PLAIN, 0, 8));
		assertArrayEquals(PLAIN, des.decrypt(CIPHER, 0, 8));
	}

	@Test
	public void tripleDesWithOneKeyIsDes() {
		final DesKey key = new DesKey(KEY, 0, 8, false);
		// With all three keys equal, the output must match single DES, as encrypt-decrypt-encrypt
		// with one key does.
		final TripleDes cipher = new TripleDes(key, key, key);
		final byte[] out = new byte[8];
		cipher.encrypt(PLAIN, 0, 8, out, 0);
		assertArrayEquals(CIPHER, out);
		cipher.decrypt(CIPHER, 0, 8, out, 0);
		assertArrayEquals(PLAIN, out);
	}

	@Test
	public void tripleDesRoundTrip() {
		// as an encrypted file uses it: a user key, and that key stored wrapped by a second cipher
		final byte[] key = "secret key".getBytes();
		final byte[] magic = "ACME Crypt File\r".getBytes();
		final SymmetricCipher cipher = SymmetricCipher.create(key, 1);
		final byte[] encrypted = new byte[16];
		cipher.encrypt(magic, 0, 16, encrypted, 0);
		assertArrayEquals(magic, cipher.decryptRange(encrypted, 0, 16));

		final byte[] wrapKey = new byte[24];
		// The wrap key is 24 bytes with the 16 magic bytes at offset 8. The user key is encrypted
		// under it and restored, and the restored key must still decrypt the block made with the
		// original key.
		System.arraycopy(magic, 0, wrapKey, 8, 16);
		final byte[] stored = SymmetricCipher.create(wrapKey, 1).encryptRange(key, 0, key.length);
		final byte[] restored = SymmetricCipher.create(wrapKey, 1).decryptRange(stored, 0,
				stored.length);
		assertArrayEquals(magic, SymmetricCipher.create(restored, 1).decryptRange(encrypted, 0, 16));
	}
}
