/*
 * Evaluates SQL expression trees against a row, converts values between JDBC type codes, and folds
 * or rewrites expressions whose operands are already known. Values are plain Java objects
 * (Boolean, Number, String, byte[], char[], java.util.Date, Object[] lists) or Expression nodes.
 * evaluate resolves the nodes, and operate/operateTyped route each pair of values by JDBC type to
 * a helper for numbers, strings, bytes, chars, dates or booleans. When no helper yields a value,
 * operateTyped returns a new BinaryOperation; simplifyExpression and combineOperands use that to
 * keep unresolved parts while folding constants. The only shared state is the static array of
 * registered extended-function libraries.
 */
package com.valsalia.aggregate;

import com.valsalia.global.ArrayUtil;
import com.valsalia.global.CalendarFactory;
import com.valsalia.global.Constants;
import com.valsalia.global.GrowableByteBuffer;
import com.valsalia.global.ObjectArrayList;
import com.valsalia.global.ObjectHashTable;
import com.valsalia.global.ObjectList;
import com.valsalia.global.SQLState;
import com.valsalia.global.SqlValueConverter;
import com.valsalia.global.StringAppender;
import com.valsalia.global.EncodingUtils;
import com.valsalia.paradox.StringSplitter;
import com.valsalia.sql.Database;
import com.valsalia.sql.ExtendedFunctionInterface;
import com.valsalia.sql.common.JdbcTypes;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * Helpers for evaluating, converting and simplifying SQL expressions.
 */
public class Operators
{
  /**
   * Holds the same -1 that fixedTypeSize returns for types without a fixed byte size.
   */
  public static final int UNKNOWN_TYPE = -1;
  /**
   * Libraries added by registerExtendedFunction, searched in registration order by
   * findExtendedFunction. It starts empty, so no extended function is found until one is
   * registered. Each registration replaces the array with a copy one slot longer rather than
   * growing it in place.
   */
  private static ExtendedFunctionInterface[] extendedFunctions = new ExtendedFunctionInterface[0];
  
  /**
   * Allocates a result of the same length and fills it through evaluateArrayInto. Nested arrays
   * are evaluated recursively and plain values pass through unchanged, so the input array itself
   * is never written.
   */
  public static final Object[] evaluateArray(Object[] exp, int rowCursor, String encoding) throws SQLException
  {
    Object[] result = new Object[exp.length];
    evaluateArrayInto(exp, result, rowCursor, encoding);
    return result;
  }
  
  /**
   * target must be at least src.length long. Passing the same array as both src and target
   * evaluates it in place, because each slot is read before it is written and later slots are not
   * touched until their turn.
   */
  public static final void evaluateArrayInto(Object[] src, Object[] target, int rowCursor, String encoding) throws SQLException
  {
    for (int i = 0; i < src.length; i++)
      target[i] = evaluate(src[i], rowCursor, encoding);
  }
  
  /**
   * Expression nodes are evaluated against the given row. An Object[] is evaluated element by
   * element into a new array of the same length, leaving the input untouched. Anything else,
   * including null, is returned as it is, so constants cost nothing here.
   */
  public static final Object evaluate(Object exp, int rowCursor, String encoding) throws SQLException
  {
    if (exp instanceof Expression)
      return ((Expression)exp).evaluate(rowCursor, encoding);
    else if (exp instanceof Object[])
    {
      Object[] array = (Object[])exp;
      Object[] result = new Object[array.length];
      for (int i = 0; i < array.length; i++)
        result[i] = evaluate(array[i], rowCursor, encoding);
      return result;
    }
    return exp;
  }
  
  /**
   * Reduces an expression to a Java boolean. A null result counts as false. A one-element array is
   * unwrapped recursively, so an array holding an array holding TRUE gives true. Any other
   * non-Boolean result, including arrays of two or more values, throws.
   */
  public static final boolean evaluateBoolean(Object exp, int rowCursor, String encoding) throws SQLException
  {
    Object value = evaluate(exp, rowCursor, encoding);
    if (value instanceof Boolean)
      return ((Boolean)value).booleanValue();
    else if (value == null)
      return false;
    else if (value instanceof Object[] && ((Object[])value).length == 1)
      return evaluateBoolean(((Object[])value)[0], rowCursor, encoding);
    // The message is built from the unevaluated exp rather than from value, so the error names the
    // expression the caller wrote.
    throw SQLState.transferValueException(exp, "a boolean value");
  }
  
  /**
   * Gives a zero-like value for a JDBC type code: FALSE, numeric zeros in the matching box type,
   * empty byte arrays and empty strings. VARCHAR, 1115 and any unlisted code yield null, whereas
   * CHAR yields "" and LONGVARCHAR yields Constants.EMPTY_STRING.
   */
  public static final Object defaultValue(int type) throws SQLException
  {
    switch (type)
    {
      case Types.BIT:
        return Boolean.FALSE;
      case Types.TINYINT:
        return new Byte((byte)0);
      case Types.BIGINT:
        return SqlValueConverter.boxLong(0L);
      case Types.LONGVARBINARY:
      case Types.VARBINARY:
      case Types.BINARY:
      case 1113:
      case 1114:
      case 1117:
      case 1118:
        return Constants.EMPTY_BYTES;
      case Types.LONGVARCHAR:
        return Constants.EMPTY_STRING;
      case Types.CHAR:
        return "";
      case Types.NUMERIC:
      case Types.DECIMAL:
        return new BigDecimal("0");
      case Types.INTEGER:
        return SqlValueConverter.boxInt(0);
      case Types.SMALLINT:
      case 1112:
      case 1116:
        return new Short((short)0);
      case Types.FLOAT:
      case Types.DOUBLE:
        return SqlValueConverter.boxDouble(0.0);
      case Types.REAL:
        return new Float(0f);
      case Types.VARCHAR:
        return null;
      case Types.DATE:
      case 311:
        // The deprecated java.sql.Date constructor takes the year as an offset from 1900 and a
        // zero-based month, so these arguments mean year 0, first month, first day, at local
        // midnight.
        return new Date(-1900,0,1);
      case Types.TIME:
        return new Time(0,0,0);
      case Types.TIMESTAMP:
        // Same base point as the DATE case, with hours, minutes, seconds and nanoseconds all zero.
        return new Timestamp(-1900,0,1,0,0,0,0);
      case 1115:
        return null;
      default:
        return null;
    }
  }
  
  /**
   * An Expression is evaluated first, so the switch only sees plain values. A null value stays
   * null for every target type. Each case either returns a converted value or stores the
   * conversion in exp and breaks. Unlisted type codes, and binary targets given a non-serializable
   * object, return the value unchanged.
   */
  public static final Object convertValue(int targetType, Object exp, int rowCursor, String encoding) throws SQLException
  {
    if (exp instanceof Expression)
      exp = ((Expression)exp).evaluate(rowCursor,encoding);
    if (exp != null)
      switch (targetType)
      {
        case Types.BIT:
          // Existing values of the target class are returned as they are, avoiding a needless
          // conversion. TINYINT, SMALLINT, DOUBLE and REAL below follow the same pattern.
          return exp instanceof Boolean?exp:SqlValueConverter.toBooleanObject(exp);
        case Types.TINYINT:
          return exp instanceof Byte?exp:new Byte(SqlValueConverter.toByte(exp,encoding));
        case Types.BIGINT:
          return SqlValueConverter.toLongObject(exp,encoding);
        case Types.LONGVARBINARY:
        case Types.VARBINARY:
        case Types.BINARY:
        case 1113:
        case 1114:
        case 1117:
        case 1118:
          if (exp instanceof byte[])
            return exp;
          // Text, booleans, numbers and dates are turned into bytes using the given encoding. Any
          // other Serializable object is serialized instead. An object that is neither reaches the
          // break and is returned unchanged.
          if (exp instanceof String || exp instanceof StringBuffer || exp instanceof char[] || exp instanceof Boolean || exp instanceof Number || exp instanceof java.util.Date)
            return SqlValueConverter.toBytes(exp,encoding);
          if (exp instanceof Serializable)
            return SqlValueConverter.serialize((Serializable)exp,32);
          break;
        case Types.LONGVARCHAR:
          return SqlValueConverter.toCharArray(exp,encoding);
        case Types.CHAR:
        case Types.VARCHAR:
          return SqlValueConverter.toStringValue(exp, encoding);
        case Types.NUMERIC:
        case Types.DECIMAL:
          return SqlValueConverter.toBigDecimal(exp,encoding);
        case Types.INTEGER:
          return SqlValueConverter.toIntegerObject(exp,encoding);
        case Types.SMALLINT:
        case 1116:
          return exp instanceof Short?exp:new Short(SqlValueConverter.toShort(exp,encoding));
        case Types.FLOAT:
        case Types.DOUBLE:
        case 1112:
          return exp instanceof Double?exp:SqlValueConverter.toDoubleObject(exp,encoding,null);
        case Types.REAL:
          return exp instanceof Float?exp:SqlValueConverter.toFloatObject(exp,encoding);
        // Date-like targets first go through toUtilDate. The exact java.sql subclass wanted is
        // kept if that call already produced it; otherwise a second, narrower conversion runs on
        // the intermediate value.
        case Types.DATE:
          exp = SqlValueConverter.toUtilDate(exp,encoding);
          if (exp instanceof Date)
            break;
          exp = SqlValueConverter.toDate(exp,encoding,null);
          break;
        case Types.TIME:
          exp = SqlValueConverter.toUtilDate(exp,encoding);
          if (exp instanceof Time)
            break;
          exp = SqlValueConverter.toTime(exp,encoding,null);
          break;
        case Types.TIMESTAMP:
          exp = SqlValueConverter.toUtilDate(exp,encoding);
          if (exp instanceof Timestamp)
            break;
          exp = SqlValueConverter.toTimestamp(exp,encoding,null);
          break;
        // For 311 the conversion stops after toUtilDate, so the result is whatever date subclass
        // that call produced.
        case 311:
          exp = SqlValueConverter.toUtilDate(exp,encoding);
          break;
        // Produces a Character only from a Character, a one-element char[], or a one-character
        // String or StringBuffer. Longer or empty input falls through unchanged, except that a
        // StringBuffer comes back as a String because exp is reassigned by toString. For example
        // "ab" returns "ab" and a StringBuffer holding "x" returns 'x'.
        case 1115:
          if (exp instanceof Character)
            return exp;
          else if (exp instanceof char[])
          {
            if (((char[])exp).length == 1)
              return new Character(((char[])exp)[0]);
          }
          else if (exp instanceof String || exp instanceof StringBuffer)
          {
            exp = exp.toString();
            if (((String)exp).length() == 1)
              return new Character(((String)exp).charAt(0));
          }
          break;
        default:
          break;
      }
    return exp;
  }
  
  /**
   * Fixed-size types answer from fixedTypeSize alone. Variable types measure the value itself, so
   * the same column type can report different lengths for different rows.
   */
  public static final int typeLength(int targetType, Object value, int rowCursor) throws SQLException
  {
    int len = fixedTypeSize(targetType);
    if (len>0)
      return len;
    return valueSize(value,rowCursor);
  }
  
  /**
   * Fixed-size types ignore the values. Otherwise the first value is measured, and only string and
   * binary types add the rest. For VARCHAR values "ab" and "cde" that gives 2 + 3 = 5; for a
   * variable type that is neither string nor binary, only the first value counts. A null or empty
   * array throws, naming description.
   */
  public static final int totalLength(int targetType, Object[] values, int rowCursor, Object description) throws SQLException
  {
    int len = fixedTypeSize(targetType);
    if (len<=0)
    {
      if (values == null || values.length <= 0)
        throw SQLState.SQLException("Failed to calculate "+description+"'s length.",139264);
      len = valueSize(values[0],rowCursor);
      if (isStringOrBinaryType(targetType))
      {
        for (int i = 1; i < values.length; i++)
          len += valueSize(values[i],rowCursor);
      }
    }
    return len;
  }
  
  /**
   * Byte size per JDBC type code as used by typeLength and totalLength. Several widths differ from
   * the Java primitive, for instance TINYINT and SMALLINT report 4 and REAL reports 8.
   * Variable-length and unlisted types return -1.
   */
  public static final int fixedTypeSize(int type) throws SQLException
  {
    switch (type)
    {
      case Types.BIT:
        return 1;
      case Types.TINYINT:
        return 4;
      case Types.SMALLINT:
      case 1116:
        return 4;
      case Types.INTEGER:
        return 4;
      case Types.BIGINT:
        return 8;
      case Types.FLOAT:
        return 8;
      case Types.REAL:
      case Types.DOUBLE:
      case 1112:
        return 8;
      case Types.NUMERIC:
      case Types.DECIMAL:
        return 8;
        
      case Types.DATE:
      case Types.TIME:
      case Types.TIMESTAMP:
        return 8;
    }
    return -1;
  }
  
  public static final int valueSize(Object value, int rowCursor) throws SQLException
  {
    // Branch order matters: java.sql.Date and Time are tested before java.util.Date, and the
    // specific Number classes before the Number catch-all. Strings are measured in the platform
    // default charset through getBytes(), so a non-ASCII character can count for more than one. A
    // char[] counts two bytes per char. Unknown object kinds throw.
    if (value == null) 
      return 0;
    else if (value instanceof Expression) 
      return ((Expression)value).getValueLength(rowCursor);
    else if (value instanceof String || value instanceof StringBuffer)
      return value.toString().getBytes().length;
    else if (value instanceof Boolean)
      return 1;
    else if (value instanceof Date)
      return 8;
    else if (value instanceof Time)
      return 8;
    else if (value instanceof java.util.Date)
      return 8;
    else if (value instanceof Float)
      return 8;
    else if (value instanceof Long || value instanceof BigInteger)
      return 8;
    else if (value instanceof Integer || value instanceof Byte || value instanceof Short)
      return 4;
    else if (value instanceof byte[])
      return ((byte[])value).length;
    else if (value instanceof char[])
      return ((char[])value).length * 2;
    else if (value instanceof Number)
      return 8;
    else throw SQLState.SQLException("Failed to calculate "+value.toString()+"'s length.",139264);
  }
  
