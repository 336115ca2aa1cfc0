package com.valsalia.sql;

/**
 * Rebuilds a database into a fresh copy, type 8: BaseConnection.createSchema.
 */
class UseDatabaseStatement extends NamedBooleanOption {

    protected UseDatabaseStatement(String name, Boolean ifNotExists) {
        super(name, ifNotExists);
        this.requestType = 8;
    }
}
