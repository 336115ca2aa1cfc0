/*
 * Each getData call returns the bytes j.do__2 yields from one fixed string constant.
 */
package com.valsalia.pdf.font.cmap;

import com.dorlafen.global.j;
import com.valsalia.pdf.h.g;

public class Z90msp_RKSJ_V implements g {
    private static final String ENCRYPTED_DATA = "";

    @Override
    public byte[] getData() {
        return j.do__2(ENCRYPTED_DATA);
    }
}
