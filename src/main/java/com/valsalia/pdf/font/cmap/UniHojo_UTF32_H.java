/*
 * Implements g's getData by building a string and passing it to j.do__2 for bytes.
 */
package com.valsalia.pdf.font.cmap;

import com.dorlafen.global.j;
import com.valsalia.pdf.h.g;

public class UniHojo_UTF32_H implements g {

    public byte[] getData() {
        StringBuffer builder = new StringBuffer(69209);
        builder.append("");
		builder.append("");
		// Adding "" turns the StringBuffer into the String passed to j.do__2.
		return j.do__2(builder+"");
    }
}
