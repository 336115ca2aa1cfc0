package com.valsalia.paradox;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

/**
 * Byte translation tables between the DOS code page 850 and the Windows code page 1252,
 * built from the JDK's character sets. A byte whose character the other code page lacks
 * is left as it is.
 */
class CharTables
{
  /** Code page 850 bytes to code page 1252 bytes. */
  static final byte[] charMap = translation("Cp850", "Cp1252");

  /** Code page 1252 bytes to code page 850 bytes. */
  static final byte[] reverseCharMap = translation("Cp1252", "Cp850");

  private static byte[] translation(String from, String to)
  {
    // Both charsets must exist in the JDK; otherwise forName throws and the class fails to
    // initialize.
    Charset source = Charset.forName(from);
    Charset target = Charset.forName(to);
    CharsetEncoder encoder = target.newEncoder();
    byte[] table = new byte[256];
    for (int i = 0; i < 256; i++)
    {
      // Identity by default, so a byte with no single-byte counterpart maps to itself.
      table[i] = (byte) i;
      String c = new String(new byte[] { (byte) i }, source);
      // canEncode rejects characters the target lacks, where getBytes would give a replacement
      // byte instead.
      if (encoder.canEncode(c))
      {
        byte[] b = c.getBytes(target);
        // A multi-byte result is ignored, keeping one byte per entry.
        if (b.length == 1)
        {
          table[i] = b[0];
        }
      }
    }
    return table;
  }
}
