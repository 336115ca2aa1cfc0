package com.valsalia.aggregate;

/**
 * The parameters of a prepared statement, one row per batch entry: flagRows[r][i] tells how
 * parameter i of row r was set (0 while it is not), valueRows[r][i] holds its value. batchCount is
 * the row that the statement fills and that an execution reads; a batch execution moves it on row
 * by row. The parameter markers of the statement read their values here.
 */
public final class ParamState implements RowSource
{
    public byte[][] flagRows;

    public Object[][] valueRows;

    public int batchCount;

    /**
     * With no rows this throws NullPointerException, which leaves an IndexedRef unresolved.
     */
    public Object valueAt(int index)
    {
        // The row is chosen by batchCount; index counts from 0 within that row.
        return valueRows[batchCount][index];
    }

    public void close()
    {
        // After close valueAt throws NullPointerException, as with no rows, and batchCount is back
        // at row 0.
        flagRows = null;
        valueRows = null;
        batchCount = 0;
    }
}