  /**
   * Result type of an operator token when the token alone fixes it. Token 24, printed as "/",
   * gives DOUBLE. Comparison, logical, IS NULL, IS NOT NULL and the other listed tokens give BIT.
   * Bitwise tokens 67 to 72 give BIGINT. All other tokens return the sentinel -80298029, which
   * commonType treats as taking the other side's type.
   */
  protected static final int mapOperatorType(int token)
  {
    switch (token)
    {
      case 24:
        return Types.DOUBLE;
      case 27:
      case 30:
      case 32:
      case 33:
      case 34:
      case 35:
      case 36:
      case 37:
      case 63:
      case 64:
        return Types.BIT;
      case 38:
      case 39:
      case 40:
      case 41:
      case 43:
      case 65:
      case 137:
      case 138:
      case 151:
      case 152:
        return Types.BIT;
      case 67:
      case 68:
      case 69:
      case 70:
      case 71:
      case 72:
        return Types.BIGINT;
      default:
        return -80298029;
    }
  }
  
  /**
   * Works out the result type of a binary operator from its operand types. For example, INTEGER
   * with SMALLINT under token 22 (+) gives BIGINT by the first rule, while the same pair under
   * token 24 (/) skips that rule and reaches the INTEGER table, giving INTEGER.
   */
  protected static final int commonType(int token, int leftType, int rightType)
  {
    // operateNumbers gives whole numbers' *, +, - and % as a Long
    if ((token == 20 || token == 22 || token == 23 || token == 25) && isSmallIntType(leftType) && isSmallIntType(rightType))
      return Types.BIGINT;
    // Matching types keep their type. The only exception is subtraction of two date-like values.
    if (leftType == rightType)
    {
      switch (leftType)
      {
        case Types.DATE:
        case Types.TIME:
        case Types.TIMESTAMP:
          switch (token)
          {
            case 23:
              return Types.BIGINT; // subtracting two dates yields a day count
            default:
              return leftType;
          }
        default:
          break;
      }
      return leftType;
    }
    // Mixed types are first looked up in per-left-type tables, mostly widening toward the larger
    // numeric or text type. Pairs not found there break out to the priority cascade below.
    switch (leftType)
    {
      case Types.TINYINT:
      case Types.SMALLINT:
      case 1116:
        switch (rightType)
        {
          case Types.TINYINT:
            return leftType;
          case Types.BIGINT:
          case Types.NUMERIC:
          case Types.DECIMAL:
          case Types.INTEGER:
          case Types.SMALLINT:
          case Types.FLOAT:
          case Types.REAL:
          case Types.DOUBLE:
          case 1112:
          case 1116:
            return rightType;
          default:
            break;
        }
        break;
      case Types.BIGINT:
        switch (rightType)
        {
          case Types.TINYINT:
          case Types.BIGINT:
          case Types.INTEGER:
          case Types.SMALLINT:
          case 1116:
            return Types.BIGINT;
          case Types.NUMERIC:
          case Types.DECIMAL:
          case 1112:
            return rightType;
          case Types.FLOAT:
          case Types.REAL:
          case Types.DOUBLE:
            return Types.DOUBLE;
          default:
            break;
        }
        break;
      case Types.LONGVARCHAR:
        switch (rightType)
        {
          case Types.CHAR:
          case Types.VARCHAR:
          case 1115:
            return leftType;
          default:
            break;
        }
        break;
      case Types.CHAR:
      case Types.VARCHAR:
      case 1115:
        switch (rightType)
        {
          case Types.LONGVARCHAR:
          case Types.CHAR:
          case Types.VARCHAR:
            return rightType;
          case 1115:
            return leftType;
          default:
            break;
        }
        break;
      case Types.INTEGER:
        switch (rightType)
        {
          case Types.TINYINT:
          case Types.INTEGER:
          case Types.SMALLINT:
          case 1116:
            return Types.INTEGER;
          case Types.BIGINT:
          case Types.NUMERIC:
          case Types.DECIMAL:
          case Types.FLOAT:
          case Types.REAL:
          case Types.DOUBLE:
          case 1112:
            return rightType;
          default:
            break;
        }
        break;
      case Types.FLOAT:
      case Types.DOUBLE:
      case 1112:
        switch (rightType)
        {
          case Types.TINYINT:
          case Types.BIGINT:
          case Types.INTEGER:
          case Types.SMALLINT:
          case Types.FLOAT:
          case Types.REAL:
          case 1116:
            return leftType;
          case Types.NUMERIC:
          case Types.DECIMAL:
          case Types.DOUBLE:
          case 1112:
            return rightType;
          default:
            break;
        }
        break;
      case Types.REAL:
        switch (rightType)
        {
          case Types.TINYINT:
          case Types.INTEGER:
          case Types.SMALLINT:
          case Types.REAL:
          case 1116:
            return leftType;
          case Types.BIGINT:
          case Types.FLOAT:
          case Types.DOUBLE:
            return Types.DOUBLE;
          case Types.NUMERIC:
          case Types.DECIMAL:
          case 1112:
            return rightType;
          default:
            break;
        }
        break;
      default:
        break;
    }
    // The first type present on either side wins, in this order: VARCHAR, CHAR, LONGVARCHAR,
    // NUMERIC, DECIMAL, DOUBLE (or 1112), FLOAT, REAL, BIGINT. So BIT with DOUBLE gives DOUBLE,
    // and DATE with TIME gives TIMESTAMP because no earlier rule matches.
    if (leftType == Types.VARCHAR || rightType == Types.VARCHAR)
      return Types.VARCHAR;
    if (leftType == Types.CHAR || rightType == Types.CHAR)
      return Types.CHAR;
    if (leftType == Types.LONGVARCHAR || rightType == Types.LONGVARCHAR)
      return Types.LONGVARCHAR;
    if (leftType == Types.NUMERIC || rightType == Types.NUMERIC)
      return Types.NUMERIC;
    if (leftType == Types.DECIMAL || rightType == Types.DECIMAL)
      return Types.DECIMAL;
    if (leftType == Types.DOUBLE || rightType == Types.DOUBLE || leftType == 1112 || rightType == 1112)
      return Types.DOUBLE;
    if (leftType == Types.FLOAT || rightType == Types.FLOAT)
      return Types.FLOAT;
    if (leftType == Types.REAL || rightType == Types.REAL)
      return Types.REAL;
    if (leftType == Types.BIGINT || rightType == Types.BIGINT)
      return Types.BIGINT;
    if ((leftType == Types.DATE && rightType == Types.TIME) || (leftType == Types.TIME && rightType == Types.DATE))
      return Types.TIMESTAMP;
    // A side carrying the sentinel from mapOperatorType adopts the other side's type.
    if (leftType == -80298029)
      return rightType;
    if (rightType == -80298029)
      return leftType;
    // Zero is Types.NULL, so a null left operand takes the right operand's type. In every
    // remaining case the left type is used.
    if (leftType == 0)
      return rightType;
    return leftType;
  }
  
  /**
   * Renders an expression as text. An array of two or more items becomes "(a,b,...)", a one-item
   * array is unwrapped, and an empty array gives "()". Null becomes the marker text "_?_!_null".
   * Other values go through toStringValue with no encoding.
   */
  public static final String formatExpression(Object exp) throws SQLException
  {
    if (exp instanceof Expression)
      return ((Expression)exp).toString();
    else if (exp instanceof Database)
      return ((Database)exp).toString();
    else if (exp == null)
      return "_?_!_null";
    else if (exp instanceof Object[])
    {
      Object[] array = (Object[])exp;
      if (array.length > 0)
      {
        if (array.length > 1)
        {
          String returnValue = "("+formatExpression(array[0]);
          for (int i1 = 1; i1 < array.length; i1++)
            returnValue += ","+formatExpression(array[i1]);
          return returnValue+")";
        }
        return formatExpression(array[0]);
      }
      return "()";
    }
    return SqlValueConverter.toStringValue(exp,null);
  }  
  
  /**
   * Appends instead of building a String. Strings and numbers are appended raw, without quotes,
   * which differs from appendValue's quoting. StringAppender objects write themselves. Arrays
   * follow the same bracketing rules as formatExpression. Anything else is written by appendValue
   * in non-literal mode.
   */
  public static final StringBuffer appendExpression(StringBuffer sb, Object exp)
  {
    if (exp instanceof String || exp instanceof Number)
      return sb.append(exp.toString());
    else if (exp instanceof StringAppender)
      return ((StringAppender)exp).appendTo(sb);
    else if (exp == null)
      return sb.append("_?_!_null");
    else if (exp instanceof Object[])
    {
      Object[] array = (Object[])exp;
      if (array.length > 0)
      {
        if (array.length > 1)
        {
          sb.append('(');
          appendExpression(sb,array[0]);
          for (int i1 = 1; i1 < array.length; i1++)
          {
            sb.append(',');
            appendExpression(sb,array[i1]);
          }
          sb.append(')');
        }
        else 
          appendExpression(sb,array[0]);
      }
      else
      {
        sb.append('(');
        sb.append(')');
      }
      return sb;
    }
    return appendValue(sb,exp,false);
  }  
  
  /**
   * Literal form of a value. With appendValue in literal mode, "abc" becomes 'abc', a string
   * containing a single quote is wrapped in square brackets instead, and null becomes null.
   */
  public static final String toLiteral(Object exp)
  {
    StringBuffer sb = new StringBuffer();
    appendValue(sb,exp,true);
    return sb.toString();
  }
  
  /**
   * Arrays are written recursively with the same "(a,b)" and "()" rules as appendExpression. In
   * non-literal mode byte[] (decoded with no encoding) and char[] are quoted directly and
   * returned. In literal mode they are first turned into a String so that they pass through the
   * quote check below.
   */
  protected static final StringBuffer appendValue(StringBuffer sb, Object exp, boolean useLiteral)
  {
    if (exp instanceof Object[])
    {
      Object[] array = (Object[])exp;
      if (array.length > 0)
      {
        if (array.length > 1)
        {
          sb.append('(');
          appendValue(sb,array[0],useLiteral);
          for (int i1 = 1; i1 < array.length; i1++)
          {
            sb.append(',');
            appendValue(sb,array[i1],useLiteral);
          }
          sb.append(')');
        }
        else 
          appendValue(sb,array[0],useLiteral);
      }
      else
      {
        sb.append('(');
        sb.append(')');
      }
      return sb;
    }
    if (exp instanceof byte[])
    {
      if (!useLiteral)
      {
        sb.append('\'');
        sb.append(EncodingUtils.decode((byte[])exp,null));
        return sb.append('\'');
      }
      exp = EncodingUtils.decode((byte[])exp,null);
    }
    else if (exp instanceof char[])
    {
      if (!useLiteral)
      {
        sb.append('\'');
        sb.append((char[])exp);
        return sb.append('\'');
      }
      else
        exp = SqlValueConverter.charsToString((char[])exp);
    }
    // Only literal mode checks for an embedded single quote. Such text is bracketed, so "it's"
    // becomes [it's]. Non-literal mode always wraps text in single quotes without looking inside.
    if ((exp instanceof String || exp instanceof StringBuffer))
    {
      int pos;
      if (useLiteral)
      {
        if (exp instanceof String)
          pos = ((String)exp).indexOf('\'');
        else
          pos = ((StringBuffer)exp).indexOf("'");
        if (pos>=0)
        {
          sb.append('[');
          if (exp instanceof String)
            sb.append((String)exp);
          else
            sb.append(((StringBuffer)exp).toString());
          return sb.append(']');
        }
      }
      sb.append('\'');
      if (exp instanceof String)
        sb.append((String)exp);
      else
        sb.append(((StringBuffer)exp).toString());
      return sb.append('\'');
    }
    else if (exp == null)
      return sb.append("null");
    else if (exp instanceof java.util.Date)
    {
      // Dates use the JDBC escape syntax: java.sql.Date as {d '...'}, Time as {t '...'}, and any
      // other java.util.Date, Timestamp included, as {ts '...'}, each filled from the object's
      // toString.
      if (exp instanceof Date)
      {
        sb.append('{');
        sb.append('d');
        sb.append(' ');
        sb.append('\'');
        sb.append(exp.toString());
        sb.append('\'');
        return sb.append('}');
      }
      else if (exp instanceof Time)
      {
        sb.append('{');
        sb.append('t');
        sb.append(' ');
        sb.append('\'');
        sb.append(exp.toString());
        sb.append('\'');
        return sb.append('}');
      }
      else
      {
        sb.append('{');
        sb.append('t');
        sb.append('s');
        sb.append(' ');
        sb.append('\'');
        sb.append(exp.toString());
        sb.append('\'');
        return sb.append('}');
      }
    }
    // Numbers, Booleans and any other object are appended through toString, unquoted.
    return sb.append(exp.toString());
  }  
  
