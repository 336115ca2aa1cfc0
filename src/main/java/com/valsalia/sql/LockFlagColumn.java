/*
 * Reports the database's current locking setting as a one-bit column; evaluate ignores the row and
 * encoding and asks the database on every call.
 */
package com.valsalia.sql;

import com.valsalia.global.Constants;

import java.sql.SQLException;
import java.sql.Types;

/**
 * Special column that reports whether locking is enabled for the database.
 */
public class LockFlagColumn extends ResultColumn {

    private transient Database db;

    LockFlagColumn(Database db) {
        super(db, Constants.LOCK_FLAG_INDEX,
        Constants.LOCK_FLAG_NAME,
        Types.BIT, 1, 1,
        0, 0, null);
        this.db=db;
    }

    @Override
    public Object evaluate(int row, String encoding) throws SQLException {
        return ((Database)db).isLockingEnabled() ? Boolean.TRUE : Boolean.FALSE;
    }
	private LockFlagColumn(){}
	@Override
	protected Object clone(){
		// copyFrom fills the base column fields; the clone shares this column's database
		// reference.
		LockFlagColumn x=new LockFlagColumn();
		x.copyFrom(this);
		x.db=db;
		return x;
	}
}
