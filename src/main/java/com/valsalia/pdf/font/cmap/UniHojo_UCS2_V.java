/*
 * Implements g by returning the bytes that j.do__2 produces from a buffered string.
 */
package com.valsalia.pdf.font.cmap;

import com.dorlafen.global.j;
import com.valsalia.pdf.h.g;

public class UniHojo_UCS2_V implements g {

	public byte[] getData(){
		StringBuffer buffer = new StringBuffer(77912);
		buffer.append("");
		return j.do__2(buffer.append("").toString());
	}
}
