package com.valsalia.sql;

import com.valsalia.aggregate.Expression;
import com.valsalia.sql.common.QualifiedName;

/**
 * A column named in a statement, as a table is asked to resolve it: the qualified name of the
 * column, which is also the expression that reads it.
 */
public abstract class ColumnSource extends QualifiedName implements Expression {

    protected ColumnSource(String catalog, String schema, String table, String alias) {
        super(catalog, schema, table, alias);
    }
}
