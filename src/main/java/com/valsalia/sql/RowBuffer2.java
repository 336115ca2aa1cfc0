/*
 * Base for row buffers that takes its null flags and values from a QueryDescriptor, holds row keys
 * and a row count, and drops these references in clear, which finalize also calls.
 */
package com.valsalia.sql;

/**
 * <p>
 * 此类用于缓冲数据
 * </p>
 * 
 */
abstract class RowBuffer2 
{
	protected transient boolean nullFlags[];
	protected transient Object values[] = null;

	protected Object keys[] = null;
	protected transient int rowCount, capacity;

	transient int offsets[];

	protected RowBuffer2(QueryDescriptor qdesc, Object keys[], int rowCount, int rowBufferSize)
	{
		this.nullFlags = qdesc.nullFlags;

		this.values = qdesc.values;
		this.keys = keys;
		
		this.rowCount = rowCount;
		// A non-positive buffer size falls back to a capacity of 10.
		this.capacity = rowBufferSize > 0 ? rowBufferSize : 10;
	}

	protected void finalize()
	{
		clear();
	}

	protected void clear()
	{
		nullFlags = null;
		values = null;
		keys = null;
	}
}
