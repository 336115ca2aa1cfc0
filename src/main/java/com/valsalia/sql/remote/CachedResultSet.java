/*
 * Presents a remote result set through java.sql.ResultSet and keeps a block of rows locally, so
 * column reads can be answered without a remote round trip. next, previous and relative go through
 * moveRows, which walks the cached block and asks the remote side for a new block with getRows
 * only when the cursor leaves it. Absolute positioning goes through moveAbsolute, which caches
 * just the one row the remote cursor lands on. Getters read the cached value through fetchValue
 * and ask the remote side to convert it when its Java type differs. Updates, row changes and
 * position queries first call reloadCurrentRow, so the remote cursor stands on the row the client
 * sees.
 */
package com.valsalia.sql.remote;

import com.valsalia.global.SQLState;

import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;

// Client-side result set that forwards its calls to a remote result set.
// Rows are fetched from the remote side in blocks of fetchSize and kept
// locally, so that column getters can be served without a remote call.
public class CachedResultSet implements ResultSet, Serializable {

	/**
	 * Number of rows requested per forward block. It starts from the remote fetch size, falls back
	 * to 10 when that is zero or negative, and is forced to 1 for updatable result sets.
	 */
	private transient int fetchSize;
	/**
	 * The cached block holds one Object[] per row, with column n at index n - 1. It is null until
	 * the first cursor move. It is an empty array after a failed absolute move or an empty fetch,
	 * and then getters that read the cache report that the cursor is not on a data row.
	 */
	private transient Object rows[][] = null;
	/**
	 * Zero-based position of the cursor in the whole result, so getRow returns row + 1. It is -1
	 * at the start and after beforeFirst.
	 */
	private transient int row = -1;
	/**
	 * Index of the current row inside rows. Inside moveRows it can briefly fall outside [0,
	 * rows.length); moveRows then fetches a new block and resets it to 0.
	 */
	private transient int rowInBlock = 0;
	/**
	 * Value last handed out by fetchValue, which wasNull reads. The remote getter branches do not
	 * change it. It is the only field not marked transient, so default serialization writes just
	 * this value.
	 */
	private Object lastValue = null;
	/**
	 * Returned by getStatement; it stays null when the one-argument constructor is used.
	 */
	private transient StatementAdapter statement = null;
	/**
	 * Server-side result set that supplies the row blocks, converts cached values to other types
	 * and receives the updates.
	 */
	private transient RemoteResultSet2 remote = null;

	// get a local value from index
	private Object fetchValue(int index) throws SQLException {
		// A NullPointerException means rows or the current row slot is null. An
		// ArrayIndexOutOfBoundsException is told apart by whether rowInBlock lies inside the
		// block. Inside, the column index was wrong: in a 3-column row, index 4 reads
		// [rowInBlock][3] and index 0 reads [rowInBlock][-1], and both report an invalid column.
		try {
			// Columns are numbered from 1, hence index - 1. lastValue is stored before the return
			// so that wasNull sees it.
			lastValue = rows[rowInBlock][index - 1];
			return lastValue;
		} catch (NullPointerException e) {
			throw SQLState.SQLException("Please move the cursor to a data row first!", 139264);
		} catch (ArrayIndexOutOfBoundsException e) {
			// With an empty block (rows.length 0), rowInBlock 0 fails this test, so the message
			// points at the cursor rather than at the column.
			if (rowInBlock >= 0 && rowInBlock < rows.length) {
				throw SQLState.SQLException("Invalid column index: " + index, 217346);
			} else {
				throw SQLState.SQLException("Please move the cursor to a data row first!", 139264);
			}
		}// end try
	}

	// move the cursor by offset rows, fetching a new block from remote when it leaves the cached one
	private synchronized boolean moveRows(int offset) throws SQLException {
		// The offset is applied to the in-block index first, and no remote call is made while it
		// stays inside the cached block. Example: in a block of 10 at rowInBlock 3, next moves to
		// 4 and is served from the cache.
		rowInBlock += offset;
		// A null cache (no move yet) or an empty block always triggers a fetch, because no index
		// fits in [0, 0).
		if (rows == null || rowInBlock < 0 || rowInBlock >= rows.length) {
			try {
				// r0 is subtracted so that the requested offset counts from the last row of the
				// cached block rather than from its first. With no cache or a one-row block it
				// stays 0. Example: on the first next, rows is null and rowInBlock becomes 1, so
				// getRows(1, fetchSize) is sent and row becomes 0.
				int r0 = 0;
				if (rows != null && rows.length > 1) {
					if (rowInBlock >= 0) {
						// Forward example: a block of 10 left at rowInBlock 9 becomes 10 on next,
						// r0 = 9, and the call is getRows(1, 10).
						r0 = rows.length - 1;
					} else {
						// Moving backward: e.g. with a block of 10 and rowInBlock stepping from 0
						// to -1, r0 = 9 and the request becomes getRows(-10, 1).
						r0 = rows.length - 1;
					}
				}
				// A forward move asks for a full block of fetchSize rows, a backward move for a
				// single row. The returned block replaces the cache, and its first row becomes the
				// current row.
				rows = remote.getRows(rowInBlock - r0, rowInBlock >= 0 ? fetchSize : 1);
				rowInBlock = 0;
			} catch (RemoteException e) {
				throw SQLState.SQLException(e.toString(), 655616);
			}
		}// end if
		// row is advanced by the offset whether or not the fetch returned rows, so getRow keeps
		// counting past the end of the data.
		row += offset;
		// Returns false when getRows returned an empty block; getters then report that the cursor
		// is not on a row.
		return rows.length > 0;
	}

