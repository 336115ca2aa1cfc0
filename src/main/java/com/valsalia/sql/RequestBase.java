package com.valsalia.sql;

/**
 * Base of every parsed statement. The parser builds the subclasses, and the connection reads
 * them back after a switch on requestType, the code each subclass constructor sets.
 */
class RequestBase {

    /** The request type code that BaseConnection.executeOne and CachedStatement switch on. */
    protected int requestType;

    /** The statement's own SQL text, set when its terminator is reduced. */
    protected String sql;

    /** The terminator that ended the statement. */
    protected String delimiter;

    /** The text of a comment-only request (type 193). */
    protected String comment;

    /** Subqueries met at the statement's own level. */
    protected ColumnNode[] childNodes;

    /** The expressions of those subqueries, in the same order. */
    protected SubqueryExpression[] nestedExpressions;
}
