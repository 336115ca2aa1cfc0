/*
 * Supplies byte data through the g interface by handing an assembled string to j.do__2.
 */
package com.valsalia.pdf.font.cmap;

import com.dorlafen.global.j;
import com.valsalia.pdf.h.g;

public class KSC_Johab_H implements g {

    @Override
    public byte[] getData() {
        StringBuffer bin = new StringBuffer(82778);
        
        bin.append("");
        bin.append("")
;
        // The returned bytes come entirely from j.do__2 applied to the buffer's text.
        return j.do__2(bin.toString());
    }
}
