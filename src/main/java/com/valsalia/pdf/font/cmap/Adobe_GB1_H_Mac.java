/*
 * Implements g by returning the bytes that j.do__2 produces from a string built in getData.
 */
package com.valsalia.pdf.font.cmap;

import com.dorlafen.global.j;
import com.valsalia.pdf.h.g;

public class Adobe_GB1_H_Mac implements g
{
    public byte[] getData()
    {
        // The capacity only presizes the buffer; it sets no content or length.
        StringBuffer stringbuffer = new StringBuffer(98292);
        stringbuffer.append("").append("");
        return j.do__2(stringbuffer.toString());
    }
}
