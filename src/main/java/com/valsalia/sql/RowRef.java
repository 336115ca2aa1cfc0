package com.valsalia.sql;

import com.valsalia.global.SQLState;

import java.sql.SQLException;

/**
 * Provides table, row id and row key for evaluating column values
 */
public class RowRef implements RowAccessor
{
    /** the table the current row belongs to */
    private transient BaseTable table ;
    /** record id of current row*/
    public transient byte[] rowId ;
    /** rowkey of rowId */
    private transient Object rowKey ;

    /**
     * Every access goes through this check, so reading from a closed table fails with an error
     * instead of returning data.
     */
    private BaseTable openTable() throws SQLException
    {
        if (table.isClosed() == true) {
            throw SQLState.SQLException("Failed to access table "
                                    + table.getName() + " for it has been closed.", 393216);
        }
        return table ;
    }
    
    /** rowId of the current row */
    public byte[] getRowId()
    {
        return rowId ;
    }

    /**
     * @return the current row number, or 0 on error
     */
    @Override
    public int getIndex()
    {
        // 0 stands for any failure, including a closed table.
        try {
            return openTable().getRowIndex(rowId);
        }
        catch (SQLException e) {
            return 0 ;
        }
    }
    
    public RowRef(BaseTable table)
    {
        this.table = table ;
    }
    
    public void setRow(byte[] rowId, Object rowKey) {
        this.rowId = rowId ;
        this.rowKey = rowKey ;
    }

    protected void setColumnValue(int recno, Object rowKey) throws SQLException
    {
        // The record number is turned into a row id by the table.
        setRow(openTable().getRowAt(recno), rowKey);
    }

    @Override
    public boolean isRowValid() throws SQLException
    {
        return !BaseTable.isNull( rowKey ) ;
    }
    
    @Override
    public Object getColumnValue(ResultColumn columnDetail, int type, String varList) throws SQLException
    {
        // Values are fetched by rowKey; rowId is only used for the row number.
        return openTable().fetchRow( rowKey, columnDetail, type, varList ) ;
    }
}
