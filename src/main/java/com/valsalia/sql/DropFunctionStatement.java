package com.valsalia.sql;

import com.valsalia.sql.common.QualifiedName;

/**
 * DROP FUNCTION. No executor handles it, so it keeps request type 0.
 */
class DropFunctionStatement extends RequestBase {

    protected QualifiedName name;

    /**
     * Boxed, so it may be null as well as true or false.
     */
    protected Boolean ifExists;

    protected DropFunctionStatement(QualifiedName name, Boolean ifExists) {
        this.name = name;
        this.ifExists = ifExists;
    }
}
