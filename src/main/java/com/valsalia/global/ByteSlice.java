/*
 * Describes a window of length bytes starting at offset within a shared array, with public mutable
 * fields and value-style equality.
 */
package com.valsalia.global;

public class ByteSlice {
   public byte[] data;
   public int offset;
   public int length;

   public ByteSlice(byte[] data, int offset, int length) {
      this.data = data;
      this.offset = offset;
      this.length = length;
   }

   @Override
   public int hashCode() {
      // The hash uses only offset, and equal slices always share an offset, so it stays consistent
      // with equals.
      return this.offset;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (obj instanceof ByteSlice) {
         ByteSlice o = (ByteSlice)obj;
         return this.offset == o.offset && ArrayUtil.equalBytes(this.data, o.data) && this.length == o.length;
      } else {
         return false;
      }
   }
}
