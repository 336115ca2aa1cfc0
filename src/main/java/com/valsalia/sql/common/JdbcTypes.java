package com.valsalia.sql.common;

import com.valsalia.aggregate.Expression;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * Type codes of values and expressions: the java.sql.Types codes plus the driver's own codes above
 * 1111 (1112 currency, 1114 OLE, 1117 GUID). -80298029 marks a type that is not known yet, such as
 * that of an expression before it is evaluated.
 */
public class JdbcTypes
{

    /**
     * The type of a plain value. An expression gives -80298029, since its value is known only when
     * it is evaluated against a row; null gives Types.NULL.
     */
    public static final int typeOf(Object value)
    {
        if(value == null)
            return Types.NULL;
        if(value instanceof Expression)
            return -80298029;
        if(value instanceof String || value instanceof StringBuffer)
            return Types.VARCHAR;
        if(value instanceof Integer)
            return Types.INTEGER;
        if(value instanceof Boolean)
            return Types.BIT;
        // A BigInteger is BIGINT whatever its size, even beyond the range of a long.
        if(value instanceof Long || value instanceof BigInteger)
            return Types.BIGINT;
        if(value instanceof Double)
            return Types.DOUBLE;
        if(value instanceof BigDecimal)
            return Types.DECIMAL;
        if(value instanceof Short)
            return Types.SMALLINT;
        if(value instanceof Byte)
            return Types.TINYINT;
        if(value instanceof Float)
            return Types.REAL;
        // Any other Number, such as an AtomicInteger, falls back to DOUBLE. The specific boxed
        // types must stay above this test.
        if(value instanceof Number)
            return Types.DOUBLE;
        // Timestamp, Date and Time all extend java.util.Date, so they are tested before it.
        // Otherwise a Date or a Time would come out as TIMESTAMP.
        if(value instanceof Timestamp)
            return Types.TIMESTAMP;
        if(value instanceof Date)
            return Types.DATE;
        if(value instanceof Time)
            return Types.TIME;
        if(value instanceof java.util.Date)
            return Types.TIMESTAMP;
        // A single character is the driver's one-character string type.
        if(value instanceof Character)
            return 1115;
        // A char array is long text, unlike a single Character.
        if(value instanceof char[])
            return Types.LONGVARCHAR;
        if(value instanceof byte[])
            return Types.VARBINARY;
        if(value instanceof Clob)
            return Types.CLOB;
        if(value instanceof Blob)
            return Types.BLOB;
        // Any object array is an ARRAY, whatever its element type. Anything not matched above is
        // JAVA_OBJECT.
        if(value instanceof Object[])
            return Types.ARRAY;
        return Types.JAVA_OBJECT;
    }

    /**
     * The type of a value or of an expression's result. An expression reports its own type
     * through getSqlType(), which is -80298029 while it is unbound.
     */
    public static final int typeOfValue(Object value)
    {
        // Tested before typeOf, which reports every expression as unknown whatever its bound type.
        if(value instanceof Expression)
            return ((Expression)value).getSqlType();
        return typeOf(value);
    }

    /**
     * Like typeOfValue, but a type that is still unknown is reported as Types.OTHER, so the result
     * is always a code that can describe a column.
     */
    public static final int sqlTypeOf(Object value)
    {
        int type = typeOfValue(value);
        return type == -80298029 ? Types.OTHER : type;
    }

    public static final String typeName(Object value)
    {
        // No value counts as auto-increment, so COUNTER never comes from here.
        return typeName(typeOfValue(value), false);
    }

    /**
     * The name of a type code. An auto-increment whole-number column is a COUNTER.
     */
    public static final String typeName(int type, boolean autoIncrement)
    {
        // This first switch only catches auto-increment whole numbers; every other case falls
        // through to the plain names. Auto-increment on any other type is ignored.
        switch(type)
        {
        case Types.TINYINT:
        case Types.SMALLINT:
        case Types.INTEGER:
        case Types.BIGINT:
            if(autoIncrement)
                return "COUNTER";
            break;
        }
        switch(type)
        {
        case Types.BIT:
            return "BIT";
        case Types.BOOLEAN:
            return "BOOLEAN";
        case Types.TINYINT:
            return "TINYINT";
        case Types.SMALLINT:
            return "SMALLINT";
        case Types.INTEGER:
            return "INTEGER";
        case Types.BIGINT:
            return "BIGINT";
        case Types.REAL:
            return "REAL";
        case Types.FLOAT:
            return "FLOAT";
        case Types.DOUBLE:
            return "DOUBLE";
        case Types.NUMERIC:
            return "NUMERIC";
        case Types.DECIMAL:
            return "DECIMAL";
        case Types.CHAR:
            return "CHAR";
        case Types.VARCHAR:
            return "VARCHAR";
        case Types.LONGVARCHAR:
            return "LONGVARCHAR";
        case Types.DATE:
            return "DATE";
        case Types.TIME:
            return "TIME";
        case Types.TIMESTAMP:
            return "TIMESTAMP";
        case Types.BINARY:
            return "BINARY";
        case Types.VARBINARY:
            return "VARBINARY";
        case Types.LONGVARBINARY:
            return "LONGVARBINARY";
        case Types.NULL:
            return "NULL";
        case Types.JAVA_OBJECT:
            return "JAVA_OBJECT";
        case Types.ARRAY:
            return "ARRAY";
        case Types.BLOB:
            return "BLOB";
        case Types.CLOB:
            return "CLOB";
        case 1112:
            return "CURRENCY";
        case 1114:
            return "OLE";
        case 1117:
            return "GUID";
        }
        // Any code not listed gets this name, including 1113, 1115, 1116, 1118 and the
        // unknown-type marker.
        return "OTHER";
    }

