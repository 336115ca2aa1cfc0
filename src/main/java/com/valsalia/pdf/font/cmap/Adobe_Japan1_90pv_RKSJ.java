/*
 * Returns the string built in getData, converted to bytes by j.do__2, through the g interface.
 */
package com.valsalia.pdf.font.cmap;

import com.dorlafen.global.j;
import com.valsalia.pdf.h.g;

public class Adobe_Japan1_90pv_RKSJ implements g {
    @Override
    public byte[] getData() {
        // Preset capacity avoids repeated buffer growth while appending.
        StringBuffer sb = new StringBuffer(103960);
        sb.append("").append("");
        return j.do__2(sb.toString());
    }
}
