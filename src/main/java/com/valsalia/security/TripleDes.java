/*
 * Triple DES in encrypt-decrypt-encrypt form, offering ECB over whole blocks, CBC, and byte-wise
 * OFB and CFB. Each call builds fresh DES objects from key1, key2 and key3. For each 8-byte block
 * it reads two little-endian ints, calls IP, runs three des_encrypt2 passes, calls FP and writes
 * the block back. Chaining state lives with the caller: iv is rewritten, and OFB and CFB also keep
 * the byte position in iv_remain[0], so consecutive calls continue one stream.
 */
package com.valsalia.security;

public class TripleDes extends SymmetricCipher {
	public static final boolean ENCRYPT = true;

	public static final boolean DECRYPT = false;
	private DesKey key1;
	private DesKey key2;
	private DesKey key3;

	public TripleDes(final DesKey key1, final DesKey key2) {
		this(key1, key2, key1);
	}

	public TripleDes(final DesKey key1, final DesKey key2, final DesKey key3) {
		this.key1 = key1;
		this.key2 = key2;
		this.key3 = key3;
	}

	/**
	 * Processes whole 8-byte blocks in ECB mode (encrypt-decrypt-encrypt when encrypting).
	 */
	public void processBlocks(final byte[] input, int inOff, int length, final byte[] output,
			int outOff, final boolean forEncryption) {
		final int[] tmp = new int[2];
		final int[] xl = new int[1];
		final int[] xr = new int[1];
		final DES d1 = new DES(key1);
		final DES d2 = new DES(key2);
		final DES d3 = new DES(key3);

		while (length > 0) {
			xl[0] = ByteUtils.readIntLE(input, inOff);
			xr[0] = ByteUtils.readIntLE(input, inOff + 4);

			// With forEncryption true, the passes are key1 encrypt, key2 decrypt, key3 encrypt.
			// With false, the selection reverses to key3 decrypt, key2 encrypt, key1 decrypt, so
			// one loop serves both directions.
			d1.IP(xl, xr);
			tmp[0] = xl[0];
			tmp[1] = xr[0];
			(forEncryption ? d1 : d3).des_encrypt2(tmp, forEncryption);
			d2.des_encrypt2(tmp, !forEncryption);
			(forEncryption ? d3 : d1).des_encrypt2(tmp, forEncryption);
			xl[0] = tmp[0];
			xr[0] = tmp[1];
			d1.FP(xr, xl);

			ByteUtils.writeIntLE(output, outOff, xl[0]);
			ByteUtils.writeIntLE(output, outOff + 4, xr[0]);

			inOff += 8;
			outOff += 8;
			length -= 8;
		}
	}