  /**
   * Appends ac arguments starting at index off, separated by commas. Nothing is written when args
   * is null or off is past its end. Otherwise args[off] is written even when ac is 0, and off + ac
   * must not exceed args.length.
   */
  protected static final StringBuffer appendArguments(StringBuffer sb, Object[] args, int off, int ac)
  {
    if  (args != null && args.length > off)
    {
      appendExpression(sb,args[off]);
      for (int i1 = 1; i1 < ac; i1++)
      {
        sb.append(',');
        appendExpression(sb,args[off+i1]);
      }
    }
    return sb;
  }
  
  /**
   * Same walk as appendArguments, but each argument is written in literal form through
   * appendValue.
   */
  protected static final StringBuffer appendLiterals(StringBuffer sb, Object[] args, int off, int ac)
  {
    if  (args != null && args.length > off)
    {
      appendValue(sb,args[off],true);
      for (int i1 = 1; i1 < ac; i1++)
      {
        sb.append(',');
        appendValue(sb,args[off+i1],true);
      }
    }
    return sb;
  }
  
  /**
   * A library whose class name is already registered is skipped, so registering the same name
   * twice has no effect. Otherwise the class is loaded and instantiated through
   * loadExtendedFunction, whose failures surface as SQLException, and is appended to the end of
   * the search order.
   */
  public static final void registerExtendedFunction(String className) throws SQLException
  {
    for (int i = 0; i < extendedFunctions.length; i++)
      if (extendedFunctions[i].getClass().getName().equals(className)) return;
    ExtendedFunctionInterface efi = loadExtendedFunction(className);
    if (efi != null)
      synchronized(extendedFunctions)
      {
        // Copies the array into a new one that is one slot longer, and the new library goes into
        // that last slot.
        extendedFunctions = (ExtendedFunctionInterface[])ArrayUtil.copyArrayRange(extendedFunctions,0,extendedFunctions.length,extendedFunctions.length+1);
        extendedFunctions[extendedFunctions.length-1] = efi;
      }
  }
  
  /**
   * Resolves a function named without arguments. A built-in whose result depends on the row or is
   * nondeterministic is returned as a node. Any other built-in is evaluated once here and its
   * constant returned. Otherwise the registered extended libraries are asked, and if none accepts
   * the name an SQLException is thrown.
   */
  public static final Object parseFunction(String name) throws SQLException
  {
    int function = BuiltinFunction.lookup(name,(Object[])null);
    if (function>=0)
    {
      BuiltinFunction bf = new BuiltinFunction(function,BuiltinFunction.argumentsFor(function,(Object[])null));
      // Only built-ins whose value cannot change between rows are folded here; the others must
      // stay nodes so that each row evaluates them again.
      if (BuiltinFunction.dependsOnRow(bf) || BuiltinFunction.isNondeterministic(bf))
        return bf;
      else
        return bf.evaluate(32,(String)null);
    }
    ExtendedFunction ef = findExtendedFunction(extendedFunctions,name,null);
    if (ef != null)
      return ef;
    throw SQLState.SQLException("Quillsoft driver doesn't support function "+name+"() now.",213251);
  }
  
  /**
   * Lookup order is aggregate functions first, then built-ins (any lookup result of -2 or above is
   * accepted), then extended libraries. When nothing matches, an Identifier holding the call's
   * text is returned rather than an error.
   */
  public static final Object createFunctionCall(String name, Object[] args) throws SQLException
  {
    AggregateFunction af = AggregateFunction.create(name,false,args);
    if (af != null)
      return af;
    int function = BuiltinFunction.lookup(name,args);
    if (function>=-2)
      return new BuiltinFunction(function,BuiltinFunction.argumentsFor(function,args));
    ExtendedFunction ef = findExtendedFunction(extendedFunctions,name,args);
    if (ef != null)
      return ef;
    return new Identifier(ExtendedFunction.appendCall(new StringBuffer(),name,args,false).toString());
  }
  
  /**
   * Collects the operands of a chain of binary operations that all use the same operator.
   */
  private static final void flattenOperands(ObjectList list, Object operand, int operator)
  {
    // Recurses left before right, so ((a*b)*(c*d)) yields a, b, c, d in source order. A nested
    // operation with a different operator is added whole, and null operands are dropped.
    if (operand instanceof BinaryOperation && ((BinaryOperation)operand).operator == operator)
    {
      flattenOperands(list,((BinaryOperation)operand).left,operator);
      flattenOperands(list,((BinaryOperation)operand).right,operator);
    }
    else if (operand != null)
      list.add(operand);
  }
  
  /**
   * Returns the direct operands of an operation with the given operator, or the operand itself.
   */
  public static final ObjectArrayList expandOperands(Object operand,int operator)
  {
    // Only one level is opened, unlike flattenOperands: (a+b)+c with token 22 gives the two items
    // (a+b) and c. An n-ary node contributes all its operands, a matching unary node its single
    // operand, and anything else comes back alone in the list. Null input returns null.
    if (operand == null)
      return null;
    ObjectArrayList list = new ObjectArrayList(5);
    if (operand instanceof BinaryOperation && ((BinaryOperation)operand).operator == operator)
    {
      BinaryOperation operation = (BinaryOperation)operand;
      list.add(operation.left);
      list.add(operation.right);
    }
    else if (operand instanceof NaryOperation && ((NaryOperation)operand).operator == operator)
      list.copyIntoFrom(((NaryOperation)operand).operands,0);
    else if (operand instanceof UnaryOperation && ((UnaryOperation)operand).operator == operator)
      list.add(((UnaryOperation)operand).operand);
    else
      list.add(operand);
    return list;
  }
  
  /**
   * Only BinaryOperation roots are rewritten; other values are returned as they are. The operands
   * are gathered, OR tests on one common operand may be merged into an IN test, each operand is
   * simplified recursively, and combineOperands then folds constants and builds the smallest node.
   */
  public static final Object simplifyExpression(Object exp, int rowCursor, String encoding) throws SQLException
  {
    if (exp instanceof BinaryOperation)
    {
      ObjectArrayList operands = new ObjectArrayList(5);
      BinaryOperation operation = (BinaryOperation)exp;
      // Chains of the listed operators (*, +, ||, AND, OR and the bitwise tokens 67 to 69) are
      // flattened into one operand list. Other operators, such as 23 (-), keep exactly their two
      // operands, because their chains cannot be regrouped.
      switch(operation.operator)
      {
        // operators whose chains are flattened into one operand list
        case 20:
        case 22:
        case 26:
        case 63:
        case 64:
        case 67:
        case 68:
        case 69:
          flattenOperands(operands,operation,operation.operator);
          break;
        default:
          operands.add(operation.left);
          operands.add(operation.right);
          break;
      }
      // Group OR-ed tests on a common operand, such as '(x==1) OR (x==2)', into a single IN test.
      if (operation.operator == 64 && operands.size()>1)
      {
        // Maps each common operand to a list laid out as [first test found, common operand, other
        // side, other side...]. Lookups go through ObjectHashTable, so two tests share an entry
        // only when the table treats their common operands as the same key.
        ObjectHashTable extractedFactors = new ObjectHashTable();
        for (int i = operands.size() - 1; i >= 0; i--)
          if (operands.get(i) instanceof BinaryOperation)
          {
            BinaryOperation operandExp = (BinaryOperation)operands.get(i);
            Object common = null;
            Object other = null;
            // For token 37 (==), a test qualifies only when at most one side contains a reference.
            // The side that does becomes the common operand, or the left side when neither does.
            // Tests with references on both sides stay in the operand list.
            if (operandExp.operator == 37)
            {
              if (!containsRef(operandExp.right) || !containsRef(operandExp.left))
              {
                if (containsRef(operandExp.right))
                {
                  common = operandExp.right;
                  other = operandExp.left;
                }
                else
                {
                  common = operandExp.left;
                  other = operandExp.right;
                }
              }
            }
            else if (operandExp.operator == 40 && ((Object[])operandExp.right)[0] == null)
            {
              // For token 40 with an array on the right whose first element is null, the left side
              // is the common operand. The array's elements after the first are later copied into
              // the group.
              common = operandExp.left;
              other = operandExp.right;
            }
            if (common != null)
            {
              // Removing by index is done while walking backwards, so the indices still to be
              // visited stay valid.
              operands.removeAt(i);
              ObjectList factors = (ObjectList)extractedFactors.get(common);
              if (factors == null)
              {
                factors = new ObjectArrayList(5);
                factors.add(operandExp); // kept to restore the original test when it has no partner
                factors.add(common);
                extractedFactors.put(common,factors);
              }
              factors.add(other);
            }
          }
        // Example: x==1 OR y==5 OR x==2 is walked backwards, so x collects [x==2, x, 2, 1] and y
        // collects [y==5, y, 5]. The y entry has size 3 and restores its original test. The x
        // entry becomes an IN test of x over 1 and 2. These are appended after the operands left
        // untouched, which changes the operand order.
        Object[] factors = extractedFactors.values();
        for (int i = factors.length - 1; i >= 0; i--)
        {
          ObjectList factorOperands = (ObjectList)factors[i];
          // A size of 3 means only one test used this operand, so that test is restored unchanged
          // rather than turned into a one-value IN.
          if (factorOperands.size() == 3)
            operands.add(factorOperands.get(0));
          else
          {
            ObjectArrayList factorGroup = new ObjectArrayList(5);
            for (int j = factorOperands.size() - 1; j >= 2; j--)
            {
              Object item = factorOperands.get(j);
              // Array items come from token 40 tests, whose first element is skipped when copying.
              if (item instanceof Object[])
                factorGroup.copyIntoFrom((Object[])item,1);
              else
                factorGroup.add(item);
            }
            operands.add(BinaryOperation.createIn(factorOperands.get(1),null,factorGroup.toArray()));
          }
        }
      }
      // Each operand is simplified only after grouping, so the new IN tests and their siblings are
      // processed recursively too.
      Object[] nodes = new Object[operands.size()];
      for (int i = 0; i < nodes.length; i++)
        nodes[i] = simplifyExpression(operands.get(i),rowCursor,encoding);
      return combineOperands(operation.operator,nodes,rowCursor,encoding);
    }
    return exp;
  }
  
  /**
   * Folds a flat operand list under one operator. It records which operands contain references,
   * may move those to the front, merges neighbouring constants and repeated references, drops
   * neutral AND/OR constants, and returns a single value, a BinaryOperation or a NaryOperation.
   * The values array is reordered and overwritten in place.
   */
  private static final Object combineOperands(int operator, Object[] values, int rowCursor, String encoding) throws SQLException
  {
    boolean[] isRefsContaining = new boolean[values.length];
    for (int i = 0; i < values.length; i++)
      isRefsContaining[i] = containsRef(values[i]);
    boolean reOrder = false;
    switch (operator)
    {
      case 20:
      case 63:
      case 64:
      case 67:
      case 68:
      case 69:
        reOrder = true;
        break;
      // Addition is reordered only when every operand types as numeric or null. Token 22 also
      // concatenates strings, where moving operands would change the result.
      case 22:
      {
        int i;
        for (i = 0; i < values.length; i++)
        {
          int type = JdbcTypes.typeOfValue(values[i]);
          if (type != Types.NULL && type != Types.INTEGER && type != Types.DOUBLE && type != Types.FLOAT
                && type != Types.REAL && type != Types.BIGINT && type != Types.NUMERIC
                && type != Types.DECIMAL && type != 1112)
            break;
        }
        if (i == values.length)
          reOrder = true;
        break;
      }
      default:
        break;
    }
    // move operands that contain references in front of constant ones
    if (reOrder)
    {
      // For each constant slot, the first later reference-containing operand is swapped into it,
      // and the loop stops once none is left. Example: [1, x, 2, y] becomes [x, 1, 2, y] and then
      // [x, y, 2, 1], so all constants end up together at the tail where they can be folded.
      for (int j = 0; j < values.length-1; j++)
        if (!isRefsContaining[j])
        {
          int i = j+1;
          while (i < values.length)
          {
            if (!isRefsContaining[i])
            {
              i++;
              continue;
            }
            Object bkV = values[j];
            values[j] = values[i];
            values[i] = bkV;
            boolean bkB = isRefsContaining[j];
            isRefsContaining[j] = isRefsContaining[i];
            isRefsContaining[i] = bkB;
            break;
          }
          if (i == values.length)
            break;
        }
    }
    // valueCount indexes the last kept slot, and slots up to it form the output.
    int valueCount = 0;
    // compacting
    for (int i = 1; i < values.length; i++)
    {
      // Two adjacent constants are combined immediately with operate. Under token 20 (*), [x, 2,
      // 3] after reordering keeps x, folds 2 and 3 into 6, and ends as the binary node x * 6.
      if (!isRefsContaining[valueCount] && !isRefsContaining[i])
        values[valueCount] = operate(operator,values[valueCount],values[i],rowCursor,encoding);
      else
      {
        // A reference operand equal to the previously kept one is merged through operateFallback
        // when that gives a plain value, so x AND x collapses to x. When the fallback would only
        // rebuild a BinaryOperation, both operands are kept.
        if (isRefsContaining[i] && SqlValueConverter.valuesEqual(values[i],values[valueCount]))
        {
          Object value = operateFallback(operator,values[valueCount]);
          if (!(value instanceof BinaryOperation))
          {
            values[valueCount] = value;
            continue;
          }
        }
        // Moves the operand down into the next kept slot, together with its reference flag. It is
        // not copied when it already sits there.
        if (++valueCount != i)
        {
          values[valueCount] = values[i];
          isRefsContaining[valueCount] = isRefsContaining[i];
        }
      }
    }
    // Simplify AND(..., TRUE), OR(..., FALSE), AND(..., FALSE) and OR(..., TRUE)
    if (valueCount > 0 && (operator == 63 || operator == 64) && values[valueCount] instanceof Boolean)
    {
      // After reordering, the folded constant sits in the last kept slot. AND with TRUE or OR with
      // FALSE drops it. AND with FALSE or OR with TRUE makes that constant the whole result. This
      // is skipped when it is the only value left.
      boolean b = ((Boolean)values[valueCount]).booleanValue();
      if ((operator == 63 && b) || (operator == 64 && !b))
        valueCount--;
      else
      {
        values[0] = values[valueCount];
        valueCount = 0;
      }
    }
    // One kept value is returned alone, two become a BinaryOperation, and more become a
    // NaryOperation over a copy trimmed to valueCount + 1 when slots were freed.
    switch(valueCount)
    {
      case 0: 
        return values[0];
      case 1: 
        return new BinaryOperation(operator,values[0],values[1]);
      default: 
        if (valueCount+1 < values.length)
          values = ArrayUtil.copyPrefix(values,valueCount+1);
        return new NaryOperation(operator,values);
    }
  }
  
