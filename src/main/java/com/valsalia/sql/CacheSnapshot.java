package com.valsalia.sql;

import com.valsalia.global.ObjectArrayList;
import com.valsalia.sql.common.QualifiedName;

/**
 * CREATE TABLE: type 4 with column definitions and table constraints, type 79 when a payload
 * (the query or source the new table is filled from) is given. The constraints are kept grouped
 * by kind, as TableConstraint.group gives them.
 */
class CacheSnapshot
        extends RequestBase {
    protected QualifiedName table;
    protected Boolean ifNotExists;
    protected ObjectArrayList columns;
    protected ObjectArrayList[] constraints;
    protected Object payload;

    protected CacheSnapshot(QualifiedName owner, Boolean flag, ObjectArrayList addedRows,
                            ObjectArrayList removedRows, Object payload) {
        this.requestType = payload == null ? 4 : 79;
        this.table = owner;
        this.ifNotExists = flag;
        this.columns = addedRows;
        this.constraints = removedRows == null ? null : TableConstraint.group(null, removedRows);
        this.payload = payload;
        // a PRIMARY KEY or UNIQUE given with a column is a constraint on that column alone
        for (int i = 0; addedRows != null && i < addedRows.size(); i++) {
            ColumnDefinition column = (ColumnDefinition) addedRows.get(i);
            if (column.isPrimaryKey() || column.isUnique()) {
                ObjectArrayList name = new ObjectArrayList(1);
                name.add(column.getName());
                ObjectArrayList one = new ObjectArrayList(1);
                one.add(new TableConstraint(column.isPrimaryKey() ? 139 : 114, null, name));
                this.constraints = TableConstraint.group(this.constraints, one);
            }
        }
    }
}
