/*
 * Parsed request holding the table to pack and a flag, for the connection to read back.
 */
package com.valsalia.sql;

import com.valsalia.sql.common.QualifiedName;

/**
 * PACK TABLE, type 81.
 */
class PackTableRequest extends RequestBase {

    protected QualifiedName table;

    /**
     * A Boolean object, so it may be null.
     */
    protected Boolean flag;

    protected PackTableRequest(QualifiedName table, Boolean flag) {
        this.requestType = 81;
        this.table = table;
        this.flag = flag;
    }
}
