/*
 * Carries one catalog row's kind, flag and owner fields along with its name. The name is kept
 * either as text or as raw bytes until decodeName is given a charset. getTypeName picks a label
 * from the flag fields.
 */
package com.valsalia.sql.access;

import com.valsalia.global.SqlValueConverter;
import com.valsalia.global.SQLState;
import com.valsalia.global.EncodingUtils;

import java.sql.SQLException;

class TableInfo {
  /**
   * Catalog name, as a String or as a byte array.
   */
  private Object rawName;
  int kind;
  int flags;
  int propertyFlags;
  String schemaName;
  String catalogName;
  String tableName;
  int ownerId;
  byte[] definition;
  AccessDatabase ownerInfo;

  /**
   * @param charset String
   * @return String
   */
  public String decodeName(String charset) {
    // A String is returned unchanged and the charset argument is ignored.
    if (rawName instanceof String) {
      return (String) rawName;
    }
    return EncodingUtils.decode( (byte[]) rawName, charset);
  }

  /**
   * setRawName
   *
   * @param name Object
   */
  public void setRawName(Object name) throws SQLException {
    // A null name falls to the error branch because instanceof is false for null. A char array is
    // converted at once, so rawName holds only a String, a byte array or its initial null.
    if (name instanceof String || name instanceof byte[]) {
      this.rawName = name;
    } else if (name instanceof char[]) {
      this.rawName = SqlValueConverter.charsToString( (char[]) name);
    } else {
      throw SQLState.SQLException(
          "Inner error: unexpected catalog name object type " +
          SqlValueConverter.toStringValue(name, null),
          139264);
    }
  }

  protected String getTypeName() {
    // The mask tests two bits at once. With flags 1, a propertyFlags of 2, or of any negative
    // value (top bit set), is named a system table. Every other case is named from flags alone.
    if (flags == 1 && (propertyFlags & 0x8000_0002) != 0) {
      return "SYSTEM TABLE";
    } else {
      return AccessPage.objectTypeName(flags);
    }
  }
}
