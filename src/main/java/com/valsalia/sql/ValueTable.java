/*
 * Adds a per-row object array, values2, to RowBuffer. setRow stores one row and clears that row's
 * range. copyFrom makes row 0 the only filled row, copied from another table's row 0, including
 * its nulls and values.
 */
package com.valsalia.sql;

import com.valsalia.global.ArrayUtil;

public abstract class ValueTable extends RowBuffer {
    public Object[][] values2 = (Object[][]) null;

    public ValueTable(final int paramInt1, final int paramInt2) {
        super(paramInt1, paramInt2);
        this.values2 = new Object[paramInt1][];
    }

    /**
     * A null row empties the slot. A row with the same length as the current array is copied into
     * it in place, and any other length gets a fresh copy.
     */
    protected void setRow(final int index, final Object[] row) {
        if (row == null) {
            this.values2[index] = null;
        } else if ((this.values2[index] == null) || (row.length != this.values2[index].length)) {
            this.values2[index] = ArrayUtil.copyObjects(row);
        } else {
            System.arraycopy(row, 0, this.values2[index], 0, row.length);
        }
        clearRange(index, 1);
    }

    protected abstract int getRowSize(int paramInt);

    protected abstract void resize(int paramInt1, int paramInt2);

    /**
     * Resizes row 0 to other's size before copying. nulls[0] and values[0] are copied using this
     * table's lengths, so other's arrays must be at least that long or arraycopy throws
     * IndexOutOfBoundsException.
     */
    protected void copyFrom(final ValueTable other) {
        this.cursor = 0;
        this.filled = 1;
        resize(0, other.getRowSize(0));
        if (other.values2[0] != null) {
            if ((this.values2[0] == null) || (this.values2[0].length != other.values2[0].length))
                this.values2[0] = new Object[other.values2[0].length];
            System.arraycopy(other.values2[0], 0, this.values2[0], 0, this.values2[0].length);
        } else {
            this.values2[0] = null;
        }
        System.arraycopy(other.nulls[0], 0, this.nulls[0], 0, this.nulls[0].length);
        System.arraycopy(other.values[0], 0, this.values[0], 0, this.values[0].length);
    }
}
