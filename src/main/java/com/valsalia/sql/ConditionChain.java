package com.valsalia.sql;

/**
 * A join in the FROM list: left joined with right by the join token's kind, with its ON condition
 * (or USING column list) in condition. A chain of joins nests to the left.
 */
class ConditionChain {

    protected Object left;

    protected Object right;

    protected int joinType;

    /** Set when the join token carried a value, such as OUTER. */
    protected boolean flag;

    protected Object condition;

    /** Set when the join was written in parentheses. */
    protected boolean parenthesized;

    /**
     * A left side that is itself a ConditionChain makes the chain nest to the left; parenthesized
     * starts false and is set apart.
     */
    protected ConditionChain(Object left, Object right, int joinType, boolean flag, Object condition) {
        this.left = left;
        this.right = right;
        this.joinType = joinType;
        this.flag = flag;
        this.condition = condition;
    }
}
