package com.valsalia.sql;

import com.valsalia.global.ObjectArrayList;

/**
 * VALUES as a statement: a SELECT of the listed values with no FROM clause, type 74.
 */
class ValuesQuery extends SelectStatement {

    protected ValuesQuery(ObjectArrayList values) {
        // Only the list of values is given. The other parts of the SELECT stay null.
        super(null, null, values, null);
    }
}
