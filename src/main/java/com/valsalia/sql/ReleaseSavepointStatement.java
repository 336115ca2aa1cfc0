package com.valsalia.sql;

/**
 * RELEASE SAVEPOINT, type 182 like SAVEPOINT (NamedItem), from which it is told apart by class.
 */
class ReleaseSavepointStatement extends RequestBase {

    protected String name;

    protected ReleaseSavepointStatement(String name) {
        // SAVEPOINT uses the same code, so only the class tells the two apart.
        this.requestType = 182;
        this.name = name;
    }
}
