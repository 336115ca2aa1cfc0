package com.valsalia.sql;

import com.valsalia.global.ObjectArrayList;

/**
 * SELECT, type 74. The parser builds the head first (DISTINCT, TOP, select list, output names)
 * and adds the FROM, WHERE, GROUP BY and HAVING clauses with applyClauses. A compound query
 * (UNION, INTERSECT, EXCEPT) is a SelectStatement that holds only its JoinClause.
 */
class SelectStatement extends RequestBase {

    /** Boolean.TRUE for DISTINCT, or the list of DISTINCT ON expressions; null when absent. */
    protected Object distinct;

    /** TOP n as a Number, TOP n PERCENT as a one-element array; null when absent. */
    protected Object top;

    /** The select list: expressions, Identifiers that carry an alias, or name arrays. */
    protected ObjectArrayList selectList;

    /** The output column names when they are given apart from the select list. */
    protected ObjectArrayList outputs;

    /** The FROM list: qualified names, joins, subquery references and derived sources. */
    protected ObjectArrayList tables;

    /** The WHERE condition, already checked to be boolean. */
    protected Object where;

    /**
     * Extra conditions that must hold as well as the WHERE condition, such as the IN expression
     * of a PIVOT.
     */
    protected ObjectArrayList expressions;

    /**
     * The five slots of the clause between WHERE and GROUP BY: {expression list or null, TRUE for
     * the DISTINCT-marked form or null, TRUE for the condition form and FALSE for the limit
     * form, condition or limit, last operand}.
     */
    protected Object[] clause;

    /** The GROUP BY list. */
    protected ObjectArrayList keys;

    /** TRUE or FALSE when GROUP BY carries its rollup flag; null when absent. */
    protected Boolean rollup;

    /** The HAVING condition, already checked to be boolean. */
    protected Object having;

    /**
     * The ORDER BY items. An item wrapped in a one-element array sorts descending.
     */
    protected ObjectArrayList orderBy;

    /** The set operations of a compound query; null for a plain SELECT. */
    protected JoinClause join;

    /** 75 for SELECT ... FOR UPDATE, else 0. */
    protected int lockMode;

    /**
     * Compound query: only the type and the join are set, and every clause stays null.
     */
    protected SelectStatement(JoinClause join) {
        // Plain and compound queries share type 74; join is null only for a plain SELECT.
        this.requestType = 74;
        this.join = join;
    }

    /**
     * Holds the head only; applyClauses adds the rest.
     */
    protected SelectStatement(Object distinct, Object top, ObjectArrayList selectList, ObjectArrayList outputs) {
        this.requestType = 74;
        this.distinct = distinct;
        this.top = top;
        this.selectList = selectList;
        this.outputs = outputs;
    }

    /**
     * Adds the clauses that follow the head, and returns this statement.
     */
    protected SelectStatement applyClauses(ObjectArrayList tables, Object where, Object[] clause, ObjectArrayList keys, Boolean rollup, Object having) {
        // Every call replaces all six clauses, nulls included; returning this lets the parser
        // chain the call onto the constructor.
        this.tables = tables;
        this.where = where;
        this.clause = clause;
        this.keys = keys;
        this.rollup = rollup;
        this.having = having;
        return this;
    }
}
