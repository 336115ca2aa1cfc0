/*
 * Holds CLOB contents in a String and serves the java.sql.Clob and NClob operations over it, using
 * 1-based positions as JDBC does. Values enter through the constructor or setValue, which turn
 * null into "" and convert other objects with SqlValueConverter using the stored encoding. Writes
 * build a new String from the old one. The stream setters return writers pre-filled with the text
 * before the starting position. free nulls the content and sets closed, which makes the methods
 * that call checkOpen throw.
 */
package com.valsalia.global;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.SQLException;

public class StringClob implements Clob, NClob, LobValueHolder {

    private boolean closed;
    private String content;
    /**
     * Charset name used when converting values to text and when setAsciiStream converts the
     * content to bytes.
     */
    private String encoding;

    private synchronized void checkOpen() throws SQLException {
        if (closed)
			throw SQLState.SQLException("Invalid operation on closed BLOB",
                            139264);
    }

    private synchronized String getContent() {
        return content;
    }

    @Override
    public String toString() {
    	return content;
    }


    public StringClob(Object v,String encoding) throws SQLException {
    	closed=false;
    	this.encoding=encoding;
    	setContent(v);
    }

    @Override
    public void setValue(int index,Object o) throws SQLException {
        // accumulate values
        if (index == 1)
            setContent(o);
    }

    public void setContent(Object v) throws SQLException {

    	if(v==null)
			content="";
		else
			content=SqlValueConverter.toStringValue(v,encoding);
    }

    @Override
    public long length() throws SQLException {
        // Counts UTF-16 chars, not bytes or code points.
        return content.length();
    }

    @Override
    public String getSubString(long pos, int length) throws SQLException {

        // Empty content returns "" for any arguments, before pos is checked.
        if (content.length()==0)
            return content;

        // check starting position
        if ( pos > content.length() || pos < 1 ) {
            throw SQLState.SQLException(
                      "Starting position for getSubString can not be < 1 or >"
                            + content.length(),
                      217353);
        }

        // Clamps the length to what remains. With "abcdef", pos 4 and length 10, the result is
        // "def".
        if ( length > (content.length()-pos+1) )
            length = (int)(content.length()-pos+1);

        return content.substring((int)pos-1,((int)pos-1)+length);
    }

    @Override
    public Reader getCharacterStream() throws SQLException {
        checkOpen();
        return new StringReader(content);
    }

    @Override
    public InputStream getAsciiStream() throws SQLException {
        // String.getBytes() uses the platform default charset, not the stored encoding.
        return new ByteArrayInputStream(content.getBytes());
    }

    @Override
   	public long position(String pattern, long start) throws SQLException {
        // check starting position
        if ( start > content.length() || start < 1 ) {
            throw SQLState.SQLException(
                      "Starting position for search can not be < 1 or >"
                            + content.length(),
                      217353);
        }

        // Searches from the 0-based index start-1 and converts a hit back to 1-based. In "abcabc",
        // "bc" from start 3 gives index 4 and returns 5.
        int pos = content.indexOf(pattern,(int)start-1);
        return pos==-1?-1:(pos+1);
    }

    @Override
    public long position(Clob pattern,  long start)
            throws SQLException {
    	// Fetches the whole pattern CLOB as text and delegates to the String search.
    	return position(pattern.getSubString(1,(int) pattern.length()), start);
    }

    @Override
    public int setString(long pos, String str) throws SQLException {
        // A null string is passed with length 0, so the overload returns 0.
        return setString(pos, str, 0,str==null?0:str.length());
    }

    @Override
    public int setString(long pos, String str, int offset, int len) throws SQLException {
        if(str==null) {
            if(len>0)
                throw SQLState.SQLException(
                         "string to set can not be NULL can not be null",
                         217353);
            else
				return 0;
        }

        if ( pos < 1  ) {
            throw SQLState.SQLException(
                      "Starting position for setString can not be < 1",
                      217353);
        }
        StringBuffer buf=new StringBuffer(content);
        int idx=(int)(pos -1);

        String s=(str.substring(offset,offset+len));
        // StringBuffer.replace clamps the end to the buffer length, so a write past the end
        // extends the text. "abc" with "XYZ" at pos 3 becomes "abXYZ". A pos more than one past
        // the end makes replace throw StringIndexOutOfBoundsException.
        buf.replace(idx,(idx+s.length()),s);
        content=buf.toString();
        return len;
    }

    @Override
    public OutputStream setAsciiStream(long pos) throws SQLException {
        if ( pos < 1  ) {
            throw SQLState.SQLException(
                 "Starting position for setAsciiStream can not be < 1",
                 217353);
        }

        // The stream receives this CLOB and is pre-filled with the first pos-1 bytes of the
        // encoded content.
        ByteResultStream rs = new ByteResultStream(this);
        rs.write(SqlValueConverter.toBytes(content,encoding),0,(int)(pos-1));
        return rs;
    }

    @Override
    public Writer setCharacterStream(long pos) throws SQLException {
        if ( pos < 1  ) {
            throw SQLState.SQLException(
                 "Starting position for setCharacterStream can not be < 1",
                 217353);
        }

        LobWriter rs = new LobWriter(this);
        // The writer receives this CLOB and is pre-filled with the first pos-1 characters.
        rs.write(content,0,(int)(pos-1));
        return rs;
    }


    @Override
    public void truncate(long pos) throws SQLException {
        // Keeps the first pos characters. A pos larger than the length makes substring throw
        // StringIndexOutOfBoundsException.
        content=content.substring(0,(int)pos);
    }

    @Override
    public  void free() throws SQLException {
        content = null;
        closed=true;
    }

    @Override
    public Reader getCharacterStream(long pos,
                long length) throws SQLException
    {
        checkOpen();
        long l=length();
        if ( pos > l || pos < 1  ) {
            throw SQLState.SQLException(
                 "Position 'pos' can not be < 1 or >"+l,
                 217353);
        }
        // With a length of 6, pos 2 and length 5 reach exactly the last character, but length 6 is
        // rejected.
        if ( pos-1+length > l )
            throw SQLState.SQLException(
              "'pos+length'can not be larger than the BLOB's length",
              217353);

        return new StringReader(getContent().substring((int)pos-1,(int)(pos-1+length))
                               );
    }
}
