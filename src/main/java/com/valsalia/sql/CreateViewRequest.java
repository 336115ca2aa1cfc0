package com.valsalia.sql;

import com.valsalia.global.ObjectArrayList;
import com.valsalia.parser.ParseValue;
import com.valsalia.sql.common.QualifiedName;

/**
 * CREATE VIEW, type 12. The whole statement text (sql) is what the view file keeps, and query is
 * the parsed SELECT. The token before VIEW tells the form: kind 1 is OR REPLACE, kind 2 is
 * TEMPORARY, any other kind a plain CREATE VIEW.
 */
class CreateViewRequest extends RequestBase {

    protected QualifiedName viewName;

    /** The column names given after the view name; null when absent. */
    protected ObjectArrayList columns;

    protected SelectStatement query;

    protected boolean replace;

    protected boolean temporary;

    protected CreateViewRequest(ParseValue form, QualifiedName viewName, ObjectArrayList columns, SelectStatement query) {
        this.requestType = 12;
        this.viewName = viewName;
        this.columns = columns;
        this.query = query;
        this.replace = form.kind == 1;
        this.temporary = form.kind == 2;
    }
}
