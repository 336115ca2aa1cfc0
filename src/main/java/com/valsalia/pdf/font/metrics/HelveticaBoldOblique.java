/*
 * Supplies a byte array through the g interface by delegating to do__2.
 */
package com.valsalia.pdf.font.metrics;

import com.valsalia.pdf.h.g;

public class HelveticaBoldOblique implements g
{
    @Override
	public byte[] getData()
    {
        // Each call delegates anew; no result is cached here.
        return com.dorlafen.global.j.do__2("");
    }
}
