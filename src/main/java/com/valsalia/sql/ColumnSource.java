package com.valsalia.sql;

import com.valsalia.sql.common.QualifiedName;

/**
 * A column named in a statement, as a table is asked to resolve it: the qualified name of the
 * column, which also gives the row its value is read from.
 */
public abstract class ColumnSource extends QualifiedName implements RowAccessor {

    /**
     * The four parts go to the qualified name unchanged.
     */
    protected ColumnSource(String catalog, String schema, String table, String alias) {
        super(catalog, schema, table, alias);
    }
}
