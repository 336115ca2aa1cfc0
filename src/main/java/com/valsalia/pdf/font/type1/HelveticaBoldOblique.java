package com.valsalia.pdf.font.type1;

import com.dorlafen.global.j;
import com.valsalia.pdf.h.g;

public class HelveticaBoldOblique implements g {
    // Builds the font data from its embedded string form.
    @Override
    public byte[] getData() {
        StringBuffer str = new StringBuffer (80913);
        str.append ("");
        return j.do__2 (str.toString ());
    }
}
