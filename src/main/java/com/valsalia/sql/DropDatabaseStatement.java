/*
 * Carries the parsed name and IF EXISTS flag of a DROP DATABASE request.
 */
package com.valsalia.sql;

/**
 * DROP DATABASE, type 6.
 */
class DropDatabaseStatement extends RequestBase {

    protected String name;

    protected Boolean ifExists;

    protected DropDatabaseStatement(String name, Boolean ifExists) {
        // DropSchemaStatement replaces this with 7.
        this.requestType = 6;
        this.name = name;
        this.ifExists = ifExists;
    }
}