  /**
   * A ValueHolder answers through containsParameter. Arrays contain a reference when any element
   * does. Any other Expression counts as containing one, and plain values, null included, do not.
   * combineOperands and simplifyExpression use this to tell constants from operands that vary.
   */
  public static final boolean containsRef(Object exp)
  {
    if (exp instanceof ValueHolder)
      return ((ValueHolder)exp).containsParameter();
    else if (exp instanceof Object[])
    {
      Object[] values = (Object[])exp;
      for (int i = 0; i < values.length; i++)
        if (containsRef(values[i]))
          return true;
      return false;
    }
    return (exp instanceof Expression);
  }
  
  /**
   * Walks identifiers' values, function arguments, operation operands, arrays and ObjectLists,
   * returning true as soon as an AggregateFunction is found anywhere. Other Expression kinds and
   * plain values give false.
   */
  public static boolean referencesUnknown(Object exp) throws SQLException
  {
    boolean value = false;
    if (exp instanceof Expression)
    {
      if (exp instanceof AggregateFunction)
        return true;
      else if (exp instanceof Identifier)
        return referencesUnknown(((Identifier)exp).getValue());
      else if (exp instanceof BuiltinFunction)
        return referencesUnknown(((BuiltinFunction)exp).getArguments());
      else if (exp instanceof BinaryOperation)
      {
        BinaryOperation op = (BinaryOperation)exp;
        return referencesUnknown(op.left) || referencesUnknown(op.right);
      }
      else if (exp instanceof UnaryOperation)
        return referencesUnknown(((UnaryOperation)exp).operand);
      else if (exp instanceof NaryOperation)
        return referencesUnknown(((NaryOperation)exp).operands);
      else if (exp instanceof ExtendedFunction)
        return referencesUnknown(((ExtendedFunction)exp).getArguments());
    }
    else if (exp instanceof Object[])
    {
      Object[] operands = (Object[])exp;
      for (int i = 0; i < operands.length; i++)
        if (referencesUnknown(operands[i]))
          return true;
      return value;
    }
    else if (exp instanceof ObjectList)
    {
      ObjectList operands = (ObjectList)exp;
      for (int i = 0; i < operands.size(); i++)
        if (referencesUnknown(operands.get(i)))
          return true;
      return value;
    }
    return value;
  }
  
  /**
   * A Float is converted through its decimal text, so 0.1f becomes 0.1 rather than the
   * binary-exact 0.10000000149011612; the catch falls back to doubleValue if that parse fails.
   * Null becomes 0.0. Other numbers use doubleValue directly.
   */
  public static final double toDouble(Number value)
  {
    if (value instanceof Float)
    {
      try
      {
        return Double.parseDouble(value.toString());
      }
      catch (NumberFormatException e)
      {
        return value.doubleValue();
      }
    }
    else if (value == null)
      return 0.0;
    return value.doubleValue();
  }
  
  /**
   * With both values present there are three paths: two whole numbers use long arithmetic, a
   * BigDecimal or BigInteger paired with a non-whole value uses BigDecimal, and everything else
   * uses double. With one or both values null, comparisons treat null as zero and arithmetic
   * returns null.
   */
  protected static final Object operateNumbers(int operator, Number value1, Number value2) throws SQLException
  {
    if (value1 != null && value2 != null)
    {
      // BigInteger counts as integral, so two whole numbers, BigInteger included, are reduced with
      // longValue and take this long path.
      if (isIntegral(value1) && isIntegral(value2))
      {
        long val1 = value1.longValue();
        long val2 = value2.longValue();
        switch (operator)
        {
          case 20:
            return SqlValueConverter.boxLong(val1 * val2);
          case 22:
            return SqlValueConverter.boxLong(val1 + val2);
          case 23:
            return SqlValueConverter.boxLong(val1 - val2);
          // An exact quotient stays whole, so 6 / 3 gives the Long 2, while 7 / 2 gives the Double
          // 3.5. A zero divisor goes through double division, giving Infinity or NaN instead of an
          // ArithmeticException.
          case 24:
            if (val2 == 0)
              return SqlValueConverter.boxDouble((double)val1/val2);
            if (val1%val2 == 0)
              return SqlValueConverter.boxLong(val1/val2);
            return SqlValueConverter.boxDouble((double)val1/val2);
          case 25:
            return SqlValueConverter.boxLong(val1 % val2);
          case 30:
          case 37:
            return val1 == val2?Boolean.TRUE:Boolean.FALSE;
          case 32:
            return val1 > val2?Boolean.TRUE:Boolean.FALSE;
          case 33:
            return val1 < val2?Boolean.TRUE:Boolean.FALSE;
          case 34:
            return val1 >= val2?Boolean.TRUE:Boolean.FALSE;
          case 35:
            return val1 <= val2?Boolean.TRUE:Boolean.FALSE;
          case 36:
            return val1 != val2?Boolean.TRUE:Boolean.FALSE;
          case 67:
          case 68:
          case 69:
          case 70:
          case 71:
            return bitwiseOperate(operator,val1,val2);
          default:
            throw SQLState.SQLException("Two number type can't do "+operatorSymbol(operator)+" operation",139264);
        }
      }
      // Modulo is left out here, so a BigDecimal % goes down the double path instead.
      if (operator != 25 && (value1 instanceof BigDecimal || value1 instanceof BigInteger
            || value2 instanceof BigDecimal || value2 instanceof BigInteger))
      {
        BigDecimal val1 = value1 instanceof BigDecimal?(BigDecimal)value1:(value1 instanceof BigInteger?new BigDecimal((BigInteger)value1):new BigDecimal(value1.toString()));
        BigDecimal val2 = value2 instanceof BigDecimal?(BigDecimal)value2:(value2 instanceof BigInteger?new BigDecimal((BigInteger)value2):new BigDecimal(value2.toString()));
        switch (operator)
        {
          case 20:
            return val1.multiply(val2);
          case 22:
            return val1.add(val2);
          case 23:
            return val1.subtract(val2);
          case 24:
          {
            // Division by zero returns null. The scale is the larger of the two operands' scales,
            // or 10 when both are zero or negative: 1.00 / 3 gives 0.33, while 1 / 3 gives
            // 0.3333333333, rounded half up.
            if (val2.signum() == 0)
              return null;
            int k = val1.scale()>val2.scale()?val1.scale():val2.scale();
            if (k<=0) k = 10;
            return val1.divide(val2,k,BigDecimal.ROUND_HALF_UP);
          }
          case 30:
          case 37:
            return val1.compareTo(val2) == 0?Boolean.TRUE:Boolean.FALSE;
          case 32:
            return val1.compareTo(val2) > 0?Boolean.TRUE:Boolean.FALSE;
          case 33:
            return val1.compareTo(val2) < 0?Boolean.TRUE:Boolean.FALSE;
          case 34:
            return val1.compareTo(val2) >= 0?Boolean.TRUE:Boolean.FALSE;
          case 35:
            return val1.compareTo(val2) <= 0?Boolean.TRUE:Boolean.FALSE;
          case 36:
            return val1.compareTo(val2) != 0?Boolean.TRUE:Boolean.FALSE;
          case 67:
          case 68:
          case 69:
          case 70:
          case 71:
            return bitwiseOperate(operator,val1.longValue(),val2.longValue());
          default:
            throw SQLState.SQLException("Two number type can't do "+operatorSymbol(operator)+" operation",139264);
        }
      }
      double val1 = toDouble(value1);
      double val2 = toDouble(value2);
      switch (operator)
      {
        case 20:
          return SqlValueConverter.boxDouble(val1 * val2);
        case 22:
          return SqlValueConverter.boxDouble(val1 + val2);
        // A zero divisor gives Infinity or NaN here rather than an exception.
        case 24:
          return SqlValueConverter.boxDouble(val1 / val2);
        case 25:
          return SqlValueConverter.boxDouble(val1 % val2);
        case 67:
        case 68:
        case 69:
        case 70:
        case 71:
          return bitwiseOperate(operator,(long)val1,(long)val2);
        default:
        {
          // comparisons allow a small tolerance
          double diff = val1 - val2;
          // For example 0.1 + 0.2 compared with 0.3 differs by about 5.5e-17 and counts as equal,
          // and so does 1.000001 against 1. 1.0001 against 1 counts as greater. Subtraction
          // returns the raw difference without the tolerance.
          switch (operator)
          {
            case 23:
              return SqlValueConverter.boxDouble(diff);
            case 30:
            case 37:
              return (diff >= -0.00001 && diff <= 0.00001)?Boolean.TRUE:Boolean.FALSE;
            case 32:
              return diff > 0.00001?Boolean.TRUE:Boolean.FALSE;
            case 33:
              return diff < -0.00001?Boolean.TRUE:Boolean.FALSE;
            case 34:
              return diff >= -0.00001?Boolean.TRUE:Boolean.FALSE;
            case 35:
              return diff <= 0.00001?Boolean.TRUE:Boolean.FALSE;
            case 36:
              return (diff < -0.00001 || diff > 0.00001)?Boolean.TRUE:Boolean.FALSE;
            default:
              throw SQLState.SQLException("Two number type can't do "+operatorSymbol(operator)+" operation",139264);
          }
        }
      }
    }
    // Reached only when at least one value is null, so equal references here mean both are null.
    // Then the equality-style tokens and >=, <= give TRUE, strict comparisons and != give FALSE,
    // and other operators give null.
    if (value1 == value2)
      switch (operator)
      {
        case 30:
        case 34:
        case 35:
        case 37:
          return Boolean.TRUE;
        case 32:
        case 33:
        case 36:
          return Boolean.FALSE;
        default:
          return null;
      }
    // Arithmetic and bitwise operators with exactly one null operand yield null.
    switch (operator)
    {
      case 20:
      case 22:
      case 23:
      case 24:
      case 25:
      case 67:
      case 68:
      case 69:
      case 70:
      case 71:
        return null;
      default:
        break;
    }
    // null counts as zero in comparisons
    boolean nullvs0 = (isZero(value1) && isZero(value2));
    // With one null side, null equals zero and sorts below every nonzero value, negatives
    // included. So 0 = null is TRUE, 5 > null and -5 > null are TRUE, and null >= 3 is FALSE.
    switch (operator)
    {
      case 30:
      case 37:
        return nullvs0?Boolean.TRUE:Boolean.FALSE;
      case 32:
        return (value2 == null && !nullvs0)?Boolean.TRUE:Boolean.FALSE;
      case 33:
        return (value1 == null && !nullvs0)?Boolean.TRUE:Boolean.FALSE;
      case 34:
        return (value2 != null && !nullvs0)?Boolean.FALSE:Boolean.TRUE;
      case 35:
        return (value1 != null && !nullvs0)?Boolean.FALSE:Boolean.TRUE;
      case 36:
        return nullvs0?Boolean.FALSE:Boolean.TRUE;
      default:
        throw SQLState.SQLException("Two number type can't do "+operatorSymbol(operator)+" operation",139264);
    }
  }  
  
  /**
   * Runs the bitwise tokens on long values. Shifts pass only an int count, and Java uses its low
   * six bits for a long shift, so a count of 65 shifts by 1. Token 71 is an unsigned shift, so
   * negative values fill with zeros from the left.
   */
  private static final Long bitwiseOperate(int operator, long value1, long value2) throws SQLException
  {
    switch (operator)
    {
      case 67:
        return SqlValueConverter.boxLong(value1 & value2);
      case 68:
        return SqlValueConverter.boxLong(value1 | value2);
      case 69:
        return SqlValueConverter.boxLong(value1 ^ value2);
      case 70:
        // The count is cast to int before shifting.
        return SqlValueConverter.boxLong(value1 << (int)value2);
      case 71:
        return SqlValueConverter.boxLong(value1 >>> (int)value2);
      default:
        throw SQLState.SQLException("Two number type can't do "+operatorSymbol(operator)+" bitwise operation",139264);
    }
  }
  
