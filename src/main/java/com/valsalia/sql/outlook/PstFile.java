/*
 * Opens a PST store by reading its 512-byte header from a BaseStream. It checks the signature and
 * the version byte, then records header offsets for the one version it accepts. Each open first
 * closes any stream left from an earlier open. close releases the stream, and finalize calls
 * close.
 */
package com.valsalia.sql.outlook;

import com.valsalia.concurrent.BaseStream;
import com.valsalia.global.SQLState;
import com.valsalia.global.ByteUtil;

import java.sql.SQLException;

class PstFile {
  private BaseStream file;
  private static final byte OUTLOOK_2000_VERSION = 14;
  private static final byte OUTLOOK_2003_VERSION = 23; // 2003
  private byte cryptMethod;
  private long indexOffset;
  private int freeMapOffset;
  private int backupOffset;
  private int allocationOffset;
  private int allocationSize;

  @Override
  protected void finalize() throws SQLException {
    close();
  }

  protected void close() throws SQLException {
    if (file != null) {
      try {
        file.closeStore();
      } finally {
        // Cleared in finally, so a closeStore that throws is not retried by a later close or by
        // finalize.
        file = null;
      }
    }
  }

  protected void open(BaseStream file, String subType) throws SQLException {
    close();
    // Assigned before the header checks, so if validation throws, the stream stays held until
    // close is called.
    this.file = file;
    byte[] data = new byte[512];
    // A short read, such as a file under 512 bytes, is rejected as invalid before any field is
    // parsed.
    if (this.file.readAt(0L, data) != data.length) {
      throw SQLState.SQLException("An invalid Outlook PST file", 786689);
    }
    if (ByteUtil.readUintLE(data, 0, 4) != 0x4E444221) {
      throw SQLState.SQLException("An invalid Outlook PST file", 786689);
    }
    // Byte 10 picks the layout: 14 is parsed, 23 is refused as unsupported, and any other value is
    // refused as unknown.
    final byte version = data[10];
    if (version == OUTLOOK_2000_VERSION) {
      cryptMethod = data[0x1cd];
      freeMapOffset = ByteUtil.readUintLE(data, 0xb8, 4);
      backupOffset = ByteUtil.readUintLE(data, 0xbc, 4);
      allocationOffset = ByteUtil.readUintLE(data, 0xc0, 4);
      allocationSize = ByteUtil.readUintLE(data, 0xc4, 4);
      indexOffset = ByteUtil.readUintLE(data, 0xbc, 4);
      loadTables(file, subType);
    } else if (version == OUTLOOK_2003_VERSION) {
      throw SQLState.SQLException("Now it doesn't support Outlook 2003 PST file", 40960);
    } else {
      throw SQLState.SQLException("An unkown Outlook PST file", 786689);
    }
  }

  private void loadTables(BaseStream file, String subType) throws SQLException {

  }
}
