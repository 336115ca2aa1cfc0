/*
 * Wraps an Access column (ColumnValue) as a result column and translates between Access column
 * type codes and JDBC type codes. readColumnDef decodes one column from table-definition bytes and
 * turns the raw code into a JDBC type through accessTypeToSql. applyColumnSpec works the other way
 * for CREATE TABLE: it normalizes the ColumnDefinition's type and size, picks the Access code and
 * then copies the definition into the ColumnValue. sqlTypeToAccess maps JDBC codes back to Access
 * codes. Clones share the same ColumnValue, and length and display size are taken from it.
 */
package com.valsalia.sql.access;

import com.valsalia.global.SQLState;
import com.valsalia.sql.ColumnDefinition;
import com.valsalia.sql.RowAccessor;
import com.valsalia.sql.ResultColumn;
import com.valsalia.sql.DataRow;
import com.valsalia.sql.common.JdbcTypes;
import com.valsalia.sql.common.QualifiedName;

import java.sql.SQLException;
import java.sql.Types;

/**
 * A result column backed by an Access column definition.
 */
final class RowCursor extends DataRow
{
// DATA TYPES
	/** column type (bit)*/
	final static byte FIELD_BOOLEAN=0x1; //1
	/**
	 * accessTypeToSql reads this code as 1116, but sqlTypeToAccess never returns it, and
	 * applyColumnSpec stores 1116 as SMALLINT.
	 */
	final static byte FIELD_DATETIME=0x2;// 2
	/** column type (integer)*/
	final static byte FIELD_INT16=0x3;// 3
	/** column type (long integer)*/
	final static byte FIELD_INT32=0x4;// 4
	/** column type (currency, 4 digits past decimal)*/
	final static byte FIELD_CURRENCY=0x5;// 5
	/** column type (IEEE size float)*/
	final static byte FIELD_FLOAT32=0x6;// 6
	/** column type (IEEE dbl size float)*/
	final static byte FIELD_FLOAT64=0x7;// 7
	/** column type (timestamp)*/
	final static byte FIELD_TIMESTAMP=0x8;// 8
	/** column type (binary data)*/
	final static byte FIELD_BINARY=0x9;// 9
	/** column type (text)*/
	final static byte FIELD_TEXT=0xa;// a
	/** column type (ole data)*/
	final static byte FIELD_OLE=0xb;// b
	/** column type (memo text)*/
	final static byte FIELD_MEMO=0xc;// c
	/** column type (binary data)*/
	final static byte FIELD_BINARY_13=0xd;   // d;
	/** column type (binary data)*/
	final static byte FIELD_BINARY_14=0x0e; // e;

	/** column type (guid type)*/
	final static byte FIELD_GUID = 0x0f;// 0x0f;

  /** column type (number type)*/
	final static byte FIELD_NUMERIC = 16;

  /**
   * This code is read as 1114, like FIELD_OLE. Because sqlTypeToAccess maps 1114 to FIELD_OLE,
   * this code is never produced on the way back.
   */
  final static byte FIELD_OLE_ALT=0x11;//

	/**
	 * This code maps to 1118 in both directions. applyColumnSpec gives it 4 bytes, and
	 * readColumnDef takes its auto-increment from flag bit 0x04, as for INTEGER.
	 */
	final static byte FIELD_LARGE_TEXT=0x12;

	/**
	 * These four codes read as VARBINARY, like 0x09, 0x0d and 0x0e, and sqlTypeToAccess writes
	 * VARBINARY back as FIELD_BINARY.
	 */
	final static byte FIELD_BINARY_19=0x13;
	final static byte FIELD_BINARY_20=0x14;
	final static byte FIELD_BINARY_21=0x15;
	final static byte FIELD_BINARY_22=0x16;

  // VARIABLES
  transient ColumnValue column; //db中对应的列对象
	/**
	 * Only getCharLength reads this field; a nonzero value halves the length of type-12 columns.
	 */
	protected int columnFlags;

