package com.valsalia.sql.access;

import com.valsalia.global.SQLState;

import java.sql.SQLException;

/**
 * Defines a page on an Access database and stores
 * any common information to all pages.
 */
abstract class AccessPage extends com.valsalia.global.IntHolder
{
// DATA TYPES

	/** index page.*/
	static final byte PAGE_INDEX = (byte)-1;
	static final byte PAGE_UNUSED=0;
	/** data page.*/
	static final byte PAGE_DATA=1;
	/** table definition page*/
	static final byte PAGE_TABLE_DEF=2;
	/** index tree page*/
	static final byte PAGE_INDEX_NODE=3;
	/** index tree page that references data page.*/
	static final byte PAGE_LEAF_NODE=4;
	/** usage bitmap page*/
	static final byte PAGE_USAGE_MAP=5;

	/////
	// object types

	static final int OBJ_FORM=0;
	static final int OBJ_TABLE=1;
	static final int OBJ_MACRO=2;
	static final int OBJ_RESERVED=3;
	static final int OBJ_REPORT=4;
	static final int OBJ_VIEW=5;
	static final int OBJ_LINKED_TABLE=6;
	static final int OBJ_MODULE=7;
	static final int OBJ_RELATIONSHIP=8;
	static final int OBJ_UNKNOWN_9=9;
	static final int OBJ_UNKNOWN_10=10;
	static final int OBJ_DATABASE=11;
	static final int OBJ_UNKNOWN_12=12;
  static final int NO_TYPE = -1;

	/**
	 * Twelve names for codes 0 to 11; any other code, including OBJ_UNKNOWN_12 and NO_TYPE, gets
	 * its name from objectTypeName's fallback.
	 */
	private static final String[] OBJECT_TYPE_NAMES={
	  "Form", "TABLE", "Macro", "RESERVED NAME", "Report",
	  "VIEW", "LINKED TABLE", "Module", "Relationship", "Unknown 9",
	  "Unknown 10", "Database"
	};

	final static int STATE_0=0;
	final static int STATE_1=1;
	final static int STATE_2=2;
	final static int STATE_3=3;

	static final byte[] JET_SIGNATURE = "Standard Jet DB".getBytes();
	static final byte[] ACE_SIGNATURE = "Standard ACE DB".getBytes();

// PARAMETERS

	static final byte MARK_N =(byte)'N';
	static final byte MARK_S =(byte)'S';
	protected static final int HEADER_LENGTH=12;

// GENERAL
	int pageNumber;
	int format;
 	int pageSize;
	byte[] data; // raw data of this page

	/**
	 * PAGE_UNUSED and any unlisted type byte fall to the generic name "page".
	 */
	protected static String pageTypeName(byte type)
	{
		switch(type)
		{
			case PAGE_INDEX			: return "index page";
			case PAGE_DATA			: return "data page";
			case PAGE_TABLE_DEF : return "table definition page";
			case PAGE_INDEX_NODE: return "index node page";
			case PAGE_LEAF_NODE : return "leaf node page";
			case PAGE_USAGE_MAP : return "usage map page";
			default : return "page";
		}
	}

	protected static String objectTypeName(int index)
	{
		try
		{
			// An index outside 0..11, such as 12 or -1, is caught below and named by its number
			// instead of failing.
			return OBJECT_TYPE_NAMES[index];
		}
		catch(ArrayIndexOutOfBoundsException ex)
		{
			return "Unkown " + index;
		}
	}

// METHODS

// TOOLS
	final static boolean isZero(int i)
	{
		return i==0;
	}

	final static boolean isNonZero(int i)
	{
		return i!=0;
	}

	final static boolean isVersionAtLeast2(int i)
	{
		return i>=2;
	}

	final static boolean isVersionAtLeast3(int i)
	{
		return i>=3;
	}

	protected byte getPageType()
	{
		return data[0];
	}

	/** empty constructor for subclasses*/
	protected AccessPage(){}

	protected AccessPage(AccessPage parent,int pageNumber,byte[] data)
	throws SQLException
	{
		// Each child page is one level deeper than its parent; past 255 levels the chain is
		// treated as a reference loop and rejected rather than followed.
		if((this.depth=parent.depth+1 )> 0xFF)
		{
			throw SQLState.SQLException("Found some recursive information at page "+ parent.pageNumber,143360);
		}
		// A child page takes the parent's format and page size, so these are fixed for one whole
		// chain.
		this.format=parent.format;
		this.pageSize = parent.pageSize;
		this.pageNumber=pageNumber;
		this.data=data;

		// Only pages whose second byte equals PAGE_DATA are accepted; getPageType reads the first
		// byte.
		if(this.data[1]!=PAGE_DATA)
			throw SQLState.SQLException("An invalid Access page "+pageNumber,139264);
	}

