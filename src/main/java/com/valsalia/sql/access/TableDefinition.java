package com.valsalia.sql.access;

import com.valsalia.concurrent.FileOptions;

/**
 * Holds the basic information of a table.
 */
class TableDefinition {
    /* Specifies the name of this table. */
    String tableName;

    /* Specifies the flags of this table. */
    int flags;

    /* Specifies the id of this table. */
    int id;

    /* Specifies the root page of this table. */
    int rootPage;

    /* Specifies the data page of this table. */
    int dataPage;

    /* Specifies the number of columns of this table. */
    int columnCount;

    /* Specifies the path. */
    String path;

    /* Specifies the owner of this table. */
    String owner;

    /* Specifies the type of this table. */
    String type;

    /* Specifies the schema of this table. */
    String schema;

    /* Specifies the options of this table. */
    FileOptions properties;
}
