package com.valsalia.sql.common;

/**
 * A column of a stored table: its name, its type and size, and the key flags taken from the
 * table's single-column indexes.
 */
public abstract class SqlColumn
    extends ColumnType
{

    /** Set when a unique index covers this column alone. */
    private boolean unique;

    /** Set when the primary key covers this column alone. */
    private boolean primaryKey;

    /** The column name. */
    public abstract String getString();

    /** The column name, decoded with the given charset when it is stored as bytes. */
    public abstract String getStringWithEncoding(String encoding);

    @Override
    public String getColumnName()
    {
        return getString();
    }

    /** The SQL type code of this column. */
    public int getType()
    {
        return getSqlType();
    }

    public void setType(int type)
    {
        setSqlType(type);
    }

    /** The declared size of this column. */
    public int getSize()
    {
        return getLength();
    }

    public void setSize(int size)
    {
        setLength(size);
    }

    /** The number of bytes a value of this column takes when it is stored. */
    public int getStorageSize()
    {
        // Same value as getSize and getCharLength; all three read the length field.
        return getLength();
    }

    /** The size in characters; for a byte-sized text column it is the same as the size. */
    public int getCharLength()
    {
        return getLength();
    }

    /** Marks this column as covered alone by a unique index. */
    public void setIndexed(boolean flag)
    {
        unique = flag;
    }

    public boolean isUnique()
    {
        return unique;
    }

    public void setPrimaryKey(boolean flag)
    {
        primaryKey = flag;
    }

    public boolean isPrimaryKey()
    {
        return primaryKey;
    }

    /**
     * An overload, not an override. It copies the type fields first, then the two key flags, which
     * are private here, so AbstractColumn.copyFrom cannot reach them.
     */
    public void copyFrom(SqlColumn source)
    {
        super.copyFrom(source);
        unique = source.unique;
        primaryKey = source.primaryKey;
    }
}
