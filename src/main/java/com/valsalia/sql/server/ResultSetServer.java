/*
 * Exports one JDBC ResultSet of the embedded connection over RMI. Most methods forward to the same
 * call on the wrapped result set. The rest reshape values that cannot cross the wire as they are:
 * blobs, clobs and nclobs become serial copies, streams are drained into arrays on the way out and
 * rebuilt from arrays on the way in, and metadata is exported as its own ResultSetMetaDataServer.
 * getRows and getCurrentRow let a client fetch blocks of rows in one round trip; they rely on the
 * column count read once at construction and leave the cursor on the last row they read. The
 * charSet given at construction is used only when converting values the client has cached.
 */
package com.valsalia.sql.server;

import com.valsalia.global.SQLState;
import com.valsalia.global.SqlValueConverter;
import com.valsalia.sql.remote.RemoteResultSet2;
import com.valsalia.sql.remote.RemoteResultSetMetaData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;

/**
 * The remote object behind a client's result set (CachedResultSet): every call runs on a result
 * set of the embedded connection. Values leave as they are, except that blobs and clobs are
 * copied into serializable ones.
 */
public class ResultSetServer extends UnicastRemoteObject implements RemoteResultSet2 {

	private static final long serialVersionUID = 1L;

	/**
	 * The driver's result set; all cursor movement and reads happen on it, so the position the
	 * client works with is this set's position.
	 */
	private ResultSet resultSet;

	/**
	 * The encoding values are converted with.
	 */
	private String charSet;

	/**
	 * Read once in the constructor and used to size every row that getCurrentRow builds.
	 */
	private int columnCount;

	public ResultSetServer(ResultSet resultSet, String charSet) throws RemoteException, SQLException {
		super();
		this.resultSet = resultSet;
		this.charSet = charSet;
		// Fetching the driver's metadata here is why the constructor also declares SQLException.
		this.columnCount = resultSet.getMetaData().getColumnCount();
	}

	/**
	 * A value that can be sent to the client: a blob or clob becomes a copy of its content.
	 */
	static Object serializable(Object value) throws SQLException {
		// SerialBlob and SerialClob read the whole content into memory when constructed, so the
		// client gets a detached copy that does not depend on the driver's object. Null and every
		// other value fall through unchanged; an NClob reaching this overload is a Clob and so
		// becomes a plain SerialClob.
		if (value instanceof Blob)
			return new SerialBlob((Blob) value);
		if (value instanceof Clob)
			return new SerialClob((Clob) value);
		return value;
	}

	/**
	 * An nclob that can be sent to the client: a copy of its content that is an NClob too.
	 */
	static NClob serializable(NClob value) throws SQLException {
		// Null is returned as null rather than handed to the copying constructor; the copy keeps
		// the NClob type that the remote getNClob signature promises.
		return (value == null) ? null : new SerialNClob(value);
	}

	/**
	 * NClob adds no methods to Clob, so inheriting SerialClob's copy of the characters is enough
	 * to satisfy both interfaces.
	 */
	private static final class SerialNClob extends SerialClob implements NClob {
		private static final long serialVersionUID = 1L;

		SerialNClob(NClob value) throws SQLException {
			super(value);
		}
	}

	/**
	 * A null stream, which JDBC returns for an SQL NULL, gives null instead of an empty array, so
	 * the client can tell the two apart. Reading goes on in 1024-byte chunks until read reports
	 * end of stream with -1. An IOException is rethrown as an SQLException so that it fits the
	 * exceptions the remote interface declares.
	 */
	private static byte[] readBytes(InputStream in) throws SQLException {
		if (in == null)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
		byte[] buffer = new byte[1024];
		try {
			int n;
			while ((n = in.read(buffer)) >= 0)
				out.write(buffer, 0, n);
		} catch (IOException e) {
			throw SQLState.SQLException(e.toString(), 0x60000);
		}
		return out.toByteArray();
	}

	public String getString(int columnIndex) throws RemoteException, SQLException {
		return resultSet.getString(columnIndex);
	}

