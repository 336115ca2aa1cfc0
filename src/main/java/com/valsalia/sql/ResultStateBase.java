package com.valsalia.sql;

import com.valsalia.global.ObjectArrayList;

/**
 * What a result set needs to fetch the rows of a plan block by block: the plan, its output
 * columns, and the row limits. UpdatableResultSet keeps one as its fetch plan.
 */
class ResultStateBase {

    /** the descriptor of the plan */
    protected QueryDescriptor owner;

    /** the output columns of the plan */
    protected Object[] columns;

    /** how many of the columns are given out, and how many the view of the result shows */
    protected int visibleCount;

    protected int viewCount;

    /** the plan the rows come from */
    protected QueryPlan source;

    /** the plan of the enclosing query when this state reads a subquery, else null */
    protected QueryPlan parentPlan;

    /** the cursors the rows are read from */
    protected AbstractCursor[] baseCursors;

    /** rows already produced by the plan but not yet fetched */
    protected ObjectArrayList rows;

    /** the most rows the result gives */
    protected int maxRows = Integer.MAX_VALUE;

    /** TOP: {rows, percent}; the percent is below 100 only for TOP n PERCENT. Null without TOP. */
    protected int[] rowLimit;

    /** the fetch size the result set starts with */
    protected int initialFetchSize;

    /**
     * newColumnCount becomes visibleCount and viewColumnCount becomes viewCount; columns is kept
     * as given.
     */
    protected ResultStateBase(QueryDescriptor owner, Object[] columns, int newColumnCount,
            int viewColumnCount) {
        this.owner = owner;
        this.columns = columns;
        this.visibleCount = newColumnCount;
        this.viewCount = viewColumnCount;
    }

    /**
     * Drops what the state holds; the plan itself belongs to its statement and stays.
     */
    protected void release() {
        // Only references are dropped here; nothing is closed, so the plan stays usable by its
        // statement.
        owner = null;
        columns = null;
        source = null;
        parentPlan = null;
        baseCursors = null;
        if (rows != null) {
            // Cleared before being dropped, so any other holder of the same list also sees it
            // emptied.
            rows.clear();
            rows = null;
        }
    }

    protected void close() {
        // close does no more than release, and calling either twice is harmless.
        release();
    }
}
