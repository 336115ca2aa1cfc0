/*
 * Named expression node: a column name with an optional table name and alias, wrapping a value
 * that does the real work. evaluate, getValueLength, getSqlType and appendTo all go through the
 * wrapped value. Only when that value is null does the column name stand in for text output. An
 * override set through setOverrideValue replaces the evaluated result, but not the text, length or
 * type. Equality and hashing both compare the canonical text from appendTo, so two nodes that
 * render the same are equal.
 */
package com.valsalia.aggregate;

import com.valsalia.sql.ResultColumn;
import com.valsalia.sql.common.JdbcTypes;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.SQLException;

public final class Identifier implements com.valsalia.aggregate.Expression, java.io.Serializable
{
    public String getColumnName()
    {
        return columnName;
    }

    public void setColumnName(String columnName)
    {
        this.columnName = columnName;
    }

    public Identifier(String columnName)
    {
        this.columnName = columnName;
    }

    public String getTableName()
    {
        return tableName;
    }

    /**
     * The table name is kept only if it differs, ignoring case, from the column name. A null on
     * either side always stores it. For example, with column "orders", setTableName("ORDERS")
     * leaves the old table name in place.
     */
    public void setTableName(String tableName)
    {
        Object e = columnName;
        while(e instanceof Identifier)
            e = ((Identifier)e).columnName;

        if(tableName == null || e == null || !tableName.equalsIgnoreCase(e.toString()))
            this.tableName = tableName;
    }

    /**
     * The name a select item is given with AS; null when it has none.
     */
    public String getAlias()
    {
        return alias;
    }

    public void setAlias(String alias)
    {
        this.alias = alias;
    }

    public Object getValue()
    {
        return value;
    }

    public void setValue(Object value)
    {
        this.value = value;
    }

    public void setOverrideValue(Object overrideValue)
    {
        this.overrideValue = overrideValue;
        overridden = true;
    }

    /**
     * Once setOverrideValue has been called, the override wins even when it is null. Otherwise the
     * wrapped value is evaluated through Operators.
     */
    public Object evaluate(int sdb, String sessionId)
        throws SQLException
    {
        if(overridden)
            return overrideValue;
        
        return 
            Operators.evaluate(value, sdb, sessionId);
    }

    public int getValueLength(int sdb)
        throws SQLException
    {
        return
            Operators.valueSize(getValue(), sdb);
    }

    /**
     * The column name is shown unless the value is a ResultColumn, or the column name is null
     * while a value exists. In those two cases the value's own text is used.
     */
    public String toString()
    {
        if(!(value instanceof ResultColumn) && (columnName != null || value == null))
            return columnName;
        else
            return value.toString();
    }

    /**
     * Canonical text: the lowercased column name when there is no value, otherwise the value's
     * expression text. This text feeds hashCode and equals.
     */
    public StringBuffer appendTo(StringBuffer sb)
    {
        return 
            value == null ?
                sb.append(columnName.toLowerCase()) :
                Operators.appendExpression(sb, value);
    }

    public int hashCode()
    {
        return appendTo(new StringBuffer()).toString().hashCode();
    }

    public boolean equals(Object obj)
    {
        if(this == obj)
        {
            return true;
        } else
        {
            return 
                    obj instanceof com.valsalia.aggregate.Expression ? 
                        appendTo(new StringBuffer()).toString().equals(((com.valsalia.aggregate.Expression)obj).appendTo(new StringBuffer()).toString()) : 
                        false;
        }
    }

    /**
     * With no value this returns -80298029, the same constant NaryOperation and UnaryOperation
     * test for before falling back to operand types.
     */
    public int getSqlType()
    {
        return 
            value != null ? 
                JdbcTypes.typeOfValue(value) : 
                -80298029;
    }

    /**
     * Only the column, table, value and alias are written. A deserialized node has no override, so
     * it evaluates its value.
     */
    private void writeObject(ObjectOutputStream out)
        throws IOException
    {
        out.writeObject(columnName);
        out.writeObject(tableName);
        out.writeObject(value);
        out.writeObject(alias);
    }

    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        columnName = (String)in.readObject();
        tableName = (String)in.readObject();
        value = in.readObject();
        alias = (String)in.readObject();
    }

    private String columnName = null;
    private String tableName = null;
    private Object value = null;
    private String alias = null;
    private boolean overridden;
    private Object overrideValue = null;
}
