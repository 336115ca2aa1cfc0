/*
 * Implements PreparedStatement on the client by keeping every parameter in three local arrays: a
 * set flag, a byte type code and the value, all indexed by parameter number minus one. Those
 * arrays ride along with each execute, executeQuery or executeUpdate call to the
 * RemotePreparedService behind the inherited remoteStatement. Typed setters only tag and store a
 * value, while stream, reader and LOB setters first read their input completely into a byte[],
 * char[] or String. addBatch is the one path that pushes the parameters with a separate
 * setParameters call before adding the batch entry. Every RemoteException is rethrown as an
 * SQLException carrying code 0xa0100 and the exception's text.
 */
package com.valsalia.sql.remote;

import com.valsalia.global.SQLState;
import com.valsalia.global.ArrayUtil;
import com.valsalia.global.GrowableByteBuffer;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.rmi.RemoteException;
import java.sql.Array;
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

public class RemoteStatement2 extends StatementAdapter implements PreparedStatement
{

    /**
     * Prepared-only calls below reach the service by casting the inherited remoteStatement to
     * RemotePreparedService.
     */
    public RemoteStatement2(RemoteConnection2 remoteconnection2, RemotePreparedService remotepreparedservice)
    {
        super(remoteconnection2, remotepreparedservice);
    }

    public ResultSet executeQuery()
        throws SQLException
    {
        try
        {
            // Parameters travel as arguments of this call; if none were set since the last reset,
            // all three arrays are null. The reply is wrapped in a CachedResultSet.
            return new CachedResultSet(((RemotePreparedService)remoteStatement).executeQuery(paramStatus, paramTypes, paramValues));
        }
        catch(RemoteException remoteexception)
        {
            throw SQLState.SQLException(remoteexception.toString(), 0xa0100);
        }
    }

    public int executeUpdate()
        throws SQLException
    {
        try
        {
            return ((RemotePreparedService)remoteStatement).executeUpdate(paramStatus, paramTypes, paramValues);
        }
        catch(RemoteException remoteexception)
        {
            throw SQLState.SQLException(remoteexception.toString(), 0xa0100);
        }
    }

    public void setNull(int i, int j)
        throws SQLException
    {
        // The SQL type is stored as the value under code 0. The three-argument setNull also uses
        // code 0 but stores an Object[] of type and type name, so the two forms differ only by the
        // value's class.
        setParameter((byte)0, i, new Integer(j));
    }

    public void setBoolean(int i, boolean flag)
        throws SQLException
    {
        setParameter((byte)1, i, flag ? ((Object) (Boolean.TRUE)) : ((Object) (Boolean.FALSE)));
    }

    public void setByte(int i, byte by)
        throws SQLException
    {
        setParameter((byte)2, i, new Byte(by));
    }

    public void setShort(int i, short word0)
        throws SQLException
    {
        setParameter((byte)3, i, new Short(word0));
    }

    public void setInt(int i, int j)
        throws SQLException
    {
        setParameter((byte)4, i, new Integer(j));
    }

    public void setLong(int i, long l)
        throws SQLException
    {
        setParameter((byte)6, i, new Long(l));
    }

    public void setFloat(int i, float f)
        throws SQLException
    {
        setParameter((byte)5, i, new Float(f));
    }

    public void setDouble(int i, double d)
        throws SQLException
    {
        setParameter((byte)7, i, new Double(d));
    }

    public void setBigDecimal(int i, BigDecimal bigdecimal)
        throws SQLException
    {
        setParameter((byte)8, i, ((Object) (bigdecimal)));
    }

    public void setString(int i, String s)
        throws SQLException
    {
        setParameter((byte)9, i, ((Object) (s)));
    }

    public void setBytes(int i, byte abyte0[])
        throws SQLException
    {
        setParameter((byte)10, i, ((Object) (abyte0)));
    }

    public void setDate(int i, Date date)
        throws SQLException
    {
        setParameter((byte)11, i, ((Object) (date)));
    }

