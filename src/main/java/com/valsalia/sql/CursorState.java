package com.valsalia.sql;

/**
 * Row block of a table cursor: rowIds holds the row number of each filled row, and position the
 * row number the cursor stands on (0 before the first row).
 */
public class CursorState extends ValueTable {

    public int position;

    public int[] rowIds;

    public CursorState(int rows, int columns) {
        super(rows, columns);
        // One row number for each row of the block.
        this.rowIds = new int[rows];
    }

    @Override
    protected int getRowSize(int index) {
        // Each row has its own column count, which resize may have changed.
        return this.values[index].length;
    }

    /**
     * Makes the value and null arrays of one row hold size columns; other rows keep theirs.
     */
    @Override
    protected void resize(int index, int size) {
        // A new size drops the row's old values and null flags; the same size keeps them.
        if (this.values[index].length != size) {
            this.values[index] = new Object[size];
            this.nulls[index] = new boolean[size];
        }
    }
}
