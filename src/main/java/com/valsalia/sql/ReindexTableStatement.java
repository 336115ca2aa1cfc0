package com.valsalia.sql;

import com.valsalia.global.ObjectArrayList;
import com.valsalia.sql.common.QualifiedName;

/**
 * REINDEX, type 144: rebuilds the indexes of a table, all of them while actions is null.
 */
class ReindexTableStatement extends RequestBase {

    protected QualifiedName table;

    /**
     * The constructor never sets this, so a new request rebuilds every index.
     */
    protected ObjectArrayList actions;

    protected ReindexTableStatement(QualifiedName table) {
        this.requestType = 144;
        this.table = table;
    }
}
