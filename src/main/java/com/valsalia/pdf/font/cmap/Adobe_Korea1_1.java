/*
 * Implements g; each getData call converts the DATA constant through j.do__2 into returned bytes.
 */
package com.valsalia.pdf.font.cmap;

import com.dorlafen.global.j;
import com.valsalia.pdf.h.g;

public class Adobe_Korea1_1 implements g {
    private static final String DATA = "";

    public byte[] getData() {
        return j.do__2(DATA);
    }
}