    public void setTime(int i, Time time)
        throws SQLException
    {
        setParameter((byte)12, i, ((Object) (time)));
    }

    public void setTimestamp(int i, Timestamp timestamp)
        throws SQLException
    {
        setParameter((byte)14, i, ((Object) (timestamp)));
    }

    public void setAsciiStream(int i, InputStream inputstream, int j)
        throws SQLException
    {
        // setBinaryStream has already grown the arrays to at least i slots, so the type at i - 1
        // can be overwritten. The value stays the bytes that were read, now tagged 13 instead of
        // 15.
        setBinaryStream(i, inputstream, j);
        paramTypes[i - 1] = 13;
    }

    public void setUnicodeStream(int i, InputStream inputstream, int j)
        throws SQLException
    {
        // Unicode streams keep the binary code 15; no character decoding happens here.
        setBinaryStream(i, inputstream, j);
    }

    public void setBinaryStream(int i, InputStream inputstream, int j)
        throws SQLException
    {
        // A null stream is stored through setObject, so it becomes code 16 with a one-element
        // array holding null.
        if(inputstream == null)
        {
            setObject(i, null);
        } else
        if(j >= 0)
        {
            // The buffer is sized to the declared length. For j = 10 and a stream that yields 6
            // bytes and then ends, the loop leaves k = 6 and the array is cut to 6 bytes; bytes
            // beyond j are never read.
            byte abyte0[] = new byte[j];
            try
            {
                // Reads repeat until j bytes arrive or the stream ends.
                int k;
                int l;
                for(k = 0; k < j; k += l)
                {
                    // A single read may return fewer bytes than asked for, hence the loop
                    // advancing k by each count until j is reached or read returns -1.
                    l = inputstream.read(abyte0, k, j - k);
                    if(l < 0)
                        break;
                }
                // shrink to the bytes actually read
                if(k < j)
                    abyte0 = ArrayUtil.copyBytes(abyte0, 0, k);
            }
            catch(IOException ioexception)
            {
                // Read failures become SQLExceptions with code 0x60000.
                throw SQLState.SQLException(ioexception.toString(), 0x60000);
            }
            setParameter((byte)15, i, ((Object) (abyte0)));
        } else
        {
            // unknown length: read until end of stream
            byte abyte1[] = new byte[1024];
            // A negative length means reading to the end of the stream in 1024-byte chunks,
            // collected in a buffer that starts at 4096 bytes and grows.
            GrowableByteBuffer growablebytebuffer = new GrowableByteBuffer(4096);
            try
            {
                int k;
                while((k = inputstream.read(abyte1)) >= 0)
                    growablebytebuffer.write(abyte1, 0, k);
            }
            catch(IOException ioexception1)
            {
                throw SQLState.SQLException(ioexception1.toString(), 0x60000);
            }
            setParameter((byte)15, i, growablebytebuffer.toByteArray());
        }
    }

    public void clearParameters()
        throws SQLException
    {
        try
        {
            // The local arrays are dropped before the remote clear, so they are gone even when the
            // remote call fails.
            resetParameters();
            ((RemotePreparedService)remoteStatement).clearParameters();
        }
        catch(RemoteException remoteexception)
        {
            throw SQLState.SQLException(remoteexception.toString(), 0xa0100);
        }
    }

    public void setObject(int i, Object obj, int j, int k)
        throws SQLException
    {
        // All three setObject forms use code 16 and store an Object[] whose length (3, 2 or 1)
        // tells which overload supplied it: the value, then the target type, then the scale.
        setParameter((byte)16, i, new Object[] {
            obj, new Integer(j), new Integer(k)
        });
    }

    public void setObject(int i, Object obj, int j)
        throws SQLException
    {
        setParameter((byte)16, i, new Object[] {
            obj, new Integer(j)
        });
    }

    public void setObject(int i, Object obj)
        throws SQLException
    {
        setParameter((byte)16, i, new Object[] {
            obj
        });
    }

