/*
 * Decodes one encoded string once, at class load, into static short tables that other classes in
 * this package can read.
 */
package com.valsalia.dtd;

import com.valsalia.global.ByteUtil;

class LookupTables {

	protected static final short[] primaryTable;
	protected static final short[] secondaryTable;
	protected static final short[][] tableGroup;

	static {
		String tableGroupcode = ""; 
		primaryTable = ByteUtil.decodeShortArrays(tableGroupcode)[0];
		secondaryTable = ByteUtil.decodeShortArrays(tableGroupcode)[0];
		// Keeps every decoded array, not just the first one.
		tableGroup = ByteUtil.decodeShortArrays(tableGroupcode);
	}
}