	protected int depth=0; // page recursion depth

	protected static final int BYTE_MASK = 0xFF;
	protected static final int SIZE_2K = 2 * 1024;
	protected static final int SIZE_4K = 4 * 1024;

	protected static Object decodeValue(byte[] data,boolean isVersionAtLeast2)
	{
		return data==null ? null : decodeText(data,0,data.length,isVersionAtLeast2);
	}

	/**
	 * Returns a proper rendition of the text from the specified data.
	 */
	protected static Object decodeText(byte[] data,int off,int len,boolean isVersionAtLeast2)
	{
		// check for compressed unicode
		if (isVersionAtLeast2 && (len >= 2) && (data[off] == -1) && (data[off+1] == -2))
		{
			// The 0xFF 0xFE marker is skipped. Decoding starts in single byte mode, and each zero
			// byte toggles between one and two bytes per char. For example, 41 00 42 30 gives 'A',
			// then a switch, then U+3042.
			off += 2;
			len -= 2;
			StringBuffer buffer = new StringBuffer(len);
			int e = 1; // encoding type, 1=single byte, 0=double byte
			try
			{
				int i=0;
				while(i<len)
				{
					if(data[off]==0) // change encoding type
					{
						e = (e +1)% 2; // switch encoding
					}
					else if (e==1) // single byte
					{
						buffer.append((char)(data[off] & BYTE_MASK));
					}
					else // double byte
					{
						buffer.append((char)((data[off] & BYTE_MASK)+((data[off+1] & BYTE_MASK) << 8)  ));
						++i;
						++off;
					}
					++i;
					++off;
				}
			}
			catch(ArrayIndexOutOfBoundsException ex) // end of bytes
			{
				// Reached when the second byte of a two byte char lies past the array end; the
				// lone low byte is kept as the last char.
				buffer.append((char)(data[off] & BYTE_MASK));
			}
			return buffer.toString();
		}
		return decodeChars(data,off,len); // plain two byte encoding
	}

	/**
	 * Returns a proper rendition of the text from the specified data.
	 */
	protected static char[] decodeChars(byte[] data,int off,int len)
	{
		// An odd trailing byte is dropped, so len 5 gives 2 chars. If the array ends inside a
		// pair, that char takes its low byte alone and any later chars stay zero.
		int clen = len / 2;
		char ch[] = new char[clen];
		int i = 0;
		try
		{
			for(;i<clen;++i)
			{
				ch[i] = (char)((data[off] & BYTE_MASK)+((data[off+1] & BYTE_MASK) << 8) );
				off+=2;
			}
		}
		catch(ArrayIndexOutOfBoundsException ex)
		{
			ch[i] = (char)(data[off] & BYTE_MASK);
		}
		return ch;
	}

	/**
	 * Whether the data starts with the 0xFF 0xFE marker of compressed Unicode.
	 */
	protected static boolean hasUnicodeBom(byte[] data)
	{
		// Needs at least two bytes, so a one byte array is never treated as compressed.
		return data.length>1 && data[0]==(byte)0xFF && data[1]==(byte)0xFE;
	}

	/**
	 * Encode a string - i.e. turn the string into bytes
	 *
	 * @param s The string to encode
	 *
	 * @return byte[] of the value
	 */
	protected static byte[] encodeString(String s)
	{
		if (s == null)
		{
			return com.valsalia.global.Constants.EMPTY_BYTES;
		}

		// Little endian, two bytes per char with no marker: "A" becomes 41 00. A null string gives
		// the shared empty array.
		byte[] buffer = new byte[s.length() << 1];
		for (int i = 0; i < s.length(); i++)
		{
			char ch = s.charAt(i);
			// Since we're using Unicode, we can handle chars > 255
			buffer[(i << 1)] = (byte) ch;
			buffer[(i << 1) + 1] = (byte) (ch >>> 8);
		}

		return buffer;
	}

	/**
	 * Encode an array of characters - i.e. turn the string into bytes
	 *
	 * @param c The array of characters to encode
	 *
	 * @return byte[] of the value
	 */
	protected static byte[] encodeChars(char[] c)
	{
		return (c == null)
				? com.valsalia.global.Constants.EMPTY_BYTES
				: encodeCharRange(c, 0, c.length);
	}

