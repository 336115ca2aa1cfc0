package com.valsalia.sql;

class AbstractRowSource extends AbstractResult {
    protected transient JoinPlan cursorRef = null;
    
    protected transient Object key = null;

    protected transient int[] columnTypes;

    protected transient Object[] values = null;

    protected transient int[] offsets = null;

    protected transient int[] lengths = null;

    protected boolean resetFlag = false;

    /**
     * The dynamic argument is stored as resetFlag; condition is a field inherited from
     * AbstractResult.
     */
    protected AbstractRowSource(final JoinCondition condition, final JoinPlan cursorRef,
            final Object key,
            final int[] columnTypes, final Object[] values, final int[] offsets,
            final int[] lengths,
            final boolean dynamic) {
        this.condition = condition;
        this.cursorRef = cursorRef;
        this.key = key;
        this.columnTypes = columnTypes;
        this.values = values;
        this.offsets = offsets;
        this.lengths = lengths;
        this.resetFlag = dynamic;
    }

    /**
     * Clears cursorRef, columnTypes, values and offsets after the superclass reset. The key,
     * lengths and resetFlag fields keep their values.
     */
    @Override
    protected void reset(int dataType) {
        super.reset(dataType);
        this.cursorRef = null;
        this.columnTypes = null;
        this.values = null;
        this.offsets = null;
    }
}
