package com.valsalia.sql;

import com.valsalia.global.IntBitSet;
import com.valsalia.global.IntList;

/**
 * The row ids a query reads from one table, in reading order, as a RowSet hands them out.
 */
public class ResultRows {

    protected IntList ids;

    /**
     * Whether ids is shared with the row set it came from, so it must not be changed here.
     */
    protected boolean shared;

    protected int count;

    public ResultRows(IntList ids, boolean shared, int count) {
        this.ids = ids;
        this.shared = shared;
        // The count is capped at what the list allocates, so size never exceeds the ids held; a
        // count of 20 over 12 allocated ids gives 12.
        this.count = count < ids.allocate() ? count : ids.allocate();
    }

    public ResultRows(IntBitSet bits, boolean shared) {
        // Integer.MAX_VALUE leaves the count to the cap above, so every id of the bit set is read.
        this(bits.toIntList(), shared, Integer.MAX_VALUE);
    }

    public int size() {
        return count;
    }

    public int getRowId(int index) {
        return ids.resolve(index);
    }
}
