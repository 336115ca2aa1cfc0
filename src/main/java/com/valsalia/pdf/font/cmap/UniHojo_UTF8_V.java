package com.valsalia.pdf.font.cmap;

import com.dorlafen.global.j;
import com.valsalia.pdf.h.g;

public class UniHojo_UTF8_V implements g {
  // Returns the CMap data decoded from the embedded string.
  public byte[] getData() {
    return j.do__2(new StringBuffer(71994).append("").append("").toString());
  }
}
