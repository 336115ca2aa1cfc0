/*
 * Returns a byte array made by handing a built-up string to j.do__2.
 */
package com.valsalia.pdf.font.cmap;

import com.dorlafen.global.j;
import com.valsalia.pdf.h.g;

public class UniHojo_UTF32_V implements g
{
    public byte[] getData()
    {
        // The preset capacity lets appends proceed without the buffer regrowing.
        StringBuffer stringBuffer = new StringBuffer(69218);
        stringBuffer.append("");

        stringBuffer.append("");

        return j.do__2(stringBuffer.toString());
    }
}
