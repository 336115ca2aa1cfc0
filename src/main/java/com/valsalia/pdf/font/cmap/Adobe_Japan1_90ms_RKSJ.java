/*
 * Returns bytes produced by j.do__2 from a string assembled in a presized StringBuffer.
 */
package com.valsalia.pdf.font.cmap;

import com.dorlafen.global.j;
import com.valsalia.pdf.h.g;

public class Adobe_Japan1_90ms_RKSJ implements g {

	public byte[] getData() {
		StringBuffer sb = new StringBuffer(106212);
		sb.append("");

		return j.do__2(sb.append("").toString());
	}

}
