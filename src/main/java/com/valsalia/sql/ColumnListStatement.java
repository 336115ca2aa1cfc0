package com.valsalia.sql;

import com.valsalia.global.ObjectArrayList;
import com.valsalia.sql.common.QualifiedName;

/**
 * DROP INDEX of the listed indexes of one table. No case of the executor handles it, so it keeps
 * request type 0.
 */
class ColumnListStatement extends RequestBase {

    protected QualifiedName table;

    protected ObjectArrayList indexes;

    protected ColumnListStatement(QualifiedName table, ObjectArrayList indexes) {
        this.table = table;
        this.indexes = indexes;
    }
}
