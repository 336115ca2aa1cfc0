/*
 * Implements g by joining strings in a presized buffer and returning the bytes j.do__2 makes from
 * them.
 */
package com.valsalia.pdf.font.cmap;

import com.dorlafen.global.j;
import com.valsalia.pdf.h.g;

public class Adobe_Japan1_H_Host implements g {
    @Override
    public byte[] getData() {
        StringBuffer stringBuffer = new StringBuffer(105708);
        stringBuffer.append("");
        stringBuffer.append("");
        return j.do__2(stringBuffer.toString());
    }
}
