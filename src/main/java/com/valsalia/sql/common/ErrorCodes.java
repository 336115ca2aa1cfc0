package com.valsalia.sql.common;

import com.valsalia.global.GrowableByteBuffer;

import java.sql.SQLException;

public class ErrorCodes extends ServerConstants {

  public static final int CODE_65537 = 65537, CODE_4098 = 4098, CODE_4099 = 4099, CODE_4100 = 4100, CODE_8193 = 8193, CODE_8194 = 8194, CODE_8195 = 8195, CODE_8196 = 8196, CODE_8197 = 8197, CODE_8198 = 8198, CODE_8199 = 8199, CODE_8200 = 8200, CODE_8201 = 8201, CODE_8208 = 8208, CODE_8209 = 8209, CODE_8210 = 8210, CODE_8211 = 8211, CODE_8212 = 8212, CODE_8213 = 8213, CODE_8214 = 8214, CODE_8215 = 8215, CODE_8216 = 8216, CODE_8217 = 8217, CODE_8224 = 8224, CODE_8225 = 8225, CODE_8226 = 8226, CODE_8227 = 8227, CODE_8228 = 8228, CODE_8229 = 8229, CODE_8230 = 8230, CODE_8231 = 8231, CODE_8232 = 8232, CODE_8233 = 8233, CODE_8256 = 8256, CODE_8257 = 8257, CODE_8258 = 8258, CODE_8259 = 8259, CODE_8260 = 8260, CODE_8261 = 8261, CODE_8272 = 8272, CODE_12289 = 12289, CODE_16385 = 16385, CODE_16386 = 16386, CODE_16387 = 16387, CODE_16388 = 16388, CODE_16389 = 16389, CODE_16390 = 16390, CODE_16391 = 16391, CODE_20481 = 20481, CODE_20482 = 20482, CODE_20483 = 20483, CODE_20484 = 20484, CODE_20485 = 20485, CODE_20486 = 20486, CODE_20487 = 20487, CODE_20488 = 20488, CODE_20489 = 20489, CODE_20496 = 20496, CODE_20497 = 20497, CODE_20498 = 20498, CODE_20499 = 20499, CODE_20500 = 20500, CODE_20501 = 20501, CODE_20502 = 20502, CODE_24577 = 24577, CODE_28673 = 28673, CODE_28674 = 28674, CODE_32769 = 32769, CODE_268435457 = 268435457, CODE_268435458 = 268435458, CODE_268435459 = 268435459, CODE_268435473 = 268435473, CODE_268435474 = 268435474, CODE_268435475 = 268435475;
  /**
   * Codes from 268435457 upward carry this bit; hasFlag tells them apart from the plain codes.
   */
  private static final int FLAG_EXTENDED = 0x10000000;

  public static boolean hasFlag(int errorCode) {
    return (errorCode & FLAG_EXTENDED) != 0;
  }

  private static final Object codeLock = new Object();
  private static int lastCode = 0;

  /**
   * Codes run from 1 upward, one per call.
   */
  public static int nextCode() {
    synchronized (codeLock) {
      if (lastCode == Integer.MAX_VALUE)
        lastCode = 0;
      return ++lastCode;
    }
  }

  /**
   * Puts the exception in place of the payload of the reply frame in the buffer, dropping
   * whatever part of the payload was written before: the frame's header is the int32 length, the
   * handle length byte, the handle, and the int32 request id and request code.
   */
  public static void writeException(GrowableByteBuffer reply, SQLException x) throws SQLException {
    reply.setCount(4 + 1 + reply.unsignedByteAt(4) + 4 + 4);
    ValueCodec.writeValue(reply, x);
  }

  /**
   * Reads rows that ValueCodec wrote; an array of rows read back as Object[] is copied into an
   * Object[][].
   */
  public static Object[][] parseRows(byte[] data, int offset, int length) throws SQLException {
    Object rows = ValueCodec.decodeValue(data, offset, length);
    if (rows == null || rows instanceof Object[][])
      return (Object[][]) rows;
    Object[] list = (Object[]) rows;
    Object[][] result = new Object[list.length][];
    for (int i = 0; i < list.length; i++)
      result[i] = (Object[]) list[i];
    return result;
  }

  /**
   * Only the codes listed here count as retryable; every other code, including all flagged ones,
   * returns false.
   */
  public static boolean isRetryableCode(int errorCode) {
    switch (errorCode) {
      case CODE_16387:
      case CODE_4100:
      case CODE_8196:
      case CODE_8200:
      case CODE_8201:
      case CODE_20482:
      case CODE_20487:
      case CODE_20488:
      case CODE_20489:
      case CODE_24577:
      case CODE_32769:
        return true;
      default:
        return false;
    }
  }
}
