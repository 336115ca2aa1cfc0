package com.valsalia.sql;

import com.valsalia.sql.common.QualifiedName;

/**
 * TRUNCATE TABLE, type 78, carrying the table name and a flag that is always null.
 */
class ParamRequest extends RequestBase {
    protected QualifiedName options;
    protected Boolean flag;

    protected ParamRequest(QualifiedName options, Boolean flag) {
        this.requestType = 78;
        this.options = options;
        this.flag = flag;
    }
}
