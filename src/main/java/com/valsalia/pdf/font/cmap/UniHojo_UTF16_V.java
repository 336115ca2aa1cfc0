package com.valsalia.pdf.font.cmap;

import com.dorlafen.global.j;
import com.valsalia.pdf.h.g;

public class UniHojo_UTF16_V implements g{
	@Override
	public byte[] getData() {
		// CMap bytes are decoded from the concatenated encoded string
		return(j.do__2(new StringBuffer(69278)
				.append("")
				.append("")
				.toString()));
	}
}
