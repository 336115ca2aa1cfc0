/*
 * Answers JDBC metadata questions for a fixed array of SqlIdentifier columns. Each per-column
 * method turns the 1-based JDBC index into an array element through getColumn. It then reads a
 * property of that column or passes its type code to JdbcTypes or Constants. Table, schema and
 * catalog names come from the QualifiedName returned by the column's getCatalog, with null turned
 * into an empty string.
 */
package com.valsalia.sql.common;

import com.valsalia.global.Constants;
import com.valsalia.global.SQLState;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class ResultSetMeta
    implements ResultSetMetaData
{

    private boolean writable;
    private SqlIdentifier columns[];

    /**
     * JDBC counts columns from 1, so index 1 reads element 0. Index 0, a negative index or one
     * past the end becomes an SQLException naming the index.
     */
    private SqlIdentifier getColumn(int i)
        throws SQLException
    {
        try
        {
            return columns[i - 1];
        }
        catch(ArrayIndexOutOfBoundsException arrayindexoutofboundsexception)
        {
            throw SQLState.SQLException("Invalid column index: " + i, 217346);
        }
    }

    private QualifiedName getColumnOrigin(int i)
        throws SQLException
    {
        return getColumn(i).getCatalog();
    }

    public ResultSetMeta(boolean flag, SqlIdentifier aresultsetcolumn[])
    {
        writable = false;
        columns = aresultsetcolumn;
        writable = flag;
    }

    public int getColumnCount()
        throws SQLException
    {
        return columns.length;
    }

    public boolean isAutoIncrement(int i)
        throws SQLException
    {
        return getColumn(i).isAutoIncrement();
    }

    /**
     * The stored type first passes through Constants.toJdbcType, so the case rule sees the
     * converted code.
     */
    public boolean isCaseSensitive(int i)
        throws SQLException
    {
        return SqlIdentifier.isCaseSensitiveType(getColumnType(i));
    }

    /**
     * Every column reports searchable, whatever its type.
     */
    public boolean isSearchable(int i)
        throws SQLException
    {
        return true;
    }

    public boolean isCurrency(int i)
        throws SQLException
    {
        return getColumn(i).getSqlType() == 1112;
    }

    public int isNullable(int i)
        throws SQLException
    {
        return getColumn(i).getNullable();
    }

    public boolean isSigned(int i)
        throws SQLException
    {
        return JdbcTypes.isSigned(getColumn(i).getSqlType());
    }

    public int getColumnDisplaySize(int i)
        throws SQLException
    {
        return getColumn(i).getDisplaySize();
    }

    /**
     * Label and name both come from the column's toString, so they always match.
     */
    public String getColumnLabel(int i)
        throws SQLException
    {
        return getColumn(i).toString();
    }

    public String getColumnName(int i)
        throws SQLException
    {
        return getColumn(i).toString();
    }

    public String getSchemaName(int i)
        throws SQLException
    {
        String s = getColumnOrigin(i).getSchema();
        return s != null ? s : "";
    }

    public int getPrecision(int i)
        throws SQLException
    {
        SqlIdentifier sqlcolumn = getColumn(i);
        return JdbcTypes.getPrecision(sqlcolumn.getSqlType(), sqlcolumn);
    }

    public int getScale(int i)
        throws SQLException
    {
        SqlIdentifier sqlcolumn = getColumn(i);
        return JdbcTypes.getScale(sqlcolumn.getSqlType(), sqlcolumn);
    }

    public String getTableName(int i)
        throws SQLException
    {
        String s = getColumnOrigin(i).getTable();
        return s != null ? s : "";
    }

    public String getCatalogName(int i)
        throws SQLException
    {
        String s = getColumnOrigin(i).getCatalog();
        return s != null ? s : "";
    }

    public int getColumnType(int i)
        throws SQLException
    {
        return Constants.toJdbcType(getColumn(i).getSqlType());
    }

    public String getColumnTypeName(int i)
        throws SQLException
    {
        return getColumn(i).getColumnTypeName();
    }

    /**
     * isWritable and isDefinitelyWritable are both the negation of this result.
     */
    public boolean isReadOnly(int i)
        throws SQLException
    {
        return getColumn(i).isUnqualified();
    }

    public boolean isWritable(int i)
        throws SQLException
    {
        return !isReadOnly(i);
    }

    public boolean isDefinitelyWritable(int i)
        throws SQLException
    {
        return !isReadOnly(i);
    }

    public String getColumnClassName(int i)
        throws SQLException
    {
        return getColumn(i).getKey();
    }

    /**
     * Returns this object cast to the requested type, or an SQLException when it is not an
     * instance of it.
     */
    public Object unwrap(Class iface) throws SQLException {
        try
        {
            return iface.cast(this);
        }
        catch(ClassCastException e)
        {
            throw SQLState.SQLException("Unable to unwrap to " + iface.toString(), 217353);
        }
    }

    public boolean isWrapperFor(Class iface) throws SQLException {
        return (iface != null && iface.isInstance(this));
    }

}
