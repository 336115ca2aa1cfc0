package com.valsalia.sql;

/**
 * A prepared UPDATE: the target table, the positions of the columns set, the expressions of their
 * new values, bound to the target's current row, and the WHERE condition, or null.
 */
class UpdatePlan extends ResultSource {

    protected Source target;

    protected int[] columnIndexes;

    protected Object[] values;

    protected Object where;

    protected UpdatePlan(JoinCondition handler, Source target, int[] columnIndexes, Object[] values,
            Object where) {
        this.descriptor = handler;
        this.target = target;
        this.columnIndexes = columnIndexes;
        // values[i] is the new value of the column at columnIndexes[i], so the two arrays run in
        // parallel.
        this.values = values;
        this.where = where;
    }
}
