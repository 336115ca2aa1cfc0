package com.valsalia.sql;

/**
 * ROLLBACK, type 180, to the named savepoint or, when the name is null, the whole transaction.
 */
class RollbackStatement extends RequestBase {

    /**
     * Null rolls back the whole transaction instead of to a savepoint.
     */
    protected String savepointName;

    protected RollbackStatement(String savepointName) {
        this.requestType = 180;
        this.savepointName = savepointName;
    }
}
