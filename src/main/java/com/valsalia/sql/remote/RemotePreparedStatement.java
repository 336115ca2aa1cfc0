/*
 * Implements JDBC PreparedStatement over a remote connection by collecting parameter values in a
 * 1-based slot array and passing that array to the inherited invokeWithArgs on each execute. Value
 * setters funnel into setParam, which stores the value and records bits in a parallel flag array;
 * checkParams refuses to run while any slot has never been touched. Stream, reader and LOB setters
 * read their source fully into a byte or char array first, so no stream or reader is kept in a
 * slot. addBatch queues the current array in batchSql and allocates a fresh one, and executeBatch
 * runs the queued entries in order and then empties the batch.
 */
package com.valsalia.sql.remote;

import com.valsalia.global.GrowableByteBuffer;
import com.valsalia.global.SQLState;
import com.valsalia.global.SqlValueConverter;
import com.valsalia.global.ArrayUtil;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.BatchUpdateException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

public class RemotePreparedStatement
  extends RemoteStatement3
  implements PreparedStatement
{
  /**
   * Number of placeholders given by the creator; zero leaves both arrays null, so every setter
   * then fails with the no-parameter error.
   */
  private int paramCount = 0;
  /**
   * True while the flag array still needs the all-set scan; cleared by a passing checkParams and
   * raised again by resetParams, clearParameters and addBatch.
   */
  private boolean needsValidation = false;
  // Per-parameter bit flags: 0x1 ever set, 0x2 marked by markParamSet, 0x4 value currently held
  private byte[] paramFlags;
  /**
   * Slot i-1 holds parameter i and is passed directly to invokeWithArgs; addBatch queues this very
   * array, which is why it is replaced afterwards.
   */
  private Object[] paramValues;
  
  /**
   * Bytes are stored raw with no character decoding; a null stream records a null value instead of
   * reaching the stream reader.
   */
  public void setUnicodeStream(int parameterIndex, InputStream x, int length)
    throws SQLException
  {
    if (x == null) {
      setParam(parameterIndex, null);
    } else {
      setBinaryStream(parameterIndex, x, length);
    }
  }
  
  public RemotePreparedStatement(RemoteProtocol session, RemoteConnection3 conn, int type, int concurrency, int holdability, int paramCount)
    throws SQLException
  {
    super(session, conn, type, concurrency, holdability);
    // Must be assigned before resetParams, which sizes both arrays from it.
    this.paramCount = paramCount;
    resetParams();
  }
  
  /**
   * Allocates fresh arrays rather than clearing the old ones, so an array already queued by
   * addBatch is left intact.
   */
  private void resetParams()
  {
    if (paramCount > 0)
    {
      needsValidation = true;
      paramFlags = new byte[paramCount];
      paramValues = new Object[paramCount];
    }
  }
  
  /**
   * Indexes are 1-based: index 1 maps to slot 0, and index 0 or paramCount+1 raises the range
   * error. The null-pointer branch covers a statement with no parameters or one already closed,
   * both of which leave the arrays null.
   */
  private void setParam(int paramIndex, Object value)
    throws SQLException
  {
    try
    {
      paramValues[(paramIndex - 1)] = value;
      paramFlags[(paramIndex - 1)] = ((byte)(paramFlags[(paramIndex - 1)] | 0x1));
      paramFlags[(paramIndex - 1)] = ((byte)(paramFlags[(paramIndex - 1)] | 0x4));
    }
    catch (NullPointerException e)
    {
      throw SQLState.SQLException(
        "Your statment hasn't any parameter!", 
        139299);
    }
    catch (ArrayIndexOutOfBoundsException e)
    {
      throw SQLState.SQLException(
        "ParameterIndex is from 1 to " + paramValues.length + ", but you have used " + paramIndex, 
        139299);
    }
  }
  
  /**
   * The scan runs once per change: after it passes, needsValidation stays false until something
   * raises it again. Only a flag byte of zero, meaning no bit was ever set, fails; with three
   * parameters where only 1 and 3 were set, the message names parameter 2.
   */
  private void checkParams()
    throws SQLException
  {
    if (needsValidation)
    {
      for (int i = 0; i < paramValues.length; i++) {
        if (paramFlags[i] == 0) {
          throw SQLState.SQLException("Please set value for parameter " + (i + 1) + ".", 
            139299);
        }
      }
      needsValidation = false;
    }
  }
  
  /**
   * A null reply counts as zero rows; any other reply must be a Number, whose int value is
   * returned.
   */
  private int runUpdate(Object[] param)
    throws SQLException
  {
    Object r = invokeWithArgs(76, param);
    if (r == null) {
      return 0;
    }
    return ((Number)r).intValue();
  }
  
  /**
   * Sets bit 0x2 only and leaves the stored value alone; the flag byte becomes non-zero, so the
   * slot then passes checkParams. Errors match setParam.
   */
  protected void markParamSet(int paramIndex)
    throws SQLException
  {
    try
    {
      paramFlags[(paramIndex - 1)] = ((byte)(paramFlags[(paramIndex - 1)] | 0x2));
    }
    catch (NullPointerException e)
    {
      throw SQLState.SQLException(
        "Your statment hasn't any parameter!", 
        139299);
    }
    catch (ArrayIndexOutOfBoundsException e)
    {
      throw SQLState.SQLException(
        "ParameterIndex is from 1 to " + paramValues.length + ", but you have used " + paramIndex, 
        139299);
    }
  }
  
  public ResultSet executeQuery()
    throws SQLException
  {
    checkNotClosed();
    checkParams();
    // The reply is cast directly, so the call must return a ResultSet for this request.
    return (ResultSet)invokeWithArgs(74, paramValues);
  }
  
  public int executeUpdate()
    throws SQLException
  {
    checkNotClosed();
    checkParams();
    return runUpdate(paramValues);
  }
  
  /**
   * The SQL type is ignored; only a null value is stored.
   */
  public void setNull(int parameterIndex, int sqlType)
    throws SQLException
  {
    setParam(parameterIndex, null);
  }
  
  public void setBoolean(int parameterIndex, boolean x)
    throws SQLException
  {
    setParam(parameterIndex, x ? Boolean.TRUE : Boolean.FALSE);
  }
  
  public void setByte(int parameterIndex, byte x)
    throws SQLException
  {
    setParam(parameterIndex, new Byte(x));
  }
  
  public void setShort(int parameterIndex, short x)
    throws SQLException
  {
    setParam(parameterIndex, new Short(x));
  }
  
  public void setInt(int parameterIndex, int x)
    throws SQLException
  {
    setParam(parameterIndex, SqlValueConverter.boxInt(x));
  }
  
  public void setLong(int parameterIndex, long x)
    throws SQLException
  {
    setParam(parameterIndex, SqlValueConverter.boxLong(x));
  }
  
  public void setFloat(int parameterIndex, float x)
    throws SQLException
  {
    setParam(parameterIndex, new Float(x));
  }
  
  public void setDouble(int parameterIndex, double x)
    throws SQLException
  {
    setParam(parameterIndex, SqlValueConverter.boxDouble(x));
  }
  
  public void setBigDecimal(int parameterIndex, BigDecimal x)
    throws SQLException
  {
    setParam(parameterIndex, x);
  }
  
  public void setString(int parameterIndex, String x)
    throws SQLException
  {
    setParam(parameterIndex, x);
  }
  
  public void setBytes(int parameterIndex, byte[] x)
    throws SQLException
  {
    setParam(parameterIndex, x);
  }
  
  /**
   * Uses the statement's calendar from getCalendar and defers to the three-argument form, which
   * does the conversion.
   */
  public void setDate(int parameterIndex, Date x)
    throws SQLException
  {
    setDate(parameterIndex, x, getCalendar());
  }
  
  public void setTime(int parameterIndex, Time x)
    throws SQLException
  {
    setTime(parameterIndex, x, getCalendar());
  }
  
  public void setTimestamp(int parameterIndex, Timestamp x)
    throws SQLException
  {
    setTimestamp(parameterIndex, x, getCalendar());
  }
  
  public void setAsciiStream(int parameterIndex, InputStream x, int length)
    throws SQLException
  {
    if (x == null) {
      setParam(parameterIndex, null);
    } else {
      setBinaryStream(parameterIndex, x, length);
    }
  }
  
  /**
   * A negative length means read until end of stream. A non-negative length allocates exactly that
   * many bytes and reads until they are filled or the stream ends; bytes not delivered stay zero.
   */
  public void setBinaryStream(int parameterIndex, InputStream x, int length)
    throws SQLException
  {
    if (x == null)
    {
      setParam(parameterIndex, null);
    }
    else if (length >= 0)
    {
      byte[] buf = new byte[length];
      try
      {
        int off = 0;
        // read may deliver fewer bytes than requested, so the offset advances by each count until
        // the buffer is full or the stream ends.
        while (off < buf.length)
        {
          int n = x.read(buf, off, buf.length - off);
          if (n < 0) {
            break;
          }
          off += n;
        }
      }
      catch (IOException e)
      {
        // I/O failures are rethrown as SQLException carrying the exception's text.
        throw SQLState.SQLException(e.toString(), 393216);
      }
      setParam(parameterIndex, buf);
    }
    else
    {
      // Unknown length: reads 1024-byte chunks into a buffer that starts at 4096 bytes and grows,
      // then stores exactly the bytes gathered.
      byte[] buf = new byte[1024];
      GrowableByteBuffer gbb = new GrowableByteBuffer(4096);
      try
      {
        int readLen;
        while ((readLen = x.read(buf)) >= 0) {
          gbb.write(buf, 0, readLen);
        }
      }
      catch (IOException e)
      {
        throw SQLState.SQLException(e.toString(), 393216);
      }
      setParam(parameterIndex, gbb.toByteArray());
    }
  }
  
  /**
   * Drops every value and bit 0x4 but keeps bits 0x1 and 0x2; the test before subtracting 4
   * ensures the subtraction only clears that bit. A statement with no parameter arrays is left
   * untouched.
   */
  public void clearParameters()
    throws SQLException
  {
    if (paramValues != null)
    {
      for (int i = 0; i < paramValues.length; i++)
      {
        paramValues[i] = null;
        if ((paramFlags[i] & 0x4) != 0) {
          paramFlags[i] = ((byte)(paramFlags[i] - 4));
        }
      }
      needsValidation = true;
    }
  }
  
  /**
   * Converts a non-null value toward the java.sql.Types code given, then stores it; a null value,
   * or a code with no case here, is stored unchanged. Most cases convert only when the value is
   * not already the target class, but INTEGER and BIGINT always go through the converter.
   */
  public void setObject(int parameterIndex, Object x, int targetSqlType, int scale)
    throws SQLException
  {
    if (x != null) {
      switch (targetSqlType)
      {
      case -7: 
        if (!(x instanceof Boolean)) {
          x = SqlValueConverter.toBooleanObject(x);
        }
        break;
      case -6: 
        if (!(x instanceof Byte)) {
          x = new Byte(SqlValueConverter.toByte(x, getSql()));
        }
        break;
      case 5: 
      case 1116: 
        if (!(x instanceof Short)) {
          x = new Short(SqlValueConverter.toShort(x, getSql()));
        }
        break;
      case 4: 
        x = SqlValueConverter.toIntegerObject(x, getSql());
        break;
      case -5: 
        x = SqlValueConverter.toLongObject(x, getSql());
        break;
      case 7: 
        if (!(x instanceof Float)) {
          x = SqlValueConverter.toFloatObject(x, getSql());
        }
        break;
      case 6: 
      case 8: 
        if (!(x instanceof Double)) {
          x = SqlValueConverter.toDoubleObject(x, getSql(), null);
        }
        break;
      case -3: 
      case -2: 
      case -4: 
      case 1117: 
      case 1114: 
      case 1113: 
        if (!(x instanceof byte[])) {
          x = SqlValueConverter.toBytes(x, getSql());
        }
        break;
      case 1115: 
        if (!(x instanceof Character)) {
          x = SqlValueConverter.toCharacterObject(x);
        }
        break;
      case 1: 
      case -1: 
      case 12: 
        if (!(x instanceof String)) {
          x = SqlValueConverter.toStringValue(x, getSql());
        }
        break;
      // Both codes pass every value through deserialize, with no class test first.
      case 1118: 
      case 2000: 
        x = SqlValueConverter.deserialize(x);
        break;
      case 2004: 
        // A byte array or a Blob is kept as is; anything else is converted.
        if ((!(x instanceof byte[])) && (!(x instanceof Blob))) {
          x = SqlValueConverter.toBlob(x, getSql());
        }
        break;
      case 2005: 
        if ((!(x instanceof char[])) && (!(x instanceof Clob))) {
          x = SqlValueConverter.toClob(x, getSql());
        }
        break;
      case 2: 
      // Scale is used only here, and only when the value is not already a BigDecimal, which keeps
      // its own scale.
      case 3: 
        if (!(x instanceof BigDecimal)) {
          x = SqlValueConverter.toScaledBigDecimal(x, scale, getSql());
        }
        break;
      case 91: 
        if (!(x instanceof Date)) {
          x = SqlValueConverter.toDate(x, getSql(), null);
        }
        break;
      case 92: 
        if (!(x instanceof Time)) {
          x = SqlValueConverter.toTime(x, getSql(), null);
        }
        break;
      case 93: 
        if (!(x instanceof Timestamp)) {
          x = SqlValueConverter.toTimestamp(x, getSql(), null);
        }
        break;
      }
    }
    setParam(parameterIndex, x);
  }
  
  /**
   * Passes a scale of 0 to the four-argument form.
   */
  public void setObject(int parameterIndex, Object x, int targetSqlType)
    throws SQLException
  {
    setObject(parameterIndex, x, targetSqlType, 0);
  }
  
  /**
   * No type is given, so the value is stored with no conversion.
   */
  public void setObject(int parameterIndex, Object x)
    throws SQLException
  {
    setParam(parameterIndex, x);
  }
  
  public boolean execute()
    throws SQLException
  {
    checkNotClosed();
    checkParams();
    // True only when the reply is a ResultSet; an update count or a null reply gives false.
    return invokeWithArgs(-80298029, paramValues) instanceof ResultSet;
  }
  
  public void close()
    throws SQLException
  {
    // Dropping the arrays makes later setter calls fail with the no-parameter error.
    if (paramValues != null)
    {
      paramFlags = null;
      paramValues = null;
    }
    super.close();
  }
  
  public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal)
    throws SQLException
  {
    // The calendar goes to the converter before storing; the one-argument setters route here with
    // getCalendar.
    setParam(parameterIndex, SqlValueConverter.toTimestamp(x, cal, null, null, false));
  }
  
  public void setTime(int parameterIndex, Time x, Calendar cal)
    throws SQLException
  {
    setParam(parameterIndex, SqlValueConverter.toTime(x, cal, null, null, false));
  }
  
  public void setDate(int parameterIndex, Date x, Calendar cal)
    throws SQLException
  {
    setParam(parameterIndex, SqlValueConverter.toDate(x, cal, null, null, false));
  }
  
  public void setArray(int parameterIndex, Array x)
    throws SQLException
  {
    setParam(parameterIndex, x);
  }
  
  public void setClob(int parameterIndex, Clob x)
    throws SQLException
  {
    if (x == null) {
      setParam(parameterIndex, null);
    } else {
      // Reads the whole content into a String starting at position 1, the first character in JDBC
      // LOB numbering; the length is cast to int.
      setParam(parameterIndex, x.getSubString(1L, (int)x.length()));
    }
  }
  
  public void setBlob(int parameterIndex, Blob x)
    throws SQLException
  {
    if (x == null) {
      setParam(parameterIndex, null);
    } else {
      // Stores the Blob's full content as a byte array rather than the Blob itself.
      setParam(parameterIndex, x.getBytes(1L, (int)x.length()));
    }
  }
  
  public void setRef(int parameterIndex, Ref x)
    throws SQLException
  {
    setParam(parameterIndex, x);
  }
  
  /**
   * The SQL type and type name are ignored; only a null value is stored.
   */
  public void setNull(int parameterIndex, int sqlType, String typeName)
    throws SQLException
  {
    setParam(parameterIndex, null);
  }
  
  public ResultSetMetaData getMetaData()
    throws SQLException
  {
    checkNotClosed();
    // Metadata comes from the remote session, not from this statement's parameters.
    return remoteSession.getResultSetMetaData();
  }
  
  public void setCharacterStream(int parameterIndex, Reader reader, int length)
    throws SQLException
  {
    if (reader == null)
    {
      setParam(parameterIndex, null);
    }
    else
    {
      char[] chs = null;
      try
      {
        // A non-negative length reads up to that many chars; read may return fewer per call, so i
        // advances by each count.
        if (length >= 0)
        {
          chs = new char[length];
          int i = 0;
          for (int readLen = 0; i < length; i += readLen)
          {
            readLen = reader.read(chs, i, length - i);
            if (readLen < 0) {
              break;
            }
          }
          // Unlike setBinaryStream, a source that ends early yields a shorter array: with length
          // 10 and a reader that supplies 6 chars, i stops at 6 and only those 6 are kept.
          if (i < length) {
            chs = ArrayUtil.copyChars(chs, 0, i);
          }
        }
        else
        {
          // Negative length reads to the end in 1024-char chunks gathered in a CharArrayWriter.
          chs = new char[1024];
          CharArrayWriter gcb = new CharArrayWriter(1024);
          int len;
          while ((len = reader.read(chs)) != -1) {
            gcb.write(chs, 0, len);
          }
          chs = gcb.toCharArray();
        }
      }
      catch (IOException e)
      {
        throw SQLState.SQLException(e.toString(), 393216);
      }
      setParam(parameterIndex, chs);
    }
  }
  
  public void clearBatch()
    throws SQLException
  {
    super.clearBatch();
  }
  
  /**
   * checkParams runs before queuing, so an incomplete set is rejected and nothing is added.
   * Because the queued entry is the live array, resetParams must allocate a new one or later
   * setters would overwrite the queued values. With parameters, the new slots are all unset, so
   * each must be set again before the next addBatch or execute.
   */
  public void addBatch()
    throws SQLException
  {
    checkParams();
    batchSql.add(paramValues);
    resetParams();
    needsValidation = paramCount > 0;
  }
  
  /**
   * Entries run in queue order: a String entry goes to updateInternal, a parameter array to
   * runUpdate.
   */
  public int[] executeBatch()
    throws SQLException
  {
    checkNotClosed();
    try
    {
      int[] r = new int[batchSql.size()];
      for (int i = 0; i < batchSql.size(); i++) {
        try
        {
          if ((batchSql.get(i) instanceof String)) {
            r[i] = updateInternal((String)batchSql.get(i));
          } else {
            r[i] = runUpdate((Object[])batchSql.get(i));
          }
        }
        catch (SQLException e)
        {
          // On the first failure the counts gathered so far go into a BatchUpdateException with
          // the original chained; if the third of five entries fails, i is 2 and the array holds
          // two counts.
          int[] array = new int[i];
          System.arraycopy(r, 0, array, 0, i);
          SQLException x = new BatchUpdateException(
            e.toString(), 
            e.getSQLState(), 
            e.getErrorCode(), array);
          x.setNextException(e);
          throw x;
        }
      }
      return r;
    }
    finally
    {
      // Runs whether every entry succeeded or one failed, so the queue is empty afterwards either
      // way.
      clearBatch();
    }
  }
  
  public void setURL(int parameterIndex, URL x)
    throws SQLException
  {
    setParam(parameterIndex, x);
  }
  
  public ParameterMetaData getParameterMetaData()
    throws SQLException
  {
    // Always returns null.
    return null;
  }
  
  public void setRowId(int parameterIndex, RowId x)
    throws SQLException
  {
    // Always throws, whatever the arguments.
    throw SQLState.SQLException(
      "PreparedStatement.setRowId(int parameterIndex, RowId x) isn't supported now.", 
      40960);
  }
  
  public void setNString(int parameterIndex, String value)
    throws SQLException
  {
    setString(parameterIndex, value);
  }
  
  /**
   * Same reading rules as the int-length setCharacterStream; the long length is cast to int for
   * the array size and each read.
   */
  public void setNCharacterStream(int parameterIndex, Reader value, long length)
    throws SQLException
  {
    if (value == null)
    {
      setParam(parameterIndex, null);
    }
    else
    {
      char[] chs = null;
      try
      {
        if (length >= 0L)
        {
          chs = new char[(int)length];
          int i = 0;
          for (int readLen = 0; i < length; i += readLen)
          {
            readLen = value.read(chs, i, (int)(length - i));
            if (readLen < 0) {
              break;
            }
          }
          if (i < length) {
            chs = ArrayUtil.copyChars(chs, 0, i);
          }
        }
        else
        {
          chs = new char[1024];
          CharArrayWriter gcb = new CharArrayWriter(1024);
          int len;
          while ((len = value.read(chs)) != -1) {
            gcb.write(chs, 0, len);
          }
          chs = gcb.toCharArray();
        }
      }
      catch (IOException e)
      {
        throw SQLState.SQLException(e.toString(), 393216);
      }
      setParam(parameterIndex, chs);
    }
  }
  
  public void setNClob(int parameterIndex, NClob value)
    throws SQLException
  {
    if (value == null) {
      setParam(parameterIndex, null);
    } else {
      // Reads the NClob through its character stream with its full length and stores a char array
      // rather than the NClob.
      setNCharacterStream(parameterIndex, value.getCharacterStream(), value.length());
    }
  }
  
  public void setClob(int parameterIndex, Reader reader, long length)
    throws SQLException
  {
    // Goes through the long-length setCharacterStream, which casts the length to int.
    setCharacterStream(parameterIndex, reader, length);
  }
  
  public void setBlob(int parameterIndex, InputStream inputStream, long length)
    throws SQLException
  {
    setBinaryStream(parameterIndex, inputStream, length);
  }
  
  public void setNClob(int parameterIndex, Reader reader, long length)
    throws SQLException
  {
    setNCharacterStream(parameterIndex, reader, length);
  }
  
  public void setSQLXML(int parameterIndex, SQLXML xmlObject)
    throws SQLException
  {
    if (xmlObject == null) {
      setParam(parameterIndex, null);
    } else {
      // Reads the XML's character stream to its end and stores the chars.
      setCharacterStream(parameterIndex, xmlObject.getCharacterStream());
    }
  }
  
  public void setAsciiStream(int parameterIndex, InputStream x, long length)
    throws SQLException
  {
    if (x == null) {
      setParam(parameterIndex, null);
    } else {
      setBinaryStream(parameterIndex, x, length);
    }
  }
  
  public void setBinaryStream(int parameterIndex, InputStream x, long length)
    throws SQLException
  {
    // A length above Integer.MAX_VALUE wraps in the cast; for example 2147483648 becomes negative
    // and selects the read-to-end path.
    setBinaryStream(parameterIndex, x, (int)length);
  }
  
  public void setCharacterStream(int parameterIndex, Reader reader, long length)
    throws SQLException
  {
    // The cast wraps the same way as in the long-length setBinaryStream, so an over-large length
    // reads to the end.
    setCharacterStream(parameterIndex, reader, (int)length);
  }
  
  public void setAsciiStream(int parameterIndex, InputStream x)
    throws SQLException
  {
    if (x == null) {
      setParam(parameterIndex, null);
    } else {
      setBinaryStream(parameterIndex, x);
    }
  }
  
  public void setBinaryStream(int parameterIndex, InputStream x)
    throws SQLException
  {
    // A length of -1 selects the read-to-end path.
    setBinaryStream(parameterIndex, x, -1);
  }
  
  public void setCharacterStream(int parameterIndex, Reader reader)
    throws SQLException
  {
    setCharacterStream(parameterIndex, reader, -1);
  }
  
  public void setNCharacterStream(int parameterIndex, Reader value)
    throws SQLException
  {
    setNCharacterStream(parameterIndex, value, -1L);
  }
  
  public void setClob(int parameterIndex, Reader reader)
    throws SQLException
  {
    setCharacterStream(parameterIndex, reader);
  }
  
  public void setBlob(int parameterIndex, InputStream inputStream)
    throws SQLException
  {
    setBinaryStream(parameterIndex, inputStream);
  }
  
  public void setNClob(int parameterIndex, Reader reader)
    throws SQLException
  {
    setNCharacterStream(parameterIndex, reader);
  }
}
