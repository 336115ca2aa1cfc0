/*
 * Supplies the cursor rules of a read-only result set on top of three moves that subclasses
 * implement: moveByOffset, moveBeforeFirst and moveAfterLast. Each positioning call checks the
 * scroll type, where 1003 means forward-only, then clears warnings and delegates to one or two of
 * those moves. The position is rowIndex, with -1 meaning before the first row, and the row count
 * comes from fetchBlock(true). Update methods throw an SQLException, while refreshRow,
 * cancelRowUpdates and moveToCurrentRow do nothing.
 */
package com.valsalia.sql.common;

import com.valsalia.global.SQLState;

import java.sql.SQLException;

public abstract class AbstractResultSet2 extends AbstractResultSet
{

    public void loadRow(boolean aflag[], Object aobj[])
        throws SQLException
    {
        throw SQLState.SQLException("ResultSet is not updatable.", 139264);
    }

    public void setValues(Object aobj[])
        throws SQLException
    {
        throw SQLState.SQLException("ResultSet is not updatable.", 139264);
    }

    protected abstract boolean moveByOffset(int i)
        throws SQLException;

    protected abstract void moveBeforeFirst()
        throws SQLException;

    protected abstract void moveAfterLast()
        throws SQLException;

    public String getCursorName()
        throws SQLException
    {
        throw SQLState.SQLException("That CONCUR_READ_ONLY resultSet hasn't cursorName.", 393216);
    }

    public void insertRow()
        throws SQLException
    {
        throw SQLState.SQLException("Can't call ResultSet.insertRow() because it is not updatable.", 139264);
    }

    public void deleteRow()
        throws SQLException
    {
        throw SQLState.SQLException("Can't call ResultSet.deleteRow() because it is not updatable.", 139264);
    }

    public void refreshRow()
        throws SQLException
    {
    }

    public void updateRow()
        throws SQLException
    {
        throw SQLState.SQLException("Can't call ResultSet.updateRow() because it is not updatable.", 139264);
    }

    public void cancelRowUpdates()
        throws SQLException
    {
    }

    public void moveToInsertRow()
        throws SQLException
    {
        throw SQLState.SQLException("Can't use ResultSet.moveToInsertRow() when it is not updatable.", 139264);
    }

    public void moveToCurrentRow()
        throws SQLException
    {
    }

    /**
     * Does nothing when already before the first row, so even a forward-only set accepts this call
     * on a fresh cursor. Otherwise it moves and drops the cached current row in rows.
     */
    public void beforeFirst()
        throws SQLException
    {
        if(rowIndex != -1)
        {
            if(type == 1003)
                throw SQLState.SQLException("Called ResultSet.beforeFirst() but this resultset is TYPE_FORWARD_ONLY.", 139264);
            clearWarnings();
            moveBeforeFirst();
            rows = null;
        }
    }

    public void afterLast()
        throws SQLException
    {
        if(type == 1003)
            throw SQLState.SQLException("Called ResultSet.afterLast() but this resultset is TYPE_FORWARD_ONLY.", 139264);
        clearWarnings();
        moveAfterLast();
        rows = null;
    }

    /**
     * On an empty set, rowIndex -1 against count 0 gives false until a move past the end sets
     * rowIndex to the count.
     */
    public boolean isAfterLast()
        throws SQLException
    {
        return rowIndex >= fetchBlock(true);
    }

    /**
     * Before the first row this is never last; with 5 rows only rowIndex 4 counts.
     */
    public boolean isLast()
        throws SQLException
    {
        if(rowIndex < 0)
            return false;
        else
            return rowIndex == fetchBlock(true) - 1;
    }

    /**
     * Resets before the first row and steps one forward, so an empty set returns false.
     */
    public boolean first()
        throws SQLException
    {
        if(type == 1003)
            throw SQLState.SQLException("Called ResultSet.first(), but this resultset is TYPE_FORWARD_ONLY.", 139264);
        moveBeforeFirst();
        return moveByOffset(1);
    }

    /**
     * Jumps past the end and steps back one; with no rows that lands below 0 and returns false.
     */
    public boolean last()
        throws SQLException
    {
        if(type == 1003)
            throw SQLState.SQLException("Called ResultSet.last(), but this resultset is TYPE_FORWARD_ONLY.", 139264);
        moveAfterLast();
        return moveByOffset(-1);
    }

    /**
     * Has no type check, which is what lets a forward-only set still be read.
     */
    public boolean next()
        throws SQLException
    {
        clearWarnings();
        return moveByOffset(1);
    }

    public boolean previous()
        throws SQLException
    {
        if(type == 1003)
            throw SQLState.SQLException("Called ResultSet.previous(), but this resultset is TYPE_FORWARD_ONLY.", 139264);
        clearWarnings();
        return moveByOffset(-1);
    }

    public boolean relative(int i)
        throws SQLException
    {
        if(type == 1003)
            throw SQLState.SQLException("Called ResultSet.relative(int row), but this resultset is TYPE_FORWARD_ONLY.", 139264);
        clearWarnings();
        return moveByOffset(i);
    }

    public void updateObject(int i, Object obj)
        throws SQLException
    {
        throw SQLState.SQLException("ResultSet is not updatable.", 139264);
    }

    public int getConcurrency()
        throws SQLException
    {
        // 1007 is the JDBC value for CONCUR_READ_ONLY, matching the update methods that throw.
        return 1007;
    }

    public boolean rowUpdated()
        throws SQLException
    {
        return false;
    }

    public boolean rowInserted()
        throws SQLException
    {
        return false;
    }

    public boolean rowDeleted()
        throws SQLException
    {
        return false;
    }

    /**
     * Turns a 1-based row, or a negative row counted from the end, into a 0-based target j and
     * moves by its distance from rowIndex. With 5 rows, 3 gives j 2 and -1 gives j 4; from
     * rowIndex -1, reaching j 2 takes moveByOffset(3). A target outside 0 to count-1, such as -7
     * with 5 rows, parks the cursor before the first or after the last row and returns false.
     */
    public boolean absolute(int i)
        throws SQLException
    {
        if(type == 1003)
            throw SQLState.SQLException("Called ResultSet.absolute(int row), but this resultset is TYPE_FORWARD_ONLY.", 139264);
        if(i == 0)
            throw SQLState.SQLException("Row is 0 in ResultSet.absolute(int row).", 139264);
        clearWarnings();
        int j;
        if(i > 0)
            j = i - 1;
        else
            j = fetchBlock(true) + i;
        if(j >= 0 && j < fetchBlock(true))
            return moveByOffset(j - rowIndex);
        if(j < 0)
            moveBeforeFirst();
        else
            moveAfterLast();
        return false;
    }
}
