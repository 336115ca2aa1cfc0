package com.valsalia.sql;

/**
 * The options of a select plan that change the rows it gives, beside its conditions and order.
 */
class PlanFlags {

    /** SELECT DISTINCT */
    protected boolean distinct;

    /** GROUP BY, or aggregate functions without GROUP BY */
    protected boolean grouped;

    /** the number of rows to give, from TOP or LIMIT; -1 for all */
    protected int top = -1;

    /** TOP n PERCENT: the share of the rows to give; 100 for all */
    protected int percent = 100;

    /** SELECT ... FOR UPDATE: the rows are locked as they are read */
    protected boolean forUpdate;

    /** a plan over one table whose rows can be changed through the result set */
    protected boolean updatable;

    /** for a compound query, the operator joining each operand to the result before it */
    protected int[] operators;
}
