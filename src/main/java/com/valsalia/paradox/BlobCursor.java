/*
 * Record cursor that also reads and writes binary column data and can flush.
 */
package com.valsalia.paradox;

import java.sql.SQLException;

public abstract interface BlobCursor extends RecordCursor {
	public abstract byte[] readBlob(int column) throws SQLException;

	public abstract void writeBlob(byte[] data, int column, String value) throws SQLException;

	public abstract void flush();
}