  /**
   * With both strings present, + and || concatenate, and - joins through
   * StringSplitter.concatTrimmed on the encoded bytes. Comparisons first apply the flag bits in
   * operationParameters: bit 2 trims trailing spaces and bit 8 lowercases both sides. The ordering
   * is String.compareTo, which compares UTF-16 code units.
   */
  private static final Object operateStrings(int operator, String value1, String value2, int operationParameters, String encoding) throws SQLException
  {
    if (value1 != null && value2 != null)
    {
      switch (operator)
      {
        case 22:
        case 26:
          return value1.concat(value2);
        case 23:
          return EncodingUtils.decode(StringSplitter.concatTrimmed(EncodingUtils.encode(value1,encoding),EncodingUtils.encode(value2,encoding)),encoding);
        default:
          if ((operationParameters&2) != 0)
          {
            value1 = StringSplitter.trimTrailing(value1,' ');
            value2 = StringSplitter.trimTrailing(value2,' ');
          }
          if ((operationParameters&8) != 0)
          {
            value1 = value1.toLowerCase();
            value2 = value2.toLowerCase();
          }
          switch (operator)
          {
            // Token 27 tests whether value1 occurs inside value2.
            case 27:
              return value2.indexOf(value1) >= 0?Boolean.TRUE:Boolean.FALSE;
            case 30:
            case 37:
              return value1.equals(value2)?Boolean.TRUE:Boolean.FALSE;
            case 32:
              return value1.compareTo(value2) > 0?Boolean.TRUE:Boolean.FALSE;
            case 33:
              return value1.compareTo(value2) < 0?Boolean.TRUE:Boolean.FALSE;
            case 34:
              return value1.compareTo(value2) >= 0?Boolean.TRUE:Boolean.FALSE;
            case 35:
              return value1.compareTo(value2) <= 0?Boolean.TRUE:Boolean.FALSE;
            case 36:
              return !value1.equals(value2)?Boolean.TRUE:Boolean.FALSE;
            default:
              throw SQLState.SQLException("Two string type can't do "+operatorSymbol(operator)+" operation",139264);
          }
      }
    }
    // emptyvsNull is true when both sides are null, or, unless flag bit 4 is set, when the
    // non-null side is empty. So '' = null is TRUE by default and FALSE with bit 4.
    // Concatenation-style tokens return whichever side is non-null.
    boolean emptyvsNull;
    if (value1 == value2)
      emptyvsNull = true;
    else if ((operationParameters&4) == 0)
      emptyvsNull = ((value1 == null ? value2.length() : value1.length()) == 0);
    else
      emptyvsNull = false;
    switch (operator)
    {
      case 22:
      case 23:
      case 26:
        return value2 == null?value1:value2;
      case 27:
        return (value1 != null && !emptyvsNull)?Boolean.FALSE:Boolean.TRUE;
      case 30:
      case 37:
        return emptyvsNull?Boolean.TRUE:Boolean.FALSE;
      case 32:
        return (value2 == null && !emptyvsNull)?Boolean.TRUE:Boolean.FALSE;
      case 33:
        return (value1 == null && !emptyvsNull)?Boolean.TRUE:Boolean.FALSE;
      case 34:
        return (value2 != null && !emptyvsNull)?Boolean.FALSE:Boolean.TRUE;
      case 35:
        return (value1 != null && !emptyvsNull)?Boolean.FALSE:Boolean.TRUE;
      case 36:
        return emptyvsNull?Boolean.FALSE:Boolean.TRUE;
      default:
        throw SQLState.SQLException("Two string type can't do "+operatorSymbol(operator)+" operation",139264);
    }
  }
  
  /**
   * Byte-array counterpart of operateStrings. Concatenation builds a new array of the combined
   * length. Comparisons apply flag bit 2 (trim trailing 0x20 bytes) and bit 8 (lowercase through a
   * decode and encode round trip with the given encoding), and then order the arrays with
   * ArrayUtil.compareBytes.
   */
  private static final Object operateBytes(int operator, byte[] value1, byte[] value2, int operationParameters, String encoding) throws SQLException
  {
    if (value1 != null && value2 != null)
    {
      switch (operator)
      {
        case 22:
        case 23:
        case 26:
        {
          int ln1 = value1.length;
          // For token 23, trailing 0x20 bytes of the first array are dropped before joining, so
          // "ab  " and "cd" give "abcd".
          if (operator == 23)
            while (ln1>0 && value1[ln1-1] == 32)
              ln1--;
          byte[] newVal = new byte[ln1+value2.length];
          for (int i = 0; i < ln1; i++)
            newVal[i] = value1[i];
          for (int i = 0; i < value2.length; i++)
            newVal[ln1+i] = value2[i];
          return newVal;
        }
        default:
          if ((operationParameters&2) != 0)
          {
            value1 = ArrayUtil.trimTrailing(value1,(byte)32);
            value2 = ArrayUtil.trimTrailing(value2,(byte)32);
          }
          // The length check runs after trimming, so with bit 2 "ab " equals "ab". Different
          // lengths decide = and == as FALSE at once, before any lowercasing or byte comparison.
          if (value1.length != value2.length)
            switch (operator)
            {
              case 30:
              case 37:
                return Boolean.FALSE;
              default:
                break;
            }
          if ((operationParameters&8) != 0)
          {
            value1 = SqlValueConverter.toBytes(SqlValueConverter.toStringValue(value1,encoding).toLowerCase(),encoding);
            value2 = SqlValueConverter.toBytes(SqlValueConverter.toStringValue(value2,encoding).toLowerCase(),encoding);
          }
          if (operator == 27)
            return ArrayUtil.indexOfSequence(value2,0,value2.length,value1) >= 0?Boolean.TRUE:Boolean.FALSE;
          // Token 30 counts a result of 0, Integer.MAX_VALUE or Integer.MIN_VALUE from
          // compareBytes as a match, whereas token 37 needs exactly 0.
          int diff = ArrayUtil.compareBytes(value1,value2);
          switch (operator)
          {
            case 30:
              return (diff != 0 && diff != Integer.MAX_VALUE && diff != Integer.MIN_VALUE)?Boolean.FALSE:Boolean.TRUE;
            case 32:
              return diff > 0?Boolean.TRUE:Boolean.FALSE;
            case 33:
              return diff < 0?Boolean.TRUE:Boolean.FALSE;
            case 34:
              return diff >= 0?Boolean.TRUE:Boolean.FALSE;
            case 35:
              return diff <= 0?Boolean.TRUE:Boolean.FALSE;
            case 36:
              return diff != 0?Boolean.TRUE:Boolean.FALSE;
            case 37:
              return diff == 0?Boolean.TRUE:Boolean.FALSE;
            default:
              throw SQLState.SQLException("Two byte[] type can't do "+operatorSymbol(operator)+" operation",139264);
          }
      }
    }
    // One side null: the same empty-equals-null rule as strings, governed by flag bit 4, and
    // concatenation returns the non-null array.
    boolean emptyvsNull;
    if ((operationParameters&4) == 0)
      emptyvsNull = ((value1 == null ? value2.length : value1.length) == 0);
    else
      emptyvsNull = false;
    switch (operator)
    {
      case 22:
      case 23:
      case 26:
        return value2 == null?value1:value2;
      case 27:
        return (value1 != null && !emptyvsNull)?Boolean.FALSE:Boolean.TRUE;
      case 30:
      case 37:
        return emptyvsNull?Boolean.TRUE:Boolean.FALSE;
      case 32:
        return (value2 == null && !emptyvsNull)?Boolean.TRUE:Boolean.FALSE;
      case 33:
        return (value1 == null && !emptyvsNull)?Boolean.TRUE:Boolean.FALSE;
      case 34:
        return (value2 != null && !emptyvsNull)?Boolean.FALSE:Boolean.TRUE;
      case 35:
        return (value1 != null && !emptyvsNull)?Boolean.FALSE:Boolean.TRUE;
      case 36:
        return emptyvsNull?Boolean.FALSE:Boolean.TRUE;
      default:
        throw SQLState.SQLException("Two string type can't do "+operatorSymbol(operator)+" operation",139264);
    }
  }
  
  /**
   * char[] counterpart of operateBytes, using the space character for trimming and String
   * lowercasing for flag bit 8. Ordering comes from ArrayUtil.compareChars, and token 27 looks for
   * value1 inside value2.
   */
  private static final Object operateChars(int operator, char[] value1, char[] value2, int operationParameters) throws SQLException
  {
    if (value1 != null && value2 != null)
    {
      switch (operator)
      {
        case 22:
        case 23:
        case 26:
        {
          int ln1 = value1.length;
          // Subtraction drops trailing spaces of the first array before joining, as in
          // operateBytes.
          if (operator == 23) while (ln1>0 && value1[ln1-1] == ' ') ln1--;
          char[] newVal = new char[ln1+value2.length];
          for (int i = 0; i < ln1; i++)
            newVal[i] = value1[i];
          for (int i = 0; i < value2.length; i++)
            newVal[ln1+i] = value2[i];
          return newVal;
        }
        default:
          if ((operationParameters&2) != 0)
          {
            value1 = ArrayUtil.trimTrailing(value1,' ');
            value2 = ArrayUtil.trimTrailing(value2,' ');
          }
          // Runs after optional trimming, so unequal lengths settle = and == as FALSE without
          // comparing any content.
          if (value1.length != value2.length)
            switch (operator)
            {
              case 30:
              case 37:
                return Boolean.FALSE;
              default:
                break;
            }
          if ((operationParameters&8) != 0)
          {
            value1 = new String(value1).toLowerCase().toCharArray();
            value2 = new String(value2).toLowerCase().toCharArray();
          }
          if (operator == 27)
            return StringSplitter.indexOf(value2,0,value1) >= 0?Boolean.TRUE:Boolean.FALSE;
          int diff = ArrayUtil.compareChars(value1,value2);
          switch (operator)
          {
            case 30:
              return (diff != 0 && diff != Integer.MAX_VALUE && diff != Integer.MIN_VALUE)?Boolean.FALSE:Boolean.TRUE;
            case 32:
              return diff > 0?Boolean.TRUE:Boolean.FALSE;
            case 33:
              return diff < 0?Boolean.TRUE:Boolean.FALSE;
            case 34:
              return diff >= 0?Boolean.TRUE:Boolean.FALSE;
            case 35:
              return diff <= 0?Boolean.TRUE:Boolean.FALSE;
            case 36:
              return diff != 0?Boolean.TRUE:Boolean.FALSE;
            case 37:
              return diff == 0?Boolean.TRUE:Boolean.FALSE;
            default:
              throw SQLState.SQLException("Two char[] type can't do "+operatorSymbol(operator)+" operation",139264);
          }
      }
    }
    boolean emptyvsNull;
    if ((operationParameters&4) == 0)
      emptyvsNull = ((value1 == null ? value2.length : value1.length) == 0);
    else
      emptyvsNull = false;
    switch (operator)
    {
      case 22:
      case 23:
      case 26:
        return value2 == null?value1:value2;
      case 27:
        return (value1 != null && !emptyvsNull)?Boolean.FALSE:Boolean.TRUE;
      case 30:
      case 37:
        return emptyvsNull?Boolean.TRUE:Boolean.FALSE;
      case 32:
        return (value2 == null && !emptyvsNull)?Boolean.TRUE:Boolean.FALSE;
      case 33:
        return (value1 == null && !emptyvsNull)?Boolean.TRUE:Boolean.FALSE;
      case 34:
        return (value2 != null && !emptyvsNull)?Boolean.FALSE:Boolean.TRUE;
      case 35:
        return (value1 != null && !emptyvsNull)?Boolean.FALSE:Boolean.TRUE;
      case 36:
        return emptyvsNull?Boolean.FALSE:Boolean.TRUE;
      default:
        throw SQLState.SQLException("Two string type can't do "+operatorSymbol(operator)+" operation",139264);
    }
  }
  
  /**
   * Both values are reduced to milliseconds before comparing. Two Timestamps use getTime, two
   * java.sql.Dates use CalendarFactory.toDateMillis, and pairs without a Time also use getTime. If
   * either side is a Time, that side becomes seconds of the day times 1000, while the other keeps
   * its getTime value.
   */
  private static final Object operateDates(int operator, java.util.Date value1, java.util.Date value2) throws SQLException
  {
    if (value1 != null && value2 != null)
    {
      long time1,time2;
      if (value1 instanceof Timestamp && value2 instanceof Timestamp)
      {
        time1 = value1.getTime();
        time2 = value2.getTime();
      }
      else if (value1 instanceof Date && value2 instanceof Date)
      {
        time1 = CalendarFactory.toDateMillis(value1);
        time2 = CalendarFactory.toDateMillis(value2);
      }
      else if (!(value1 instanceof Time) && !(value2 instanceof Time))
      {
        time1 = value1.getTime();
        time2 = value2.getTime();
      }
      else
      {
        time1 = value1 instanceof Time?CalendarFactory.toSecondOfDay(value1)*1000:value1.getTime();
        time2 = value2 instanceof Time?CalendarFactory.toSecondOfDay(value2)*1000:value2.getTime();
      }
      switch (operator)
      {
        case 22:
          return SqlValueConverter.dateFromLong(time1+time2);
        case 23:
          // Subtraction gives whole days, dividing the millisecond gap by 86,400,000 and
          // truncating toward zero, so a 36-hour gap gives 1 and a -36-hour gap gives -1.
          return SqlValueConverter.boxLong((time1-time2)/86400000L);
        case 30:
        case 37:
          return time1 == time2?Boolean.TRUE:Boolean.FALSE;
        case 32:
          return time1 > time2?Boolean.TRUE:Boolean.FALSE;
        case 33:
          return time1 < time2?Boolean.TRUE:Boolean.FALSE;
        case 34:
          return time1 >= time2?Boolean.TRUE:Boolean.FALSE;
        case 35:
          return time1 <= time2?Boolean.TRUE:Boolean.FALSE;
        case 36:
          return time1 != time2?Boolean.TRUE:Boolean.FALSE;
        default:
          throw SQLState.SQLException("Two date type can't do "+operatorSymbol(operator)+" operation",139264);
      }
    }
    // One or both sides null: + returns the non-null side, and - with a null second side returns
    // the first. = and == are FALSE even when both are null, != is TRUE, > and >= hold only when
    // the second side is null, < and <= only when the first is.
    switch (operator)
    {
      case 22:
        return value2 == null?value1:value2;
      case 23:
        // With the first side null, the result is a date built from the negated millisecond value
        // of the second.
        return value2 == null?value1:SqlValueConverter.dateFromLong(-value2.getTime());
      case 30:
      case 37:
        return Boolean.FALSE;
      case 32:
      case 34:
        return value2==null?Boolean.TRUE:Boolean.FALSE;
      case 33:
      case 35:
        return value1==null?Boolean.TRUE:Boolean.FALSE;
      case 36:
        return Boolean.TRUE;
      default:
        throw SQLState.SQLException("Two date type can't do "+operatorSymbol(operator)+" operation",139264);
    }
  }
  
