package com.valsalia.pdf.font.type1;

import com.dorlafen.global.j;
import com.valsalia.pdf.h.g;

public class Helvetica implements g {

    public Helvetica() {
    }

    // Font program is stored as an encoded string and decoded on request
    public byte[] getData() {
        StringBuffer sb = new StringBuffer(74558);
        sb.append("");
        
        sb.append("");
        return j.do__2(sb.toString());
    }
}
