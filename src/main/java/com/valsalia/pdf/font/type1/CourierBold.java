package com.valsalia.pdf.font.type1;

import com.dorlafen.global.j;
import com.valsalia.pdf.h.g;

public class CourierBold implements g {
	
	public CourierBold() {
	}

	public byte[] getData() {
		String str="";

str=new StringBuffer(119595).append(str
).append("").append("").toString();

		// converts the embedded font string into its bytes
		return j.do__2(str);
	}
}
