/*
 * Returns bytes that j.do__2 produces from a string assembled in a StringBuffer.
 */
package com.valsalia.pdf.font.type1;

import com.dorlafen.global.j;
import com.valsalia.pdf.h.g;

public class ZapfDingbats implements g {

	public byte[] getData() {
		// Each call builds the string again and passes it to j.do__2.
		return j.do__2(new StringBuffer(84189)
				.append("")
				.append("")
				.toString());
	}

}
