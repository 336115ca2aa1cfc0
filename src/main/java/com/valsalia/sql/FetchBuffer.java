package com.valsalia.sql;

/**
 * Block of rows read from a table that addresses rows by row id bytes: rowIds holds the row id
 * and cells the record bytes of each filled row, values the column values read from them. The
 * table may keep its own parsed form of each row in buffers, and then marks the row's cell with an
 * empty array.
 */
public class FetchBuffer extends RowBuffer {

    /**
     * The flags of the table the buffer was made for; with rows and columns they key the table's
     * buffer pool.
     */
    public int flags;

    public byte[][] rowIds;

    public byte[][] cells;

    public Object[] buffers;

    /**
     * Set while the rows are held under the lock of this statement, so pending records need not
     * be applied before reading.
     */
    public boolean locked;

    public FetchBuffer(int rows, int columns, int flags) {
        super(rows, columns);
        this.flags = flags;
        this.rowIds = new byte[rows][];
        // buffers is left null; only rowIds and cells are sized to the row count.
        this.cells = new byte[rows][];
    }

    /**
     * Puts the record bytes of one row and clears what was read from its former record.
     */
    public void setRow(int index, byte[] record) {
        this.cells[index] = record;
        // Clears exactly this one row, so nothing read from the former record outlives it.
        clearRange(index, 1);
    }
}
