/*
 * Implements g: getData returns the bytes j.do__2 yields for one fixed string.
 */
package com.valsalia.pdf.font.cmap;

import com.dorlafen.global.j;
import com.valsalia.pdf.h.g;

public class Roman implements g {

    public byte[] getData() {
        String s = "";
        return j.do__2(s);        
    }

}
