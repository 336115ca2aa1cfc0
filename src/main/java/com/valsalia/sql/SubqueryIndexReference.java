package com.valsalia.sql;

import com.valsalia.concurrent.FileOptions;

/**
 * A FROM item that is a subquery: index is its position among the subqueries of the enclosing
 * level, the same position as its ColumnNode and SubqueryExpression.
 */
class SubqueryIndexReference {

    protected int index;

    protected FileOptions options;

    /** the name the query gives the subquery, or null */
    protected String alias;

    /**
     * alias is not set here and stays null until it is assigned.
     */
    protected SubqueryIndexReference(int index, FileOptions options) {
        this.index = index;
        this.options = options;
    }
}
