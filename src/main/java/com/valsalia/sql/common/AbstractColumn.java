/*
 * Holds the metadata of one SQL column for subclasses that supply the type name. That metadata is
 * a type code, length, precision, scale, nullability and flags, plus an optional value and label.
 * getDisplaySize and isCaseSensitiveType map type codes to fixed widths and case rules.
 * getColumnTypeName asks JdbcTypes for a name built from the code and the auto-increment flag.
 */
package com.valsalia.sql.common;

import com.valsalia.global.Sized;

import java.sql.SQLException;

public abstract class AbstractColumn
    implements Sized
{

    private int sqlType;
    private int length;
    private int precision;
    private int scale;
    private int nullable;
    private boolean autoIncrement;
    private boolean valueSet;
    private Object value;
    private boolean readOnly;
    private boolean signed;
    private String label;

    public abstract String getTypeName();

    /**
     * The argument is ignored here; the method is not final, so a subclass can choose a name per
     * argument.
     */
    public String getTypeNameFor(String s)
    {
        return getTypeName();
    }

    public final int getSqlType()
    {
        return sqlType;
    }

    public final void setSqlType(int i)
    {
        sqlType = i;
    }

    public int getLength()
    {
        return length;
    }

    public final void setLength(int i)
    {
        length = i;
    }

    /**
     * Codes 2 and 3 return the precision when it is positive; otherwise they fall into default,
     * which returns getLength(). For example, precision 10 gives 10, and precision 0 with length 8
     * gives 8. Other listed codes return fixed widths, such as 11 for code 4 and 6 for code 5, or
     * 0 for a group of codes. Any unlisted code uses the stored length.
     */
    public int getDisplaySize()
    {
        switch(getSqlType())
        {
        case 2:
        case 3:
            if(precision > 0)
                return precision;
            // fall through

        default:
            return getLength();

        case 4:
            return 11;

        case 5:
            return 6;

        case -7:
        case 16:
            return 5;

        case -6:
        case 1116: 
            return 4;

        case -5:
        case 6:
        case 8:
            return 20;

        case -4:
        case -1:
        case 1113: 
        case 1114: 
        case 1117: 
        case 1118: 
        case 2000: 
        case 2004: 
        case 2005: 
            return 0;

        case 91:
            return 10;

        case 92:
            return 12;

        case 93:
            return 20;

        case 1112: 
            return 21;
        }
    }

    public final int getPrecision()
    {
        return precision;
    }

    public final void setPrecision(int i)
    {
        precision = i;
    }

    public final int getScale()
    {
        return scale;
    }

    public final void setScale(int i)
    {
        scale = i;
    }

    public final int getNullable()
    {
        return nullable;
    }

    public final void setNullable(int i)
    {
        nullable = i;
    }

    public final boolean isAutoIncrement()
    {
        return autoIncrement;
    }

    public final void setAutoIncrement(boolean flag)
    {
        autoIncrement = flag;
    }

    public boolean isValueSet()
    {
        return valueSet;
    }

    public Object getValue()
    {
        return value;
    }

    /**
     * Marks the value as set even for null, so isValueSet tells an explicit null from no value. A
     * null value also sets nullable to 1, and a later non-null value does not set it back.
     */
    public void setValue(Object obj)
    {
        valueSet = true;
        value = obj;
        if(obj == null)
            setNullable(1);
    }

    public final boolean isReadOnly()
    {
        return readOnly;
    }

    public final void setReadOnly(boolean flag)
    {
        readOnly = flag;
    }

    public final boolean isSigned()
    {
        return signed;
    }

    public final void setSigned(boolean flag)
    {
        signed = flag;
    }

    /**
     * Copies field by field, so value ends up as the same object reference as in the source.
     */
    public void copyFrom(AbstractColumn abstractsqlcolumn)
    {
        sqlType = abstractsqlcolumn.sqlType;
        nullable = abstractsqlcolumn.nullable;
        length = abstractsqlcolumn.length;
        precision = abstractsqlcolumn.precision;
        scale = abstractsqlcolumn.scale;
        autoIncrement = abstractsqlcolumn.autoIncrement;
        readOnly = abstractsqlcolumn.readOnly;
        signed = abstractsqlcolumn.signed;
        valueSet = abstractsqlcolumn.valueSet;
        value = abstractsqlcolumn.value;
        label = abstractsqlcolumn.label;
    }

    /**
     * Returns false only for the listed codes and true for every other code, unknown ones
     * included.
     */
    public static final boolean isCaseSensitiveType(int i)
    {
        switch(i)
        {
        case -7:
        case -6:
        case -5:
        case 0:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 91:
        case 92:
        case 93:
        case 1112: 
        case 1116: 
            return false;
        }
        return true;
    }

    public final String getColumnTypeName()
        throws SQLException
    {
        return JdbcTypes.typeName(getSqlType(), isAutoIncrement());
    }

    public String getLabel()
    {
        return label;
    }

    public final void setLabel(String s)
    {
        label = s;
    }

    /**
     * Starting state: scale -1, nullable 2, no value set; length, precision and sqlType keep their
     * default 0.
     */
    public AbstractColumn()
    {
        scale = -1;
        nullable = 2;
        valueSet = false;
        readOnly = false;
        signed = false;
    }
}