  /**
   * The number is scaled to milliseconds: seconds for Time and Timestamp, days for other dates. So
   * a date plus 2 adds 172,800,000 ms and a Timestamp plus 2 adds 2,000 ms. longValue drops
   * fractions first, so 1.5 days counts as 1. Comparisons set the date's milliseconds against the
   * scaled number. Results keep the class of value1.
   */
  private static final Object operateDateNumber(int operator, java.util.Date value1, Number value2) throws SQLException
  {
    long time1 = value1.getTime();
    // longValue truncates before scaling, so fractional numbers lose their fraction here.
    long time2 = value2.longValue()*1000L;
    if (!(value1 instanceof Time) && !(value1 instanceof Timestamp)) // plain dates count in days
      time2 *= 86400L;
    long result;
    switch (operator)
    {
      case 22:
        result = time1 + time2;
        break;
      case 23:
        result = time1 - time2;
        break;
      case 30:
      case 37:
        return time1 == time2?Boolean.TRUE:Boolean.FALSE;
      case 32:
        return time1 > time2?Boolean.TRUE:Boolean.FALSE;
      case 33:
        return time1 < time2?Boolean.TRUE:Boolean.FALSE;
      case 34:
        return time1 >= time2?Boolean.TRUE:Boolean.FALSE;
      case 35:
        return time1 <= time2?Boolean.TRUE:Boolean.FALSE;
      case 36:
        return time1 != time2?Boolean.TRUE:Boolean.FALSE;
      default:
        throw SQLState.SQLException("date type can't do "+operatorSymbol(operator)+" operation with number type",139264);
    }
    // The result is rebuilt as the same date subclass as value1.
    if (value1 instanceof Time)
      return new Time(result);
    else if (value1 instanceof Timestamp)
      return SqlValueConverter.timestampFromLong(result);
    return SqlValueConverter.dateFromLong(result);
  }
  
  /**
   * Turns the date side into a number and delegates to operateNumbers with the number on the left.
   * A java.sql.Date becomes its epoch day from CalendarFactory, a Time becomes whole days from its
   * getTime seconds, and any other date, Timestamp included, becomes seconds since the epoch as a
   * Long.
   */
  private static final Object operateNumberDate(int operator, Number value1, java.util.Date value2) throws SQLException
  {
    long time2 = value2.getTime()/1000L;
    long days;
    if (value2 instanceof Date)
      days = CalendarFactory.toEpochDay(value2);
    else if (value2 instanceof Time)
      days = time2/86400L;
    else
      return operateNumbers(operator,value1,new Long(time2));
    return operateNumbers(operator,value1,new Integer((int)days));
  }
  
  private static final boolean isZero(Number exp)
  {
    if (exp == null)
      return true;
    if (exp instanceof Integer || exp instanceof Short || exp instanceof Byte)
      return exp.intValue() == 0;
    if (exp instanceof Long || exp instanceof BigInteger)
      return exp.longValue() == 0;
    if (exp instanceof BigDecimal)
      return ((BigDecimal)exp).signum() == 0;
    double expVal = toDouble(exp);
    if (Double.isInfinite(expVal) || Double.isNaN(expVal)) 
      return false;
    BigDecimal bd = new BigDecimal(expVal);
    return bd.signum() == 0;
  }
  
  /**
   * Decides whether operateNumbers takes its long path. BigInteger is included here even though
   * its value may not fit in a long.
   */
  protected static final boolean isIntegral(Object a)
  {
    return (a instanceof Integer || a instanceof Long || a instanceof Byte || a instanceof Short || a instanceof BigInteger);
  }

  /**
   * Text for operator tokens, used in the error messages. Tokens 28 and 29, marked as unary + and
   * - in operatorPrecedence, print the same symbols as 22 and 23. Unknown tokens produce a
   * bracketed note holding the number instead of throwing.
   */
  protected static final String operatorSymbol(int operator)
  {
    switch (operator)
    {
      case 20:
        return "*";
      case 22:
      case 28:
        return "+";
      case 23:
      case 29:
        return "-";
      case 24:
        return "/";
      case 25:
        return "%";
      case 26:
        return "||";
      case 27:
        return "$";
      case 30:
        return "=";
      case 32:
        return ">";
      case 33:
        return "<";
      case 34:
        return ">=";
      case 35:
        return "<=";
      case 36:
        return "!=";
      case 37:
        return "==";
      case 63:
        return "AND";
      case 64:
        return "OR";
      case 65:
        return "NOT";
      case 67:
        return "&";
      case 68:
        return "|";
      case 69:
        return "~";
      case 70:
        return "<<";
      case 71:
        return ">>";
      case 72:
        return "^";
      case 137:
        return "ALL";
      case 138:
        return "ANY";
      case 151:
        return "IS NULL";
      case 152:
        return "IS NOT NULL";
      default:
        return " (Unkown operation token "+operator+") ";
    }
  }
  
  /**
   * Higher numbers bind tighter: * / % at 90 over + - || $ at 70, comparisons and bitwise tokens
   * at 50, then NOT and IS NULL at 40, 41 at 30, AND at 20 and OR at 10. Unlisted tokens get 0.
   */
  protected static final int operatorPrecedence(int operator)
  {
    switch (operator)
    {
      case 20:             // *
      case 24:             // /
      case 25:             // %
        return 90;
        
      case 22:             // +
      case 23:             // -
      case 26:             // ||
      case 27:             // $
        return 70;
        
      case 28:             // unary +
      case 29:             // unary -
        return 80;
        
      case 30:
      case 32:
      case 33:
      case 34:
      case 35:
      case 36:
      case 37:
      case 67:
      case 68:
      case 69:
      case 70:
      case 71:
      case 72:
        return 50;
        
      case 38:
      case 39:
      case 40:
        return 60;
        
      case 41:
        return 30;
        
      case 63:             // AND
        return 20;
        
      case 64:             // OR
        return 10;
        
      case 65:             // NOT
      case 151:            // IS NULL
      case 152:            // IS NOT NULL
        return 40;
        
      default:
        return 0;
    }
  }

  /**
   * Looks up each operand's JDBC type with JdbcTypes.typeOf and hands both to operateTyped.
   */
  public static final Object operate(int operator, Object operand1, Object operand2, int operationParameters, String encoding) throws SQLException
  {
    return operateTyped(operator, JdbcTypes.typeOf(operand1),operand1,
                                  JdbcTypes.typeOf(operand2),operand2,
                                  operationParameters, encoding);
  }
  
