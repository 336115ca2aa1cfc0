package com.valsalia.sql;

import com.valsalia.sql.common.QualifiedName;

/**
 * Request of type 78 carrying a qualified name and an optional flag.
 */
class ParamRequest extends RequestBase {
    protected QualifiedName options;
    protected Boolean flag;

    protected ParamRequest(QualifiedName options, Boolean flag) {
        this.type = 78;
        this.options = options;
        this.flag = flag;
    }
}
