package com.valsalia.global;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public final class ByteUtil {
   public static final byte[] longToBytes(long l) {
      byte[] buffer = new byte[8];
      buffer[7] = (byte)((int)(l & 255L));
      l >>>= 8;
      buffer[6] = (byte)((int)(l & 255L));
      l >>>= 8;
      buffer[5] = (byte)((int)(l & 255L));
      l >>>= 8;
      buffer[4] = (byte)((int)(l & 255L));
      l >>>= 8;
      buffer[3] = (byte)((int)(l & 255L));
      l >>>= 8;
      buffer[2] = (byte)((int)(l & 255L));
      l >>>= 8;
      buffer[1] = (byte)((int)(l & 255L));
      l >>>= 8;
      buffer[0] = (byte)((int)l);
      return buffer;
   }

   public static final byte[] intToBytes(int value) {
      byte[] buffer = new byte[4];
      buffer[3] = (byte)(value & 255);
      value >>>= 8;
      buffer[2] = (byte)(value & 255);
      value >>>= 8;
      buffer[1] = (byte)(value & 255);
      value >>>= 8;
      buffer[0] = (byte)value;
      return buffer;
   }

   public static final byte[] shortToBytes(short value) {
      byte[] buffer = new byte[2];
      buffer[1] = (byte)(value & 255);
      value >>>= 8;
      buffer[0] = (byte)value;
      return buffer;
   }

   public static final short readShort(byte[] buffer, int offset, int length) {
      switch(length) {
      case 1:
         return (short)(buffer[offset] & 255);
      case 2:
         return (short)((buffer[offset + 1] & 255) + ((buffer[offset] & 255) << 8));
      default:
         return (short)readUintAt(buffer, offset, length);
      }
   }

   public static final int readUint(byte[] buffer) {
      return buffer == null ? 0 : readUintAt(buffer, 0, buffer.length);
   }

   public static final int readUintAt(byte[] buffer, int offset, int length) {
      switch(length) {
      case 1:
         return buffer[offset] & 255;
      case 2:
         return (buffer[offset + 1] & 255) + ((buffer[offset] & 255) << 8);
      case 3:
         return (buffer[offset += 2] & 255) + ((buffer[--offset] & 255) << 8) + ((buffer[--offset] & 255) << 16);
      case 4:
         return (buffer[offset += 3] & 255) + ((buffer[--offset] & 255) << 8) + ((buffer[--offset] & 255) << 16) + ((buffer[--offset] & 255) << 24);
      default:
         int value = 0;

         for(int index = offset; index < offset + length; ++index) {
            value = (value << 8) + (buffer[index] & 255);
         }

         return value;
      }
   }

   public static final long readLong(byte[] buffer, int offset, int length) {
      if (length == 8) {
         return (long)(buffer[offset += 7] & 255) + ((long)(buffer[offset - 1] & 255) << 8) + ((long)(buffer[offset - 2] & 255) << 16) + ((long)(buffer[offset - 3] & 255) << 24) + ((long)(buffer[offset - 4] & 255) << 32) + ((long)(buffer[offset - 5] & 255) << 40) + ((long)(buffer[offset - 6] & 255) << 48) + ((long)(buffer[offset - 7] & 255) << 56);
      } else {
         long value = 0L;

         for(int index = offset; index < offset + length; ++index) {
            value = (value << 8) + (long)(buffer[index] & 255);
         }

         return value;
      }
   }

   public static final void writeUint(int value, byte[] buffer, int offset, int length) {
      switch(length) {
      case 1:
         buffer[offset] = (byte)value;
         break;
      case 2:
         buffer[offset++] = (byte)(value >>> 8);
         buffer[offset] = (byte)value;
         break;
      case 3:
         buffer[offset++] = (byte)(value >>> 16);
         buffer[offset++] = (byte)(value >>> 8);
         buffer[offset] = (byte)value;
         break;
      case 4:
         buffer[offset++] = (byte)(value >>> 24);
         buffer[offset++] = (byte)(value >>> 16);
         buffer[offset++] = (byte)(value >>> 8);
         buffer[offset] = (byte)value;
         break;
      default:
         for(int index = offset + length - 1; index >= offset; --index) {
            buffer[index] = (byte)(value & 255);
            value >>>= 8;
         }
      }

   }

   public static final void writeLong(long value, byte[] buffer, int offset, int length) {
      if (length == 8) {
         buffer[offset++] = (byte)((int)(value >>> 56));
         buffer[offset++] = (byte)((int)(value >>> 48));
         buffer[offset++] = (byte)((int)(value >>> 40));
         buffer[offset++] = (byte)((int)(value >>> 32));
         buffer[offset++] = (byte)((int)(value >>> 24));
         buffer[offset++] = (byte)((int)(value >>> 16));
         buffer[offset++] = (byte)((int)(value >>> 8));
         buffer[offset] = (byte)((int)value);
      } else {
         for(int index = offset + length - 1; index >= offset; --index) {
            buffer[index] = (byte)((int)(value & 255L));
            value >>>= 8;
         }
      }

   }

   public static final short unsignedByte(byte value) {
      return (short)(value & 255);
   }

   public static final long readLongLE(byte[] buffer, int offset, int length) {
      if (length == 8) {
         return (long)(buffer[offset] & 255) + ((long)(buffer[++offset] & 255) << 8) + ((long)(buffer[++offset] & 255) << 16) + ((long)(buffer[++offset] & 255) << 24) + ((long)(buffer[++offset] & 255) << 32) + ((long)(buffer[++offset] & 255) << 40) + ((long)(buffer[++offset] & 255) << 48) + ((long)(buffer[++offset] & 255) << 56);
      } else {
         long value = 0L;

         for(int index = offset + length - 1; index >= offset; --index) {
            value = (value << 8) + (long)unsignedByte(buffer[index]);
         }

         return value;
      }
   }

   public static final int readUintLE(byte[] buffer, int offset, int length) {
      switch(length) {
      case 1:
         return buffer[offset] & 255;
      case 2:
         return (buffer[offset] & 255) + ((buffer[++offset] & 255) << 8);
      case 3:
         return (buffer[offset] & 255) + ((buffer[++offset] & 255) << 8) + ((buffer[++offset] & 255) << 16);
      case 4:
         return (buffer[offset] & 255) + ((buffer[++offset] & 255) << 8) + ((buffer[++offset] & 255) << 16) + ((buffer[++offset] & 255) << 24);
      default:
         int value = 0;

         for(int index = offset + length - 1; index >= offset; --index) {
            value = (value << 8) + unsignedByte(buffer[index]);
         }

         return value;
      }
   }

   public static final byte[] intToBytesLE(int value) {
      byte[] buffer = new byte[4];
      buffer[0] = (byte)(value & 255);
      value >>>= 8;
      buffer[1] = (byte)(value & 255);
      value >>>= 8;
      buffer[2] = (byte)(value & 255);
      value >>>= 8;
      buffer[3] = (byte)value;
      return buffer;
   }

   public static final byte[] longToBytesLE(long l) {
      byte[] buffer = new byte[8];
      buffer[0] = (byte)((int)(l & 255L));
      l >>>= 8;
      buffer[1] = (byte)((int)(l & 255L));
      l >>>= 8;
      buffer[2] = (byte)((int)(l & 255L));
      l >>>= 8;
      buffer[3] = (byte)((int)l);
      l >>>= 8;
      buffer[4] = (byte)((int)l);
      l >>>= 8;
      buffer[5] = (byte)((int)l);
      l >>>= 8;
      buffer[6] = (byte)((int)l);
      l >>>= 8;
      buffer[7] = (byte)((int)l);
      return buffer;
   }

   public static final void writeShort(short value, byte[] buffer, int offset) {
      buffer[offset++] = (byte)value;
      buffer[offset] = (byte)(value >>> 8);
   }

   public static final void writeUintLE(int value, byte[] buffer, int offset, int length) {
      switch(length) {
      case 1:
         buffer[offset] = (byte)value;
         break;
      case 2:
         buffer[++offset] = (byte)(value >>> 8);
         buffer[offset - 1] = (byte)value;
         break;
      case 3:
         buffer[offset + 2] = (byte)(value >>> 16);
         buffer[offset + 1] = (byte)(value >>> 8);
         buffer[offset] = (byte)value;
         break;
      case 4:
         buffer[offset + 3] = (byte)(value >>> 24);
         buffer[offset + 2] = (byte)(value >>> 16);
         buffer[offset + 1] = (byte)(value >>> 8);
         buffer[offset] = (byte)value;
         break;
      default:
         int max = offset + length;

         for(int index = offset; index < max; ++index) {
            buffer[index] = (byte)(value & 255);
            value >>>= 8;
         }
      }

   }

   public static final void writeLongLE(long value, byte[] buffer, int offset, int length) {
      if (length == 8) {
         buffer[offset + 7] = (byte)((int)(value >>> 56));
         buffer[offset + 6] = (byte)((int)(value >>> 48));
         buffer[offset + 5] = (byte)((int)(value >>> 40));
         buffer[offset + 4] = (byte)((int)(value >>> 32));
         buffer[offset + 3] = (byte)((int)(value >>> 24));
         buffer[offset + 2] = (byte)((int)(value >>> 16));
         buffer[offset + 1] = (byte)((int)(value >>> 8));
         buffer[offset] = (byte)((int)value);
      } else {
         int max = offset + length;

         for(int index = offset; index < max; ++index) {
            buffer[index] = (byte)((int)(value & 255L));
            value >>>= 8;
         }
      }

   }

   public static final byte[] compress(byte[] input) {
      byte[] buffer = new byte[1024];
      return deflate(input, 0, input.length, buffer);
   }

   public static final byte[] deflate(byte[] input, int offset, int length, byte[] buffer) {
      Deflater compresser = new Deflater();
      compresser.setLevel(9);
      compresser.setInput(input, offset, length);
      compresser.finish();
      ByteArrayOutputStream bytes = new ByteArrayOutputStream(length);

      while(!compresser.finished()) {
         int bytesfilled = compresser.deflate(buffer);
         bytes.write(buffer, 0, bytesfilled);
      }

      try {
         bytes.close();
      } catch (IOException e) {
         ;
      }

      return bytes.toByteArray();
   }

   public static final byte[] decompress(byte[] input) throws SQLException {
      return inflate(input, 0, input.length);
   }

   public static final byte[] inflate(byte[] input, int offset, int length) throws SQLException {
      Inflater decompresser = new Inflater();
      decompresser.setInput(input, offset, length);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream(4096);
      byte[] tmpbuf = new byte[1024];

      while(!decompresser.finished()) {
         try {
            int bytesfilled = decompresser.inflate(tmpbuf);
            if (bytesfilled == 0 && !decompresser.finished() && (decompresser.needsInput() || decompresser.needsDictionary())) {
               throw SQLState.SQLException("Failed to unzip compressed data", 139264);
            }
            bytes.write(tmpbuf, 0, bytesfilled);
         } catch (Error e) {
            throw SQLState.SQLException(null, e, 139264);
         } catch (DataFormatException e) {
            throw SQLState.SQLException(null, e, 139264);
         }
      }

      try {
         bytes.close();
      } catch (IOException e) {
         throw SQLState.SQLException(null, e, 139264);
      }

      return bytes.toByteArray();
   }

   public static final int inflateInto(byte[] compressed, byte[] dest, int offset) throws SQLException {
      Inflater decomp = new Inflater();
      decomp.setInput(compressed);
      int totalBytesFilled = 0;
      int freeLen = dest.length - offset;

      while(!decomp.finished()) {
         try {
            int bytesFilled = decomp.inflate(dest, offset, freeLen);
            if (bytesFilled == 0 && !decomp.finished() && (decomp.needsInput() || decomp.needsDictionary() || freeLen == 0)) {
               throw SQLState.SQLException("Failed to unzip compressed data", 139264);
            }
            totalBytesFilled += bytesFilled;
            offset += bytesFilled;
            freeLen -= bytesFilled;
         } catch (DataFormatException e) {
            throw SQLState.SQLException("Failed to unzip compressed data", 139264);
         }
      }

      return totalBytesFilled;
   }

   public static final short[][] decodeShortArrays(String binaryString) {
      return decodeShortArrays(EncodingUtils.encode(binaryString, "ISO8859_1"));
   }

   public static final short[][] decodeShortArrays(byte[] data) {
      try {
         data = decompress(data);
      } catch (SQLException e) {
         ;
      }

      int offset = 0;
      short[][] result = new short[readUintAt(data, offset, 4)][];
      int resultOffset = offset + 4;

      for(int index = 0; index < result.length; ++index) {
         int length = readUintAt(data, resultOffset, 4);
         resultOffset += 4;
         if (length >= 0) {
            result[index] = new short[length];

            for(int index2 = 0; index2 < length; ++index2) {
               result[index][index2] = readShort(data, resultOffset, 2);
               resultOffset += 2;
            }
         }
      }

      return result;
   }

   public static final byte[][] decodeByteArrays(String binaryString) {
      return decodeByteArrays(EncodingUtils.encode(binaryString, "ISO8859_1"));
   }

   public static final byte[][] decodeByteArrays(byte[] data) {
      try {
         data = decompress(data);
      } catch (SQLException e) {
         ;
      }

      int offset = 0;
      byte[][] result = new byte[readUintAt(data, offset, 4)][];
      int resultOffset = offset + 4;

      for(int index = 0; index < result.length; ++index) {
         int length = readUintAt(data, resultOffset, 4);
         resultOffset += 4;
         if (length >= 0) {
            result[index] = new byte[length];

            for(int index2 = 0; index2 < length; ++index2) {
               result[index][index2] = (byte)readShort(data, resultOffset, 2);
               resultOffset += 2;
            }
         }
      }

      return result;
   }

   public static final byte[] unescape(byte[] input) {
      return unescapeRange(input, 0, input.length);
   }

   private static final byte[] unescapeRange(byte[] input, int startIn, int length) {
      byte[] output = new byte[length];
      int outCounter = 0;

      for(int counter = 0; counter < length; ++outCounter) {
         if (input[startIn + counter] == 92 && counter != length - 1) {
            int vallen = 0;
            switch(input[startIn + counter + 1]) {
            case 92:
               output[outCounter] = 92;
               vallen = 1;
               break;
            case 98:
               output[outCounter] = 8;
               vallen = 1;
               break;
            case 102:
               output[outCounter] = 12;
               vallen = 1;
               break;
            case 110:
               output[outCounter] = 10;
               vallen = 1;
               break;
            case 114:
               output[outCounter] = 13;
               vallen = 1;
               break;
            case 116:
               output[outCounter] = 9;
               vallen = 1;
               break;
            case 117:
            case 120: {
               vallen = input[startIn + counter + 1] == 117 ? 5 : 3;
               int index = 1;
               byte value = 0;
               if (counter < length - vallen) {
                  while(index < vallen && isHexDigit((char)input[startIn + counter + 1 + index])) {
                     value = (byte)(value << 4 | hexValue((char)input[startIn + counter + 1 + index]));
                     ++index;
                  }

                  if (index == vallen) {
                     output[outCounter] = value;
                  }
               }

               if (index < vallen) {
                  vallen = 0;
               }
               break;
            }
            default: {
               vallen = 3;
               int index = 0;
               byte value = 0;
               if (counter < length - vallen) {
                  while(index < vallen && isOctalDigit((char)input[startIn + counter + 1 + index])) {
                     value = (byte)(value << 3 | octalValue((char)input[startIn + counter + 1 + index]));
                     ++index;
                  }

                  if (index == vallen) {
                     output[outCounter] = value;
                  }
               }

               if (index < vallen) {
                  vallen = 0;
               }
            }
            }

            if (vallen == 0) {
               output[outCounter] = input[startIn + counter];
            } else {
               counter += vallen;
            }
         } else {
            output[outCounter] = input[startIn + counter];
         }

         ++counter;
      }

      if (outCounter == length) {
         return output;
      } else {
         byte[] output2 = ArrayUtil.copyBytes(output, 0, outCounter);
         return output2;
      }
   }

   public static final char[] unescapeChars(char[] input) {
      return unescapeCharsRange(input, 0, input.length);
   }

   private static final char[] unescapeCharsRange(char[] input, int startIn, int length) {
      char[] output = new char[length];
      int outCounter = 0;

      for(int counter = 0; counter < length; ++outCounter) {
         if (input[startIn + counter] == '\\' && counter != length - 1) {
            int vallen = 0;
            switch(input[startIn + counter + 1]) {
            case '\\':
               output[outCounter] = '\\';
               vallen = 1;
               break;
            case 'b':
               output[outCounter] = '\b';
               vallen = 1;
               break;
            case 'f':
               output[outCounter] = '\f';
               vallen = 1;
               break;
            case 'n':
               output[outCounter] = '\n';
               vallen = 1;
               break;
            case 'r':
               output[outCounter] = '\r';
               vallen = 1;
               break;
            case 't':
               output[outCounter] = '\t';
               vallen = 1;
               break;
            case 'u':
            case 'x': {
               vallen = input[startIn + counter + 1] == 'u' ? 5 : 3;
               int index = 1;
               char value = 0;
               if (counter < length - vallen) {
                  while(index < vallen && isHexDigit(input[startIn + counter + 1 + index])) {
                     value = (char)(value << 4 | hexValue(input[startIn + counter + 1 + index]));
                     ++index;
                  }

                  if (index == vallen) {
                     output[outCounter] = value;
                  }
               }

               if (index < vallen) {
                  vallen = 0;
               }
               break;
            }
            default: {
               vallen = 3;
               int index = 0;
               char value = 0;
               if (counter < length - vallen) {
                  while(index < vallen && isOctalDigit(input[startIn + counter + 1 + index])) {
                     value = (char)(value << 3 | octalValue(input[startIn + counter + 1 + index]));
                     ++index;
                  }

                  if (index == vallen) {
                     output[outCounter] = value;
                  }
               }

               if (index < vallen) {
                  vallen = 0;
               }
            }
            }

            if (vallen == 0) {
               output[outCounter] = input[startIn + counter];
            } else {
               counter += vallen;
            }
         } else {
            output[outCounter] = input[startIn + counter];
         }

         ++counter;
      }

      if (outCounter == length) {
         return output;
      } else {
         char[] output2 = ArrayUtil.copyChars(output, 0, outCounter);
         return output2;
      }
   }

   private static boolean isOctalDigit(char c) {
      return '0' <= c && '7' >= c;
   }

   private static char hexValue(char c) {
      if ('0' <= c && '9' >= c) {
         return (char)(c - '0');
      } else if ('a' <= c && 'f' >= c) {
         return (char)(c - 'a' + 10);
      } else {
         return 'A' <= c && 'F' >= c ? (char)(c - 'A' + 10) : '\u0000';
      }
   }

   private static char octalValue(char c) {
      return '0' <= c && '7' >= c ? (char)(c - '0') : '\u0000';
   }

   private static boolean isHexDigit(char c) {
      return '0' <= c && '9' >= c || 'a' <= c && 'f' >= c || 'A' <= c && 'F' >= c;
   }
}
