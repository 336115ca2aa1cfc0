/*
 * Supplies a byte array through getData, returned unchanged from j.do__2.
 */
package com.valsalia.pdf.font.cmap;

import com.dorlafen.global.j;
import com.valsalia.pdf.h.g;

public class Adobe_GB1_2 implements g
{
    public byte[] getData()
    {
        return j.do__2("");
    }
}