	/**
	 * Encode an array of characters - i.e. turn the string into bytes
	 */
	protected static byte[] encodeCharRange(char[] c, int off, int len)
	{
		byte[] buffer = new byte[len << 1];
		for (int i = 0; i < len; i++)
		{
			char ch = c[off + i];
			// Since we're using Unicode, we can handle chars > 255
			buffer[(i << 1)] = (byte) ch;
			buffer[(i << 1) + 1] = (byte) (ch >>> 8);
		}

		return buffer;
	}

	/**
	 * Encode an array of characters for insertion into a field - i.e. turn the
	 * string into bytes
	 *
	 * @param c The array of characters to encode
	 * @param col ColumnValue for the column that the string will be saved into.
	 *
	 * @return byte[] of the value
	 */
	protected static byte[] encodeForField(char[] c, ColumnValue col)
	{
		// Null stays null here, unlike encodeChars, which returns the empty array.
		return (c == null) ? null : encodeCompressed(c, 0, c.length, col);
	}

	/**
	 * Check if we need to encode string to be compressed for this column
	 */
	private static byte[] encodeCompressed(char[] c, int off, int len, ColumnValue col)
	{

		// Compression is tried only when wasNull is set or the type is -1, and never for an
		// autoIncrement column; all other cases get plain two byte text.
		if (!(col.wasNull || col.getType() == -1)
				|| col.autoIncrement)
		{
			return encodeCharRange(c, off, len);
		}

		boolean useCompression = true;
		switch (col.getType())
		{
			// For type -1 only values of at most 32 chars are tried. For other types the column
			// size must be above 2.
			case -1:
				//Compress only short memo values
				useCompression = (len <= 32);
				break;
			default:
				//Only use compression if it gives us a benefit
				useCompression = (col.getSize() > 2);
		}

		if (useCompression)
		{
			int expandedLen = len * 2;
			// Start with the compressed header
			com.valsalia.global.GrowableByteBuffer strm = new com.valsalia.global.GrowableByteBuffer(expandedLen + 2);

			// Begin compressed file header
			strm.writeByte((byte) 0xFF);
			strm.writeByte((byte) 0xFE);

			boolean fCompress = true;
            int i;
            for (i = 0; i < len; i++)
			{
				char ch = c[off + i];

				// A zero low byte, as in U+0100, cannot be written because a zero byte toggles the
				// mode; the loop stops and the value falls back to plain encoding.
				if ((ch & 0xFF) == 0)
				{
					// a zero low byte would read as a mode switch
					break;
				}
				if ((ch & 0xFF00) == 0)
				{
					//Single-byte character
					if (!fCompress)
					{
						//Switch from using two bytes to one byte
						fCompress = true;
						strm.writeByte((byte) 0);
					}
					strm.writeByte((byte) (ch & 0xFF));
				}
				else
				{
					if (fCompress)
					{
						//Switch from using one byte to two bytes
						fCompress = false;
						strm.writeByte((byte) 0);
					}

					strm.writeByte((byte) (ch & 0xFF));
					strm.writeByte((byte) (ch >>> 8));
				}
			}

			// Kept only if every char was written and the result is at least 2 bytes shorter than
			// plain text. "ABC" gives 5 bytes against 6, so it stays plain; "ABCD" gives 6 against
			// 8, so it is compressed.
			if ((i == len) && (((len << 1) - strm.count()) >= 2))
			{
				switch (col.getType())
				{
					case -1:
						// For type -1 the compressed form must also stay under 256 bytes, marker
						// included.
						if (strm.count() < 0x0100)
						{
							return strm.toByteArray();
						}
						break;
					default:
						// It was worth it! We saved at least two bytes
						return strm.toByteArray();
				}

			}
		}

		return encodeCharRange(c, off, len);
	}

// IO METHODS
	/////
	// write data to the database

	/**
	 * Write the whole page to the stream at its position.
	 */
	protected void writePage(com.valsalia.concurrent.BaseStream out)
	throws SQLException
	{
		// The long cast keeps large files from overflowing int: page 3 of 4096 bytes starts at
		// 12288.
		out.writeRangeAt((long)pageNumber*pageSize, data, 0, pageSize);
	}

	/**
	 * Write a portion of the page to the stream at its position.
	 */
	protected void writePart(com.valsalia.concurrent.BaseStream out,int off,int len)
	throws SQLException
	{
		// off is relative to the page start, and the same off is used into data.
		out.writeRangeAt((long)pageNumber*pageSize+off, data, off, len);
	}
}
