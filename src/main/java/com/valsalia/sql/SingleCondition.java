package com.valsalia.sql;

/**
 * A condition whose key columns are all compared with one operator.
 */
public class SingleCondition extends Condition {

    public int operator;

    /** The search keys of the values, in index order, as the index pages compare them. */
    public byte[][] keys;

    /**
     * The constructor does not set keys; it stays null until assigned.
     */
    public SingleCondition(int operator, int[] columns, Object[] values) {
        super(columns, values);
        this.operator = operator;
    }
}
