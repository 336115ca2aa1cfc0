package com.valsalia.sql;

import com.valsalia.global.ObjectArrayList;

/**
 * A subquery used as a value or a condition. The subquery itself is the ColumnNode registered at
 * the same position of the enclosing level; quantifier is 137 for ALL, 138 for ANY and 0 for a
 * plain subquery.
 */
class SubqueryExpression {

    protected int quantifier;

    /** The expressions of the subqueries nested inside this one. */
    protected SubqueryExpression[] nestedExpressions;

    /**
     * Returns null, not an empty array, for a null or empty list.
     */
    protected static SubqueryExpression[] buildNested(ObjectArrayList list) {
        SubqueryExpression[] lst = null;
        if (list != null && list.size() > 0) {
            lst = new SubqueryExpression[list.size()];
            list.addAll(lst);
        }
        return lst;
    }

    /**
     * The list's expressions come first and the existing ones follow, in the same order as
     * ColumnNode.appendChildren, so the two arrays stay parallel.
     */
    protected static SubqueryExpression[] appendNested(SubqueryExpression[] nested, ObjectArrayList list) {
        if (list != null && list.size() != 0) {
            if (nested == null) {
                nested = buildNested(list);
            } else {
                SubqueryExpression[] newNested = new SubqueryExpression[nested.length + list.size()];
                list.addAll(newNested);
                System.arraycopy(nested, 0, newNested, list.size(), nested.length);
                nested = newNested;
            }
        }
        return nested;
    }
}
