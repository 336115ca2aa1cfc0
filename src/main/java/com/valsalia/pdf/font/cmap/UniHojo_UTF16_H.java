/*
 * Supplies a byte array for interface g by passing a string through j.do__2.
 */
package com.valsalia.pdf.font.cmap;

import com.dorlafen.global.j;
import com.valsalia.pdf.h.g;

public class UniHojo_UTF16_H implements g {

	public byte[] getData() {
		return j.do__2((""
															+ "")
				.toString()

		);
	}

}
