package com.valsalia.sql;

/**
 * A condition whose key columns are all compared with one operator.
 */
public class SingleCondition extends Condition {

    public int operator;

    public SingleCondition(int operator, int[] columns, Object[] values) {
        super(columns, values);
        this.operator = operator;
    }
}