  /**
   * DataRow receives the column's index and its name decoded with the given encoding; the column
   * itself is kept for length queries.
   */
  protected RowCursor(RowAccessor conn_context,int rsFlags,QualifiedName schemaTable,ColumnValue _col,String encoding)
  {
  	super(conn_context,rsFlags,schemaTable
  		,_col.index ,_col.getStringWithEncoding(encoding),_col,encoding);
  	this.column=_col;
  }


	/**
	 * Memo columns with flags report half of their size.
	 */
	public int getCharLength()
	{
  	// Type 12 is Types.VARCHAR. When flags are set, the stored length is halved, so a length of
  	// 100 reports 50.
  	if((getDataType()==12) && AccessPage.isNonZero(columnFlags))
		{
  		return getLength()/2;
  	}
		// Otherwise the result is the column's own character length, or the plain length when no
		// column is attached.
		return column==null?getLength():column.getCharLength();
	}

	/**
	 * A text column is as wide as its length in characters.
	 */
	@Override
	public int getDisplaySize()
	{
		return getDataType()==12 ? getCharLength() : super.getDisplaySize();
	}

	/**
	 * Only clone uses this constructor, and it then fills every field through copyFrom.
	 */
	private RowCursor()
	{
	}

	@Override
	protected Object clone()
	{
		// The copy is built with the private constructor and copyFrom rather than super.clone, so
		// it shares the same ColumnValue.
		RowCursor cursor =new RowCursor();
		cursor.copyFrom(this);
		return cursor;
	}
	/**
	 * is this column text type
	 */
  protected boolean isText()
  {
  	return getDataType()==Types.VARCHAR;
  }

	@Override
	public void copyFrom(ResultColumn d)
	{
		super.copyFrom(d);
		// d must be a RowCursor. The ColumnValue reference is shared, not duplicated.
		column = ((RowCursor)d).column;
  }

	/**
	 * Convert an Access type to a JDBC type. Codes above 1111 are driver specific types.
	 * @param		aColumnType		Access type.
	 * @return						JDBC type
	 */
	protected static final int accessTypeToSql(byte aColumnType)
  {
  	// A plain JDBC code is returned where one fits, otherwise one of the codes 1112 to 1118.
  	// Several Access codes share a result; for example, every binary code gives VARBINARY.
  	switch(aColumnType)
		{
			case FIELD_BOOLEAN:
				return Types.BIT;
			case FIELD_DATETIME:
				return 1116;
			case FIELD_INT16:
				return Types.SMALLINT;
			case FIELD_INT32:
				return Types.INTEGER;
			case FIELD_CURRENCY:
				return 1112;
			case FIELD_FLOAT32:
				return Types.REAL;
			case FIELD_FLOAT64:
				return Types.DOUBLE;
			case FIELD_TIMESTAMP:
				return Types.TIMESTAMP;
			case FIELD_BINARY:
			case FIELD_BINARY_13:
			case FIELD_BINARY_14:
			case FIELD_BINARY_19:
			case FIELD_BINARY_20:
			case FIELD_BINARY_21:
			case FIELD_BINARY_22:
				return Types.VARBINARY;
			case FIELD_TEXT:
				return Types.VARCHAR;
			case FIELD_OLE:
			case FIELD_OLE_ALT:
				return 1114;
			case FIELD_MEMO:
				return Types.LONGVARCHAR;
			case FIELD_GUID:
				return 1117;
			case FIELD_NUMERIC:
				return Types.NUMERIC;
			case FIELD_LARGE_TEXT:
				return 1118;
			default:
				// Any unlisted code, such as 0 or anything above 0x16, gives this value, and
				// sqlTypeToAccess has no case for it.
				return -80298029;
    }
  }

