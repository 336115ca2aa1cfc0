/*
 * DROP SCHEMA reuses the DROP DATABASE fields, differing only in its request type.
 */
package com.valsalia.sql;

/**
 * DROP SCHEMA, type 7: BaseConnection.dropCatalog.
 */
class DropSchemaStatement extends DropDatabaseStatement {

    protected DropSchemaStatement(String name, Boolean ifExists) {
        super(name, ifExists);
        // Must come after super, which sets 6.
        this.requestType = 7;
    }
}
