package com.valsalia.pdf.font.cmap;

import com.dorlafen.global.j;
import com.valsalia.pdf.h.g;

public class UniHojo_UCS2_H implements g {

    // Decodes the embedded CMap data for this encoding.
    @Override
    public byte[] getData() {
        StringBuffer sb = new StringBuffer(77932);
        sb.append("")
        .append("");
        return j.do__2(sb.toString());
    }
}
