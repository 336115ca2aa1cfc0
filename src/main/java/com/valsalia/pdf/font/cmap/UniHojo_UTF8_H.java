/*
 * Implements g; getData returns whatever bytes j.do__2 produces from a built string.
 */
package com.valsalia.pdf.font.cmap;

import com.dorlafen.global.j;
import com.valsalia.pdf.h.g;

public class UniHojo_UTF8_H
    implements g {

  public UniHojo_UTF8_H() {
  }

  public byte[] getData() {
    // 72053 only presizes the buffer; it doesn't change the string's content.
    return j.do__2(new StringBuffer(72053).append("").append("").toString());
  }
}
