/*
 * Holds a record count read from a cursor, where zero doubles as null and clearing resets it to
 * zero.
 */
package com.valsalia.sql;

import java.sql.SQLException;

class CountingRecord extends ValueHolderBase {
	int count;
	@Override
	protected void readValue(AbstractCursor cursor) throws SQLException {
		count=cursor.getRecordCount();
	}
	@Override
	protected void clearValue() {
		count=0;
	}
	@Override
	protected boolean isNull() {
		return count==0;
	}
}
