package com.valsalia.sql;

import com.valsalia.global.ObjectArrayList;

/**
 * LOCK TABLES, type 184, over the listed tables.
 */
class LockTablesRequest extends RequestBase {

    protected ObjectArrayList tables;

    protected LockTablesRequest(ObjectArrayList tables) {
        this.requestType = 184;
        this.tables = tables;
    }
}