	public boolean getBoolean(int columnIndex) throws RemoteException, SQLException {
		return resultSet.getBoolean(columnIndex);
	}

	public byte getByte(int columnIndex) throws RemoteException, SQLException {
		return resultSet.getByte(columnIndex);
	}

	public short getShort(int columnIndex) throws RemoteException, SQLException {
		return resultSet.getShort(columnIndex);
	}

	public int getInt(int columnIndex) throws RemoteException, SQLException {
		return resultSet.getInt(columnIndex);
	}

	public long getLong(int columnIndex) throws RemoteException, SQLException {
		return resultSet.getLong(columnIndex);
	}

	public float getFloat(int columnIndex) throws RemoteException, SQLException {
		return resultSet.getFloat(columnIndex);
	}

	public double getDouble(int columnIndex) throws RemoteException, SQLException {
		return resultSet.getDouble(columnIndex);
	}

	public byte[] getBytes(int columnIndex) throws RemoteException, SQLException {
		return resultSet.getBytes(columnIndex);
	}

	public Date getDate(int columnIndex) throws RemoteException, SQLException {
		return resultSet.getDate(columnIndex);
	}

	public Time getTime(int columnIndex) throws RemoteException, SQLException {
		return resultSet.getTime(columnIndex);
	}

	public Timestamp getTimestamp(int columnIndex) throws RemoteException, SQLException {
		return resultSet.getTimestamp(columnIndex);
	}

	/**
	 * The whole stream, read into one array.
	 */
	public byte[] getAsciiStream(int columnIndex) throws RemoteException, SQLException {
		// Ascii content is carried as raw bytes; no character set is applied in this call.
		return readBytes(resultSet.getAsciiStream(columnIndex));
	}

	public byte[] getBinaryStream(int columnIndex) throws RemoteException, SQLException {
		return readBytes(resultSet.getBinaryStream(columnIndex));
	}

	public String getCursorName() throws RemoteException, SQLException {
		return resultSet.getCursorName();
	}

	public RemoteResultSetMetaData getMetaData() throws RemoteException, SQLException {
		// Each call exports a fresh metadata server instead of reusing one, so repeated calls give
		// the client distinct stubs.
		return new ResultSetMetaDataServer(resultSet.getMetaData());
	}

	public Object getObject(int columnIndex) throws RemoteException, SQLException {
		// Goes through serializable so that a blob or clob column arrives as a detached copy.
		return serializable(resultSet.getObject(columnIndex));
	}

	/**
	 * Converts a value that the client has cached into the Java object of an SQL type (a
	 * java.sql.Types code), as the getter of that type would return it.
	 */
	public Object getObject(Object value, int sqlType) throws RemoteException, SQLException {
		// No cursor is involved: the conversion works only on the value and type code the client
		// sends, with this connection's charSet for conversions that need one. The result is then
		// copied like any getObject value.
		return serializable(SqlValueConverter.convertToJavaObject(value, sqlType, charSet));
	}

	/**
	 * The whole stream, read into one array.
	 */
	public char[] getCharacterStream(int columnIndex) throws RemoteException, SQLException {
		// Drains the reader the way readBytes drains a stream, in 1024-char chunks; a null reader
		// for an SQL NULL gives null.
		Reader reader = resultSet.getCharacterStream(columnIndex);
		if (reader == null)
			return null;
		CharArrayWriter out = new CharArrayWriter(1024);
		char[] buffer = new char[1024];
		try {
			int n;
			while ((n = reader.read(buffer)) >= 0)
				out.write(buffer, 0, n);
		} catch (IOException e) {
			throw SQLState.SQLException(e.toString(), 0x60000);
		}
		return out.toCharArray();
	}

	public BigDecimal getBigDecimal(int columnIndex) throws RemoteException, SQLException {
		return resultSet.getBigDecimal(columnIndex);
	}

	public BigDecimal getBigDecimal(int columnIndex, int scale) throws RemoteException, SQLException {
		return resultSet.getBigDecimal(columnIndex, scale);
	}

