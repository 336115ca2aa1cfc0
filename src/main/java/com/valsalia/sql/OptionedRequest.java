package com.valsalia.sql;

import com.valsalia.sql.common.QualifiedName;

/**
 * DROP VIEW, type 13, carrying the view name and the optional IF EXISTS flag.
 */
class OptionedRequest extends RequestBase {
    protected QualifiedName viewName;
    protected Boolean ifExists;

    protected OptionedRequest(QualifiedName options, Boolean flag) {
        this.requestType = 13;
        this.viewName = options;
        this.ifExists = flag;
    }
}
