package com.valsalia.pdf.font.type1;

import com.dorlafen.global.j;
import com.valsalia.pdf.h.g;

public class TimesItalic implements g
{
    // Decodes the embedded font program text into its raw bytes.
    public byte[] getData()
    {
        StringBuffer stringbuffer = new StringBuffer(111199);
        stringbuffer.append("");
        stringbuffer.append("");
        return j.do__2(stringbuffer.toString());
    }

    public TimesItalic()
    {
    }
}
