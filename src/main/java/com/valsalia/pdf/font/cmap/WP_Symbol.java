/*
 * Implements g: getData passes one fixed literal to j.do__2 on every call and returns the byte
 * array it yields.
 */
package com.valsalia.pdf.font.cmap;

import com.dorlafen.global.j;
import com.valsalia.pdf.h.g;

/**
 * WP_Symbol CMap data.
 */
public class WP_Symbol implements g {

    public byte[] getData() {
        String s = "";
        return j.do__2(s);                
    }

}
