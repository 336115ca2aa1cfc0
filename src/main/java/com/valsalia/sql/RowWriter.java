/*
 * Abstract writer that loads, serializes, stores and updates one row of a record file, and lazily
 * caches the JDBC type code of its current value.
 */
package com.valsalia.sql;

import com.valsalia.engine.EvalContext;
import com.valsalia.global.Handle;
import com.valsalia.sql.common.JdbcTypes;

import java.sql.SQLException;

/**
 * <p>
 * 此类是一个抽象类。根据不同的记录文件类型，决定记录文件的一行数据如何存储
 * </p>
 */
public abstract class RowWriter
{
	// -80298029 marks a type code that has not been computed yet
	private int cachedHash = -80298029;

	protected boolean initialized = false;

	protected abstract Object getValue();

	protected int typeHash()
	{
		// Computed from getValue on the first call and reused afterwards even if the value
		// changes; a type code equal to the marker would be recomputed on every call.
		if (cachedHash == -80298029)
		{
			cachedHash = JdbcTypes.typeOf(getValue());
		}
		return cachedHash;
	}

	protected abstract void reset();

	protected abstract void load(Handle handle, EvalContext dyn, Object uconv[], int tstamp) throws SQLException;

	protected abstract int getColumnIndex(Object keys, String filed_key) throws SQLException;

	public abstract byte[][] serialize(Object values, String charset) throws SQLException;

	protected abstract void store(Object value, int post, String charset) throws SQLException;

	protected abstract void update(Object value, int post, String charset) throws SQLException;

}
