/*
 * Holds BLOB contents in an in-memory byte array and serves the java.sql.Blob operations over it,
 * using 1-based positions as JDBC does. Values enter through the constructor or setValue, and both
 * go through setData, which turns each value into bytes with SqlValueConverter and the stored
 * encoding. Reads, searches and writes all work on the single data array, and a write that runs
 * past its end replaces the array with a longer copy. free drops the array and sets closed, after
 * which every method that calls checkOpen throws.
 */
package com.valsalia.global;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.Arrays;

public class ByteArrayBlob implements Blob, LobValueHolder {

    /**
     * Set only by free, and never cleared again.
     */
    private boolean closed;
    private byte[] data;
    /**
     * Charset name passed to SqlValueConverter.toBytes whenever a new value is set.
     */
    private String encoding;
    byte[] buffer;

    /**
     * Guard at the start of the read and write methods, so that calls made after free fail with an
     * SQLException instead of reaching the nulled array.
     */
    private synchronized void checkOpen() throws SQLException {
        if (closed)
			throw SQLState.SQLException("Invalid operation on closed BLOB",
                            139264);
    }

    private synchronized byte[] getData() {
        return data;
    }

    @Override
    public String toString() {
    	return data.toString();
    }


    public ByteArrayBlob(Object v,String encoding) throws SQLException {
    	closed=false;
    	this.encoding=encoding;
    	setData(v);
    }

    /**
     * Only parameter index 1 replaces the contents, and any other index is ignored.
     */
    @Override
    public void setValue(int index,Object o) throws SQLException {
        // accumulate values
        if (index == 1)
            setData(o);
    }

    /**
     * Replaces the whole contents with a new array rather than editing the current one.
     */
    public void setData(Object v) throws SQLException {

    	// A null value becomes the shared EMPTY_BYTES constant rather than a null array.
    	if(v==null)
			data=Constants.EMPTY_BYTES;
		else
			data=SqlValueConverter.toBytes(v,encoding);
    }

    @Override
    public long length() throws SQLException {
        // Reports the byte count of the current array, so it changes after setBytes or truncate.
        checkOpen();
		return getData().length;
    }

    @Override
    public byte[] getBytes(long pos, int length) throws SQLException {

        checkOpen();

        // An empty BLOB returns its own empty array for any pos or length, before pos is
        // validated.
        if (data.length==0)
            return data;

        // check starting position
        if ( pos > data.length || pos < 1 ) {
            throw SQLState.SQLException(
                      "Position 'pos' can not be < 1 or >" + data.length,
                      217353);
        }

        // Clamps the length to the bytes left from pos. For example, with 10 bytes, pos 8 and
        // length 5, the result is the 3 bytes at indexes 7 to 9.
        if ( length > (data.length-pos+1) )
            length = (int)(data.length-pos+1);

        byte[] bytes=new byte[length];
        System.arraycopy(data,(int)(pos-1),bytes,0,length);
        return bytes;
    }

    @Override
    public InputStream getBinaryStream() throws SQLException {
        checkOpen();
        InputStream in=new ByteArrayInputStream(getData());
        return in;
    }

    @Override
   	public long position(byte[] pattern, long start)
               throws SQLException {

        checkOpen();

       	// check starting position
        if ( start > data.length || start < 1 ) {
            throw SQLState.SQLException(
                      "Starting position for search can not be < 1 or >"
                        + data.length,
                      217353);
        }


    	// maxlen counts the bytes left from tstart, so the loop stops once the pattern can no
    	// longer fit. With 6 bytes, start 1 and a 3-byte pattern, tstart runs from 0 to 3.
    	int maxlen = data.length-(int)(start-1);
    	for( int tstart = (int)(start-1);
             tstart < data.length && pattern.length <= maxlen;
             tstart++, maxlen-- ) {
    		// A full comparison runs only when the first byte matches.
    		if ( data[tstart] == pattern[0] ) {
    			// see if pattern matches here
    			boolean match = true;
    			for( int i = 1; i < pattern.length; i++ ) {
    				if ( data[tstart+i] != pattern[i]) {
                        match = false;
                        break;
    				}
    			}
    			if ( match ) {
                    // return 1-based indexing
    				return tstart+1;
    			}
    		}
    	}
    	return -1;
    }

    @Override
    public long position(Blob pattern,  long start)
            throws SQLException {
    	// Fetches the whole pattern BLOB as bytes and delegates to the byte-array search.
    	return position(pattern.getBytes(1,(int) pattern.length()), start);
    }

    @Override
    public int setBytes(long pos, byte[] bytes) throws SQLException {
        // A null array is passed with length 0, so the overload returns 0 instead of throwing.
        return setBytes(pos, bytes, 0,bytes==null?0:bytes.length);
    }

    @Override
    public int setBytes(long pos, byte[] bytes, int offset, int len)
            throws SQLException {

        checkOpen();

        if(bytes==null) {
            if(len>0)
                throw SQLState.SQLException(
                         "byte[] to set can not be NULL can not be null",
                         217353);
            else
				return 0;
        }

        if ( pos < 1  ) {
            throw SQLState.SQLException(
                      "Starting position for setBytes can not be < 1",
                      217353);
        }

        // Grows the array when the write ends past it. Arrays.copyOf pads with zero bytes, so with
        // 4 bytes, pos 6 and len 2 the array becomes 7 long and index 4 stays 0.
        if ( (int)pos-1+len > data.length )
            data = Arrays.copyOf(data, (int)pos-1+len);
        // Copies len bytes of the input, starting at offset, to index pos-1 of data.
        ArrayUtil.copyBytesInto( bytes, offset, data, (int)pos-1, len );
        return len;
    }

    @Override
    public OutputStream setBinaryStream(long pos) throws SQLException {
        checkOpen();

        if ( pos < 1  ) {
            throw SQLState.SQLException(
                 "Starting position for setBinaryStream can not be < 1",
                 217353);
        }

        // The stream receives this BLOB and is pre-filled with the first pos-1 bytes, so anything
        // the caller writes follows them.
        ByteResultStream rs = new ByteResultStream(this);
        rs.write(data,0,(int)(pos-1));
        return rs;
    }

    @Override
    public void truncate(long pos) throws SQLException {
        checkOpen();
        // Keeps the first pos bytes of the current array.
        data=ArrayUtil.copyBytes(data,0,(int)pos);
    }

    @Override
    public synchronized  void free() throws SQLException {
        // Drops the array, so any later call that skips checkOpen reads a null field.
        data = null;
        closed=true;
    }

    @Override
    public InputStream getBinaryStream(long pos,
                long length) throws SQLException
    {
        checkOpen();
        long l=length();
        // The length is read once, and both pos and pos+length are checked against it.
        if ( pos > l || pos < 1  ) {
            throw SQLState.SQLException(
                 "Position 'pos' can not be < 1 or >"+l,
                 217353);
        }
        // For example, with 10 bytes, pos 3 and length 8 the window ends exactly at the last byte.
        // A length of 9 would reach position 11 and is rejected.
        if ( pos-1+length > l )
            throw SQLState.SQLException(
              "'pos+length'can not be larger than the BLOB's length",
              217353);

        // ByteArrayInputStream reads the window directly from the current array without copying
        // it.
        return new ByteArrayInputStream(getData(),(int)(pos-1),(int)length);
    }
}
