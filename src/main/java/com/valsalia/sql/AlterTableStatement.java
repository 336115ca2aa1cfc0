package com.valsalia.sql;

import com.valsalia.global.IntHashtable;
import com.valsalia.sql.common.QualifiedName;

/**
 * ALTER TABLE, type 119. Each action list is kept under its key: 120 added columns, 124 modified
 * columns, 78 dropped column names, 122 renamed columns as {old, new}, 194 added constraints,
 * 83 new table names and 140 dropped index names (DROP INDEX, see ColumnListStatement).
 */
class AlterTableStatement extends RequestBase {

    protected QualifiedName table;

    /**
     * Maps each action key listed above to its action list.
     */
    protected IntHashtable actions;

    protected AlterTableStatement(QualifiedName table, IntHashtable actions) {
        this.requestType = 119;
        this.table = table;
        this.actions = actions;
    }
}
