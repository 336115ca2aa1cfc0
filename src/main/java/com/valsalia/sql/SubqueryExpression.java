package com.valsalia.sql;

import com.valsalia.aggregate.Expression;
import com.valsalia.global.ObjectArrayList;
import com.valsalia.global.SQLState;

import java.sql.SQLException;

/**
 * A subquery used as a value or a condition. The subquery itself is the ColumnNode registered at
 * the same position of the enclosing level; quantifier is 137 for ALL, 138 for ANY and 0 for a
 * plain subquery. As an Expression of a type not known yet (-80298029) it keeps the parser's
 * operators from folding a comparison with it into a constant; ResourceUtil.bind puts the node
 * that runs the subquery in its place.
 */
class SubqueryExpression implements Expression {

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
            list.copyTo(lst);
        }
        return lst;
    }

    /**
     * The list's expressions come first and the existing ones follow, in the same order as
     * ColumnNode.appendChildren, so the two arrays stay parallel.
     */
    protected static SubqueryExpression[] appendNested(SubqueryExpression[] nested, ObjectArrayList list) {
        // A null or empty list returns nested unchanged, which may itself be null.
        if (list != null && list.size() != 0) {
            if (nested == null) {
                nested = buildNested(list);
            } else {
                // Example: 2 existing and 3 listed give 5. The listed ones take positions 0 to 2
                // and the existing ones 3 to 4.
                SubqueryExpression[] newNested = new SubqueryExpression[nested.length + list.size()];
                list.copyTo(newNested);
                System.arraycopy(nested, 0, newNested, list.size(), nested.length);
                nested = newNested;
            }
        }
        return nested;
    }

    public Object evaluate(int i, String s) throws SQLException {
        // Reached only if binding did not replace this expression with the node that runs the
        // subquery.
        throw SQLState.SQLException("Inner error: subquery is not bound", 393216);
    }

    public int getValueLength(int i) {
        // No length is known until the subquery is bound.
        return 0;
    }

    public int getSqlType() {
        return -80298029;
    }

    public StringBuffer appendTo(StringBuffer sb) {
        return sb.append("(subquery)");
    }
}
