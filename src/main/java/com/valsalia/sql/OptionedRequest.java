package com.valsalia.sql;

import com.valsalia.sql.common.QualifiedName;

/**
 * Request of type 13 carrying a qualified name and an optional flag.
 */
class OptionedRequest extends RequestBase {
    protected QualifiedName options;
    protected Boolean flag;

    protected OptionedRequest(QualifiedName options, Boolean flag) {
        this.type = 13;
        this.options = options;
        this.flag = flag;
    }
}
