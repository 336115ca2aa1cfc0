/*
 * Supplies a byte array through getData, built by a static call on j.
 */
package com.valsalia.pdf.font.metrics;

import com.dorlafen.global.j;
import com.valsalia.pdf.h.g;

public class CourierBold implements g {
   public CourierBold() {
   }

   @Override
   public byte[] getData() {
      return j.do__2("");
   }
}
