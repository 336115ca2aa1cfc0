package com.valsalia.sql;

import com.valsalia.global.ObjectArrayList;
import com.valsalia.sql.common.QualifiedName;

/**
 * INSERT, type 73. The values are the list of VALUES rows, a SelectStatement, or an expression.
 */
class InsertRequest extends RequestBase {

    protected QualifiedName table;

    /** The column names; null when the statement names no columns. */
    protected ObjectArrayList columns;

    protected Object values;

    protected InsertRequest(QualifiedName table, Object values) {
        this(table, null, values);
    }

    protected InsertRequest(QualifiedName table, ObjectArrayList columns, Object values) {
        this.requestType = 73;
        this.table = table;
        this.columns = columns;
        this.values = values;
    }
}