	/**
	 * Convert a sql type to an Access type
	 * @param		sqlType		The sql type to be converted.
	 * @return						Access type.
	 */
	protected static byte sqlTypeToAccess(int  sqlType)
	throws SQLException
	{
		// This is not an exact inverse of accessTypeToSql. NUMERIC, DECIMAL and BIGINT all become
		// FIELD_FLOAT64, so a FIELD_NUMERIC column read as NUMERIC comes back as 0x07. The codes
		// 1113, 1115 and 1116 reach the default and throw.
		switch(sqlType)
		{
			case Types.BIT:
			case Types.BOOLEAN:
				return FIELD_BOOLEAN;
			case Types.TINYINT:
			case Types.SMALLINT:
				return FIELD_INT16;
			case Types.BIGINT:
			case Types.NUMERIC:
			case Types.DECIMAL:
				return FIELD_FLOAT64;
			case Types.LONGVARBINARY:
			case 1114:
			case Types.JAVA_OBJECT:
			case Types.BLOB:
				return FIELD_OLE;
			case Types.VARBINARY:
			case Types.BINARY:
				return FIELD_BINARY;
			case Types.LONGVARCHAR:
			case Types.CLOB:
				return FIELD_MEMO;
			case Types.CHAR:
			case Types.VARCHAR:
				return FIELD_TEXT;
			case Types.INTEGER:
				return FIELD_INT32;
			case Types.FLOAT:
			case Types.DOUBLE:
				return FIELD_FLOAT64;
			case Types.REAL:
				return FIELD_FLOAT32;
			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP:
				return FIELD_TIMESTAMP;
			case 1112:
				return FIELD_CURRENCY;
			case 1117:
				return FIELD_GUID;
			case 1118:
				return FIELD_LARGE_TEXT;
      default:
        throw SQLState.SQLException("kkd has an unsupported SQL type:"+JdbcTypes.typeName(sqlType,false),139264);
		}
	}

	protected static final boolean isLongType(int sqlType)
	{
		// Memo (LONGVARCHAR), code 1114 of both OLE kinds and LONGVARBINARY count as long;
		// readColumnDef uses the result as the nullable field.
		return sqlType == Types.LONGVARCHAR || sqlType == 1114 || sqlType == Types.LONGVARBINARY;
	}

	/**
	 * Reads a column definition from the table definition data at offset i.
	 */
	protected static void readColumnDef(int version,ColumnValue col,byte[] data,int i)
	throws  SQLException
	{
		// Layout with the type byte at offset 0. Version 0 (18 bytes): length at 1, pageSize at
		// 3-4, decimals at 5-6, numeric scale and size at 9 and 10, flags at 13, offset at 14-15,
		// size at 16-17. Nonzero versions (25 bytes) add 4 bytes after the type: length at 5,
		// precision and scale at 11 and 12, flags at 15, a second flag byte at 16, offset at
		// 21-22, size at 23-24.
		col.numericType = data[i];
		++i;
		col.setType( accessTypeToSql(col.numericType) );
		if( AccessPage.isNonZero(version)  )
		{
			i += 4;
		}
		// Only the first byte of this two-byte field is read.
		col.length = com.valsalia.global.ByteUtil.unsignedByte(data[i]);
		i += 2;
		col.pageSize=com.valsalia.global.ByteUtil.readUintLE(data,i,2);
		i += 2;
		col.decimals = com.valsalia.global.ByteUtil.readUintLE(data,i,2);
		i += 2;

		if (AccessPage.isZero(version)   )
		{
			i += 2;
			// Version 0 stores scale first and size second. The size of 17 is replaced at once by
			// the byte at i+1.
			if (col.getType() == Types.NUMERIC) {
				col.setSize(17);
				col.setScale(com.valsalia.global.ByteUtil.unsignedByte(data[i]));
				col.setSize(com.valsalia.global.ByteUtil.unsignedByte(data[i + 1]));
			}
			i += 2;
			i += 2;
		}
		else
		{
			// Nonzero versions store precision first and scale second, and the size stays 17.
			if(col.getType()==Types.NUMERIC){
				col.setSize(17);
				col.setPrecision(com.valsalia.global.ByteUtil.unsignedByte(data[i]));
				col.setScale(com.valsalia.global.ByteUtil.unsignedByte(data[i+1]));
			}
			i += 4;
		}

		col.typeFlag = data[i];
		// Bit 0x01 sets the autoIncrement field for every type. The setAutoIncrement calls below
		// use bit 0x04 for INTEGER and 1118, bit 0x40 for 1117, and nothing for other types.
		col.autoIncrement  = (col.typeFlag & 0x01)!= 0;
		if(col.getType()!=Types.INTEGER && col.getType()!=1118)
		{
			if(col.getType()==1117)
			{
				col.setAutoIncrement((col.typeFlag & 0x40)  != 0);
			}
		}
		else
		{
			col.setAutoIncrement((col.typeFlag & 0x04)!=0);
		}

		++i;

		if( AccessPage.isNonZero(version)  )
		{
			// Bit 0x01 of this second flag byte sets wasNull and bit 0x20 sets updatable; the 4
			// bytes after it are skipped.
			col.wasNull = (data[i] & 0x01) != 0;
			col.updatable = (data[i] & 0x20) != 0;
			++i;
			i += 4;
		}
		col.offset=com.valsalia.global.ByteUtil.readUintLE(data,i,2);
		i += 2;

		// BIT columns report size 0, but the two size bytes are still stepped over.
		if(col.getType() == Types.BIT)
		{
			col.setSize(0);
		}
		else
		{
			col.setSize(com.valsalia.global.ByteUtil.readUintLE(data,i,2));
		}
		i += 2;

		// setNullable always receives 1, while the nullable field is true only for long types.
		col.setNullable(1);
		col.nullable = isLongType(col.getType());
	}

