package com.valsalia.sql.access;

class RowPointer
{
	int rowIndex;
	byte[] data;
	int recordCount;
	int fieldIndex;
	int offset;
	byte[] buffer;

	RowPointer(int rowIndex)
	{
		this.rowIndex = rowIndex;
	}

	/** Builds the location from the 3 byte value at offset and the byte after it. */
	byte[] getLocation()
	{
		// Reads a 3 byte unsigned value at offset and one more byte after it, so offset+4 must not
		// exceed data.length.
		return AccessDatabase.encodePageRef(com.valsalia.global.ByteUtil.readUintAt(this.data,this.offset , 3),
											com.valsalia.global.ByteUtil.unsignedByte(this.data[this.offset+3])
										);
	}
}
