/*
 * Implements g by returning the bytes produced by one static call, keeping no state.
 */
package com.valsalia.pdf.font.cmap;

import com.dorlafen.global.j;
import com.valsalia.pdf.h.g;

public class HKgccs_B5_V implements g
{
    public byte[] getData()
    {
        return j.do__2("");
    }
}