	public boolean isBeforeFirst() throws RemoteException, SQLException {
		return resultSet.isBeforeFirst();
	}

	public boolean isAfterLast() throws RemoteException, SQLException {
		return resultSet.isAfterLast();
	}

	public boolean isFirst() throws RemoteException, SQLException {
		return resultSet.isFirst();
	}

	public boolean isLast() throws RemoteException, SQLException {
		return resultSet.isLast();
	}

	public void beforeFirst() throws RemoteException, SQLException {
		resultSet.beforeFirst();
	}

	public void afterLast() throws RemoteException, SQLException {
		resultSet.afterLast();
	}

	public boolean first() throws RemoteException, SQLException {
		return resultSet.first();
	}

	public boolean last() throws RemoteException, SQLException {
		return resultSet.last();
	}

	public int getRow() throws RemoteException, SQLException {
		return resultSet.getRow();
	}

	public int findColumn(String columnName) throws RemoteException, SQLException {
		return resultSet.findColumn(columnName);
	}

	/**
	 * The values of the current row, one per column.
	 */
	public Object[] getCurrentRow() throws RemoteException, SQLException {
		// JDBC columns start at 1, so array slot i holds column i + 1; a row of a three-column set
		// becomes an array of length 3, each value passed through serializable.
		Object[] row = new Object[columnCount];
		for (int i = 0; i < columnCount; i++)
			row[i] = serializable(resultSet.getObject(i + 1));
		return row;
	}

	/**
	 * Moves the cursor by move rows and reads up to count rows from there on (see
	 * CachedResultSet.moveRows). The cursor stays on the last row read, so that the client's next
	 * move counts from it; a move that leaves the rows gives no row.
	 */
	public Object[][] getRows(int move, int count) throws RemoteException, SQLException {
		// Single steps use next and previous; any other distance, including 0, which keeps the
		// current row, goes through relative. onRow tells whether the cursor now sits on a row.
		boolean onRow;
		if (move == 1)
			onRow = resultSet.next();
		else if (move == -1)
			onRow = resultSet.previous();
		else
			onRow = resultSet.relative(move);
		// The array is sized for a full block and trimmed later. The first row is stored before
		// count is compared, so count must be at least 1 whenever the move lands on a row.
		Object[][] rows = new Object[onRow ? count : 0][];
		int n = 0;
		while (onRow) {
			rows[n++] = getCurrentRow();
			// Stopping here, before another next, leaves the cursor on the row just read. Example:
			// move 1 and count 3 with five rows left reads three rows, and the cursor stays on the
			// third, so the client's next move of 1 reaches the fourth.
			if (n == count)
				break;
			onRow = resultSet.next();
			// When next runs past the end, a scrollable set steps back so the cursor rests on the
			// last row instead of after it, and the client's relative moves keep counting from
			// that row. A forward-only set cannot step back and stays after the last row. Example:
			// count 5 with two rows left reads both, next fails, previous returns to the second,
			// and the loop ends because onRow is false.
			if (!onRow && resultSet.getType() != ResultSet.TYPE_FORWARD_ONLY)
				resultSet.previous();
		}
		// Shrinks the array to the rows actually read (2 of 5 in the example above), so the array
		// length tells the client how many rows came back.
		if (n < rows.length) {
			Object[][] read = new Object[n][];
			System.arraycopy(rows, 0, read, 0, n);
			rows = read;
		}
		return rows;
	}

	public Object getObject(int columnIndex, Map map) throws RemoteException, SQLException {
		// The type map is passed on as the client sent it; the result is copied like getObject's.
		return serializable(resultSet.getObject(columnIndex, map));
	}

	public Ref getRef(int i) throws RemoteException, SQLException {
		return resultSet.getRef(i);
	}

	public Blob getBlob(int columnIndex) throws RemoteException, SQLException {
		// The cast holds because serializable turns a Blob into a SerialBlob, which is itself a
		// Blob, and returns null unchanged.
		return (Blob) serializable(resultSet.getBlob(columnIndex));
	}

