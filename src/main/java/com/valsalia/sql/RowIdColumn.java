/*
 * Exposes the current row's identifier as a result column. evaluate returns the owning cursor's
 * raw bytes as a boxed unsigned number when the SQL type is 4, or as the byte array otherwise. The
 * column prints as the fixed row-id name.
 */
package com.valsalia.sql;

import com.valsalia.global.ByteUtil;
import com.valsalia.global.Constants;
import com.valsalia.global.SqlValueConverter;

import java.sql.SQLException;

public class RowIdColumn extends ResultColumn {
  protected RowIdColumn(AbstractCursor table, int dt, int stateLen) {
    super(table, Constants.ROWID_INDEX, Constants.ROWID_NAME, dt, 1, stateLen, 0, 0, null);
    // The table must also implement RowAccessor, otherwise this cast throws ClassCastException.
    this.owner = (RowAccessor) table;
  }

  @Override
  public Object evaluate(int row, String logDat) throws SQLException {
    final byte[] ri = ((AbstractCursor)owner).getBytes();
    if(getSqlType() == 4) {
      return SqlValueConverter.boxLong(ByteUtil.readUint(ri));
    }
    else return ri; // raw byte[]
  }

  private RowIdColumn() {
  }

  @Override
  protected Object clone() {
    RowIdColumn rc = new RowIdColumn();
    rc.copyFrom(this);
    return rc;
  }

  @Override
  public StringBuffer appendTo(StringBuffer sb) {
    return sb.append(Constants.ROWID_NAME);
  }
}
