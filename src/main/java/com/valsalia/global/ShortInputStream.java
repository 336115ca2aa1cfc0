/*
 * Reads a byte array as big-endian 16-bit values: each single read joins two bytes, so 0x01 then
 * 0x02 gives 258, and a missing byte gives -1.
 */
package com.valsalia.global;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

public class ShortInputStream extends FilterInputStream {

      public ShortInputStream(byte[] buf) {
            super(new ByteArrayInputStream(buf));
      }

      @Override
      public int read() throws IOException {
            int c1 = super.read();
            int c2 = super.read();
            if(c1 == -1 || c2 == -1) {
                  return -1;
            } else {
                  return (c1 << 8) + c2;
            }
      }

}
