package com.valsalia.sql;

import com.valsalia.sql.common.QualifiedName;

/**
 * CREATE INDEX, type 3, with one key for each index name.
 */
class CreateIndexStatement extends RequestBase {

    protected QualifiedName table;

    protected String indexName;

    protected Boolean ifNotExists;

    /** Non-null for CREATE UNIQUE INDEX. */
    protected Object unique;

    protected IndexDefinition[] columns;

    protected CreateIndexStatement(QualifiedName table, String indexName, Boolean ifNotExists, Object unique, IndexDefinition[] columns) {
        // Type 3 tells request handlers this is CREATE INDEX; the columns array is kept as given,
        // not copied.
        this.requestType = 3;
        this.table = table;
        this.indexName = indexName;
        this.ifNotExists = ifNotExists;
        this.unique = unique;
        this.columns = columns;
    }
}