    /**
     * The Java class name of the values of a type, as ResultSetMetaData.getColumnClassName
     * reports it. A type without a fixed class gives an empty name.
     */
    public static final String nameOf(int type)
    {
        // Several codes share a class: BIT and BOOLEAN give Boolean, FLOAT and DOUBLE give Double.
        // "[B" is the JVM class name of byte[].
        switch(type)
        {
        case Types.BIT:
        case Types.BOOLEAN:
            return "java.lang.Boolean";
        case Types.TINYINT:
            return "java.lang.Byte";
        case Types.SMALLINT:
        case 1116:
            return "java.lang.Short";
        case Types.INTEGER:
            return "java.lang.Integer";
        case Types.BIGINT:
            return "java.lang.Long";
        case Types.REAL:
            return "java.lang.Float";
        case Types.FLOAT:
        case Types.DOUBLE:
            return "java.lang.Double";
        case Types.NUMERIC:
        case Types.DECIMAL:
        case 1112:
            return "java.math.BigDecimal";
        case Types.CHAR:
        case Types.VARCHAR:
        case Types.LONGVARCHAR:
            return "java.lang.String";
        case 1115:
            return "java.lang.Character";
        case Types.DATE:
            return "java.sql.Date";
        case Types.TIME:
            return "java.sql.Time";
        case Types.TIMESTAMP:
            return "java.sql.Timestamp";
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
        case 1113:
        case 1114:
        case 1117:
        case 1118:
            return "[B";
        case Types.BLOB:
            return "java.sql.Blob";
        case Types.CLOB:
            return "java.sql.Clob";
        case Types.JAVA_OBJECT:
            return "java.lang.Object";
        }
        // Types.NULL, ARRAY, OTHER and the unknown-type marker give an empty name.
        return "";
    }

    public static final boolean isSigned(int type)
    {
        // Only numeric codes are signed, currency (1112) included. BIT, text, date and binary
        // codes are not.
        switch(type)
        {
        case Types.TINYINT:
        case Types.SMALLINT:
        case Types.INTEGER:
        case Types.BIGINT:
        case Types.REAL:
        case Types.FLOAT:
        case Types.DOUBLE:
        case Types.NUMERIC:
        case Types.DECIMAL:
        case 1112:
            return true;
        }
        return false;
    }

    /**
     * Fixed types have a fixed precision; decimal columns give their declared precision and other
     * columns their display size.
     */
    public static final int getPrecision(int type, AbstractColumn column)
    {
        // Whole numbers give the digits of their largest value: 127 has 3, 32767 has 5 and
        // 2147483647 has 10. BIGINT and currency give 19.
        switch(type)
        {
        case Types.BIT:
        case Types.BOOLEAN:
            return 1;
        case Types.TINYINT:
        case 1116:
            return 3;
        case Types.SMALLINT:
            return 5;
        case Types.INTEGER:
            return 10;
        case Types.BIGINT:
        case 1112:
            return 19;
        // The decimal digits a float and a double carry: 7 and 15.
        case Types.REAL:
            return 7;
        case Types.FLOAT:
        case Types.DOUBLE:
            return 15;
        // The length of the text forms yyyy-mm-dd (10), hh:mm:ss (8) and yyyy-mm-dd hh:mm:ss (19).
        case Types.DATE:
            return 10;
        case Types.TIME:
            return 8;
        case Types.TIMESTAMP:
            return 19;
        case Types.NUMERIC:
        case Types.DECIMAL:
            return column.getPrecision();
        }
        // Text, binary and every other code use the display size kept in the column.
        return column.getDisplaySize();
    }

    /**
     * Currency keeps 4 decimal places; whole-number, date and text types have none.
     */
    public static final int getScale(int type, AbstractColumn column)
    {
        switch(type)
        {
        case Types.NUMERIC:
        case Types.DECIMAL:
        case Types.REAL:
        case Types.FLOAT:
        case Types.DOUBLE:
            // Floating types report the column's own scale, as decimals do.
            return column.getScale();
        case 1112:
            return 4;
        }
        // Everything else, whole numbers and dates included, has scale 0.
        return 0;
    }
}
