/*
 * Exposes byte data through getData, produced anew on every call by a static helper call.
 */
package com.valsalia.pdf.font.metrics;

import com.dorlafen.global.j;
import com.valsalia.pdf.h.g;

public class TimesRoman implements g{
    public TimesRoman() {
    }

    public byte[] getData() {
        return j.do__2("");
    }
}
