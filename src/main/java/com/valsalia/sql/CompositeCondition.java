package com.valsalia.sql;

/**
 * A condition with an operator of its own for each key column.
 */
public class CompositeCondition extends Condition {

    public int[] operators;

    public CompositeCondition(int[] operators, int[] columns, Object[] values) {
        super(columns, values);
        this.operators = operators;
    }
}
