package com.valsalia.sql.common;

/**
 * The type of a named column as the result set metadata reports it: data type, nullability,
 * display size, precision and scale, kept in the fields of AbstractColumn.
 */
public abstract class ColumnType
    extends AbstractColumn
{

    public abstract String getColumnName();

    /** The SQL type code. */
    public final int getDataType()
    {
        return getSqlType();
    }

    public final void setDataType(int type)
    {
        setSqlType(type);
    }

    /** The nullability, as ResultSetMetaData.isNullable reports it. */
    public final int getPictureLength()
    {
        return getNullable();
    }

    public final void setPictureLength(int nullable)
    {
        setNullable(nullable);
    }

    /** The display size. */
    public final int getCharSetId()
    {
        return getLength();
    }

    public final void setCharSetId(int displaySize)
    {
        setLength(displaySize);
    }

    public final int getFraction()
    {
        return getPrecision();
    }

    public final void setFraction(int precision)
    {
        setPrecision(precision);
    }

    public final int getFlags()
    {
        return getScale();
    }

    public final void setFlags(int scale)
    {
        setScale(scale);
    }

    /**
     * Copies only the fields held in AbstractColumn. The argument's static type is ColumnType, so
     * even between two SqlColumns this reaches the parent's copyFrom, and the key flags stay as
     * they were.
     */
    public void copyColumnType(ColumnType type)
    {
        copyFrom(type);
    }

    public String getTypeName()
    {
        // An auto-increment whole-number column comes out as COUNTER; a code that JdbcTypes does
        // not list comes out as OTHER.
        return JdbcTypes.typeName(getDataType(), isAutoIncrement());
    }
}
