package com.valsalia.sql;

import java.sql.SQLException;

/**
 * A prepared DELETE: the target table and the WHERE condition, bound to the target's current row,
 * or null to delete every row.
 */
class DeletePlan extends ResultSource {

    protected Source target;

    protected Object where;

    protected DeletePlan(JoinCondition handler, Source target, Object where) {
        this.descriptor = handler;
        this.target = target;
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
