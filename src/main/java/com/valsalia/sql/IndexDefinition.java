/*
 * Holds the description of one index: its kind, name, key expression text and compiled form, an
 * optional condition, key byte length and position. The name is kept as a String or as raw bytes
 * and is turned into text only when nameAs is called with the caller's encoding. setName converts
 * parsed char arrays into a String and rejects any other type. compileExpression wraps a bare
 * Identifier array into one n-ary operation and rewrites expression from it, so the text and the
 * compiled form stay matched.
 */
package com.valsalia.sql;

import com.valsalia.aggregate.Identifier;
import com.valsalia.aggregate.NaryOperation;
import com.valsalia.aggregate.Operators;
import com.valsalia.global.SQLState;
import com.valsalia.global.EncodingUtils;
import com.valsalia.global.SqlValueConverter;

import java.sql.SQLException;

public class IndexDefinition {
  /**
   * Type codes stored in dataType; writeIndexHeader tests the values 2, 3 and 4 directly when it
   * sets header flags.
   */
  public static final int TYPE_PLAIN = 0;
  public static final int TYPE_UNIQUE = 1;
  public static final int TYPE_PRIMARY = 2;
  public static final int TYPE_FOREIGN = 3;
  public static final int TYPE_CHECK = 4;
  public static final int TYPE_TEXT = 5;
  public static final int TYPE_BLOB = 6;
  public static final int TYPE_EXPRESSION = 7;
  public int dataType;
  /** A String, raw bytes or null. */
  private Object name;
  public String expression;
  public String keyExpression = null;
  /**
   * writeIndexHeader reads only element 0, and it needs the array to be non-null.
   */
  public boolean[] unique;
  public Object compiledExpression;
  public Object ordering = null;
  /** The number of bytes of a key in this index. */
  public int length;
  public int position;

  /**
   * Any name that is not a String, null included, is cast to byte[] and passed to
   * EncodingUtils.decode.
   */
  public String nameAs(String encoding) {
    if (name instanceof String) {
      return (String) name;
    }
    return EncodingUtils.decode( (byte[]) name, encoding);
  }

  public void setName(Object name) throws SQLException {
    if (name instanceof String || name instanceof byte[] || name == null) {
      this.name = name;
    }
    else if (name instanceof char[]) { // parsed chars
      this.name = SqlValueConverter.charsToString( (char[]) name);
    }
    else {
      throw SQLState.SQLException(
          "Inner error: unexpected index name object type " +
          SqlValueConverter.toStringValue(name, null),
          139264);
    }
  }

  /**
   * Fields are copied by reference, so both definitions then share one unique array;
   * compiledExpression, ordering and position are left unchanged.
   */
  public void copyFrom(IndexDefinition other) {
    this.dataType = other.dataType;
    this.name = other.name;
    this.expression = other.expression;
    this.keyExpression = other.keyExpression;
    this.unique = other.unique;
    this.length = other.length;
  }

  public void compileExpression() throws SQLException {
    // Runs only while the compiled form is still a plain Identifier array; once it has been
    // wrapped, later calls do nothing, so repeated calls are harmless.
    if (compiledExpression instanceof Identifier[]) {
      compiledExpression = new NaryOperation(22,
                                                    (Identifier[]) compiledExpression);
      expression = Operators.formatExpression(compiledExpression);
    }
  }

}
