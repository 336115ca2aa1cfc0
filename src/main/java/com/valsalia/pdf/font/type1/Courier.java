/*
 * Returns bytes produced by handing a string, assembled in a StringBuffer, to j.do__2.
 */
package com.valsalia.pdf.font.type1;

import com.dorlafen.global.j;
import com.valsalia.pdf.h.g;

public class Courier implements com.valsalia.pdf.h.g
{
	
	/**
	 * Each call rebuilds the string and calls j.do__2 again, with no result cached.
	 */
	public byte[] getData()
	{
		return j.do__2(
				(new StringBuffer(105089))
					.append("")
					
					
					.append("")
				.toString());
	}
	
}
