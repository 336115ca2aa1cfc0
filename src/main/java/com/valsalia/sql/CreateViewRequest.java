package com.valsalia.sql;

import com.valsalia.sql.common.QualifiedName;

/**
 * CREATE VIEW, type 12. The whole statement text (sql) is what the view file keeps, and query is
 * the parsed SELECT.
 */
class CreateViewRequest extends RequestBase {

    protected QualifiedName viewName;

    protected SelectStatement query;

    /** Set when an existing view of the name may be replaced. */
    protected boolean replace;

    /** Set when the view is kept in memory only, not in the view file. */
    protected boolean temporary;

    /**
     * replace and temporary start false; callers set them after construction.
     */
    protected CreateViewRequest(QualifiedName viewName, Object query) {
        this.requestType = 12;
        this.viewName = viewName;
        // The cast throws ClassCastException when query is not a SelectStatement; a null query
        // passes through.
        this.query = (SelectStatement) query;
    }
}
