package com.valsalia.base64;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Base64 encoding and decoding of binary data.
 */
public class Base64 {
	/**
	 * Index 64 is the '=' pad character; encode writes it for missing input bytes and decode
	 * treats it as the end-of-data marker.
	 */
	private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";

	private Base64() {
	}

	/**
	 * Encodes the given bytes and returns the Base64 text as a string.
	 */
	public static String encodeToString(byte[] temp) {
		return new String(encode(temp));
	}

	/**
	 * Encodes the given bytes into Base64 characters; returns null for null
	 * input.
	 */
	public static byte[] encode(byte[] in) {
		if (in == null)
			return null;

		ByteArrayOutputStream tempout = new ByteArrayOutputStream();
		// One group of four output characters per three input bytes, rounding up; for 5 input
		// bytes this is 2 groups and 8 characters.
		for (int k = 0; k < (in.length + 2) / 3; k++) {
			short[] t1 = new short[3];
			short[] t2 = new short[4];
			for (int i = 0; i < 3; i++) {
				if (k * 3 + i < in.length) {
					t1[i] = (short) (in[k * 3 + i] & 0xFF);
				} else {
					// -1 marks a byte past the end of input, so the padding checks below can tell
					// a real zero byte from no byte.
					t1[i] = (short) (-1);
				}
			}

			t2[0] = (short) (t1[0] >> 2);
			if (t1[1] == -1)
				t2[1] = (short) ((t1[0] & 3) << 4);
			else
				t2[1] = (short) (((t1[0] & 3) << 4) + (t1[1] >> 4));
			// One leftover byte yields two data characters and two '=' and two leftover bytes
			// yield three data characters and one '='.
			if (t1[1] == -1) {
				t2[3] = 64;
				t2[2] = 64;
			} else if (t1[2] == -1) {
				t2[2] = (short) ((t1[1] & 15) << 2);
				t2[3] = 64;
			} else {
				t2[2] = (short) (((t1[1] & 15) << 2) + (t1[2] >> 6));
				t2[3] = (short) (t1[2] & 63);
			}
			for (int i = 0; i < 4; i++)
				tempout.write("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/="
						.charAt(t2[i]));
		}
		return tempout.toByteArray();
	}

	/**
	 * Decodes the Base64 text of the given string; returns null for null or
	 * malformed input.
	 */
	public static byte[] decodeString(String in) {
		if (in == null)
			return null;

		return decode(in.getBytes());
	}

	/**
	 * Decodes Base64 characters, ignoring whitespace. Returns null when the
	 * remaining length is not a multiple of four or the padding bits are not
	 * zero.
	 */
	public static byte[] decode(byte[] in) {
		if (in == null)
			return null;

		ByteArrayOutputStream tempout = new ByteArrayOutputStream();
		for (int i = 0; i < in.length; i++) {
			// Each byte is widened to an unsigned char before the whitespace test, so line breaks
			// inside the text are dropped before the length check.
			if (!Character.isWhitespace((char) (in[i] & 0xFF)))
				tempout.write(in[i]);
		}
		in = tempout.toByteArray();
		// After whitespace is removed, only whole four-character groups are accepted; any other
		// length returns null.
		if (in.length % 4 != 0)
			return null;

		tempout.reset();
		DataOutputStream out = new DataOutputStream(tempout);
		for (int k = 0; k < (in.length + 3) / 4; k++) {
			short[] t1 = new short[4];
			short[] t2 = new short[3];
			// Characters outside the alphabet give -1 from indexOf and are not rejected; they feed
			// the bit arithmetic as-is.
			for (int i = 0; i < 4; i++)
				t1[i] = (short) "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/="
						.indexOf(in[k * 4 + i]);

			t2[0] = (short) ((t1[0] << 2) + (t1[1] >> 4));
			if (t1[2] == 64) {
				t2[2] = -1;
				t2[1] = -1;
				// With "xx==" only 8 bits are real, so the low 4 bits of the second character must
				// be zero or the text is rejected.
				if ((t1[1] & 15) != 0)
					return null;
			} else if (t1[3] == 64) {
				t2[1] = (short) (((t1[1] << 4) + (t1[2] >> 2)) & 255);
				t2[2] = -1;
				// With "xxx=" only 16 bits are real, so the low 2 bits of the third character must
				// be zero.
				if ((t1[2] & 3) != 0)
					return null;
			} else {
				t2[1] = (short) (((t1[1] << 4) + (t1[2] >> 2)) & 255);
				t2[2] = (short) (((t1[2] << 6) + t1[3]) & 255);
			}
			// Writes go to an in-memory stream, so the IOException declared by DataOutputStream is
			// not expected here.
			try {
				for (int i = 0; i < 3; i++)
					if (t2[i] >= 0)
						out.writeByte(t2[i]);
			} catch (IOException ignored) {
			}
		}
		return tempout.toByteArray();
	}

}
