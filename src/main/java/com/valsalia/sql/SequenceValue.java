/*
 * An expression that yields a value of a sequence. The constructor turns the argument into a
 * qualified name, resolves the sequence and fails if its file does not exist. With operation 149,
 * evaluate takes the next value from the counter's pending queue, refilling the queue when it is
 * empty; otherwise it returns the counter's current value.
 */
package com.valsalia.sql;

import com.valsalia.concurrent.DbFile;
import com.valsalia.aggregate.Expression;
import com.valsalia.aggregate.Identifier;
import com.valsalia.global.SQLState;
import com.valsalia.sql.common.QualifiedName;

import java.sql.SQLException;

public class SequenceValue
    implements Expression {

  int sequenceId;

  DbFile sequence;

  String cacheKey;

  int operation;

  protected SequenceValue(BaseConnection con, int id, Object f) throws SQLException {
    operation = id;

    if (f instanceof Identifier) {
      f = ( (Identifier) f).getColumnName();
    }

    QualifiedName qname;
    if (f instanceof QualifiedName) {
      qname = (QualifiedName) f;

    } else if (f instanceof String) {
      String sname = (String) f;
      // Splits at the first dot, so "app.seq" gives schema "app" and name "seq"; with no dot, or a
      // dot in first place, the whole string is the name.
      int dp = sname.indexOf('.');
      if (dp > 0 && dp < sname.length()) {
        String schemaName = sname.substring(0, dp);
        String bareName = sname.substring(dp + 1);
        qname = new QualifiedName(schemaName, null, bareName, null);
      }
      else {
        qname = new QualifiedName(sname);
      }

    }
    else {
      // The message names NEXTVAL for id 149 and CURRVAL otherwise.
      throw SQLState.SQLException( (id == 149 ? "NEXTVAL" :
                                                                   "CURRVAL")
                                  + " function expects a string parameter but you used "
                                  + f + ".", 270336);
    }

    sequenceId = con.getBufferSize();
    sequence = SequenceManager.resolveSequence(con, qname);

    if (!sequence.isFile()) {
      throw SQLState.SQLException("Failed to get sequence " + sequence +
                                  " because it doesn't exist.",
                                  212992);
    }
    cacheKey = TableHandle.buildKey(sequence, sequenceId);

  }

  @Override
  public Object evaluate(int paramIndex, String tag) throws SQLException {
    SequenceCounter seq = SequenceManager.acquireSequence(this);

    // Locking the counter keeps the take-and-set atomic for every thread sharing it.
    synchronized (seq) {
      // 149 takes the next value, otherwise the current value is returned
      if (operation == 149) {
          if (seq.pending.size() == 0) {
            SequenceManager.readSequenceValue(this, seq);
          }
          seq.currentValue = (Number) seq.pending.removeAt(0);
      }
      return seq.currentValue;
    }

  }

  @Override
  public int getValueLength(int paramIndex) throws SQLException {
    // Byte lengths follow the JDBC type: TINYINT 1, INTEGER 4, SMALLINT 2 and 8 for all others,
    // including the BIGINT that getSqlType falls back to when the counter cannot be acquired.
    switch (getSqlType()) {
      case -6:
        return 1;

      case 4:
        return 4;

      case 5:
        return 2;

      default:
        return 8;

    }
  }

  @Override
  public int getSqlType() {
    try {
      SequenceCounter seq = SequenceManager.acquireSequence(this);
      return seq.dataType;
    } catch (SQLException ex) {
      return -5;
    }
  }

  @Override
  public StringBuffer appendTo(StringBuffer out) {
    // Writes nothing to out.
    return out;
  }
}
