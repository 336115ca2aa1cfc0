package com.valsalia.pdf.font.cmap;

import com.dorlafen.global.j;
import com.valsalia.pdf.h.g;

/**
 * 提供 Adobe-Japan1 H (Mac) CMap 数据
 */
public class Adobe_Japan1_H_Mac implements g {
	public byte[] getData() {
		return j.do__2(new StringBuffer(98262)
			.append("")
			.append("")
			.
		toString());
	}
}
