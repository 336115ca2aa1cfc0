/*
 * Implements g by returning, from getData, whatever byte array j.do__2 produces.
 */
package com.valsalia.pdf.font.metrics;

import com.dorlafen.global.j;
import com.valsalia.pdf.h.g;

public class TimesBold implements g { public byte[] getData() {
        return j.do__2("");
    }
}
