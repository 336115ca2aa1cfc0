package com.valsalia.sql;

import com.valsalia.global.ObjectArrayList;
import com.valsalia.sql.common.QualifiedName;

/**
 * UPDATE (type 76) or DELETE (type 77) on one table. Only an UPDATE has a SET list.
 */
class ModifyStatement extends RequestBase {

    protected QualifiedName table;

    /** The SET items of an UPDATE; null for a DELETE. */
    protected ObjectArrayList setList;

    /** The WHERE condition; null when absent. */
    protected Object where;

    protected ModifyStatement(QualifiedName table, ObjectArrayList setList, Object where) {
        // Only a null SET list makes this a DELETE (77); any list, even an empty one, makes it an
        // UPDATE (76).
        this.requestType = setList == null ? 77 : 76;
        this.table = table;
        this.setList = setList;
        this.where = where;
    }
}