	// move cursor to an absolute row and cache that single row
	private synchronized boolean moveAbsolute(int row) throws SQLException {
		// At most one row is cached here, so the next forward move from this position fetches a
		// block counted from that single row.
		try {
			boolean b;
			// Position 0 means before-first: the remote cursor is reset and no row is cached.
			if (row == 0) {
				b = false;
				remote.beforeFirst();
				this.row = -1;
			} else {
				// The parameter shadows the field: row is the requested position and this.row is
				// the cursor counter.
				b = remote.absolute(row);
				if (b) {
					// A negative position counts from the end, so the remote cursor tells the row.
					this.row = row > 0 ? row - 1 : getRemoteRow() - 1;
				} else {
					// When the move fails, the remote cursor position is read back, so row follows
					// wherever the remote side left it.
					this.row = getRemoteRow() - 1;
				}
			}
			rowInBlock = 0;
			if (b) {
				// An existing one-row array is reused; only its single slot is replaced below.
				if (rows == null || rows.length != 1) {
					rows = new Object[1][];
				}
				// The remote current row is copied into slot 0. If it comes back null, fetchValue
				// reports that the cursor is not on a row.
				rows[0] = remote.getCurrentRow();
			} else {
				// An empty block rather than null keeps getters on the cache path, where
				// fetchValue rejects the read instead of calling the remote getter.
				rows = new Object[0][];
			}
			return b;
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	/**
	 * Realigns the remote cursor with the client's row before an operation that acts on the remote
	 * cursor. While a multi-row block is cached, the client can be on any of its rows.
	 * moveAbsolute(getRow()) repositions the remote cursor and shrinks the cache to that one row.
	 * Example: a block of 10 whose current row has getRow 24 leads to absolute(24). A cache of
	 * zero or one row is left as is.
	 */
	private void reloadCurrentRow() throws SQLException {
		if (rows == null || rows.length > 1) {
			moveAbsolute(getRow());
		}
	}

	// get real row index (from server side view)
	private int getRemoteRow() throws SQLException {
		// Returns the 1-based remote position; callers subtract 1 before storing it in row.
		try {
			return remote.getRow();
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	// construct with a remote source result set and associate statement
	CachedResultSet(StatementAdapter connection, RemoteResultSet2 source) throws SQLException {
		this(source);
		statement = connection;
	}

	CachedResultSet(RemoteResultSet2 source) throws SQLException {
		// remote must be set first, because getFetchSize and getConcurrency below are remote
		// calls.
		remote = source;

		fetchSize = getFetchSize();
		// A zero or negative remote fetch size falls back to blocks of 10.
		if (fetchSize <= 0) {
			fetchSize = 10;
		}
		// Updatable result sets fetch one row at a time. Their cache then never holds more than
		// one row, and reloadCurrentRow has no block to shrink.
		if (getConcurrency() == ResultSet.CONCUR_UPDATABLE) {
			fetchSize = 1;
		}
	}

	// getter implementations
	public BigDecimal getBigDecimal(String columnName, int scale) throws SQLException {
		return getBigDecimal(findColumn(columnName), scale);
	}

	/**
	 * The scale reaches only the remote path; a cached value is returned without rescaling.
	 */
	public BigDecimal getBigDecimal(int column, int scale) throws SQLException {
		BigDecimal v;
		try {
			// Getter pattern used throughout: while rows is null (no cursor move yet) the remote
			// getter is called. Otherwise the cached value is read and, if its Java type differs,
			// it is converted remotely with the matching Types code; for object getters null stays
			// null.
			if (rows != null) {
				Object r = fetchValue(column);
				if (r != null && !(r instanceof BigDecimal)) {
					r = remote.getObject(r, Types.NUMERIC);
				}
				v = (BigDecimal) r;
			} else {
				v = remote.getBigDecimal(column, scale);
			}
			return v;
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	/**
	 * Unicode streams are served as the ASCII stream bytes, with no re-encoding.
	 */
	public InputStream getUnicodeStream(int column) throws SQLException {
		return (getAsciiStream(column));
	}

	public InputStream getUnicodeStream(String column) throws SQLException {
		return getUnicodeStream(findColumn(column));
	}

	/**
	 * Each call makes a remote call and wraps the result in a new adapter.
	 */
	public ResultSetMetaData getMetaData() throws SQLException {
		try {
			return new ResultSetMetaDataAdapter(remote.getMetaData());
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	/**
	 * Name lookup always goes to the remote side, so each by-name getter costs one remote call
	 * even when the value is cached.
	 */
	public int findColumn(String name) throws SQLException {
		try {
			return remote.findColumn(name);
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public InputStream getAsciiStream(int column) throws SQLException {
		InputStream v;
		try {
			if (rows != null) {
				Object r = fetchValue(column);
				Object converted = r;
				// Values that are not byte[] are converted with Types.BINARY, and the stream wraps
				// the converted array.
				if (r != null && !(r instanceof byte[])) {
					converted = remote.getObject(r, Types.BINARY);
				}
				// The null test uses the original value r, so a null column yields null instead of
				// a stream.
				v = r == null ? null : new ByteArrayInputStream((byte[]) converted);
			} else {
				// The remote path transfers the whole column as a byte array, and the stream reads
				// from that local copy.
				byte r[] = remote.getAsciiStream(column);
				v = r == null ? null : new ByteArrayInputStream(r);
			}
			return v;
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public InputStream getAsciiStream(String name) throws SQLException {
		return getAsciiStream(findColumn(name));
	}

	public BigDecimal getBigDecimal(int column) throws SQLException {
		BigDecimal v;
		try {
			if (rows != null) {
				Object r = fetchValue(column);
				// Example: a cached Integer 5 is sent with Types.NUMERIC and the remote reply is
				// cast to BigDecimal.
				if (r != null && !(r instanceof BigDecimal)) {
					r = remote.getObject(r, Types.NUMERIC);
				}
				v = (BigDecimal) r;
			} else {
				v = remote.getBigDecimal(column);
			}
			return v;
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public BigDecimal getBigDecimal(String name) throws SQLException {
		return getBigDecimal(findColumn(name));
	}

	public InputStream getBinaryStream(int column) throws SQLException {
		InputStream v;
		try {
			if (rows != null) {
				Object r = fetchValue(column);
				Object converted = r;
				// The same conversion as getAsciiStream: values that are not byte[] go through
				// Types.BINARY.
				if (r != null && !(r instanceof byte[])) {
					converted = remote.getObject(r, Types.BINARY);
				}
				v = r == null ? null : new ByteArrayInputStream((byte[]) converted);
			} else {
				byte r[] = remote.getBinaryStream(column);
				v = r == null ? null : new ByteArrayInputStream(r);
			}
			return v;
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public InputStream getBinaryStream(String column) throws SQLException {
		return getBinaryStream(findColumn(column));
	}

	public boolean getBoolean(int column) throws SQLException {
		boolean v;
		try {
			if (rows != null) {
				Object r = fetchValue(column);
				// SQL NULL reads as false, following the JDBC convention for primitive getters;
				// wasNull tells the two apart.
				if (r == null) {
					v = false;
				} else if (r instanceof Boolean) {
					v = ((Boolean) r).booleanValue();
				} else {
					// Other types are converted remotely with Types.BIT and unboxed as Boolean.
					v = ((Boolean) remote.getObject(r, Types.BIT)).booleanValue();
				}
			} else {
				v = remote.getBoolean(column);
			}
			return v;
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public boolean getBoolean(String column) throws SQLException {
		return getBoolean(findColumn(column));
	}

	public byte getByte(int column) throws SQLException {
		byte v;
		try {
			if (rows != null) {
				Object r = fetchValue(column);
				if (r == null) {
					v = 0;
				} else if (r instanceof Number) {
					v = ((Number) r).byteValue();
				} else {
					v = ((Number) remote.getObject(r, Types.TINYINT)).byteValue();
				}
			} else {
				v = remote.getByte(column);
			}
			return v;
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public byte getByte(String column) throws SQLException {
		return getByte(findColumn(column));
	}

	public byte[] getBytes(int column) throws SQLException {
		byte[] v;
		try {
			if (rows != null) {
				Object r = fetchValue(column);
				// Values that are not byte[] are converted remotely with Types.BINARY.
				if (r != null && !(r instanceof byte[])) {
					r = remote.getObject(r, Types.BINARY);
				}
				v = (byte[]) r;
			} else {
				v = remote.getBytes(column);
			}
			return v;
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public byte[] getBytes(String column) throws SQLException {
		return getBytes(findColumn(column));
	}

	public Date getDate(int column) throws SQLException {
		Date v;
		try {
			if (rows != null) {
				Object r = fetchValue(column);
				// Values that are not java.sql.Date are converted remotely with Types.DATE.
				if (r != null && !(r instanceof Date)) {
					r = remote.getObject(r, Types.DATE);
				}
				v = (Date) r;
			} else {
				v = remote.getDate(column);
			}
			return v;
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public Date getDate(String column) throws SQLException {
		return getDate(findColumn(column));
	}

	public double getDouble(int column) throws SQLException {
		double v;
		try {
			if (rows != null) {
				Object r = fetchValue(column);
				// SQL NULL reads as 0.0.
				if (r == null) {
					v = 0.0d;
				} else if (r instanceof Number) {
					v = ((Number) r).doubleValue();
				} else {
					v = ((Number) remote.getObject(r, Types.DOUBLE)).doubleValue();
				}
			} else {
				v = remote.getDouble(column);
			}
			return v;
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public double getDouble(String column) throws SQLException {
		return getDouble(findColumn(column));
	}

	public float getFloat(int column) throws SQLException {
		float v;
		try {
			if (rows != null) {
				Object r = fetchValue(column);
				if (r == null) {
					v = 0;
				} else if (r instanceof Number) {
					// floatValue narrows the value, so a cached Double is rounded to the nearest
					// float.
					v = ((Number) r).floatValue();
				} else {
					v = ((Number) remote.getObject(r, Types.REAL)).floatValue();
				}
			} else {
				v = remote.getFloat(column);
			}
			return v;
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public float getFloat(String column) throws SQLException {
		return getFloat(findColumn(column));
	}

	public int getInt(int column) throws SQLException {
		int v;
		try {
			if (rows != null) {
				Object r = fetchValue(column);
				if (r == null) {
					v = 0;
				} else if (r instanceof Number) {
					// intValue truncates: a cached BigDecimal 7.9 reads as 7, and a Long above
					// Integer.MAX_VALUE keeps only its low 32 bits.
					v = ((Number) r).intValue();
				} else {
					v = ((Number) remote.getObject(r, Types.INTEGER)).intValue();
				}
			} else {
				v = remote.getInt(column);
			}
			return v;
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public int getInt(String column) throws SQLException {
		return getInt(findColumn(column));
	}

	public long getLong(int column) throws SQLException {
		long v;
		try {
			if (rows != null) {
				Object r = fetchValue(column);
				if (r == null) {
					v = 0;
				} else if (r instanceof Number) {
					// A Number of any subtype is widened or truncated to long with longValue.
					v = ((Number) r).longValue();
				} else {
					v = ((Number) remote.getObject(r, Types.BIGINT)).longValue();
				}
			} else {
				v = remote.getLong(column);
			}
			return v;
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public long getLong(String column) throws SQLException {
		return getLong(findColumn(column));
	}

	public Object getObject(int column) throws SQLException {
		Object v;
		try {
			// The cached object is returned as stored, with no conversion.
			if (rows != null) {
				v = fetchValue(column);
			} else {
				v = remote.getObject(column);
			}
			return v;
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public Object getObject(String column) throws SQLException {
		return getObject(findColumn(column));
	}

	public short getShort(int column) throws SQLException {
		short v;
		try {
			if (rows != null) {
				Object r = fetchValue(column);
				if (r == null) {
					v = 0;
				} else if (r instanceof Number) {
					// shortValue keeps the low 16 bits, so a cached Integer 70000 reads as 4464.
					v = ((Number) r).shortValue();
				} else {
					v = ((Number) remote.getObject(r, Types.SMALLINT)).shortValue();
				}
			} else {
				v = remote.getShort(column);
			}
			return v;
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public short getShort(String column) throws SQLException {
		return getShort(findColumn(column));
	}

	public String getString(int column) throws SQLException {
		String v;
		try {
			if (rows != null) {
				Object r = fetchValue(column);
				// Values that are not String are converted remotely with Types.VARCHAR.
				if (r != null && !(r instanceof String)) {
					r = remote.getObject(r, Types.VARCHAR);
				}
				v = (String) r;
			} else {
				v = remote.getString(column);
			}
			return v;
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public String getString(String column) throws SQLException {
		return getString(findColumn(column));
	}

	public Time getTime(int column) throws SQLException {
		Time v;
		try {
			if (rows != null) {
				Object r = fetchValue(column);
				// Values that are not Time are converted remotely with Types.TIME.
				if (r != null && !(r instanceof Time)) {
					r = remote.getObject(r, Types.TIME);
				}
				v = (Time) r;
			} else {
				v = remote.getTime(column);
			}
			return v;
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public Time getTime(String column) throws SQLException {
		return getTime(findColumn(column));
	}

	public Timestamp getTimestamp(int column) throws SQLException {
		Timestamp v;
		try {
			if (rows != null) {
				Object r = fetchValue(column);
				// Values that are not Timestamp are converted remotely with Types.TIMESTAMP.
				if (r != null && !(r instanceof Timestamp)) {
					r = remote.getObject(r, Types.TIMESTAMP);
				}
				v = (Timestamp) r;
			} else {
				v = remote.getTimestamp(column);
			}
			return v;
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public Timestamp getTimestamp(String column) throws SQLException {
		return getTimestamp(findColumn(column));
	}

	public void close() throws SQLException {
		try {
			// Only the remote result set is closed; the cached block stays in memory.
			remote.close();
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public boolean wasNull() throws SQLException {
		// Only reads from the cache set lastValue. Before the first cursor move it is still null,
		// so this returns true.
		return lastValue == null;
	}

	public String getCursorName() throws SQLException {
		try {
			return remote.getCursorName();
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public SQLWarning getWarnings() throws SQLException {
		try {
			return remote.getWarnings();
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public void clearWarnings() throws SQLException {
		try {
			remote.clearWarnings();
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public synchronized boolean next() throws SQLException {
		// The same as relative(1); moveRows decides whether a new block is fetched.
		return moveRows(1);
	}

	public Date getDate(String columnName, Calendar cal) throws SQLException {
		return getDate(findColumn(columnName), cal);
	}

	public Date getDate(int column, Calendar cal) throws SQLException {
		Date v;
		try {
			if (rows != null) {
				Object r = fetchValue(column);
				if (r != null && !(r instanceof Date)) {
					r = remote.getObject(r, Types.DATE);
				}
				v = (Date) r;
			} else {
				// The calendar is used only on the remote path; a cached Date is returned as
				// stored.
				v = remote.getDate(column, cal);
			}
			return v;
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public Time getTime(String columnName, Calendar cal) throws SQLException {
		return getTime(findColumn(columnName), cal);
	}

	public Time getTime(int column, Calendar cal) throws SQLException {
		Time v;
		try {
			if (rows != null) {
				Object r = fetchValue(column);
				if (r != null && !(r instanceof Time)) {
					r = remote.getObject(r, Types.TIME);
				}
				v = (Time) r;
			} else {
				// The calendar is used only on the remote path; a cached Time is returned as
				// stored.
				v = remote.getTime(column, cal);
			}
			return v;
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public Timestamp getTimestamp(int column, Calendar cal) throws SQLException {
		Timestamp v;
		try {
			if (rows != null) {
				Object r = fetchValue(column);
				if (r != null && !(r instanceof Timestamp)) {
					r = remote.getObject(r, Types.TIMESTAMP);
				}
				v = (Timestamp) r;
			} else {
				// The calendar is used only on the remote path; a cached Timestamp is returned as
				// stored.
				v = remote.getTimestamp(column, cal);
			}
			return v;
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public Timestamp getTimestamp(String columnName, Calendar cal) throws SQLException {
		return getTimestamp(findColumn(columnName), cal);
	}

	public Reader getCharacterStream(int column) throws SQLException {
		Reader v;
		try {
			if (rows != null) {
				Object r = fetchValue(column);
				Object converted = r;
				// Values that are not char[] are converted remotely with Types.LONGVARCHAR and
				// expected back as a char array.
				if (r != null && !(r instanceof char[])) {
					converted = remote.getObject(r, Types.LONGVARCHAR);
				}
				v = r == null ? null : new CharArrayReader((char[]) converted);
			} else {
				// The remote side returns the whole text as a char array, which the reader then
				// serves locally.
				char r[] = remote.getCharacterStream(column);
				if (r == null) {
					v = null;
				} else {
					v = new CharArrayReader(r);
				}
			}
			return v;
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public Reader getCharacterStream(String column) throws SQLException {
		return getCharacterStream(findColumn(column));
	}

	// Method in interface java.sql.ResultSet
	public Array getArray(int column) throws SQLException {
		Array v;
		try {
			if (rows != null) {
				Object r = fetchValue(column);
				// No remote conversion is tried for arrays; any other cached type is rejected with
				// an SQLException naming its class.
				if (r == null || r instanceof Array) {
					v = (Array) r;
				} else {
					throw SQLState.SQLException("Failed to get a java.sql.Array object from " + r.getClass().getName() + ": " + r.toString(), 139264);
				}
			} else {
				v = remote.getArray(column);
			}
			return v;
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public Array getArray(String column) throws SQLException {
		return getArray(findColumn(column));
	}

	public Blob getBlob(int column) throws SQLException {
		Blob v;
		try {
			if (rows != null) {
				Object r = fetchValue(column);
				if (r != null && !(r instanceof Blob)) {
					// Values that are not Blob are converted remotely with Types.BLOB.
					r = remote.getObject(r, Types.BLOB);
				}
				v = (Blob) r;
			} else {
				v = remote.getBlob(column);
			}
			return v;
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public Blob getBlob(String column) throws SQLException {
		return getBlob(findColumn(column));
	}

	public Clob getClob(int column) throws SQLException {
		Clob v;
		try {
			if (rows != null) {
				Object r = fetchValue(column);
				if (r != null && !(r instanceof Clob)) {
					// Values that are not Clob are converted remotely with Types.CLOB.
					r = remote.getObject(r, Types.CLOB);
				}
				v = (Clob) r;
			} else {
				v = remote.getClob(column);
			}
			return v;
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public Clob getClob(String column) throws SQLException {
		return getClob(findColumn(column));
	}

	public Ref getRef(int column) throws SQLException {
		Ref v;
		try {
			if (rows != null) {
				Object r = fetchValue(column);
				// As with getArray, a Ref is never converted, and other cached types are rejected.
				if (r == null || r instanceof Ref) {
					v = (Ref) r;
				} else {
					throw SQLState.SQLException("Failed to get a java.sql.Ref value  from " + r.getClass().getName() + ": " + r.toString(), 139264);
				}
			} else {
				v = remote.getRef(column);
			}
			return v;
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public Ref getRef(String column) throws SQLException {
		return getRef(findColumn(column));
	}

	public Object getObject(int columnIndex, Map map) throws SQLException {
		Object v;
		try {
			// The type map is applied only on the remote path; cached values come back unchanged.
			if (rows != null) {
				v = fetchValue(columnIndex);
			} else {
				v = remote.getObject(columnIndex, map);
			}
			return v;
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public Object getObject(String column, Map map) throws SQLException {
		return getObject(findColumn(column), map);
	}

	// fetch size and fetch direction

	public void setFetchDirection(int direction) throws SQLException {
		try {
			// The direction is passed to the remote side only. Locally, forward moves still fetch
			// fetchSize rows and backward moves one row.
			remote.setFetchDirection(direction);
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public int getFetchDirection() throws SQLException {
		try {
			return remote.getFetchDirection();
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public void setFetchSize(int rows) throws SQLException {
		try {
			remote.setFetchSize(rows);
			// A zero or negative size still reaches the remote side but leaves the local block
			// size unchanged. A new size takes effect at the next block fetch.
			if (rows > 0) {
				fetchSize = rows;
				// Updatable result sets keep one-row blocks whatever size is asked for.
				if (getConcurrency() == ResultSet.CONCUR_UPDATABLE) {
					fetchSize = 1;
				}
			}
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public int getFetchSize() throws SQLException {
		try {
			// Returns the remote value, which can differ from the local block size, for example 0
			// remotely while blocks hold 10 rows locally.
			return remote.getFetchSize();
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	// Updates
	//----------------------------------

	public void insertRow() throws SQLException {
		try {
			// The remote insert runs first, then the cache is realigned with the client's current
			// row.
			remote.insertRow();
			reloadCurrentRow();
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public void deleteRow() throws SQLException {
		try {
			// The remote cursor is aligned before the delete. moveAbsolute afterwards re-reads the
			// same position, so the cache shows the state after the delete.
			reloadCurrentRow();
			remote.deleteRow();
			moveAbsolute(getRow());
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public void refreshRow() throws SQLException {
		try {
			// After the remote refresh, the row at the same position is read again so the cache
			// holds the fresh values.
			reloadCurrentRow();
			remote.refreshRow();
			moveAbsolute(getRow());
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public void updateRow() throws SQLException {
		try {
			// The row is re-read after the remote update so that later getters see the stored
			// values rather than the old cached ones.
			reloadCurrentRow();
			remote.updateRow();
			moveAbsolute(getRow());
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public void cancelRowUpdates() throws SQLException {
		try {
			// The remote side drops the pending changes first; the cache was not changed by the
			// update calls and only needs realigning.
			remote.cancelRowUpdates();
			reloadCurrentRow();
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public void moveToInsertRow() throws SQLException {
		try {
			// Alignment happens before leaving for the insert row, so the remote current row
			// matches getRow.
			reloadCurrentRow();
			remote.moveToInsertRow();
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public void moveToCurrentRow() throws SQLException {
		try {
			// The remote side returns to its current row first, then the cache is realigned with
			// it.
			remote.moveToCurrentRow();
			reloadCurrentRow();
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public Statement getStatement() throws SQLException {
		return statement;
	}

	public boolean isBeforeFirst() throws SQLException {
		try {
			// Position queries are answered by the remote cursor, so it is first moved to the
			// client's row. With a multi-row block, this costs an absolute call and shrinks the
			// cache to one row.
			reloadCurrentRow();
			return remote.isBeforeFirst();
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public boolean isAfterLast() throws SQLException {
		try {
			reloadCurrentRow();
			return remote.isAfterLast();
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public boolean isFirst() throws SQLException {
		try {
			reloadCurrentRow();
			return remote.isFirst();
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public boolean isLast() throws SQLException {
		try {
			reloadCurrentRow();
			return remote.isLast();
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public void beforeFirst() throws SQLException {
		// Position 0 takes the before-first branch of moveAbsolute, which caches nothing and sets
		// row to -1.
		moveAbsolute(0);
	}

	public void afterLast() throws SQLException {
		// Integer.MAX_VALUE is passed to absolute. When that reports no row, row is taken from the
		// remote getRow and the cache becomes empty.
		moveAbsolute(Integer.MAX_VALUE);
	}

	public boolean first() throws SQLException {
		// Caches only the first row; the next forward move fetches a block counted from it.
		return moveAbsolute(1);
	}

	public int getRow() throws SQLException {
		// Computed from the local counter, with no remote call.
		return row + 1;
	}

	public boolean last() throws SQLException {
		// Position -1 counts from the end, so on success row is read back from the remote cursor.
		return moveAbsolute(-1);
	}

	public boolean absolute(int row) throws SQLException {
		return moveAbsolute(row);
	}

	public boolean previous() throws SQLException {
		// Leaving the block backward fetches a single row; see moveRows.
		return moveRows(-1);
	}

	public boolean relative(int rows) throws SQLException {
		// Any offset goes through moveRows, and a jump outside the block fetches a new block.
		// Example: in a block of 10 at rowInBlock 8, relative(5) gives 13, r0 = 9 and getRows(4,
		// 10).
		return moveRows(rows);
	}

	// update methods
	// ------------------------------------------------

	public void updateAsciiStream(int column, InputStream ins, int length) throws SQLException {
		// The remote cursor is aligned before the stream is read, so the update applies to the row
		// the client is on.
		reloadCurrentRow();
		// Exactly length bytes are allocated, and reads repeat until the buffer is full or the
		// stream ends before it is sent to the remote side.
		byte b[] = new byte[length];
		try {
			// If the stream ends early, the remaining bytes stay zero and the full array of length
			// bytes is still sent. A negative length fails earlier, at allocation, with
			// NegativeArraySizeException.
			for (int off = 0, n; off < length && (n = ins.read(b, off, length - off)) >= 0; off += n);
		} catch (IOException e) {
			// Stream read failures get a different SQLException code from remote failures.
			throw SQLState.SQLException(e.toString(), 139264);
		}
		try {
			remote.updateAsciiStream(column, b);
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public void updateAsciiStream(String column, InputStream ins, int length) throws SQLException {
		updateAsciiStream(findColumn(column), ins, length);
	}

	public void updateBigDecimal(int column, BigDecimal v) throws SQLException {
		// Setters share this shape: realign the cursor, then send the value remotely. The cached
		// row keeps its old value until updateRow or refreshRow re-reads it.
		reloadCurrentRow();
		try {
			remote.updateBigDecimal(column, v);
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public void updateBigDecimal(String column, BigDecimal v) throws SQLException {
		updateBigDecimal(findColumn(column), v);
	}

	public void updateBinaryStream(int column, InputStream ins, int length) throws SQLException {
		reloadCurrentRow();
		// Buffered exactly as in updateAsciiStream: length bytes, zero-filled past the end of the
		// stream.
		byte b[] = new byte[length];
		try {
			for (int off = 0, n; off < length && (n = ins.read(b, off, length - off)) >= 0; off += n);
		} catch (IOException e) {
			throw SQLState.SQLException(e.toString(), 139264);
		}
		try {
			remote.updateBinaryStream(column, b);
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public void updateBinaryStream(String column, InputStream ins, int length) throws SQLException {
		updateBinaryStream(findColumn(column), ins, length);
	}

	public void updateBoolean(int column, boolean v) throws SQLException {
		reloadCurrentRow();
		try {
			remote.updateBoolean(column, v);
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public void updateBoolean(String column, boolean v) throws SQLException {
		updateBoolean(findColumn(column), v);
	}

	public void updateByte(int column, byte v) throws SQLException {
		reloadCurrentRow();
		try {
			remote.updateByte(column, v);
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public void updateByte(String column, byte v) throws SQLException {
		updateByte(findColumn(column), v);
	}

	public void updateBytes(int column, byte[] v) throws SQLException {
		reloadCurrentRow();
		try {
			remote.updateBytes(column, v);
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public void updateBytes(String column, byte[] v) throws SQLException {
		updateBytes(findColumn(column), v);
	}

	public void updateCharacterStream(int column, Reader ins, int length) throws SQLException {
		reloadCurrentRow();
		// Characters are buffered into an array of exactly length; positions past the end of the
		// reader stay zero.
		char b[] = new char[length];
		try {
			for (int off = 0, n; off < length && (n = ins.read(b, off, length - off)) >= 0; off += n);
		} catch (IOException e) {
			throw SQLState.SQLException(e.toString(), 139264);
		}
		try {
			remote.updateCharacterStream(column, b);
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public void updateCharacterStream(String column, Reader ins, int length) throws SQLException {
		updateCharacterStream(findColumn(column), ins, length);
	}

	public void updateDate(int column, Date v) throws SQLException {
		reloadCurrentRow();
		try {
			remote.updateDate(column, v);
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public void updateDate(String column, Date v) throws SQLException {
		updateDate(findColumn(column), v);
	}

	public void updateDouble(int column, double v) throws SQLException {
		reloadCurrentRow();
		try {
			remote.updateDouble(column, v);
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public void updateDouble(String column, double v) throws SQLException {
		updateDouble(findColumn(column), v);
	}

	public void updateFloat(int column, float v) throws SQLException {
		reloadCurrentRow();
		try {
			remote.updateFloat(column, v);
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public void updateFloat(String column, float v) throws SQLException {
		updateFloat(findColumn(column), v);
	}

	public void updateInt(int column, int v) throws SQLException {
		reloadCurrentRow();
		try {
			remote.updateInt(column, v);
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public void updateInt(String column, int v) throws SQLException {
		updateInt(findColumn(column), v);
	}

	public void updateLong(int column, long v) throws SQLException {
		reloadCurrentRow();
		try {
			remote.updateLong(column, v);
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public void updateLong(String column, long v) throws SQLException {
		updateLong(findColumn(column), v);
	}

	public void updateNull(int column) throws SQLException {
		// SQL NULL is set remotely for the column; the cached value is unchanged until the row is
		// re-read.
		reloadCurrentRow();
		try {
			remote.updateNull(column);
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public void updateNull(String column) throws SQLException {
		updateNull(findColumn(column));
	}

	public void updateObject(int column, Object v) throws SQLException {
		reloadCurrentRow();
		try {
			remote.updateObject(column, v);
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public void updateObject(int column, Object v, int scale) throws SQLException {
		reloadCurrentRow();
		try {
			// The scale travels with the value to the remote side unchanged.
			remote.updateObject(column, v, scale);
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public void updateObject(String column, Object v) throws SQLException {
		updateObject(findColumn(column), v);
	}

	public void updateObject(String column, Object v, int scale) throws SQLException {
		updateObject(findColumn(column), v, scale);
	}

	public void updateShort(int column, short v) throws SQLException {
		reloadCurrentRow();
		try {
			remote.updateShort(column, v);
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public void updateShort(String column, short v) throws SQLException {
		updateShort(findColumn(column), v);
	}

	public void updateString(int column, String v) throws SQLException {
		reloadCurrentRow();
		try {
			remote.updateString(column, v);
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public void updateString(String column, String v) throws SQLException {
		updateString(findColumn(column), v);
	}

	public void updateTime(int column, Time v) throws SQLException {
		reloadCurrentRow();
		try {
			remote.updateTime(column, v);
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public void updateTime(String column, Time v) throws SQLException {
		updateTime(findColumn(column), v);
	}

	public void updateTimestamp(int column, Timestamp v) throws SQLException {
		reloadCurrentRow();
		try {
			remote.updateTimestamp(column, v);
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public void updateTimestamp(String column, Timestamp v) throws SQLException {
		updateTimestamp(findColumn(column), v);
	}

	public int getConcurrency() throws SQLException {
		try {
			// Also called by the constructor and by setFetchSize to decide whether blocks shrink
			// to one row.
			return remote.getConcurrency();
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public int getType() throws SQLException {
		try {
			return remote.getType();
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public boolean rowUpdated() throws SQLException {
		try {
			// The remote row state is asked only after the remote cursor is moved to the client's
			// row.
			reloadCurrentRow();
			return remote.rowUpdated();
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public boolean rowInserted() throws SQLException {
		try {
			reloadCurrentRow();
			return remote.rowInserted();
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public boolean rowDeleted() throws SQLException {
		try {
			reloadCurrentRow();
			return remote.rowDeleted();
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	//----------------------------------

	// hands the object streams to the remote result set
	private void readRemoteObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		try {
			// Serialization of the remote part is handed to the remote object, and remote failures
			// become IOException to fit the stream API.
			remote.readObject(in);
		} catch (RemoteException e) {
			throw new IOException(e.toString());
		}
	}

	private void writeRemoteObject(ObjectOutputStream out) throws IOException {
		try {
			// Write side of the same hand-off; a RemoteException is rethrown as IOException with
			// its text.
			remote.writeObject(out);
		} catch (RemoteException e) {
			throw new IOException(e.toString());
		}
	}
	//----------------------------------

	public URL getURL(int column) throws SQLException {
		URL v;
		try {
			if (rows == null) {
				v = remote.getURL(column);
			} else {
				Object value = fetchValue(column);
				// A null or URL value is returned directly. Other values are turned into text with
				// Types.VARCHAR and parsed, and text that is not a valid URL raises a
				// value-transfer SQLException.
				if (value == null || value instanceof URL) {
					return (URL) value;
				}
				try {
					v = new URL((String) remote.getObject(value, Types.VARCHAR));
				} catch (MalformedURLException e) {
					throw SQLState.transferValueException(value, "a java.net.URL object");
				}

			}
			return v;
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public URL getURL(String column) throws SQLException {
		return getURL(findColumn(column));
	}

	public void updateRef(int column, Ref v) throws SQLException {
		reloadCurrentRow();
		try {
			remote.updateRef(column, v);
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public void updateRef(String column, Ref v) throws SQLException {
		updateRef(findColumn(column), v);
	}

	public void updateBlob(int column, Blob v) throws SQLException {
		reloadCurrentRow();
		try {
			remote.updateBlob(column, v);
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public void updateBlob(String column, Blob v) throws SQLException {
		updateBlob(findColumn(column), v);
	}

	public void updateClob(int column, Clob v) throws SQLException {
		reloadCurrentRow();
		try {
			remote.updateClob(column, v);
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public void updateClob(String column, Clob v) throws SQLException {
		updateClob(findColumn(column), v);
	}

	public void updateArray(int column, Array v) throws SQLException {
		reloadCurrentRow();
		try {
			remote.updateArray(column, v);
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public void updateArray(String column, Array v) throws SQLException {
		updateArray(findColumn(column), v);
	}

	public Object unwrap(Class aClass) throws SQLException {
		try {
			// Only this object can be unwrapped: the cast succeeds when this instance is of the
			// asked class, and otherwise the ClassCastException becomes an SQLException.
			return aClass.cast(this);
		} catch (ClassCastException cce) {
			throw SQLState.SQLException("Unable to unwrap to " + aClass.toString(), 217353);
		}
	}

	public boolean isWrapperFor(Class<?> c) throws SQLException {
		// A null class yields false rather than an exception.
		return ((c != null) && (c.isInstance(this)));
	}

	public RowId getRowId(int i) throws SQLException {
		// Row ids cannot be read; by-name calls still make the remote findColumn call before this
		// throws.
		throw SQLState.SQLException("ResultSet.getRowId(int columnIndex) isn't supported now.", 40960);
	}

	public RowId getRowId(String s) throws SQLException {
		return getRowId(findColumn(s));
	}

	public void updateRowId(int i, RowId rowIds) throws SQLException {
		// Row ids, NStrings, NClobs and SQLXML values are sent as plain objects through
		// updateObject.
		updateObject(i, rowIds);
	}

	public void updateRowId(String s, RowId rowIds) throws SQLException {
		updateRowId(findColumn(s), rowIds);
	}

	public int getHoldability() throws SQLException {
		try {
			return remote.getHoldability();
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public void updateNString(int i, String s) throws SQLException {
		updateObject(i, s);
	}

	public void updateNString(String s, String s1) throws SQLException {
		updateNString(findColumn(s), s1);
	}

	public void updateNClob(int i, NClob nClob) throws SQLException {
		updateObject(i, nClob);
	}

	public void updateNClob(String s, NClob nClob) throws SQLException {
		updateNClob(findColumn(s), nClob);
	}

	public NClob getNClob(int column) throws SQLException {
		NClob v;
		try {
			if (rows != null) {
				Object r = fetchValue(column);
				// Remote conversion with Types.NCLOB is requested only for values that are not a
				// Clob, and the result is cast to NClob.
				if (r != null && !(r instanceof Clob)) {
					r = remote.getObject(r, Types.NCLOB);
				}
				v = (NClob) r;
			} else {
				v = remote.getNClob(column);
			}
			return v;
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public NClob getNClob(String s) throws SQLException {
		return getNClob(findColumn(s));
	}

	public SQLXML getSQLXML(int i) throws SQLException {
		// SQLXML values cannot be read; only the update direction is forwarded.
		throw SQLState.SQLException("ResultSet.getSQLXML( columnIndex) isn't supported now.", 40960);
	}

	public SQLXML getSQLXML(String s) throws SQLException {
		return getSQLXML(findColumn(s));
	}

	public void updateSQLXML(int i, SQLXML sqlxml) throws SQLException {
		updateObject(i, sqlxml);
	}

	public void updateSQLXML(String s, SQLXML sqlxml) throws SQLException {
		updateSQLXML(findColumn(s), sqlxml);

	}

	public String getNString(int i) throws SQLException {
		// National strings are read exactly like ordinary strings.
		return getString(i);
	}

	public String getNString(String s) throws SQLException {
		return getNString(findColumn(s));
	}

	public Reader getNCharacterStream(int i) throws SQLException {
		return getCharacterStream(i);
	}

	public Reader getNCharacterStream(String s) throws SQLException {
		return getCharacterStream(findColumn(s));
	}

	public void updateNCharacterStream(int i, Reader in, long length) throws SQLException {
		// The long length is narrowed to int, so lengths above Integer.MAX_VALUE wrap.
		updateCharacterStream(i, in, (int) length);
	}

	public void updateNCharacterStream(String s, Reader in, long length) throws SQLException {
		updateCharacterStream(findColumn(s), in, length);
	}

	public void updateAsciiStream(int i, InputStream in, long length) throws SQLException {
		updateAsciiStream(i, in, (int) length);
	}

	public void updateBinaryStream(int i, InputStream in, long length) throws SQLException {
		updateBinaryStream(i, in, (int) length);
	}

	public void updateCharacterStream(int i, Reader in, long length) throws SQLException {
		updateCharacterStream(i, in, (int) length);
	}

	public void updateAsciiStream(String s, InputStream in, long length) throws SQLException {
		updateAsciiStream(findColumn(s), in, length);

	}

	public void updateBinaryStream(String s, InputStream in, long length) throws SQLException {
		updateBinaryStream(findColumn(s), in, length);
	}

	public void updateCharacterStream(String s, Reader reader, long length) throws SQLException {
		updateCharacterStream(findColumn(s), reader, length);
	}

	public void updateBlob(int index, InputStream in, long length) throws SQLException
	{
		// A blob from a stream is sent through the binary stream path with the narrowed length.
		updateBinaryStream(index, in, (int) length);
	}

	public void updateBlob(String s, InputStream in, long length) throws SQLException
	{
		updateBlob(findColumn(s), in, length);
	}

	public void updateClob(int index, Reader in, long length) throws SQLException {
		// A clob from a reader is sent through the character stream path with the narrowed length.
		updateCharacterStream(index, in, (int) length);

	}

	public void updateClob(String s, Reader in, long length) throws SQLException{
		updateClob(findColumn(s), in, length);
	}

	public void updateNClob(int index, Reader in, long length) throws SQLException {
		updateClob(index, in, length);
	}

	public void updateNClob(String s, Reader in, long length) throws SQLException {
		updateNClob(findColumn(s), in, length);
	}

	public void updateNCharacterStream(int index, Reader x) throws SQLException {
		// The no-length form reads the whole reader first; see updateCharacterStream(int, Reader).
		updateCharacterStream(index, x);
	}

	public void updateNCharacterStream(String s, Reader x) throws SQLException {
		updateNCharacterStream(findColumn(s), x);

	}

	public void updateAsciiStream(int index, InputStream x) throws SQLException {
		// A null stream is stored as a null object; otherwise the data goes through the binary
		// stream path without a length.
		if (x == null) {
			updateObject(index, null);
		} else {
			updateBinaryStream(index, x);
		}
	}

	public void updateBinaryStream(int index, InputStream in) throws SQLException {
		// Without a length, the whole stream is read first.
		byte[] b = com.valsalia.global.SqlValueConverter.toBytes(in, null);
		// Passing b.length makes the length-taking overload send the whole array with no zero
		// padding, and that overload also aligns the cursor.
		updateBinaryStream(index, new ByteArrayInputStream(b), b.length);
	}

	public void updateCharacterStream(int index, Reader in) throws SQLException {
		// Without a length, the whole reader is read first.
		char[] c = com.valsalia.sql.common.AbstractResultSet.readChars(in, -1L);
		// The char array is wrapped again and passed with its own length, so the buffered overload
		// copies it exactly and realigns the cursor.
		updateCharacterStream(index, new CharArrayReader(c), c.length);
	}

	public void updateAsciiStream(String s, InputStream x) throws SQLException {
		updateAsciiStream(findColumn(s), x);
	}

	public void updateBinaryStream(String s, InputStream in) throws SQLException {
		updateBinaryStream(findColumn(s), in);
	}

	public void updateCharacterStream(String s, Reader in) throws SQLException {
		updateCharacterStream(findColumn(s), in);
	}

	public void updateBlob(int index, InputStream in) throws SQLException {
		// Blob streams without a length are read whole, as in updateBinaryStream.
		updateBinaryStream(index, in);
	}

	public void updateBlob(String s, InputStream in) throws SQLException {
		updateBlob(findColumn(s), in);
	}

	public void updateClob(int index, Reader in) throws SQLException {
		// Clob readers without a length are read whole, as in updateCharacterStream.
		updateCharacterStream(index, in);
	}

	public void updateClob(String s, Reader reader) throws SQLException {
		updateClob(findColumn(s), reader);
	}

	public void updateNClob(int index, Reader in) throws SQLException {
		updateClob(index, in);
	}

	public void updateNClob(String s, Reader reader) throws SQLException {
		updateNClob(findColumn(s), reader);
	}

	public boolean isClosed() throws SQLException {
		try {
			// The result comes from the remote side; close does not change any local state.
			return remote.isClosed();
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	/**
	 * Reads the value through the getter of the asked type; a null value stays null.
	 */
	public <T> T getObject(int column, Class<T> type) throws SQLException {
		if (type == null)
			throw SQLState.SQLException("ResultSet.getObject(int columnIndex, Class type) needs a type.", 139299);
		// The raw value is read once to check for null or a direct match; otherwise the typed
		// getter reads it again and converts it. Example: a cached Integer 5 asked for as String
		// goes to getString, which converts it remotely with Types.VARCHAR.
		Object value = getObject(column);
		// Null returns null even for wrapper types such as Integer, so the zero defaults of the
		// primitive getters never apply here.
		if (value == null || type.isInstance(value))
			return type.cast(value);
		Object result;
		// The requested type must equal one of the listed classes exactly; any other class falls
		// through to the value-transfer error at the end.
		if (type == String.class)
			result = getString(column);
		else if (type == Integer.class)
			result = Integer.valueOf(getInt(column));
		else if (type == Long.class)
			result = Long.valueOf(getLong(column));
		else if (type == Short.class)
			result = Short.valueOf(getShort(column));
		else if (type == Byte.class)
			result = Byte.valueOf(getByte(column));
		else if (type == Boolean.class)
			result = Boolean.valueOf(getBoolean(column));
		else if (type == Double.class)
			result = Double.valueOf(getDouble(column));
		else if (type == Float.class)
			result = Float.valueOf(getFloat(column));
		else if (type == BigDecimal.class)
			result = getBigDecimal(column);
		else if (type == byte[].class)
			result = getBytes(column);
		else if (type == Date.class)
			result = getDate(column);
		else if (type == Time.class)
			result = getTime(column);
		else if (type == Timestamp.class)
			result = getTimestamp(column);
		else if (type == Blob.class)
			result = getBlob(column);
		else if (type == NClob.class)
			result = getNClob(column);
		else if (type == Clob.class)
			result = getClob(column);
		else if (type == URL.class)
			result = getURL(column);
		else
			throw SQLState.transferValueException(value, "a " + type.getName() + " object");
		// cast checks the getter's result against the requested type before returning it.
		return type.cast(result);
	}

	public <T> T getObject(String column, Class<T> type) throws SQLException {
		return getObject(findColumn(column), type);
	}

}
