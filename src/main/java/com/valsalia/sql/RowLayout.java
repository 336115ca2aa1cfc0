/*
 * Lays out one row of output columns in a single byte buffer: each selected column gets a type
 * code, a byte length and an offset, and the columns are sorted into groups by order column. The
 * buffer also leaves room for an optional leading byte, a null bitmap, extra bytes and the parent
 * callback's own length.
 */
package com.valsalia.sql;

import com.valsalia.aggregate.Operators;
import com.valsalia.aggregate.RowCallback;
import com.valsalia.global.IntList;
import com.valsalia.sql.common.JdbcTypes;

import java.sql.SQLException;

/**
 * <p>
 * 此类描述行输出对象
 * </p>
 *
 */
class RowLayout
{
	protected Object values[] = null;
	protected boolean nullFlags[] = null;
	
	protected int columnIndices[] = null;
	protected int groups[][] = null;
	protected int sizes[] = null, offsets[] = null, lengths[] = null;
	protected byte buffer[] = null;
	
	protected int totalLength;
	protected int extraBytes;
	protected RowCallback parent;

	protected RowLayout(int orderCol[], Object row[], boolean nullFlags[], int o2d[], int g2oin[], int extraBytes, RowCallback pcallback, Boolean simple, boolean at_0, int maxLength) throws SQLException
	{
		this.values = row;
		this.nullFlags = nullFlags;
		this.extraBytes = extraBytes;
		this.parent = pcallback;

		this.columnIndices = g2oin;
		
		// One list per order column; column ii joins the group of the first order column equal to
		// its mapped index o2d[g2oin[ii]], and a column matching none joins no group.
		IntList intLists[] = IntList.createArray(orderCol.length, g2oin.length);
		for (int ii = 0; ii < g2oin.length; ii++)
		{
			for (int jj = 0; jj < orderCol.length; jj++)
			{
				if (o2d[g2oin[ii]] == orderCol[jj]) // column belong to j grouping
                {
					intLists[jj].add(ii);
					// group extend by 1
					break;
				}
			}
		}

		groups = IntList.toArrays(intLists);
		sizes = new int[g2oin.length];
		offsets = new int[g2oin.length];
		lengths = new int[g2oin.length];
		
		// When at_0 is set, byte 0 is reserved and the first column starts at offset 1.
		totalLength = ( at_0 ? 1 : 0 );

		for (int ii = 0; ii < g2oin.length; ii++)
		{
			sizes[ii] = JdbcTypes.typeOf(row[g2oin[ii]]);
			lengths[ii] = Operators.typeLength(sizes[ii], row[g2oin[ii]], maxLength);
			offsets[ii] = totalLength;
			// Offsets are running sums; for example, with at_0 set and lengths 4 and 8 the offsets
			// are 1 and 5 and totalLength is 13.
			totalLength += lengths[ii];
		}
		if (simple != null)
		{
			// A non-null simple adds one bit per row value, rounded up to whole bytes: 10 values
			// take 2 bytes.
			totalLength += ( row.length + 7 ) >> 3;
		}
		buffer = new byte[totalLength + extraBytes + ( pcallback == null ? 0 : pcallback.totalLength )];
	}


	protected void finalize()
	{
		release();
	}

	protected void release()
	{
		values = null;
		nullFlags = null;
		
		columnIndices = null;
		groups = null;
		sizes = offsets = lengths = null;
		buffer = null;
	}

}
