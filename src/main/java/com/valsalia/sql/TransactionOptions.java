/*
 * Collects SET TRANSACTION options: setOption stores each option code in a table and rejects a
 * repeated one, and readOptions builds an instance from the table, code 178 filling accessMode and
 * code 169 filling isolationLevel.
 */
package com.valsalia.sql;

import com.valsalia.global.IntHashtable;
import com.valsalia.global.SQLState;

import java.sql.SQLException;

// SET TRANSACTION 语句的事务选项。

class TransactionOptions {

	Boolean accessMode = null; // 事务访问模式，null 表示未指定

	/**
	 * Kept as is when the options table has no 169 entry.
	 */
	int isolationLevel = -80298029;

	  protected static void setOption(IntHashtable options,int t, Object v) throws
	      SQLException {
	    // Giving the same option twice is a syntax error.
	    if (options.containsKey(t))
	      throw SQLState.SQLException("Syntax Error: SET TRANSACTION " + optionName(t) +
	                                  "properity more than one time.",
	                                  270336);
	    options.put(t, v);
	  }

	  private static String optionName(int t) {
	    switch (t) {

	      case 169:
	        return "isolation level";

	      case
	          178:
	        return "transaction access mode";

	      default:
	        return "UNKNOWN OPTION " + t;

	    }
	  }

	  protected static TransactionOptions readOptions(IntHashtable options) throws
	      SQLException
	  {
	    TransactionOptions c = new TransactionOptions();
	    if (options.containsKey(178)){
	      c.accessMode = (Boolean) options.get(178);
	    }
	    if (options.containsKey(169)){
	      c.isolationLevel = ( (Number) options.get(169)).
	          intValue();
	    }
	    return c;
	  }


}
