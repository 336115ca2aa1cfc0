/*
 * Implements g by returning the bytes that j.do__2 produces from an embedded string.
 */
package com.valsalia.pdf.font.type1;

import com.dorlafen.global.j;
import com.valsalia.pdf.h.g;

public class HelveticaOblique implements g {

    @Override
    public byte[] getData() {
        String data = "" +
                "" +
             "";
        return j.do__2(data);
    }
}
