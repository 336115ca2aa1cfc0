package com.valsalia.pdf.font.type1;

import com.dorlafen.global.j;
import com.valsalia.pdf.h.g;

public class CourierOblique implements g {
  // Returns the embedded Courier-Oblique font data.
  public byte[] getData() {
    return j.do__2(new StringBuffer(111782)
      .append("")
      .append("")
      .toString());
  }
}
