package com.valsalia.sql;

/**
 * A prepared INSERT: the target table, the positions of the columns given, and either rows of
 * value expressions (VALUES) or, in target.subquery, the plan of the SELECT whose rows are
 * inserted.
 */
class InsertPlan extends ResultSource {

    protected Source target;

    /** per value, the position of its column in the target table */
    protected int[] columnIndexes;

    /** the VALUES rows, each with one expression per column; null for INSERT ... SELECT */
    protected Object[][] valueRows;

    /**
     * handler is kept as the descriptor. columnIndexes[i] is the target column of the i-th value,
     * and a null valueRows means the rows come from target.subquery.
     */
    protected InsertPlan(JoinCondition handler, Source target, int[] columnIndexes, Object[][] valueRows) {
        this.descriptor = handler;
        this.target = target;
        this.columnIndexes = columnIndexes;
        this.valueRows = valueRows;
    }
}