    public boolean execute()
        throws SQLException
    {
        try
        {
            return ((RemotePreparedService)remoteStatement).execute(paramStatus, paramTypes, paramValues);
        }
        catch(RemoteException remoteexception)
        {
            throw SQLState.SQLException(remoteexception.toString(), 0xa0100);
        }
    }

    public void close()
        throws SQLException
    {
        try
        {
            // Parameters are discarded locally first; the remote close runs after.
            resetParameters();
            remoteStatement.close();
        }
        catch(RemoteException remoteexception)
        {
            throw SQLState.SQLException(remoteexception.toString(), 0xa0100);
        }
    }

    public void setArray(int i, Array array)
        throws SQLException
    {
        setParameter((byte)19, i, ((Object) (array)));
    }

    public void setClob(int i, Clob clob)
        throws SQLException
    {
        if(clob == null)
            setParameter((byte)20, i, null);
        else
            setParameter((byte)20, i, clob.getSubString(1L, (int)clob.length()));
    }

    public void setBlob(int i, Blob blob)
        throws SQLException
    {
        if(blob == null)
            setParameter((byte)21, i, null);
        else
            setParameter((byte)21, i, blob.getBytes(1L, (int)blob.length()));
    }

    public void setRef(int i, Ref ref)
        throws SQLException
    {
        setParameter((byte)22, i, ((Object) (ref)));
    }

    public void setNull(int i, int j, String s)
        throws SQLException
    {
        setParameter((byte)0, i, new Object[] {
            new Integer(j), s
        });
    }

    public void setTimestamp(int i, Timestamp timestamp, Calendar calendar)
        throws SQLException
    {
        // The Calendar overloads keep the plain setter's code but wrap the value and the calendar
        // in a two-element array, as the time and date overloads below also do.
        setParameter((byte)14, i, new Object[] {
            timestamp, calendar
        });
    }

    public void setTime(int i, Time time, Calendar calendar)
        throws SQLException
    {
        setParameter((byte)12, i, new Object[] {
            time, calendar
        });
    }

    public void setDate(int i, Date date, Calendar calendar)
        throws SQLException
    {
        setParameter((byte)11, i, new Object[] {
            date, calendar
        });
    }

    public ResultSetMetaData getMetaData()
        throws SQLException
    {
        try
        {
            // The service's metadata is wrapped in ResultSetMetaDataAdapter, unlike
            // getParameterMetaData, which returns the service's object as it is.
            return new ResultSetMetaDataAdapter(((RemotePreparedService)remoteStatement).getMetaData());
        }
        catch(RemoteException remoteexception)
        {
            throw SQLState.SQLException(remoteexception.toString(), 0xa0100);
        }
    }

    public void setCharacterStream(int i, Reader reader, int j)
        throws SQLException
    {
        // Works like setBinaryStream for characters. A null reader goes through setObject, a
        // non-negative length reads up to that many chars, a negative one reads to the end, and
        // the result is stored as char[] under code 27.
        if(reader == null)
        {
            setObject(i, null);
        } else
        {
            // This scratch buffer is used only by the read-to-end branch.
            char ac[] = new char[1024];
            char ac1[];
            try
            {
                if(j >= 0)
                {
                    ac1 = new char[j];
                    int k;
                    int l;
                    for(k = 0; k < j; k += l)
                    {
                        l = reader.read(ac1, k, j - k);
                        if(l < 0)
                            break;
                    }
                    // shrink to the characters actually read
                    if(k < j)
                        ac1 = ArrayUtil.copyChars(ac1, 0, k);
                } else
                {
                    CharArrayWriter stringbuffer = new CharArrayWriter(1024);
                    int l;
                    while((l = reader.read(ac)) != -1)
                        stringbuffer.write(ac, 0, l);
                    ac1 = stringbuffer.toCharArray();
                }
            }
            catch(IOException ioexception)
            {
                throw SQLState.SQLException(ioexception.toString(), 0x60000);
            }
            setParameter((byte)27, i, ((Object) (ac1)));
        }
    }

