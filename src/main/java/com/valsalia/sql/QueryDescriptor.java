package com.valsalia.sql;

import com.valsalia.global.ObjectArrayList;

/**
 * Handler of a query: besides the tables of the plan it describes the plan's output, filled in by
 * ResourceUtil.buildPlan. A subquery's descriptor names the descriptor of the enclosing query as
 * parent, so that names the subquery cannot resolve are looked up there.
 */
class QueryDescriptor extends JoinCondition {

    /** the bound select items, one per output column */
    protected Object[] columnValues;

    /** the output column labels */
    protected String[] names;

    /** the aggregate functions of the select list and HAVING; null when there are none */
    protected ObjectArrayList callback;

    /** the GROUP BY expressions; null without GROUP BY */
    protected Object[] keyColumns;

    /** the values of the current output row and which of them are null */
    protected Object[] values;

    /**
     * nullFlags[i] tells whether values[i] is null; both arrays have one slot per output column.
     */
    protected boolean[] nullFlags;

    /** the descriptor of the enclosing query, or null */
    protected QueryDescriptor parent;

    protected QueryDescriptor(CachedStatement statement) {
        // A top-level descriptor, so parent stays null.
        super(statement);
    }

    /**
     * A descriptor for another plan of the same statement, under the same parent.
     */
    protected QueryDescriptor(QueryDescriptor other) {
        super(other.statement);
        // Only the statement and the parent are taken. The output columns, names and values are
        // left for the new plan to fill.
        this.parent = other.parent;
    }
}
