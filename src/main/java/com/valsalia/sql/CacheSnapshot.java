package com.valsalia.sql;

import com.valsalia.global.ObjectArrayList;
import com.valsalia.sql.common.QualifiedName;

/**
 * Request of type 79 carrying the owner name, a flag, the added and removed row lists and a
 * payload, all held as given.
 */
class CacheSnapshot
        extends RequestBase {
    protected QualifiedName owner;
    protected Boolean flag;
    protected ObjectArrayList addedRows;
    protected ObjectArrayList removedRows;
    protected Object payload;

    protected CacheSnapshot(QualifiedName owner, Boolean flag, ObjectArrayList addedRows,
                            ObjectArrayList removedRows, Object payload) {
        this.type = 79;
        this.owner = owner;
        this.flag = flag;
        this.addedRows = addedRows;
        this.removedRows = removedRows;
        this.payload = payload;
    }
}