    public void clearBatch()
        throws SQLException
    {
        // Local parameters are cleared too, so the next batch entry starts with no values.
        resetParameters();
        super.clearBatch();
    }

    public void addBatch()
        throws SQLException
    {
        try
        {
            // The current arrays are sent before addBatch and are not reset afterwards, so
            // parameters that are not changed carry into the next entry. When nothing is set,
            // sendParameters makes no call.
            sendParameters();
            ((RemotePreparedService)remoteStatement).addBatch();
        }
        catch(RemoteException remoteexception)
        {
            throw SQLState.SQLException(remoteexception.toString(), 0xa0100);
        }
    }

    public void setURL(int i, URL url)
        throws SQLException
    {
        setParameter((byte)28, i, ((Object) (url)));
    }

    public ParameterMetaData getParameterMetaData()
        throws SQLException
    {
        try
        {
            return ((RemotePreparedService)remoteStatement).getParameterMetaData();
        }
        catch(RemoteException remoteexception)
        {
            throw SQLState.SQLException(remoteexception.toString(), 0xa0100);
        }
    }

    public void setRowId(int i, RowId rowid)
        throws SQLException
    {
        // Always rejected with code 0xa000; the parameter state is left unchanged.
        throw SQLState.SQLException("PreparedStatement.setRowId(int parameterIndex, RowId x) isn't supported now.", 0xa000);
    }

    public void setNString(int i, String s)
        throws SQLException
    {
        // National strings share setString's code 9.
        setString(i, s);
    }

    public void setNCharacterStream(int i, Reader reader, long l)
        throws SQLException
    {
        if(reader == null)
        {
            setObject(i, null);
        } else
        {
            char ac[] = new char[1024];
            char ac1[];
            try
            {
                if(l >= 0L)
                {
                    // The long length is narrowed to int only to size the buffer, while the loop
                    // compares in long. The result is stored under code 29, separate from
                    // setCharacterStream's 27.
                    ac1 = new char[(int)l];
                    int k;
                    int i1;
                    for(k = 0; (long)k < l; k += i1)
                    {
                        i1 = reader.read(ac1, k, (int)(l - (long)k));
                        if(i1 < 0)
                            break;
                    }
                    // shrink to the characters actually read
                    if((long)k < l)
                        ac1 = ArrayUtil.copyChars(ac1, 0, k);
                } else
                {
                    CharArrayWriter stringbuffer = new CharArrayWriter(1024);
                    int i1;
                    while((i1 = reader.read(ac)) != -1)
                        stringbuffer.write(ac, 0, i1);
                    ac1 = stringbuffer.toCharArray();
                }
            }
            catch(IOException ioexception)
            {
                throw SQLState.SQLException(ioexception.toString(), 0x60000);
            }
            setParameter((byte)29, i, ((Object) (ac1)));
        }
    }

    public void setNClob(int i, NClob nclob)
        throws SQLException
    {
        if(nclob == null)
            setObject(i, null);
        else
            setNCharacterStream(i, nclob.getCharacterStream(), nclob.length());
    }

    public void setClob(int i, Reader reader, long l)
        throws SQLException
    {
        // Reader-based CLOBs are stored as character streams under code 27, not the code 20 used
        // by setClob(Clob).
        setCharacterStream(i, reader, l);
    }

    public void setBlob(int i, InputStream inputstream, long l)
        throws SQLException
    {
        // Likewise, a stream BLOB becomes binary code 15, not 21.
        setBinaryStream(i, inputstream, l);
    }

    public void setNClob(int i, Reader reader, long l)
        throws SQLException
    {
        setNCharacterStream(i, reader, l);
    }

    public void setSQLXML(int i, SQLXML sqlxml)
        throws SQLException
    {
        // SQLXML is taken through its character stream with unknown length, so it is read to the
        // end and stored as code 27 char data.
        if(sqlxml == null)
            setObject(i, null);
        else
            setCharacterStream(i, sqlxml.getCharacterStream());
    }

