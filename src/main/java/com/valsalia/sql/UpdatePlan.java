package com.valsalia.sql;

import java.sql.SQLException;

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
        this.values = values;
        this.where = where;
    }

    /**
     * Closes the plan and gives back the tables its handler opened.
     */
    public void close(int cause) throws SQLException {
        try {
            super.close(cause);
        } finally {
            if (descriptor != null) {
                descriptor.close(cause);
            }
        }
    }
}