	public Clob getClob(int columnIndex) throws RemoteException, SQLException {
		return (Clob) serializable(resultSet.getClob(columnIndex));
	}

	public Date getDate(int columnIndex, Calendar cal) throws RemoteException, SQLException {
		return resultSet.getDate(columnIndex, cal);
	}

	public Time getTime(int columnIndex, Calendar cal) throws RemoteException, SQLException {
		return resultSet.getTime(columnIndex, cal);
	}

	public Timestamp getTimestamp(int columnIndex, Calendar cal) throws RemoteException, SQLException {
		return resultSet.getTimestamp(columnIndex, cal);
	}

	public Array getArray(int i) throws RemoteException, SQLException {
		return resultSet.getArray(i);
	}

	public URL getURL(int columnIndex) throws RemoteException, SQLException {
		return resultSet.getURL(columnIndex);
	}

	public NClob getNClob(int arg0) throws RemoteException, SQLException {
		// The static type NClob selects the NClob overload of serializable, so the client gets a
		// copy that is still an NClob.
		return serializable(resultSet.getNClob(arg0));
	}

	public SQLWarning getWarnings() throws RemoteException, SQLException {
		return resultSet.getWarnings();
	}

	public int getConcurrency() throws RemoteException, SQLException {
		return resultSet.getConcurrency();
	}

	public int getType() throws RemoteException, SQLException {
		return resultSet.getType();
	}

	public int getHoldability() throws RemoteException, SQLException {
		return resultSet.getHoldability();
	}

	public boolean rowDeleted() throws RemoteException, SQLException {
		return resultSet.rowDeleted();
	}

	public boolean rowInserted() throws RemoteException, SQLException {
		return resultSet.rowInserted();
	}

	public boolean rowUpdated() throws RemoteException, SQLException {
		return resultSet.rowUpdated();
	}

	public int getFetchDirection() throws RemoteException, SQLException {
		return resultSet.getFetchDirection();
	}

	public int getFetchSize() throws RemoteException, SQLException {
		return resultSet.getFetchSize();
	}

	public boolean next() throws RemoteException, SQLException {
		return resultSet.next();
	}

	public boolean previous() throws RemoteException, SQLException {
		return resultSet.previous();
	}

	public boolean relative(int row) throws RemoteException, SQLException {
		return resultSet.relative(row);
	}

	public boolean absolute(int row) throws RemoteException, SQLException {
		return resultSet.absolute(row);
	}

	public boolean isClosed() throws RemoteException, SQLException {
		return resultSet.isClosed();
	}

	public boolean wasNull() throws RemoteException, SQLException {
		return resultSet.wasNull();
	}

	public void close() throws RemoteException, SQLException {
		resultSet.close();
	}

	public void clearWarnings() throws RemoteException, SQLException {
		resultSet.clearWarnings();
	}

	/**
	 * A result set of the server is no value that a stream could carry: only its remote
	 * reference travels.
	 */
	public void writeObject(ObjectOutputStream out) throws RemoteException, IOException {
		throw new NotSerializableException(getClass().getName());
	}

	public void readObject(ObjectInputStream in) throws RemoteException, IOException, ClassNotFoundException {
		throw new NotSerializableException(getClass().getName());
	}

	public void setFetchSize(int fetchSize) throws RemoteException, SQLException {
		resultSet.setFetchSize(fetchSize);
	}

	public void setFetchDirection(int dir) throws RemoteException, SQLException {
		resultSet.setFetchDirection(dir);
	}

	public void updateNull(int columnIndex) throws RemoteException, SQLException {
		resultSet.updateNull(columnIndex);
	}

	public void updateBoolean(int columnIndex, boolean x) throws RemoteException, SQLException {
		resultSet.updateBoolean(columnIndex, x);
	}

	public void updateByte(int columnIndex, byte x) throws RemoteException, SQLException {
		resultSet.updateByte(columnIndex, x);
	}

	public void updateShort(int columnIndex, short x) throws RemoteException, SQLException {
		resultSet.updateShort(columnIndex, x);
	}

