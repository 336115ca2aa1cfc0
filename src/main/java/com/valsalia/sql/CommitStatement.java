/*
 * Marks the request as a commit by setting its request type to 179.
 */
package com.valsalia.sql;

/**
 * COMMIT, type 179.
 */
class CommitStatement extends RequestBase {

    protected CommitStatement() {
        this.requestType = 179;
    }
}