	/**
	 * CBC mode; the iv array is updated with the chaining value.
	 */
	public void processCbc(final byte[] input, int inOff, int length, final byte[] output, int outOff,
			final byte[] iv, final boolean forEncryption) 
    {
		final int[] xl = new int[1];
		final int[] xr = new int[1];
		final int[] tmp = new int[2];

		final int[] save_IV_L = new int[1];
		final int[] save_IV_R = new int[1];
		final DES d1 = new DES(this.key1);
		final DES d2 = new DES(this.key2);
		final DES d3 = new DES(this.key3);
		
		// Each plaintext block is XORed with the previous ciphertext block, starting from iv,
		// before the three passes. The resulting ciphertext becomes the next chaining value.
		if (forEncryption) 
		{
			save_IV_L[0] = ByteUtils.readIntLE(iv, 0);
			save_IV_R[0] = ByteUtils.readIntLE(iv, 4);

			while (length > 0) 
			{
				int nBytes;
				if (length >= 8) 
				{
					xl[0] = ByteUtils.readIntLE(input, inOff);
					xr[0] = ByteUtils.readIntLE(input, inOff + 4);
					nBytes = 8;
				} 
				else 
				{
					final int[] tmp2 = new int[2];
					nBytes = ByteUtils.readPartial(input, inOff, length, tmp2);
					xl[0] = tmp2[0];
					xr[0] = tmp2[1];
				}

				xl[0] ^= save_IV_L[0];
				xr[0] ^= save_IV_R[0];
				d1.IP(xl, xr);

				tmp[0] = xl[0];
				tmp[1] = xr[0];
				d1.des_encrypt2(tmp, ENCRYPT);
				d2.des_encrypt2(tmp, DECRYPT);
				d3.des_encrypt2(tmp, ENCRYPT);
				save_IV_L[0] = tmp[0];
				save_IV_R[0] = tmp[1];

				d1.FP(save_IV_R, save_IV_L);
				ByteUtils.writeIntLE(output, outOff, save_IV_L[0]);
				ByteUtils.writeIntLE(output, outOff + 4, save_IV_R[0]);
				inOff += nBytes;
				outOff += nBytes;
				length -= nBytes;
			}

			// The last ciphertext block is stored back into iv so that a following call continues
			// the chain.
			ByteUtils.writeIntLE(iv, 0, save_IV_L[0]);
			ByteUtils.writeIntLE(iv, 4, save_IV_R[0]);
		} 
		else 
		{
			// temp_L and temp_R hold the previous ciphertext block, starting from iv. Each raw
			// ciphertext block is saved before it is decrypted, because it becomes the XOR value
			// for the next block.
			int temp_L = ByteUtils.readIntLE(iv, 0);
			int temp_R = ByteUtils.readIntLE(iv, 4);

			while (length > 0) {

				xl[0] = ByteUtils.readIntLE(input, inOff);
				xr[0] = ByteUtils.readIntLE(input, inOff + 4);

				save_IV_L[0] = xl[0];
				save_IV_R[0] = xr[0];

				d1.IP(xl, xr);
				tmp[0] = xl[0];
				tmp[1] = xr[0];
				d3.des_encrypt2(tmp, DECRYPT);
				d2.des_encrypt2(tmp, ENCRYPT);
				d1.des_encrypt2(tmp, DECRYPT);
				xl[0] = tmp[0];
				xr[0] = tmp[1];

				d1.FP(xr, xl);
				xl[0] ^= temp_L;
				xr[0] ^= temp_R;

				final int nBytes;
				if (length >= 8) 
				{
					ByteUtils.writeIntLE(output, outOff, xl[0]);
					ByteUtils.writeIntLE(output, outOff + 4, xr[0]);
					nBytes = 8;
				} 
				else 
				{
					// A short final block is decrypted whole, but only length bytes are written,
					// via writePartial.
					nBytes = ByteUtils.writePartial(output, outOff, length, xl[0], xr[0]);
				}

				temp_L = save_IV_L[0];
				temp_R = save_IV_R[0];

				inOff += nBytes;
				outOff += nBytes;
				length -= nBytes;
			}

			ByteUtils.writeIntLE(iv, 0, temp_L);
			ByteUtils.writeIntLE(iv, 4, temp_R);
		}
    }

	/**
	 * OFB mode; iv_remain[0] holds the position within the current key stream block.
	 */
	public void processOfb(final byte[] input, int inOff, int length, final byte[] output, int outOff,
			final byte[] iv, final int[] iv_remain) {
		int xl;
		int xr;
		final int[] tmp = new int[2];
		final int[] l = new int[1];
		final int[] r = new int[1];
		// bit_total counts bytes 0..7 within the current key-stream block. When a call starts
		// mid-block, iv0 begins as iv, which holds the block a previous call produced.
		int bit_total = iv_remain[0];
		boolean dirty = false;
		final byte[] iv0 = new byte[8];

		final DES d1 = new DES(key1);
		final DES d2 = new DES(key2);
		final DES d3 = new DES(key3);

		xl = ByteUtils.readIntLE(iv, 0);
		xr = ByteUtils.readIntLE(iv, 4);
		tmp[0] = xl;
		tmp[1] = xr;
		ByteUtils.writeIntLE(iv0, 0, tmp[0]);
		ByteUtils.writeIntLE(iv0, 4, tmp[1]);
		while (length-- != 0) 
		{
			// The last key-stream block is fed back through the three passes, always
			// encrypt-decrypt-encrypt, so decryption is the same XOR.
			if (bit_total == 0) 
			{
				l[0] = xl;
				r[0] = xr;

				d1.IP(l, r);
				tmp[0] = l[0];
				tmp[1] = r[0];
				d1.des_encrypt2(tmp, ENCRYPT); // first des encrypt

				d2.des_encrypt2(tmp, DECRYPT);// doing the des decrypt
				// as the second part of des ede

				d3.des_encrypt2(tmp, ENCRYPT);// doing the last des encrypt

				l[0] = tmp[0];
				r[0] = tmp[1];

				d1.FP(r, l);
				xl = l[0];
				xr = r[0];
				ByteUtils.writeIntLE(iv0, 0, xl);
				ByteUtils.writeIntLE(iv0, 4, xr);
				dirty = true;
			}
			// Example: starting at bit_total 6 with length 4, the loop uses key-stream bytes 6 and
			// 7, builds a new block, uses bytes 0 and 1, and leaves iv_remain[0] at 2.
			final byte b = (byte) (input[inOff] ^ iv0[bit_total]);
			output[outOff] = b;
			inOff++;
			outOff++;
			bit_total++;
			bit_total %= 8;
		}
		// iv is rewritten only when a new block was generated; otherwise it still holds the block
		// in use.
		if (dirty) {
			ByteUtils.writeIntLE(iv, 0, xl);
			ByteUtils.writeIntLE(iv, 4, xr);
		}
		iv_remain[0] = bit_total;
	}

