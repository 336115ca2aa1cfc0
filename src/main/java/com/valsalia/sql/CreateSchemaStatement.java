/*
 * Holds a schema name and its Boolean flag in the shared named-option base, marking the request as
 * type 8.
 */
package com.valsalia.sql;

/**
 * CREATE SCHEMA, type 8: BaseConnection.createSchema.
 */
class CreateSchemaStatement extends NamedBooleanOption {

    protected CreateSchemaStatement(String name, Boolean ifNotExists) {
        super(name, ifNotExists);
        this.requestType = 8;
    }
}
