package com.valsalia.sql.access;

import com.valsalia.sql.ValueSink;

/**
 * Caches a row according to description of this table.
 */
class RowBuffer
    implements ValueSink {
    /* The row type. */
    int type;

    /* The data of this row. */
    byte[] data;

    /* The start offset of the row in this data buffer. */
    int start;

    /* The length of the row in this data buffer. */
    int length;

    /* The null flag of every column. */
    boolean[] nullFlags;

    /* The lengths of columns. */
    int[] columnLengths;

    /* All the offsets of columns. */
    int[] offsets;

    /* The start and end offset pairs. */
    int[] positions;

    /* The data page of this row. */
    AccessDataPage owner;

    /* The row count. */
    int rowCount;

    /* Creates a row buffer for a table. */
    RowBuffer(AccessDatabase table) {
        int columnCount = table.fieldCount;

        this.nullFlags = new boolean[columnCount];
        this.columnLengths = new int[columnCount];
        this.offsets = new int[columnCount];
        // positions has one extra slot so that each column's end is the next column's start.
        this.positions = new int[columnCount + 1];
    }

    @Override
    public void accept(Object o) {
        if (o instanceof RowBuffer) {
            RowBuffer a = (RowBuffer) o;

            this.type = a.type;
            // A fresh array of the same length is made, so the copy never shares the source bytes.
            this.data = new byte[a.data.length];
            this.start = a.start;
            this.length = a.length;

            // Only the row range is copied, to the same offset, so bytes outside it stay zero.
            System.arraycopy(a.data, this.start, this.data, this.start,
                             this.length);
            // The per-column arrays are copied to this buffer's own lengths; the source must have
            // at least as many columns.
            System.arraycopy(a.nullFlags, 0, this.nullFlags, 0, nullFlags.length);
            System.arraycopy(a.columnLengths, 0, this.columnLengths, 0,
                             columnLengths.length);
            System.arraycopy(a.offsets, 0, this.offsets, 0, offsets.length);
            System.arraycopy(a.positions, 0, this.positions, 0,
                             positions.length);
            // The owning page is shared, not copied.
            this.owner = a.owner;
            this.rowCount = a.rowCount;
        }
    }
}
