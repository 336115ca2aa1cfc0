/*
 * Implements g by returning the byte array that j.do__2 derives from a string.
 */
package com.valsalia.pdf.font.metrics;

import com.dorlafen.global.j;
import com.valsalia.pdf.h.g;

public class HelveticaBold implements g {

    @Override
    public byte[] getData() {
        String s = "";
        // Each call invokes j.do__2 again.
        return j.do__2(s);
    }
}
