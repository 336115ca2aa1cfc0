package com.valsalia.sql;

import com.valsalia.global.IntHashtable;
import com.valsalia.global.ObjectArrayList;
import com.valsalia.sql.common.QualifiedName;

/**
 * DROP INDEX of the listed indexes of one table. It runs as an ALTER TABLE (type 119) whose one
 * action is the list of index names under the key of INDEX (140), which
 * AccessConnection.alterTable drops.
 */
class ColumnListStatement extends AlterTableStatement {

    protected ObjectArrayList indexes;

    protected ColumnListStatement(QualifiedName table, ObjectArrayList indexes) {
        // The action map starts empty, so the index list is the only action of the statement.
        super(table, new IntHashtable());
        // The same list object is both the action and the indexes field, so a change to one shows
        // in the other.
        this.actions.put(140, indexes);
        this.indexes = indexes;
    }
}
