package com.valsalia.sql;

/**
 * Block of rows of a statement over a table with fixed-length records addressed by row number:
 * data holds the records of the filled rows one after another, rowLength bytes each, rowStates
 * the state of each record, and rowNumber the number of the row the statement stands on (0
 * before the first row). Column values are read from the records as they are asked for and kept
 * in values, nulls marking the ones read.
 */
public class RowBlock extends RowBuffer {

    public int rowNumber;

    public byte[] data;

    public int rowLength;

    public int[] rowStates;

    /**
     * How many rows a read fills the block with.
     */
    public int fetchDirection;

    public RowBlock(int rows, int columns, int rowLength) {
        super(rows, columns);
        this.rowLength = rowLength;
        this.data = new byte[rows * rowLength];
        this.rowStates = new int[rows];
        // By default a read fills every row of the block.
        this.fetchDirection = rows;
    }

    /**
     * Row number of the row at position index of the block.
     */
    public int getRowNumber(int index) {
        // With rowNumber 10 and cursor 2, index 0 is row 8 and index 3 is row 11.
        return rowNumber - cursor + index;
    }

    /**
     * Takes the first row of the other block and stands on it.
     */
    public void copyFrom(RowBlock other) {
        // The row number at index 0 of the other block.
        int first = other.rowNumber - other.cursor;
        // Only the first record is copied, cut to the shorter record length; the rest of this
        // record keeps its old bytes.
        int length = Math.min(rowLength, other.rowLength);
        System.arraycopy(other.data, 0, data, 0, length);
        rowStates[0] = other.rowStates[0];
        clearRange(0, 1);
        rowNumber = first;
        cursor = 0;
        // An empty other block leaves this block empty as well.
        filled = other.filled > 0 ? 1 : 0;
    }
}
