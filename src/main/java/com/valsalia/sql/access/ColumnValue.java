package com.valsalia.sql.access;

import com.valsalia.aggregate.Operators;
import com.valsalia.global.EncodingUtils;
import com.valsalia.global.SQLState;
import com.valsalia.global.SqlValueConverter;
import com.valsalia.sql.SelectParser;
import com.valsalia.sql.common.SqlColumn;

import java.sql.SQLException;
import java.sql.Types;

/**
 * A value implementation for Access database columns.
 */
class ColumnValue
    extends SqlColumn
{

	/** The column name, either a String or encoded bytes. */
	private Object value = null;

	/** The field size. */
	int size;

	/** The digits. */
	int digits;

	/** The numeric type. */
	byte numericType;

	/** Whether this column can be <code>null</code>. */
	boolean nullable;

	/** The length. */
	int length;

	/** The decimals. */
	int decimals;

	/** Whether this column is auto increment. */
	boolean autoIncrement;

	/** The offset. */
	int offset;

	/** The page size. */
	int pageSize;

	/** The column type flag of this column. */
	byte typeFlag;

	/** Whether the last value read was SQL <code>NULL</code>. */
	boolean wasNull = false;

	/** Whether this column value is readable. */
	boolean readable = true;

	/** Whether this column is closed. */
	boolean closed = false;

	/** Whether the values are sorted. */
	boolean sorted = false;

	/** Whether this column is updatable. */
	boolean updatable = false;

	/** The basic information of the table. */
	TableDefinition metaInfo;

	/** The usage map of this column. */
	UsageMap usageMap;

	/** The calculated result on this column. */
	Object result;

	/** The column description of this column. */
	AccessRecord column;

	/** The column index of this column. */
	int index;

	/** The position of this column among the fixed-length columns. */
	int fixedIndex;

	/** Whether this memo column keeps its history (append only). */
	boolean appendOnly;

	/** The expression of a calculated column. */
	Object expression;

	@Override
	public String getString()
	{
		// Passing no encoding leaves the choice of charset to EncodingUtils.decode for byte names.
		return getStringWithEncoding(null);
	}

	@Override
	public String getStringWithEncoding(String encoding)
	{
		// A String name is returned as is; any other stored value is treated as encoded bytes.
		if (value instanceof String)
			return (String) value;

		return EncodingUtils.decode(
			(byte[]) value,
			encoding);
	}

	/** Sets the column name of this column value. */
	public void setColumnName(Object name)
		throws SQLException
	{

		// Strings and bytes are kept as given so that decoding can be deferred until an encoding
		// is known.
		if (name instanceof String || name instanceof byte[])
		{

			value = name;

		}
		else if (name instanceof char[])
		{

			// A char array is turned into a String at once and is never kept.
			value = SqlValueConverter.charsToString((char[]) name);
		
		}
		else
		{

			// Any other type, null included, fails here and leaves the stored name unchanged.
			throw SQLState.SQLException(
				"Inner error: unexpected column name object type "
					+ SqlValueConverter.toStringValue(name, null),
				139264);

		}

	}

	/** Converts and sets the value; conversion errors are ignored. */
	@Override
	public void setValue(Object o)
	{

		try
		{

			if (o instanceof String)
			{

				// Strings are normalized first and then parsed as an expression when the column
				// type is neither string nor binary.
				o = AccessConnection.formatValue((String) o, '\0', false);

				if (!Operators.isStringOrBinaryType(getType()))
					o =
						SelectParser.parseExpression(6,
					(String) o, 7, null
								);

			}
			else
			{

				// Non-string input is converted to the column type directly.
				o = Operators.convertValue(getType(), o, 7, null);

			}

			// A null that results from conversion is dropped for BIT columns, so the previous
			// value stays; other types accept null.
			if (o != null || getType() != Types.BIT)
				super.setValue(o);
			
		}
		catch (SQLException e) {
		}

	}

	/** Sets a calculated result on this column. */
	public void setResult(Object o)
	{

		try
		{

			if (o instanceof String)
			{

				o = AccessConnection.formatValue((String) o, '\0', false);

				if (!Operators.isStringOrBinaryType(getType()))
					o =
						SelectParser.parseExpression(6,
					(String) o, 7, null
								);

			}
			else
			{

				// Same conversion as setValue, but the outcome is stored in result and the column
				// value itself is untouched.
				o = Operators.convertValue(getType(), o, 7, null);

			}

			// As in setValue, a null BIT result keeps the previous result.
			if (o != null || getType() != Types.BIT)
				result = o;
			
		}
		catch (SQLException e) {
		}

	}

	/** Creates an empty column value. */
	protected ColumnValue()
	{
	}

	/** Clones a new column value from an existed one. */
	protected ColumnValue(ColumnValue a)
	{

		// Only the fields handled by copyFrom are carried over; wasNull, readable, closed,
		// metaInfo, usageMap, result and column keep their defaults.
		copyFrom(a);

	}

	@Override
	public void copyFrom(SqlColumn source)
	{

		// Base state is copied first; the Access specific fields follow only when the source is a
		// ColumnValue.
		super.copyFrom(source);

		if (source instanceof ColumnValue)
		{

			ColumnValue value = (ColumnValue) source;

			// The name object is shared, not copied, so a byte name is the same array in both
			// values.
			this.value = value.value;
			this.size = value.size;
			this.digits = value.digits;
			this.numericType = value.numericType;
			this.nullable = value.nullable;
			this.length = value.length;
			this.decimals = value.decimals;
			this.autoIncrement = value.autoIncrement;
			 this.offset = value.offset;
			 this.pageSize = value.pageSize;
			 this.typeFlag = value.typeFlag;
			 this.index = value.index;
		
		}

	}

	/** The column size of this column value when used in an index. */
	protected int getColumnSize()
		throws SQLException
	{

		// Codes above 1000 are driver specific types.
		switch (getType())
		{

			case Types.BIT :
			case Types.BOOLEAN :

				return 1;

			case Types.VARBINARY :
			case Types.BINARY :

				return 9;

			case Types.LONGVARCHAR :
			case Types.CHAR :

				return 255;

			case Types.NUMERIC :
			case Types.DECIMAL :

				return 17;

			case Types.INTEGER :
			// The 1118 code is sized like INTEGER at 4 bytes.
			case 1118 :

				return 4;

			case Types.SMALLINT :

				return 2;

			case Types.REAL :

				return 4;

			case Types.DOUBLE :

				return 8;

			case Types.VARCHAR :

				// VARCHAR is the only type here whose index width depends on the column itself.
				return getCharLength();

			case Types.TIMESTAMP :

				return 8;

			case 1112 :

				return 8;

			case 1114 :

				// Columns of type 1114 cannot be indexed at all and always raise an error.
				throw SQLState.SQLException(
					"HXTT Access doesn't support use "
						+ getTypeName()
						+ " as index column",
					139264);

			case 1116 :

				return 1;

			case 1117 :

				return 18;

		}

		// Any type not listed above is rejected, never given a default size.
		throw SQLState.SQLException("Unknown data type: " + getType(),
			139264);

	}

}
