package com.valsalia.sql;

import com.valsalia.global.ObjectArrayList;
import com.valsalia.parser.ParseValue;
import com.valsalia.sql.common.QualifiedName;

/**
 * INSERT, type 73. The rows come from query, a SELECT or the rows of a VALUES list, which the
 * parser reads as a SELECT.
 */
class InsertRequest extends RequestBase {

    /** The INSERT or REPLACE token, with its modifiers. */
    protected ParseValue verb;

    protected QualifiedName table;

    /** The column names; null when the statement names no columns. */
    protected ObjectArrayList columns;

    protected SelectStatement query;

    protected InsertRequest(ParseValue verb, QualifiedName table, ObjectArrayList columns, SelectStatement query) {
        // 73 is also the purpose JoinPlan.openSource uses to open a table for insert.
        this.requestType = 73;
        this.verb = verb;
        this.table = table;
        this.columns = columns;
        this.query = query;
    }
}