    public void setAsciiStream(int i, InputStream inputstream, long l)
        throws SQLException
    {
        setBinaryStream(i, inputstream, l);
        paramTypes[i - 1] = 13;
    }

    public void setBinaryStream(int i, InputStream inputstream, long l)
        throws SQLException
    {
        // The length is narrowed to int; a negative value still selects the read-to-end branch.
        setBinaryStream(i, inputstream, (int)l);
    }

    public void setCharacterStream(int i, Reader reader, long l)
        throws SQLException
    {
        setCharacterStream(i, reader, (int)l);
    }

    public void setAsciiStream(int i, InputStream inputstream)
        throws SQLException
    {
        setBinaryStream(i, inputstream);
        paramTypes[i - 1] = 13;
    }

    public void setBinaryStream(int i, InputStream inputstream)
        throws SQLException
    {
        // The -1 selects the read-to-end branch.
        setBinaryStream(i, inputstream, -1);
    }

    public void setCharacterStream(int i, Reader reader)
        throws SQLException
    {
        setCharacterStream(i, reader, -1);
    }

    public void setNCharacterStream(int i, Reader reader)
        throws SQLException
    {
        setNCharacterStream(i, reader, -1L);
    }

    public void setClob(int i, Reader reader)
        throws SQLException
    {
        setCharacterStream(i, reader);
    }

    public void setBlob(int i, InputStream inputstream)
        throws SQLException
    {
        setBinaryStream(i, inputstream);
    }

    public void setNClob(int i, Reader reader)
        throws SQLException
    {
        setNCharacterStream(i, reader);
    }

    /**
     * Grows the arrays to exactly i slots when they are too short, copying the existing entries;
     * new slots keep status 0 until they are set. For example, with two slots and setInt(5, x),
     * all three arrays become length 5, slots 2 and 3 stay unset, and slot 4 gets status 2, code 4
     * and the Integer.
     */
    private void setParameter(byte byte0, int i, Object obj)
        throws SQLException
    {
        if(paramStatus == null || paramStatus.length < i)
        {
            // Indexes above 30000 are refused with code 0x22023 before any allocation.
            if(i > 30000)
                throw SQLState.SQLException("forbidden attack: you have used parameterIndex " + i, 0x22023);
            byte abyte0[] = new byte[i];
            byte abyte1[] = new byte[i];
            Object aobj[] = new Object[i];
            if(paramStatus != null)
            {
                System.arraycopy(paramStatus, 0, abyte0, 0, paramStatus.length);
                System.arraycopy(paramTypes, 0, abyte1, 0, paramTypes.length);
                System.arraycopy(paramValues, 0, aobj, 0, paramValues.length);
            }
            paramStatus = abyte0;
            paramTypes = abyte1;
            paramValues = aobj;
        }
        try
        {
            // Index 0 is caught here: slot -1 throws, and the message re-increments to report the
            // 1-based index 0.
            i--;
            paramStatus[i] = 2;
            paramTypes[i] = byte0;
            paramValues[i] = obj;
        }
        catch(ArrayIndexOutOfBoundsException arrayindexoutofboundsexception)
        {
            throw SQLState.SQLException("ParameterIndex is from 1, but you have used " + ++i, 0x22023);
        }
    }

    private void sendParameters()
        throws SQLException
    {
        // Null arrays mean nothing has been set since the last reset, so no call is made.
        if(paramStatus != null)
            try
            {
                ((RemotePreparedService)remoteStatement).setParameters(paramStatus, paramTypes, paramValues);
            }
            catch(RemoteException remoteexception)
            {
                throw SQLState.SQLException(remoteexception.toString(), 0xa0100);
            }
    }

    private void resetParameters()
        throws SQLException
    {
        // Clearing all three together keeps them the same length; the next setParameter allocates
        // fresh arrays.
        paramStatus = null;
        paramTypes = null;
        paramValues = null;
    }

    /**
     * Parallel arrays, with slot i - 1 for parameter i: status (2 once set), type code and value.
     */
    private byte paramStatus[];
    private byte paramTypes[];
    private Object paramValues[];
}
