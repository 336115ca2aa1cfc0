package com.valsalia.pdf.font.type1;

import com.dorlafen.global.j;
import com.valsalia.pdf.h.g;

public class TimesRoman implements  g {
    @Override
    public byte[] getData() {
        // Font program is stored as encoded string chunks and decoded on request
        StringBuffer sb= new StringBuffer(113459);
        sb.append("");
        sb.append("");
        return j.do__2(sb.toString());
    }
}
