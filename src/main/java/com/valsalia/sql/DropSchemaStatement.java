package com.valsalia.sql;

/**
 * Packs a database, type 7: BaseConnection.dropCatalog.
 */
class DropSchemaStatement extends DropDatabaseStatement {

    protected DropSchemaStatement(String name, Boolean ifExists) {
        super(name, ifExists);
        this.requestType = 7;
    }
}
