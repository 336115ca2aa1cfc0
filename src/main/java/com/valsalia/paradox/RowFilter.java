package com.valsalia.paradox;

/**
 * Picks a row of a cursor by its row index, for cursors to move to.
 */
public interface RowFilter {

    /**
     * The index of the row to pick, in the numbering of the cursor that reads it.
     */
    public int getRowIndex();
}