	public void updateInt(int columnIndex, int x) throws RemoteException, SQLException {
		resultSet.updateInt(columnIndex, x);
	}

	public void updateLong(int columnIndex, long x) throws RemoteException, SQLException {
		resultSet.updateLong(columnIndex, x);
	}

	public void updateFloat(int columnIndex, float x) throws RemoteException, SQLException {
		resultSet.updateFloat(columnIndex, x);
	}

	public void updateDouble(int columnIndex, double x) throws RemoteException, SQLException {
		resultSet.updateDouble(columnIndex, x);
	}

	public void updateBigDecimal(int columnIndex, BigDecimal x) throws RemoteException, SQLException {
		resultSet.updateBigDecimal(columnIndex, x);
	}

	public void updateString(int columnIndex, String x) throws RemoteException, SQLException {
		resultSet.updateString(columnIndex, x);
	}

	public void updateBytes(int columnIndex, byte[] x) throws RemoteException, SQLException {
		resultSet.updateBytes(columnIndex, x);
	}

	public void updateDate(int columnIndex, java.sql.Date x) throws RemoteException, SQLException {
		resultSet.updateDate(columnIndex, x);
	}

	public void updateTime(int columnIndex, java.sql.Time x) throws RemoteException, SQLException {
		resultSet.updateTime(columnIndex, x);
	}

	public void updateTimestamp(int columnIndex, java.sql.Timestamp x) throws RemoteException, SQLException {
		resultSet.updateTimestamp(columnIndex, x);
	}

	public void updateAsciiStream(int columnIndex, byte[] x) throws RemoteException, SQLException {
		// The client sends the whole content as one array, so it is wrapped in a stream and the
		// array's length is given as the stream length.
		resultSet.updateAsciiStream(columnIndex, new ByteArrayInputStream(x), x.length);
	}

	public void updateBinaryStream(int columnIndex, byte[] x) throws RemoteException, SQLException {
		resultSet.updateBinaryStream(columnIndex, new ByteArrayInputStream(x), x.length);
	}

	public void updateCharacterStream(int columnIndex, char[] x) throws RemoteException, SQLException {
		// Works like the byte variants, with the length counted in characters.
		resultSet.updateCharacterStream(columnIndex, new CharArrayReader(x), x.length);
	}

	public void updateObject(int columnIndex, Object x) throws RemoteException, SQLException {
		resultSet.updateObject(columnIndex, x);
	}

	public void updateObject(int columnIndex, Object x, int scale) throws RemoteException, SQLException {
		resultSet.updateObject(columnIndex, x, scale);
	}

	public void insertRow() throws RemoteException, SQLException {
		// The insert row belongs to the server's result set, so moveToInsertRow and the update
		// calls must have gone through this same object first.
		resultSet.insertRow();
	}

	public void updateRow() throws RemoteException, SQLException {
		resultSet.updateRow();
	}

	public void deleteRow() throws RemoteException, SQLException {
		resultSet.deleteRow();
	}

	public void refreshRow() throws RemoteException, SQLException {
		resultSet.refreshRow();
	}

	public void cancelRowUpdates() throws RemoteException, SQLException {
		resultSet.cancelRowUpdates();
	}

	public void moveToInsertRow() throws RemoteException, SQLException {
		resultSet.moveToInsertRow();
	}

	public void moveToCurrentRow() throws RemoteException, SQLException {
		resultSet.moveToCurrentRow();
	}

	public void updateArray(int columnIndex, Array x) throws RemoteException, SQLException {
		resultSet.updateArray(columnIndex, x);
	}

	public void updateClob(int columnIndex, Clob clob) throws RemoteException, SQLException {
		resultSet.updateClob(columnIndex, clob);
	}

	public void updateBlob(int columnIndex, Blob blob) throws RemoteException, SQLException {
		resultSet.updateBlob(columnIndex, blob);
	}

	public void updateRef(int columnIndex, Ref ref) throws RemoteException, SQLException {
		resultSet.updateRef(columnIndex, ref);
	}

}
