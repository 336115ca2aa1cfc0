/*
 * Declares the RMI-callable view of a result set held on the server: cursor movement and position
 * tests, column getters, row updates and LOB access. Each of these is a remote invocation that can
 * fail with RemoteException as well as SQLException. The methods follow java.sql.ResultSet by
 * name. Stream-valued columns travel as whole byte[] or char[] arrays, and metadata comes back as
 * RemoteResultSetMetaData. Arguments and results that are not themselves remote objects are passed
 * by serialization, so each side works on its own copy.
 */
package com.valsalia.sql.remote;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Extending java.rmi.Remote is what lets an RMI stub implement this interface, and it is why every
 * method declares RemoteException.
 */
public interface RemoteResultSet2
    extends Remote
{

    // The following commands are executed by the remote server.
    public String getString(int columnIndex)throws RemoteException, SQLException;
    /**
     * Primitive getters cannot return null, and wasNull is its own remote call, so telling SQL
     * NULL apart from zero or false costs a second round trip.
     */
    public boolean getBoolean(int columnIndex)throws RemoteException, SQLException;
    public byte getByte(int columnIndex)throws RemoteException, SQLException;
    public short getShort(int columnIndex)throws RemoteException, SQLException;
    public int getInt(int columnIndex)throws RemoteException, SQLException;
    public long getLong(int columnIndex)throws RemoteException, SQLException;
    public float getFloat(int columnIndex)throws RemoteException, SQLException;
    public double getDouble(int columnIndex)throws RemoteException, SQLException;
    /**
     * The column value is returned as a complete array in one reply.
     */
    public byte[] getBytes(int columnIndex)throws RemoteException, SQLException;
    public Date getDate(int columnIndex)throws RemoteException, SQLException;
    public Time getTime(int columnIndex)throws RemoteException, SQLException;
    public Timestamp getTimestamp(int columnIndex)throws RemoteException, SQLException;
    /**
     * The ASCII and binary stream getters return the full content as byte[] instead of an
     * InputStream, so the whole value is held in memory on the client.
     */
    public byte[] getAsciiStream(int columnIndex)throws RemoteException, SQLException;
    public byte[] getBinaryStream(int columnIndex)throws RemoteException, SQLException;

    public String getCursorName()throws RemoteException, SQLException;
    public RemoteResultSetMetaData getMetaData()throws RemoteException, SQLException;
    public Object getObject(int columnIndex)throws RemoteException, SQLException;
    public Object getObject(Object object, int columnIndex)throws RemoteException, SQLException;

    /**
     * Character content arrives as one char[] rather than a Reader.
     */
    public char[] getCharacterStream(int columnIndex)throws RemoteException, SQLException;
    public BigDecimal getBigDecimal(int columnIndex)throws RemoteException, SQLException;
    /**
     * This scale overload matches the deprecated ResultSet.getBigDecimal(int, int).
     */
    public BigDecimal getBigDecimal(int columnIndex, int scale)throws RemoteException, SQLException;

    /**
     * Each position test or cursor move from here on is a separate round trip, so stepping row by
     * row with next() and per-column getters pays one call per step.
     */
    public boolean isBeforeFirst()throws RemoteException, SQLException;
    public boolean isAfterLast()throws RemoteException, SQLException;
    public boolean isFirst()throws RemoteException, SQLException;
    public boolean isLast()throws RemoteException, SQLException;
    public void beforeFirst()throws RemoteException, SQLException;
    public void afterLast()throws RemoteException, SQLException;
    public boolean first()throws RemoteException, SQLException;
    public boolean last()throws RemoteException, SQLException;

    public int getRow()throws RemoteException, SQLException;
	public int findColumn(String columnName)throws RemoteException, SQLException;
	public Object[] getCurrentRow ()throws RemoteException, SQLException;		// fetches a whole row in one remote call
	/**
	 * The row count comes first and the offset second; both are int, so swapping them still
	 * compiles.
	 */
	public Object[][] getRows (int length, int offset)throws RemoteException, SQLException;		// fetches several rows in one remote call
	/**
	 * The map is serialized to the server, so its values must be Serializable for the call to
	 * succeed.
	 */
	public Object getObject(int columnIndex, Map map)throws RemoteException, SQLException;


	/**
	 * LOB, Ref, Array and URL results that are not remote objects arrive as serialized copies, so
	 * changing them on the client does not touch the server-side row.
	 */
	public Ref getRef(int i)throws RemoteException, SQLException;
	public Blob getBlob (int columnIndex)throws RemoteException, SQLException;
	public Clob getClob (int columnIndex)throws RemoteException, SQLException;
	/**
	 * The Calendar is sent by serialization, so the server converts with its own copy and any
	 * change it makes is not seen by the caller.
	 */
	public Date getDate(int columnIndex, Calendar cal)throws RemoteException, SQLException;
	public Time getTime(int columnIndex, Calendar cal)throws RemoteException, SQLException;
	public Timestamp getTimestamp(int columnIndex, Calendar cal)throws RemoteException, SQLException;
	public Array getArray(int i)throws RemoteException, SQLException;
	public URL getURL(int columnIndex)throws RemoteException, SQLException;
	public NClob getNClob(int arg0)throws RemoteException, SQLException;

    /**
     * The returned warning chain is a copy taken at the time of the call; warnings raised later
     * need another getWarnings.
     */
    public SQLWarning getWarnings()throws RemoteException, SQLException;
	public int getConcurrency()throws RemoteException, SQLException;
	public int getType()throws RemoteException, SQLException;

	public int getHoldability()throws RemoteException, SQLException;
    public boolean rowDeleted()throws RemoteException, SQLException;
    public boolean rowInserted()throws RemoteException, SQLException;
    public boolean rowUpdated()throws RemoteException, SQLException;

	/**
	 * Fetch direction and size are read from the server-side result set, not cached on the client.
	 */
	public int getFetchDirection() throws RemoteException, SQLException;
	public int getFetchSize()throws RemoteException, SQLException;
    /**
     * As in ResultSet, the boolean result of these moves tells whether the cursor ended on a row.
     */
    public boolean next()throws RemoteException, SQLException;
    public boolean previous()throws RemoteException, SQLException;
    public boolean relative(int row)throws RemoteException, SQLException;
    public boolean absolute(int row)throws RemoteException, SQLException;

    public boolean isClosed()throws RemoteException, SQLException;
    public boolean wasNull()throws RemoteException, SQLException;

    public void close()throws RemoteException, SQLException;

    public void clearWarnings()throws RemoteException, SQLException;
    public void writeObject(ObjectOutputStream outOStream)throws RemoteException, IOException;
    public void readObject(ObjectInputStream objectInputStream)throws RemoteException, IOException, ClassNotFoundException;
    public void setFetchSize(int fetchSize)throws RemoteException, SQLException;
    public void setFetchDirection(int dir)throws RemoteException, SQLException;
    /**
     * As in ResultSet, these update the current row or the insert row on the server; nothing is
     * written until updateRow or insertRow.
     */
    public void updateNull(int columnIndex)throws RemoteException, SQLException;
    public void updateBoolean(int columnIndex, boolean x)throws RemoteException, SQLException;
    public void updateByte(int columnIndex, byte x)throws RemoteException, SQLException;
    public void updateShort(int columnIndex, short x)throws RemoteException, SQLException;
    public void updateInt(int columnIndex, int x)throws RemoteException, SQLException;
    public void updateLong(int columnIndex, long x)throws RemoteException, SQLException;
    public void updateFloat(int columnIndex, float x)throws RemoteException, SQLException;
    public void updateDouble(int columnIndex, double x)throws RemoteException, SQLException;
    public void updateBigDecimal(int columnIndex, BigDecimal x)throws RemoteException, SQLException;
    public void updateString(int columnIndex, String x)throws RemoteException, SQLException;
	public void updateBytes(int columnIndex, byte[] x)throws RemoteException, SQLException;
	public void updateDate(int columnIndex, java.sql.Date x)throws RemoteException, SQLException;
	public void updateTime(int columnIndex, java.sql.Time x)throws RemoteException, SQLException;
	public void updateTimestamp(int columnIndex, java.sql.Timestamp x)throws RemoteException, SQLException;
    /**
     * Stream updates take the complete content as arrays, matching the array-returning stream
     * getters above.
     */
    public void updateAsciiStream(int columnIndex, byte[] x)throws RemoteException, SQLException;
    public void updateBinaryStream(int columnIndex, byte[] x)throws RemoteException, SQLException;
    public void updateCharacterStream(int columnIndex, char[] x)throws RemoteException, SQLException;
    public void updateObject(int columnIndex, Object x)throws RemoteException, SQLException;
    /**
     * The extra int gives the scale to apply to numeric values, as in ResultSet.updateObject.
     */
    public void updateObject(int columnIndex, Object x, int scale)throws RemoteException, SQLException;
    /**
     * Following ResultSet, an insert goes moveToInsertRow, then update calls, then insertRow, and
     * moveToCurrentRow returns the cursor to where it was.
     */
    public void insertRow()throws RemoteException, SQLException;
    public void updateRow()throws RemoteException, SQLException;
    public void deleteRow()throws RemoteException, SQLException;
    public void refreshRow()throws RemoteException, SQLException;
    public void cancelRowUpdates()throws RemoteException, SQLException;
    public void moveToInsertRow()throws RemoteException, SQLException;
    public void moveToCurrentRow()throws RemoteException, SQLException;
	/**
	 * Unless they are remote objects, these arguments are serialized, so the server receives a
	 * copy of the LOB, Array or Ref.
	 */
	public void updateArray(int columnIndex, Array x)throws RemoteException, SQLException;
	public void updateClob(int columnIndex, Clob clob)throws RemoteException, SQLException;
	public void updateBlob(int columnIndex, Blob blob)throws RemoteException, SQLException;
	public void updateRef(int columnIndex, Ref ref)throws RemoteException, SQLException;

}
