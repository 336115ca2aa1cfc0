package com.valsalia.sql;

import java.sql.SQLException;

/**
 * Handler that CachedStatement gives to the planner for one request. It knows the cached statement
 * the request came from, and its context keeps the tables that the plan opens, so that they are all
 * released by close when building the plan fails or the plan is dropped.
 */
class JoinCondition {

    protected CachedStatement statement;

    protected JoinPlan context;

    protected JoinCondition(CachedStatement statement) {
        this.statement = statement;
        // Without a statement the plan has no connection, and opening a table then throws.
        this.context = new JoinPlan(statement == null ? null : statement.connection,
                statement == null ? null : statement.taskPool);
    }

    /**
     * Releases every table the plan opened; cause is handed on to each release.
     */
    protected void close(int cause) throws SQLException {
        if (context != null) {
            // context is cleared before release, so a second close does nothing, even when the
            // first release threw.
            JoinPlan plan = context;
            context = null;
            plan.release(cause);
        }
    }
}
