package com.valsalia.sql;

class AbstractRowSource extends ResultSource {
    protected transient JoinPlan cursorRef = null;
    
    protected transient Object key = null;

    protected transient int[] columnTypes;

    protected transient Object[] values = null;

    protected transient int[] offsets = null;

    protected transient int[] lengths = null;

    protected boolean resetFlag = false;

    /**
     * The dynamic argument is stored as resetFlag; condition goes to the descriptor inherited from
     * ResultSource.
     */
    protected AbstractRowSource(final JoinCondition condition, final JoinPlan cursorRef,
            final Object key,
            final int[] columnTypes, final Object[] values, final int[] offsets,
            final int[] lengths,
            final boolean dynamic) {
        this.descriptor = condition;
        this.cursorRef = cursorRef;
        this.key = key;
        this.columnTypes = columnTypes;
        this.values = values;
        this.offsets = offsets;
        this.lengths = lengths;
        this.resetFlag = dynamic;
    }

    /**
     * Clears cursorRef, columnTypes, values and offsets after the superclass release. The key,
     * lengths and resetFlag fields keep their values.
     */
    @Override
    protected void release(int dataType) {
        super.release(dataType);
        this.cursorRef = null;
        this.columnTypes = null;
        this.values = null;
        this.offsets = null;
    }
}