	/**
	 * Fills the column from a column definition of CREATE TABLE sql
	 */
	protected static void applyColumnSpec(int version,ColumnValue col,ColumnDefinition colDef,String tableName)
	throws SQLException
	{
		// OTHER is resolved by type name: Currency becomes 1112, OLE becomes 1114 and GUID becomes
		// 1117. Any other name throws before col is changed.
		if(colDef.getType()==Types.OTHER)
		{
			if( "Currency".equalsIgnoreCase(colDef.getTypeName()) )
			{
				colDef.setType(1112);
			}
			else if("OLE".equalsIgnoreCase(colDef.getTypeName()))
			{
				colDef.setType(1114);
			}
			else
			{
				if(!"GUID".equalsIgnoreCase(colDef.getTypeName()))
				{
					throw SQLState.SQLException("Access driver don't know the SQL type " +
																			colDef.getTypeName() + " of " +
																			colDef.getName(),
																			139264);
				}
				colDef.setType(1117);
			}
		}
		else if((colDef.getType() == Types.NUMERIC || colDef.getType() == Types.DECIMAL)
				   && colDef.getPrecision()<=0)
		{
			// A NUMERIC or DECIMAL without a positive precision is handled as an 8-byte DOUBLE.
			colDef.setType(Types.DOUBLE);
		}

		// Each case fixes the byte size and the Access code. BIT, OLE, memo and text set
		// col.autoIncrement false; every other case sets it true.
		switch(colDef.getType())
		{
			case Types.BIT:
			case Types.BOOLEAN:
			{
				colDef.setSize(0);
				col.autoIncrement = false;
				col.numericType=FIELD_BOOLEAN;
				break;
			}
			case Types.TINYINT:
			// 1115 and 1116 fall through to a 2-byte SMALLINT, like TINYINT.
			case 1115:
			case 1116:
				colDef.setType(Types.SMALLINT);
				// fall through
			case Types.SMALLINT:
			{
				colDef.setSize(2);
				col.numericType=FIELD_INT16;
				col.autoIncrement = true;
				break;
			}
			case Types.BIGINT:
				// BIGINT becomes NUMERIC with precision 20 and then takes the NUMERIC path.
				colDef.setType(Types.NUMERIC);
				colDef.setPrecision(20);
				// fall through
			case Types.NUMERIC:
			case Types.DECIMAL:
			{
				// In version 0, NUMERIC is stored as an 8-byte FIELD_FLOAT64, and precision and
				// scale are left as given.
				if(AccessPage.isZero(version))
				{
					colDef.setSize(8);
					col.numericType=FIELD_FLOAT64;
					col.autoIncrement = true;
					break;
				}
				colDef.setSize(17);
				// Otherwise the size is 17 bytes, precision is capped at 28 and scale is clamped
				// into 0..precision. For example, precision 30 with scale 40 becomes 28 and 28.
				if(colDef.getPrecision()>28)
				{
					colDef.setPrecision(28);
				}
				if(colDef.getScale()<0)
				{
					colDef.setScale(0);
				}
				else if(colDef.getScale()>colDef.getPrecision())
				{
					colDef.setScale(colDef.getPrecision());
				}
				col.numericType=FIELD_NUMERIC;
				col.autoIncrement = true;
				break;
			}
			case Types.OTHER:
			case 1113:
				colDef.setType(1114);
				// fall through
			case Types.LONGVARBINARY:
			case 1114:
			case Types.JAVA_OBJECT:
			case Types.BLOB:
			{
				colDef.setSize(0);
				col.numericType=FIELD_OLE;
				col.autoIncrement = false;
				// OLE columns take no fixed size and are always nullable.
				col.nullable =true;
				break;
			}
			case Types.VARBINARY:
			case Types.BINARY:
			{
				// Binary columns keep the size given in the definition.
				col.numericType=FIELD_BINARY;
				col.autoIncrement = true;
				break;
			}
			case Types.LONGVARCHAR:
			case Types.CLOB:
			{
				colDef.setSize(0);
				col.numericType=FIELD_MEMO;
				// wasNull true with autoIncrement false is the combination that lets
				// AccessPage.encodeCompressed consider compressing a value.
				col.wasNull = true;
				col.autoIncrement = false;
				col.nullable = true;
				break;
			}
			case Types.CHAR:
			case Types.VARCHAR:
			{
				col.numericType=FIELD_TEXT;
				col.autoIncrement = false;
				col.wasNull = true;
				// Nonzero versions store sizes in bytes. A size in characters is doubled, so 100
				// becomes 200, and anything over 255 becomes 510. A size in bytes is rounded up to
				// even, so 101 becomes 102. Version 0 keeps the size as given.
				if(AccessPage.isNonZero(version))
				{
					// two bytes per character
					if(colDef.sizeInChars)
					{
						if(colDef.getSize()>255)
						{
							colDef.setSize(510);
							break;
						}
						colDef.setSize(colDef.getSize()<<1);
						break;
					}
					if(colDef.getSize()%2!=0)
					{
						colDef.setSize(colDef.getSize()+1);
					}
				}
				break;
			}
			case Types.INTEGER:
			{
				colDef.setSize(4);
				col.numericType=FIELD_INT32;
				col.autoIncrement = true;
				break;
			}
			case Types.FLOAT:
			case Types.DOUBLE:
			{
				colDef.setSize(8);
				col.numericType=FIELD_FLOAT64;
				col.autoIncrement = true;
				break;
			}
			case Types.REAL:
			{
				colDef.setSize(4);
				col.numericType=FIELD_FLOAT32;
				col.autoIncrement = true;
				break;
			}
			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP:
			{
				colDef.setSize(8);
				col.numericType=FIELD_TIMESTAMP;
				col.autoIncrement = true;
				break;
			}
			case 1112:
			{
				colDef.setSize(8);
				colDef.setScale(4);
				col.numericType=FIELD_CURRENCY;
				col.autoIncrement = true;
				break;
			}
			case 1117:
			{
				colDef.setSize(16);
				col.numericType=FIELD_GUID;
				col.autoIncrement = true;
				break;
			}
			case 1118:
			{
				colDef.setSize(4);
				col.numericType=FIELD_LARGE_TEXT;
				col.autoIncrement = true;
				break;
			}
	    	default:
	    	{
	    		throw SQLState.SQLException(colDef.getName()+" has an unsupported SQL type:"+JdbcTypes.typeName(colDef.getType(),false),139264);
	    	}
  	}
  	{
    	// This final limit applies to every type: 510 bytes in nonzero versions and 255 in version
    	// 0. So a VARCHAR of 300 bytes passes only in a nonzero version.
    	int len=	AccessPage.isNonZero(version)
				  ?  510
  				:255;
			if(colDef.getSize()>len)
		{
				throw SQLState.SQLException(colDef.getName()+" has a too long column size "
				 					+colDef.getSize()+"."
				,139264);
  	}
	}
		// Only now does col receive the normalized type, size and precision, followed by the
		// column name.
		col.copyFrom(colDef);
		col.setColumnName(colDef.getName());
	}

}
