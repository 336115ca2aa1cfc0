package com.valsalia.sql;

/**
 * A statement with no command, only a comment, type 193.
 */
class EmptyStatement extends RequestBase {

    protected EmptyStatement() {
        // Only the request type is set; there are no fields to carry.
        this.requestType = 193;
    }
}
