package com.valsalia.sql;

import com.valsalia.global.IntList;
import com.valsalia.global.ObjectArrayList;

/**
 * The set operations of a compound query, applied from left to right: operators[i] combines the
 * result so far with queries[i + 1]. An operand is a SelectStatement or a nested JoinClause, and
 * an operator is the kind of the UNION, INTERSECT or EXCEPT token.
 */
class JoinClause {

    protected ObjectArrayList queries = new ObjectArrayList(4);

    protected IntList operators = new IntList();

    /**
     * Used only by joinNested, which fills the new clause with moved contents.
     */
    private JoinClause() {
    }

    /**
     * A clause starts with two operands and one operator, so operators always has one entry fewer
     * than queries.
     */
    protected JoinClause(Object left, int kind, Object right) {
        queries.add(left);
        join(kind, right);
    }

    /**
     * Appends one more operand.
     */
    protected void join(int kind, Object right) {
        operators.add(kind);
        queries.add(right);
    }

    /**
     * Combines this clause with a parenthesised one. The nested clause becomes the whole
     * expression, this clause first and its own former contents second, so the caller goes on
     * with the nested clause.
     */
    protected void joinNested(int kind, JoinClause nested) {
        // The lists are moved, not copied. For example, with this = A UNION B and nested = (C
        // INTERSECT D), nested becomes this combined with a new clause holding C INTERSECT D.
        JoinClause inner = new JoinClause();
        inner.queries = nested.queries;
        inner.operators = nested.operators;
        nested.queries = new ObjectArrayList(4);
        nested.operators = new IntList();
        nested.queries.add(this);
        nested.join(kind, inner);
    }
}