  /**
   * Same-type pairs are handled first. Mixed pairs are then looked up in a table by left type and
   * right type. Any branch that cannot produce a value breaks to the general rules at the end:
   * subtraction rewriting, equal-operand shortcuts, unequal known values, date-to-text formatting,
   * and finally an unresolved BinaryOperation.
   */
  public static final Object operateTyped(int operator, int type1, Object operand1, int type2, Object operand2, int operationParameters, String encoding) throws SQLException
  {
    // Every numeric type code, including 1112 and 1116, goes to operateNumbers, binary codes to
    // operateBytes, long text to operateChars, and short text to operateStrings.
    if (type1 == type2)
      switch (type1)
      {
        case Types.BIT:
          return operateBooleans(operator,(Boolean)operand1,(Boolean)operand2);
        case Types.TINYINT:
        case Types.BIGINT:
        case Types.NUMERIC:
        case Types.DECIMAL:
        case Types.INTEGER:
        case Types.SMALLINT:
        case Types.FLOAT:
        case Types.REAL:
        case Types.DOUBLE:
        case 1112:
        case 1116:
          return operateNumbers(operator,(Number)operand1,(Number)operand2);
        case Types.LONGVARBINARY:
        case Types.VARBINARY:
        case Types.BINARY:
        case 1113:
        case 1114:
        case 1117:
        case 1118:
        case Types.BLOB:
          return operateBytes(operator,SqlValueConverter.toBytes(operand1,encoding),SqlValueConverter.toBytes(operand2,encoding),operationParameters,encoding);
        case Types.LONGVARCHAR:
        case Types.CLOB:
          return operateChars(operator,SqlValueConverter.toCharArray(operand1,encoding),SqlValueConverter.toCharArray(operand2,encoding),operationParameters);
        // Two nulls: = and ==, >=, <= and token 27 are TRUE, strict comparisons and != are FALSE,
        // and every other operator gives null.
        case Types.NULL:
          switch (operator)
          {
            case 27:
            case 30:
            case 34:
            case 35:
            case 37:
              return Boolean.TRUE;
            case 32:
            case 33:
            case 36:
              return Boolean.FALSE;
            default:
              return null;
          }
        case Types.CHAR:
        case Types.VARCHAR:
        case 1115:
          return operateStrings(operator,SqlValueConverter.toStringValue(operand1,encoding),SqlValueConverter.toStringValue(operand2,encoding),operationParameters,encoding);
        case Types.DATE:
        case Types.TIME:
        case Types.TIMESTAMP:
          return operateDates(operator,(java.util.Date)operand1,(java.util.Date)operand2);
        default:
          break;
      }
    // Mixed types. Booleans pair with numbers through toBooleanObject. Numbers against text or
    // binary compare as strings, and text against dates tries to parse a date.
    switch (type1)
    {
      case Types.BIT:
        switch (type2)
        {
          case Types.TINYINT:
          case Types.BIGINT:
          case Types.NUMERIC:
          case Types.DECIMAL:
          case Types.INTEGER:
          case Types.SMALLINT:
          case Types.FLOAT:
          case Types.REAL:
          case Types.DOUBLE:
          case 1112:
          case 1116:
            return operateBooleans(operator,(Boolean)operand1,SqlValueConverter.toBooleanObject(operand2));
          case Types.LONGVARCHAR:
          case Types.CHAR:
          case Types.VARCHAR:
          {
            // Only the words true, false and null, in any case, are accepted against a boolean.
            // Other text breaks to the general rules.
            String value2 = SqlValueConverter.toStringValue(operand2,encoding);
            if ("true".equalsIgnoreCase(value2))
              return operateBooleans(operator,(Boolean)operand1,Boolean.TRUE);
            if ("false".equalsIgnoreCase(value2))
              return operateBooleans(operator,(Boolean)operand1,Boolean.FALSE);
            if ("null".equalsIgnoreCase(value2))
              return operateBooleans(operator,(Boolean)operand1,null);
            break;
          }
          case Types.NULL:
            return operateBooleans(operator,(Boolean)operand1,(Boolean)operand2);
          default:
            break;
        }
        break;
      case Types.TINYINT:
      case Types.BIGINT:
      case Types.NUMERIC:
      case Types.DECIMAL:
      case Types.INTEGER:
      case Types.SMALLINT:
      case Types.FLOAT:
      case Types.REAL:
      case Types.DOUBLE:
      case 1112:
      case 1116:
        switch (type2)
        {
          case Types.BIT:
            return operateBooleans(operator,SqlValueConverter.toBooleanObject(operand1),(Boolean)operand2);
          case Types.TINYINT:
          case Types.BIGINT:
          case Types.NULL:
          case Types.NUMERIC:
          case Types.DECIMAL:
          case Types.INTEGER:
          case Types.SMALLINT:
          case Types.FLOAT:
          case Types.REAL:
          case Types.DOUBLE:
          case 1112:
          case 1116:
            return operateNumbers(operator,(Number)operand1,(Number)operand2);
          case Types.LONGVARBINARY:
          case Types.VARBINARY:
          case Types.BINARY:
          case Types.LONGVARCHAR:
          case Types.CHAR:
          case Types.VARCHAR:
          case 1113:
          case 1114:
          case 1115:
          case 1117:
          case 1118:
          case Types.BLOB:
          case Types.CLOB:
            // A number against text compares as strings, so 10 against "9" compares "10" with "9"
            // and < holds, because '1' sorts before '9'.
            return operateStrings(operator,operand1.toString(),SqlValueConverter.toStringValue(operand2,encoding),operationParameters,encoding);
          case Types.DATE:
          case Types.TIME:
          case Types.TIMESTAMP:
            return operateNumberDate(operator,(Number)operand1,(java.util.Date)operand2);
          default:
            break;
        }
        break;
      case Types.LONGVARBINARY:
      case Types.VARBINARY:
      case Types.BINARY:
      case 1113:
      case 1114:
      case 1117:
      case 1118:
      case Types.BLOB:
        switch (type2)
        {
          case Types.TINYINT:
          case Types.BIGINT:
          case Types.NUMERIC:
          case Types.DECIMAL:
          case Types.INTEGER:
          case Types.SMALLINT:
          case Types.FLOAT:
          case Types.REAL:
          case Types.DOUBLE:
          case 1112:
          case 1116:
            return operateStrings(operator,SqlValueConverter.toStringValue(operand1,encoding),operand2.toString(),operationParameters,encoding);
          case Types.LONGVARBINARY:
          case Types.VARBINARY:
          case Types.BINARY:
          case Types.LONGVARCHAR:
          case Types.CHAR:
          case Types.VARCHAR:
          case 1113:
          case 1114:
          case 1115:
          case 1117:
          case 1118:
          case Types.BLOB:
          case Types.CLOB:
            return operateBytes(operator,SqlValueConverter.toBytes(operand1,encoding),SqlValueConverter.toBytes(operand2,encoding),operationParameters,encoding);
          case Types.NULL:
            // The null right side is cast to byte[], so operateBytes sees a real null.
            return operateBytes(operator,SqlValueConverter.toBytes(operand1,encoding),(byte[])operand2,operationParameters,encoding);
          case Types.DATE:
          case Types.TIME:
          case Types.TIMESTAMP:
            // + concatenates the text forms. Other operators parse the binary text as a date. A
            // parse failure is caught and breaks to the general rules instead of raising.
            try
            {
              if (operator == 22)
                return operateStrings(operator,SqlValueConverter.toStringValue(operand1,encoding),SqlValueConverter.toStringValue(operand2,encoding),operationParameters,encoding);
              return operateDates(operator,CalendarFactory.parseUtilDate(SqlValueConverter.toStringValue(operand1,encoding)),(java.util.Date)operand2);
            }
            catch (SQLException e)
            {
              break;
            }
          default:
            break;
        }
        break;
      case Types.LONGVARCHAR:
      case Types.CLOB:
        switch (type2)
        {
          case Types.BIT:
          {
            String value1 = SqlValueConverter.toStringValue(operand1,encoding);
            if ("true".equalsIgnoreCase(value1))
              return operateBooleans(operator,Boolean.TRUE,(Boolean)operand2);
            if ("false".equalsIgnoreCase(value1))
              return operateBooleans(operator,Boolean.FALSE,(Boolean)operand2);
            if ("null".equalsIgnoreCase(value1))
              return operateBooleans(operator,null,(Boolean)operand2);
            break;
          }
          case Types.TINYINT:
          case Types.BIGINT:
          case Types.NUMERIC:
          case Types.DECIMAL:
          case Types.INTEGER:
          case Types.SMALLINT:
          case Types.FLOAT:
          case Types.REAL:
          case Types.DOUBLE:
          case 1112:
          case 1116:
            return operateStrings(operator,SqlValueConverter.toStringValue(operand1,encoding),operand2.toString(),operationParameters,encoding);
          case Types.LONGVARBINARY:
          case Types.VARBINARY:
          case Types.BINARY:
          case 1113:
          case 1114:
          case 1117:
          case 1118:
          case Types.BLOB:
            return operateBytes(operator,SqlValueConverter.toBytes(operand1,encoding),SqlValueConverter.toBytes(operand2,encoding),operationParameters,encoding);
          case Types.LONGVARCHAR:
          case Types.CHAR:
          case Types.VARCHAR:
          case 1115:
          case Types.CLOB:
            return operateChars(operator,SqlValueConverter.toCharArray(operand1,encoding),SqlValueConverter.toCharArray(operand2,encoding),operationParameters);
          case Types.NULL:
            return operateChars(operator,SqlValueConverter.toCharArray(operand1,encoding),(char[])operand2,operationParameters);
          case Types.DATE:
          case Types.TIME:
          case Types.TIMESTAMP:
            try
            {
              if (operator == 22)
                return operateStrings(operator,SqlValueConverter.toStringValue(operand1,encoding),SqlValueConverter.toStringValue(operand2,encoding),operationParameters,encoding);
              return operateDates(operator,CalendarFactory.parseUtilDate(SqlValueConverter.toStringValue(operand1,encoding)),(java.util.Date)operand2);
            }
            catch (SQLException e)
            {
              break;
            }
          default:
            break;
        }
        break;
      // A null left side is passed to the helper that matches the right side's type, cast so that
      // the helper receives a typed null.
      case Types.NULL:
        switch (type2)
        {
          case Types.BIT:
            return operateBooleans(operator,(Boolean)operand1,(Boolean)operand2);
          case Types.TINYINT:
          case Types.BIGINT:
          case Types.NUMERIC:
          case Types.DECIMAL:
          case Types.INTEGER:
          case Types.SMALLINT:
          case Types.FLOAT:
          case Types.REAL:
          case Types.DOUBLE:
          case 1112:
          case 1116:
            return operateNumbers(operator,(Number)operand1,(Number)operand2);
          case Types.LONGVARBINARY:
          case Types.VARBINARY:
          case Types.BINARY:
          case 1113:
          case 1114:
          case 1117:
          case 1118:
          case Types.BLOB:
            return operateBytes(operator,(byte[])operand1,SqlValueConverter.toBytes(operand2,encoding),operationParameters,encoding);
          case Types.LONGVARCHAR:
          case Types.CLOB:
            return operateChars(operator,(char[])operand1,SqlValueConverter.toCharArray(operand2,encoding),operationParameters);
          case Types.CHAR:
          case Types.VARCHAR:
          case 1115:
            return operateStrings(operator,(String)operand1,SqlValueConverter.toStringValue(operand2,encoding),operationParameters,encoding);
          case Types.DATE:
          case Types.TIME:
          case Types.TIMESTAMP:
            return operateDates(operator,(java.util.Date)operand1,(java.util.Date)operand2);
          default:
            // Subtracting any unlisted right-hand type from null gives null; other operators
            // continue to the general rules.
            if (operator == 23)
              return null;
            break;
        }
        break;
      case Types.CHAR:
      case Types.VARCHAR:
      case 1115:
        switch (type2)
        {
          case Types.BIT:
          {
            String value1 = SqlValueConverter.toStringValue(operand1,encoding);
            if ("true".equalsIgnoreCase(value1))
              return operateBooleans(operator,Boolean.TRUE,(Boolean)operand2);
            if ("false".equalsIgnoreCase(value1))
              return operateBooleans(operator,Boolean.FALSE,(Boolean)operand2);
            if ("null".equalsIgnoreCase(value1))
              return operateBooleans(operator,null,(Boolean)operand2);
            break;
          }
          case Types.TINYINT:
          case Types.BIGINT:
          case Types.NUMERIC:
          case Types.DECIMAL:
          case Types.INTEGER:
          case Types.SMALLINT:
          case Types.FLOAT:
          case Types.REAL:
          case Types.DOUBLE:
          case 1112:
          case 1116:
            return operateStrings(operator,SqlValueConverter.toStringValue(operand1,encoding),operand2.toString(),operationParameters,encoding);
          case Types.LONGVARBINARY:
          case Types.VARBINARY:
          case Types.BINARY:
          case 1113:
          case 1114:
          case 1117:
          case 1118:
          case Types.BLOB:
            return operateBytes(operator,SqlValueConverter.toBytes(operand1,encoding),SqlValueConverter.toBytes(operand2,encoding),operationParameters,encoding);
          case Types.LONGVARCHAR:
          case Types.CLOB:
            return operateChars(operator,SqlValueConverter.toCharArray(operand1,encoding),SqlValueConverter.toCharArray(operand2,encoding),operationParameters);
          case Types.NULL:
            return operateStrings(operator,SqlValueConverter.toStringValue(operand1,encoding),(String)operand2,operationParameters,encoding);
          case Types.CHAR:
          case Types.VARCHAR:
          case 1115:
            return operateStrings(operator,SqlValueConverter.toStringValue(operand1,encoding),SqlValueConverter.toStringValue(operand2,encoding),operationParameters,encoding);
          case Types.DATE:
          case Types.TIME:
          case Types.TIMESTAMP:
            try
            {
              if (operator == 22)
                return operateStrings(operator,SqlValueConverter.toStringValue(operand1,encoding),SqlValueConverter.toStringValue(operand2,encoding),operationParameters,encoding);
              return operateDates(operator,CalendarFactory.parseUtilDate(SqlValueConverter.toStringValue(operand1,encoding)),(java.util.Date)operand2);
            }
            catch (SQLException e)
            {
              break;
            }
          default:
            break;
        }
        break;
      case Types.DATE:
      case Types.TIME:
      case Types.TIMESTAMP:
        switch (type2)
        {
          case Types.TINYINT:
          case Types.BIGINT:
          case Types.NUMERIC:
          case Types.DECIMAL:
          case Types.INTEGER:
          case Types.SMALLINT:
          case Types.FLOAT:
          case Types.REAL:
          case Types.DOUBLE:
          case 1112:
          case 1116:
            return operateDateNumber(operator,(java.util.Date)operand1,(Number)operand2);
          case Types.LONGVARBINARY:
          case Types.VARBINARY:
          case Types.BINARY:
          case Types.LONGVARCHAR:
          case Types.CHAR:
          case Types.VARCHAR:
          case 1113:
          case 1114:
          case 1115:
          case 1117:
          case 1118:
          case Types.BLOB:
          case Types.CLOB:
            // A date against text parses the text side, and an SQLException from parsing falls
            // through to the general rules.
            try
            {
              return operateDates(operator,(java.util.Date)operand1,CalendarFactory.parseUtilDate(SqlValueConverter.toStringValue(operand2,encoding)));
            }
            catch (SQLException e)
            {
              break;
            }
          case Types.NULL:
          case Types.DATE:
          case Types.TIME:
          case Types.TIMESTAMP:
            return operateDates(operator,(java.util.Date)operand1,(java.util.Date)operand2);
          default:
            break;
        }
        break;
      default:
        break;
    }
    // subtraction of a number that isn't known yet becomes addition of its negation
    if (operator == 23)
    {
      // For example x - 5 becomes x + (-5). Whole types in isSmallIntType are negated through
      // intValue, and other numbers through negateNumber.
      if (isSmallIntType(type2))
        return new BinaryOperation(22,operand1,SqlValueConverter.boxInt(-((Number)operand2).intValue()));
      if (operand2 instanceof Number)
        return new BinaryOperation(22,operand1,negateNumber(29,(Number)operand2));
    }
    // Equal operands of known types settle comparisons at once. Operands carrying the sentinel
    // type, and other operators, are handed to operateFallback.
    if (SqlValueConverter.valuesEqual(operand1,operand2))
    {
      if (type1 != -80298029 && type2 != -80298029)
        switch (operator)
        {
          case 27:
          case 30:
          case 34:
          case 35:
          case 37:
            return Boolean.TRUE;
          case 32:
          case 33:
          case 36:
            return Boolean.FALSE;
          default:
            break;
        }
      return operateFallback(operator,operand1);
    }
    // Known, unequal values make = and == FALSE and != TRUE. Other operators continue below.
    if (type1 != -80298029 && type2 != -80298029)
      switch (operator)
      {
        case 30:
        case 37:
          return Boolean.FALSE;
        case 36:
          return Boolean.TRUE;
        default:
          break;
      }
    // with flag 1, a date added to text is first written out as MM/dd/ or MM/dd/yy bytes
    if (operator == 22 && (operationParameters&1) != 0)
    {
      // Flag bit 1 and a right-hand java.sql.Date: it is written as a zero-padded month and day
      // followed by slashes, with no year, so month 3, day 5 gives the bytes 03/05/. The call then
      // runs again with the bytes typed as BINARY.
      if (operand2 instanceof Date)
      {
        GrowableByteBuffer bb = new GrowableByteBuffer(10);
        Date date = (Date)operand2;
        int month = date.getMonth()+1;
        if (month < 10)
          bb.writeByte((byte)'0');
        bb.write((month+"").getBytes());
        bb.writeByte((byte)'/');
        int day = date.getDate();
        if (day < 10)
          bb.writeByte((byte)'0');
        bb.write((day+"").getBytes());
        bb.writeByte((byte)'/');
        return operateTyped(operator,type1,operand1,Types.BINARY,bb.toByteArray(),operationParameters,encoding);
      }
      // A left-hand java.sql.Date is written the same way plus a two-digit year, then the call
      // runs again with the left side typed as BINARY.
      if (operand1 instanceof Date)
      {
        GrowableByteBuffer bb = new GrowableByteBuffer(8);
        Date date = (Date)operand1;
        int month = date.getMonth()+1;
        if (month < 10)
          bb.writeByte((byte)'0');
        bb.write((month+"").getBytes());
        bb.writeByte((byte)'/');
        int day = date.getDate();
        if (day < 10)
          bb.writeByte((byte)'0');
        bb.write((day+"").getBytes());
        bb.writeByte((byte)'/');
        // getYear counts from 1900, so taking it modulo 100 keeps the last two digits of years
        // from 1900 onward.
        int year = date.getYear()%100;
        if (year < 10)
          bb.writeByte((byte)'0');
        bb.write((year+"").getBytes());
        return operateTyped(operator,Types.BINARY,bb.toByteArray(),type2,operand2,operationParameters,encoding);
      }
    }
    // No rule produced a value, so the operation is kept as a node to be evaluated later.
    return new BinaryOperation(operator,operand1,operand2);
  }
  
