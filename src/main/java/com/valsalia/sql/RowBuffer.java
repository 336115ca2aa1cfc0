/*
 * Fixed grid of rows by columns holding values and null flags, with a cursor, a filled count and a
 * chain of warnings. Sizes are set once by the constructor.
 */
package com.valsalia.sql;

import java.sql.SQLWarning;

public abstract class RowBuffer {
    public transient boolean modified = false;
    public int rows;
    public int columns;
    public int cursor;
    public int filled;
    public Object[][] values = (Object[][])null;
    public boolean[][] nulls = (boolean[][])null;
    private SQLWarning warnings = null;

    public RowBuffer(int rows, int columns) {
        this.rows = rows;
        this.columns = columns;
        this.nulls = new boolean[rows][columns];
        this.values = new Object[rows][columns];
    }

    /**
     * Resets only the null flags of count rows starting at start, leaving values in place. count
     * must stay within rows.
     */
    public void clearRange(int start, int count) {
        int end;
        int col;
        if (count == 1) {
            for(end = 0; end < this.columns; ++end) {
                this.nulls[start][end] = false;
            }
        } else {
            end = count + start;

            for(col = start; col < end; ++col) {
                for(int j = 0; j < this.columns; ++j) {
                    this.nulls[col][j] = false;
                }
            }
        }

    }

    protected SQLWarning getWarnings() {
        return this.warnings;
    }

    /**
     * The first warning becomes the head and later ones go through setNextWarning on the head,
     * which appends them to the end of the chain.
     */
    public void addWarning(SQLWarning warning) {
        if (this.warnings == null) {
            this.warnings = warning;
        } else {
            this.warnings.setNextWarning(warning);
        }

    }

    protected void clearWarnings() {
        this.warnings = null;
    }
}
