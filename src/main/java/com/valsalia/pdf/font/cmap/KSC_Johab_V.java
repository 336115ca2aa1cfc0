package com.valsalia.pdf.font.cmap;

import com.dorlafen.global.j;
import com.valsalia.pdf.h.g;

public class KSC_Johab_V implements g {
	
	// Returns the CMap data decoded from the embedded string.
	public byte[] getData() {
		final StringBuffer __BUF = 
			new StringBuffer(83145);
		__BUF.append("")
			.append("");
		return j.do__2(__BUF.toString()
);
	}
}
