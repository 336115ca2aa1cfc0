/*
 * Byte slice tagged with its owning buffer and a timestamp, initially zero.
 */
package com.valsalia.global;

public class OwnedSlice extends ByteSlice {
   public GrowableByteBuffer owner;
   public long timestamp;

   public OwnedSlice(byte[] data, int offset, int length, GrowableByteBuffer owner) {
      super(data, offset, length);
      this.owner = owner;
   }
}
