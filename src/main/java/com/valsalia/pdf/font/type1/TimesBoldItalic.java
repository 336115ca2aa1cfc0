package com.valsalia.pdf.font.type1;

import com.dorlafen.global.j;
import com.valsalia.pdf.h.g;

public class TimesBoldItalic implements g {

    @Override
    public byte[] getData() {
        // Font data is stored as encoded string chunks and decoded on request
        StringBuffer sb = new StringBuffer(106116);
        sb.append("");
        sb.append("");
        return j.do__2(sb.toString());
    }
}
