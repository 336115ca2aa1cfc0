package com.valsalia.sql;

/**
 * A condition with an operator of its own for each key column.
 */
public class CompositeCondition extends Condition {

    public int[] operators;

    /** The search keys of each column's values, as the index pages compare them. */
    public byte[][][] keyBytes;

    /**
     * Each column has an operator of its own: operators[i] goes with columns[i] and values[i].
     */
    public CompositeCondition(int[] operators, int[] columns, Object[] values) {
        super(columns, values);
        this.operators = operators;
        // One slot per key column, null until its search keys are built.
        this.keyBytes = new byte[columns.length][][];
    }
}