	/**
	 * CFB mode; iv_remain[0] holds the position within the current feedback block.
	 */
	public void processCfb(final byte[] input, int inOff, int length, final byte[] output, int outOff,
			final byte[] iv, final int[] iv_remain, final boolean forEncryption) {
		int bit_total = iv_remain[0];
		final int[] tmp = new int[2];
		final int[] xl = new int[1];
		final int[] xr = new int[1];

		final DES d1 = new DES(key1);
		final DES d2 = new DES(key2);
		final DES d3 = new DES(key3);
		// The key stream comes from running iv through the three passes, always in encrypting
		// order, in both directions. Encryption XORs each input byte with it and writes the
		// ciphertext byte back into iv. Once all 8 positions are used, iv holds the last
		// ciphertext block, which is the next feedback input.
		if (forEncryption) {
			while (length-- != 0) {
				if (bit_total == 0) {
					int s = ByteUtils.readIntLE(iv, 0);
					int temp_R = ByteUtils.readIntLE(iv, 4);

					xl[0] = s;
					xr[0] = temp_R;
					d1.IP(xl, xr);

					s = xl[0];
					temp_R = xr[0];
					// here get the key stream
					tmp[0] = s;
					tmp[1] = temp_R;
					d1.des_encrypt2(tmp, ENCRYPT); // first des encrypt

					d2.des_encrypt2(tmp, DECRYPT);// doing the des decrypt
					// as the second part of des ede

					d3.des_encrypt2(tmp, ENCRYPT);// doing the last des encrypt

					s = tmp[0];
					temp_R = tmp[1];
					xl[0] = s;
					xr[0] = temp_R;
					d1.FP(xr, xl);
					s = xl[0];
					temp_R = xr[0];

					ByteUtils.writeIntLE(iv, 0, s);
					ByteUtils.writeIntLE(iv, 4, temp_R);
				}

				final byte resultByte = (byte) (input[inOff] ^ iv[bit_total]);

				output[outOff] = resultByte;
				inOff++;
				outOff++;
				iv[bit_total] = resultByte;
				bit_total++;
				bit_total %= 8;
			}

		} else {
			while (length-- != 0) {
				if (bit_total == 0) {
					int s = ByteUtils.readIntLE(iv, 0);
					int temp_R = ByteUtils.readIntLE(iv, 4);

					xl[0] = s;
					xr[0] = temp_R;
					d1.IP(xl, xr);

					s = xl[0];
					temp_R = xr[0];
					// here get the key stream
					tmp[0] = s;
					tmp[1] = temp_R;
					d1.des_encrypt2(tmp, ENCRYPT); // first des encrypt

					d2.des_encrypt2(tmp, DECRYPT);// doing the des decrypt
					// as the second part of des ede

					d3.des_encrypt2(tmp, ENCRYPT);// doing the last des encrypt
					s = tmp[0];
					temp_R = tmp[1];
					xl[0] = s;
					xr[0] = temp_R;
					d1.FP(xr, xl);
					s = xl[0];
					temp_R = xr[0];

					ByteUtils.writeIntLE(iv, 0, s);
					ByteUtils.writeIntLE(iv, 4, temp_R);
				}

				// The key-stream byte must be read before that iv position is overwritten with the
				// incoming ciphertext byte. Swapping the two steps would XOR the ciphertext with
				// itself.
				final byte resultByte = iv[bit_total];
				iv[bit_total] = input[inOff];

				final byte b = (byte) (resultByte ^ input[inOff]);
				output[outOff] = b;
				inOff++;
				outOff++;

				bit_total++;
				bit_total %= 8;
			}

		}
		// Saving the position lets the next call resume mid-block from the iv bytes this call
		// left.
		iv_remain[0] = bit_total;
	}

	@Override
	public void encrypt(byte[] input, int inOff, int length, byte[] output, int outOff) {
		// encrypt and decrypt both go through processBlocks, which is ECB.
		processBlocks(input,inOff,length,output,outOff,true);
	}

	@Override
	public void decrypt(byte[] input, int inOff, int length, byte[] output, int outOff) {
		processBlocks(input,inOff,length,output,outOff,false);
	}
}
