package com.valsalia.sql;

/**
 * A prepared DELETE: the target table and the WHERE condition, bound to the target's current row,
 * or null to delete every row.
 */
class DeletePlan extends ResultSource {

    protected Source target;

    protected Object where;

    /**
     * The join condition becomes the descriptor of this result source.
     */
    protected DeletePlan(JoinCondition handler, Source target, Object where) {
        this.descriptor = handler;
        this.target = target;
        this.where = where;
    }
}