  /**
   * Result of applying an operator to two equal operands.
   */
  private static final Object operateFallback(int operator, Object operand)  throws SQLException
  {
    // Numeric x + x becomes x * 2 and numeric x - x becomes 0. Non-numeric operands rebuild the
    // original node. x / x gives 1 and x % x gives 0 without checking the operand's type.
    // Comparisons follow equality. AND, OR, & and | return the operand. Token 69, which
    // bitwiseOperate computes as exclusive-or, gives zero.
    switch (operator)
    {
      case 22:
      {
        int operandType = JdbcTypes.typeOfValue(operand);
        if (operandType != Types.DOUBLE && operandType != Types.FLOAT && operandType != Types.REAL && operandType != Types.INTEGER
              && operandType != Types.BIGINT && operandType != Types.NUMERIC && operandType != Types.DECIMAL && operandType != 1112)
          return new BinaryOperation(operator,operand,operand);
        return new BinaryOperation(20,operand,SqlValueConverter.boxInt(2));
      }
      case 23:
      {
        int operandType = JdbcTypes.typeOfValue(operand);
        if (operandType != Types.DOUBLE && operandType != Types.FLOAT && operandType != Types.REAL && operandType != Types.INTEGER
              && operandType != Types.BIGINT && operandType != Types.NUMERIC && operandType != Types.DECIMAL && operandType != 1112)
          return new BinaryOperation(operator,operand,operand);
        return SqlValueConverter.boxInt(0);
      }
      case 24:
        return SqlValueConverter.boxInt(1);
      case 25:
        return SqlValueConverter.boxInt(0);
      case 27:
      case 30:
      case 34:
      case 35:
      case 37:
        return Boolean.TRUE;
      case 32:
      case 33:
      case 36:
        return Boolean.FALSE;
      case 63:
      case 64:
      case 67:
      case 68:
        return operand;
      case 69:
        return Constants.INTEGER_ZERO;
      default:
        return new BinaryOperation(operator,operand,operand);
    }
  }
  
  /**
   * Orders false below true for comparisons, so TRUE > FALSE is TRUE. AND and OR apply directly
   * when both values are present.
   */
  private static final Boolean operateBooleans(int operator, Boolean value1, Boolean value2) throws SQLException
  {
    if (value1 != null && value2 != null)
    {
      boolean b1 = value1.booleanValue();
      boolean b2 = value2.booleanValue();
      switch (operator)
      {
        case 30:
        case 37:
          return b1==b2?Boolean.TRUE:Boolean.FALSE;
        case 32:
          return b1 && !b2?Boolean.TRUE:Boolean.FALSE;
        case 33:
          return b2 && !b1?Boolean.TRUE:Boolean.FALSE;
        case 34:
          return (b1 != b2 && b2)?Boolean.FALSE:Boolean.TRUE;
        case 35:
          return (b1 != b2 && b1)?Boolean.FALSE:Boolean.TRUE;
        case 36:
          return b1 != b2?Boolean.TRUE:Boolean.FALSE;
        case 63:
          return b1 && b2?Boolean.TRUE:Boolean.FALSE;
        case 64:
          return (!b1 && !b2)?Boolean.FALSE:Boolean.TRUE;
        default:
          throw SQLState.SQLException("Two boolean type can't do "+operatorSymbol(operator)+" operation",139264);
      }
    }
    // null counts as false in comparisons
    boolean nullvsFalse = !(value1==null?value2.booleanValue():value1.booleanValue());
    // With one side null, the non-null side decides: null = FALSE is TRUE, TRUE > null is TRUE.
    // AND with a null side is always FALSE, and OR returns the non-null side.
    switch (operator)
    {
      case 30:
      case 37:
        return nullvsFalse?Boolean.TRUE:Boolean.FALSE;
      case 32:
        return (value2 == null && !nullvsFalse)?Boolean.TRUE:Boolean.FALSE;
      case 33:
        return (value1 == null && !nullvsFalse)?Boolean.TRUE:Boolean.FALSE;
      case 34:
        return (value2 != null && !nullvsFalse)?Boolean.FALSE:Boolean.TRUE;
      case 35:
        return (value1 != null && !nullvsFalse)?Boolean.FALSE:Boolean.TRUE;
      case 36:
        return nullvsFalse?Boolean.FALSE:Boolean.TRUE;
      case 63:
        return Boolean.FALSE;
      case 64:
        return value2 == null?value1:value2;
      default:
        throw SQLState.SQLException("Two boolean type can't do "+operatorSymbol(operator)+" operation",139264);
    }
  }
  
  /**
   * All conditions must hold. They are evaluated in list order and evaluation stops at the first
   * FALSE or null, so later entries are not evaluated. A null or empty list gives true. A
   * non-Boolean result throws, naming the condition.
   */
  public static final boolean evaluateCondition(ObjectList postfix, int rowCursor, String encoding) throws SQLException
  {
    if (postfix == null)
      return true;
    for (int i = 0; i < postfix.size(); i++)
    {
      Object operand = evaluate(postfix.get(i),rowCursor,encoding);
      if (operand == null)
        return false;
      if (!(operand instanceof Boolean))
        throw SQLState.SQLException("Can't get a boolean value from "+postfix.get(i).toString(),139264);
      if (!((Boolean)operand).booleanValue())
        return false;
    }
    return true;
  }
  
  /**
   * Searches from index jumpCount and matches with SqlValueConverter.valuesEqual rather than
   * reference equality. A null array or no match gives -1.
   */
  public static final int indexOfValue(Object[] values, Object constant, int jumpCount)
  {
    if (values != null)
      for (int i = jumpCount; i < values.length; i++)
        if (SqlValueConverter.valuesEqual(values[i],constant))
          return i;
    return -1;
  }
  
  /**
   * Text type codes, including CLOB and 1115. Used by isStringOrBinaryType and so by totalLength
   * and unaryOperation.
   */
  public static final boolean isStringType(int targetType)
  {
    return (targetType == Types.CHAR || targetType == Types.VARCHAR || 
                targetType == 1115
                || targetType == Types.CLOB || targetType == Types.LONGVARCHAR);
  }
  
  /**
   * Binary type codes, including BLOB and the 1113, 1114, 1117 and 1118 codes that the converters
   * above treat like byte arrays.
   */
  public static final boolean isBinaryType(int targetType)
  {
    return (targetType == Types.BINARY || targetType == Types.VARBINARY || targetType == Types.LONGVARBINARY) 
        || (targetType == Types.BLOB)
        || (targetType == 1113)
        || (targetType == 1114)
        || (targetType == 1117)
        || (targetType == 1118);
  }
  
  /**
   * Includes INTEGER and 1116 but not BIGINT. commonType uses it to widen products and sums to
   * BIGINT, and operateTyped uses it to negate a subtrahend through intValue.
   */
  public static final boolean isSmallIntType(int targetType)
  {
    return (targetType == Types.TINYINT || targetType == Types.INTEGER || targetType == Types.SMALLINT || targetType == 1116);
  }
  
  /**
   * True when either isStringType or isBinaryType accepts the code.
   */
  public static final boolean isStringOrBinaryType(int targetType)
  {
    return (isStringType(targetType) || isBinaryType(targetType));
  }

  /**
   * True for null and for arrays whose elements are all null, recursively, so an array holding an
   * empty array counts too.
   */
  public static final boolean isNullRecursive(Object value)
  {
    if (value instanceof Object[])
    {
      Object[] values = (Object[])value;
      for (int i = 0; i < values.length; i++)
        if (!isNullRecursive(values[i])) 
          return false;
      return true; // also when the array is empty
    }
    return (value == null);
  }
  
  /**
   * Folds a unary operator when the operand is already a value. Numbers and nulls are resolved at
   * once. Dates, text and binary values throw an SQLException for the sign, NOT and complement
   * tokens. Any other operand becomes a UnaryOperation node.
   */
  public static final Object unaryOperation(final int operator, final Object operand) throws SQLException
  {
    final int typeCode = JdbcTypes.typeOf(operand);
    switch (operator)
    {
      case 28:
      case 29:
        if (typeCode == Types.NULL)
          return null;
        if (operand instanceof Number)
          return negateNumber(operator,(Number)operand);
        if (!(operand instanceof java.util.Date) && !isStringOrBinaryType(typeCode))
          break;
        throw SQLState.SQLException(JdbcTypes.typeName(operand)+" type can't do "+operatorSymbol(operator)+" operation",139264);
      case 65:
        if (typeCode == Types.NULL)
          return Boolean.TRUE;
        // NOT on a boolean inverts it, and NOT on a number is TRUE only for a zero intValue, so
        // 0.5 counts as zero.
        if (typeCode == Types.BIT)
          return !((Boolean)operand).booleanValue()?Boolean.TRUE:Boolean.FALSE;
        if (operand instanceof Number)
          return ((Number)operand).intValue() == 0?Boolean.TRUE:Boolean.FALSE;
        if (!(operand instanceof java.util.Date) && !isStringOrBinaryType(typeCode))
          break;
        throw SQLState.SQLException(JdbcTypes.typeName(operand)+" type can't do "+operatorSymbol(operator)+" operation",139264);
      // Token 72 is a bitwise complement, so null is treated as 0 and gives -1.
      case 72:
        if (typeCode == Types.NULL)
          return SqlValueConverter.boxLong(-1L);
        if (operand instanceof Number)
          return negateNumber(operator,(Number)operand);
        if (!(operand instanceof java.util.Date) && !isStringOrBinaryType(typeCode))
          break;
        throw SQLState.SQLException(JdbcTypes.typeName(operand)+" type can't do "+operatorSymbol(operator)+" operation",139264);
      // IS NULL and IS NOT NULL are answered immediately for null and for any known type.
      case 151:
      case 152:
        if (typeCode == Types.NULL)
          return operator == 151?Boolean.TRUE:Boolean.FALSE;
        // Only an operand with the sentinel type is kept as a node, since its nullness is not
        // known yet.
        if (typeCode != -80298029)
          return operator == 152?Boolean.TRUE:Boolean.FALSE;
        return new UnaryOperation(operator,operand);
      default:
        break;
    }
    return new UnaryOperation(operator,operand);
  }

  /**
   * Token 28 returns the value as is and token 72 complements its long value, so 5 gives -6. Token
   * 29 negates while keeping the type where possible. At the most negative value it widens:
   * Integer.MIN_VALUE becomes the Long 2147483648, Long.MIN_VALUE a BigInteger, Short.MIN_VALUE an
   * Integer and Byte.MIN_VALUE a Short.
   */
  private static final Object negateNumber(int operator, Number value) throws SQLException
  {
    switch (operator)
    {
      case 28:
        return value;
      case 29:
        if (value == null)
          return null;
        if (value instanceof Integer)
        {
          int intValue = value.intValue();
          if (intValue == Integer.MIN_VALUE)
            return SqlValueConverter.boxLong(-(long)intValue);
          return SqlValueConverter.boxInt(-intValue);
        }
        if (value instanceof Double)
        {
          double doubleValue = value.doubleValue();
          if (doubleValue == Double.MIN_VALUE)
            return new BigDecimal("-"+doubleValue);
          return SqlValueConverter.boxDouble(-doubleValue);
        }
        if (value instanceof BigDecimal)
          return ((BigDecimal)value).negate();
        if (value instanceof BigInteger)
          return ((BigInteger)value).negate();
        if (value instanceof Long)
        {
          long longValue = value.longValue();
          if (longValue == Long.MIN_VALUE)
            return BigInteger.valueOf(longValue).negate();
          return SqlValueConverter.boxLong(-longValue);
        }
        if (value instanceof Float)
        {
          float floatValue = value.floatValue();
          if (floatValue == Float.MIN_VALUE)
            return SqlValueConverter.boxDouble(-floatValue);
          return new Float(-floatValue);
        }
        if (value instanceof Short)
        {
          short shortValue = value.shortValue();
          if (shortValue == Short.MIN_VALUE)
            return SqlValueConverter.boxInt(-shortValue);
          return new Short((short)-shortValue);
        }
        if (value instanceof Byte)
        {
          byte byteValue = value.byteValue();
          if (byteValue == Byte.MIN_VALUE)
            return new Short((short)-byteValue);
          return new Byte((byte)-byteValue);
        }
        return SqlValueConverter.boxDouble(-value.doubleValue());
      // Complement works on longValue, so fractions are dropped first: 5.7 gives -6.
      case 72:
        return SqlValueConverter.boxLong(~value.longValue());
      default:
        throw SQLState.SQLException("Number type can't do "+operatorSymbol(operator)+" operation",139264);
    }
  }
  
  /**
   * The first library in array order that accepts the name and arguments wins, and each call
   * builds a fresh ExtendedFunction node. The parameter shares the static field's name; callers in
   * this class pass that field.
   */
  private static final ExtendedFunction findExtendedFunction(ExtendedFunctionInterface[] extendedFunctions
                                                             ,String name
                                                             ,Object[] arguments) throws SQLException
  {
    if (extendedFunctions != null)
      for (int i = 0; i < extendedFunctions.length; i++)
        if (extendedFunctions[i].isExtendedFunction(name,arguments))
          return new ExtendedFunction(extendedFunctions[i],name,arguments);
    return null;
  }
  
  /**
   * Instantiates the named class through its no-argument constructor by reflection. A missing
   * class, a class not implementing ExtendedFunctionInterface, and instantiation or access
   * failures all become SQLException with the same error code, so a successful return always holds
   * an instance.
   */
  private static final ExtendedFunctionInterface loadExtendedFunction(String extendedLib) throws SQLException
  {
    try
    {
      Object lib = Class.forName(extendedLib).newInstance();
      if (lib instanceof ExtendedFunctionInterface)
        return (ExtendedFunctionInterface)lib;
      else
        throw SQLState.SQLException(extendedLib+" class doesn't provide extended function interface.",393216);
    }
    catch (ClassNotFoundException e)
    {
      throw SQLState.SQLException(extendedLib+" class can't be found.",393216);
    }
    catch (InstantiationException e)
    {
      throw SQLState.SQLException(null, e, 393216);
    }
    catch (IllegalAccessException e)
    {
      throw SQLState.SQLException(null, e, 393216);
    }
  }
}
