/*
 * Extends UsageMap with an int-to-int page cache presized for 499 entries and a current index that
 * starts at zero.
 */
package com.valsalia.sql.access;

import java.sql.SQLException;

class AccessRecord extends UsageMap
{
	com.valsalia.global.IntIntMap cachedPages = new com.valsalia.global.IntIntMap(499);
	int currentIndex = 0;
	protected AccessRecord(byte[] data,int index,IndexCache cache,com.valsalia.concurrent.BaseStream stream)
	throws SQLException
	{
		super(data,index,cache,stream);
	}
}
