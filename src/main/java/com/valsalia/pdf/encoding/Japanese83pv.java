/*
 * Implements g by returning whatever byte array j.do__2 produces from a fixed string.
 */
package com.valsalia.pdf.encoding;

import com.dorlafen.global.j;
import com.valsalia.pdf.h.g;

public class Japanese83pv implements g {

    @Override
    public byte[] getData() {

        String s="";
        return j.do__2(s);
    }

}
