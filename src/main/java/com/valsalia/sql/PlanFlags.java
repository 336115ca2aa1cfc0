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

    /** the rows to skip before the first one given */
    protected int offset;

    /** SELECT ... FOR UPDATE: the rows are locked as they are read */
    protected boolean forUpdate;

    /** a plan over one table whose rows can be changed through the result set */
    protected boolean updatable;

    /** for a union, per child after the first, true for UNION ALL */
    protected boolean[] unionAll;
}
