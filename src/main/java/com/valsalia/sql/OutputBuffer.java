package com.valsalia.sql;

/**
 * Block of rows of a cursor over a table with records addressed by row number, where the records
 * may differ in length: rowIds holds the row number and lengths the record length of each filled
 * row, whose record starts at its position times rowLength in data.
 */
public class OutputBuffer extends RowBlock {

    public int[] rowIds;

    public int[] lengths;

    /**
     * How many rows a read asks for.
     */
    public int requestCount;

    public OutputBuffer(int rows, int columns, int rowLength) {
        super(rows, columns, rowLength);
        this.rowIds = new int[rows];
        this.lengths = new int[rows];
        // By default a read asks for a full block.
        this.requestCount = rows;
    }

    /**
     * Clears what was read from the records of count rows from start on, as their records
     * change.
     */
    public void setRange(int start, int count) {
        clearRange(start, count);
    }

    public void setRecordData(int index, byte[] record) {
        // The record must fit in rowLength bytes, because it is copied to the row's slot at index
        // times rowLength: index 2 with rowLength 100 starts at byte 200.
        System.arraycopy(record, 0, data, index * rowLength, record.length);
        lengths[index] = record.length;
        // What was read from this row's old record is cleared after the copy.
        clearRange(index, 1);
    }
}
