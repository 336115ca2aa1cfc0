/*
 * Streams a String one byte per char, keeping only the low 8 bits: 'A' gives 65 and U+0141 gives
 * 0x41, with -1 after the last char.
 */
package com.valsalia.global;

import java.io.IOException;
import java.io.InputStream;

public class StringInputStream extends InputStream {

	private String myString;

	private int myNextCharPosition = 0;

	private int myAvailable;

	public StringInputStream(String str) {
		myString = str;
		myAvailable = str.length();
	}

	@Override
	public int read() throws IOException {
		if (myAvailable == 0)
			return -1;
		myAvailable--;
		char c = myString.charAt(myNextCharPosition);
		myNextCharPosition++;
		return ((int) c) & 0xFF;
	}

	@Override
	public int available() throws IOException {
		return myAvailable;
	}
}
