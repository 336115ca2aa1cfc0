package com.valsalia.sql;

import com.valsalia.global.ObjectArrayList;
import com.valsalia.sql.common.QualifiedName;

/**
 * LOCK TABLE, type 184, over the listed tables in the given mode.
 */
class LockTablesRequest extends RequestBase {

    /** The tables, each a QualifiedName. */
    protected ObjectArrayList tables;

    /** The lock mode token (READ, WRITE, ...). */
    protected Object mode;

    protected LockTablesRequest(QualifiedName table, ObjectArrayList others, Object mode) {
        this.requestType = 184;
        // There is room for the first table plus the others, and the first table stays first.
        this.tables = new ObjectArrayList(others.size() + 1);
        this.tables.add(table);
        for (int i = 0; i < others.size(); i++) {
            // The others must be Strings, each of which becomes a QualifiedName; the first table
            // already comes as one.
            this.tables.add(new QualifiedName((String) others.get(i)));
        }
        this.mode = mode;
    }
}
