package com.valsalia.sql;

import com.valsalia.concurrent.FileOptions;
import com.valsalia.global.ByteUtil;
import com.valsalia.global.CalendarFactory;
import com.valsalia.global.IntHashtable;
import com.valsalia.global.SQLState;
import com.valsalia.sql.common.QualifiedName;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public class TableCursor extends ResultSource
                          {

    private IntHashtable rowCache =new IntHashtable();

    
    /**
     * Creates a new TableCursor object.
     *
     * @param e DOCUMENT ME!
     * @param aliasClause DOCUMENT ME!
     * @param qn DOCUMENT ME!
     * @param dwFlags DOCUMENT ME!
     * @param options  DOCUMENT ME!
     */
    protected TableCursor(TransactionContext e,String aliasClause,QualifiedName qn, int dwFlags, FileOptions options){
    	super(e, aliasClause, qn, dwFlags, options);
    }
    protected DataTable getTable() throws SQLException{
        return (DataTable)this.getTableState();
    }
    

    
    protected boolean isRowAvailable(int pos) throws SQLException {
        if( pos<0) {
            return false;
        }
        return this.getTable().hasRow(  pos );
    }

    
	@Override
	protected boolean checkBlob(Object row, byte[] consts)throws SQLException{
		int familySize =ByteUtil.levelOf(consts);
		// A blob larger than the current row limit is refused without trying the write.
		if( familySize>this.getRowLimit(false) ){
			return false;
		}
		try{
			this.getTable().tryWriteBlob( row, familySize, false, this.settings.lockTimeout);
			return true;
		}catch( SQLException sue ){
			// A failed trial write means "cannot store" rather than an error.
			return false;
		}
	}

    
	@Override
	protected boolean setBlob(Object row, byte[] payload)throws SQLException{
    	return this.getTable().writeBlob( row, payload);
    }

    @Override
    public void fillVector(Vector rows ) throws SQLException{
		if( isEmptyResult()==false){
			this.getTable().fill( rows );
		}
    }

    @Override
    public ResultSet getResultSet() throws SQLException{
        Vector data=new Vector();
        this.fillVector(data );
        return this.getTable().toResultSet( data, this.options);
    }

    protected boolean moveRow(ValueTable reuse,int howManyEntitiesRead)throws SQLException{
        // When stepping one row past the last known row, the limit is refreshed; error code 721152
        // from that refresh is ignored.
        if( howManyEntitiesRead==1 && getRowPos(reuse)+1==getRowLimit(false)){
            try{
                getRowLimit(true);
            }catch(SQLException e){
                if( e.getErrorCode()!=721152 ){
                    throw e;
                }
            }
        }
        int targetPosition=((DataRow)reuse).position + howManyEntitiesRead;
        ((DataRow)reuse).position=((DataRow)reuse).position - reuse.blockOffset;
        // If the target lies inside the loaded block, only the offset moves and nothing is read
        // again.
        if( targetPosition < ((DataRow)reuse).position + reuse.blockLength && ((DataRow)reuse).position<=targetPosition ){
            reuse.blockOffset = targetPosition - ((DataRow)reuse).position;
            ((DataRow)reuse).position = targetPosition;
            return true;
        }else{
            return moveTo(targetPosition, reuse, reuse.totalRows );
        }
    }

    protected boolean moveTo(int targetPosition, ValueTable rows , int capacity )throws SQLException{
    	boolean isSingleRow = capacity ==1;
        // A single loaded row not yet cached is copied into the cache; the whole cache is dropped
        // once it passes cacheLimit, rather than evicting one entry.
        if( isSingleRow && rows.blockLength == 1 && rowCache.get( rows.getRowSize( 0 ) )  ==null ){
            ValueTable rows2 = getTable().getRows( this, 1  );
            rows2.copyFrom(rows);
            if( rowCache.getCount() > cacheLimit() ){
                rowCache.clear();
            }
            rowCache.put( rows2.getRowSize( 0 ), rows2);
        }
        ValueTable cached=null;
        if( isSingleRow==true ){
            cached = (ValueTable)rowCache.get(targetPosition);
        }
        if( cached !=null ){
            rows.copyFrom(cached);
            return true;
        }
		// A cache miss, or a read of more than one row, goes to the table.
		return getTable().readRows( context, targetPosition, rows, capacity, this.settings.lockTimeout );
    }
    
    /**
     * Inserts every row of the given result set into the table.
     *
     * @param fieldIndicies DOCUMENT ME!
     * @param queryStatement DOCUMENT ME!
     *
     * @return the number of rows read
     *
     * @throws SQLException DOCUMENT ME!
     */
    protected int loadRows(int[] fieldIndicies,
        ResultSet queryStatement)
    	throws SQLException{

        DataTable targetCursor=this.getTable();
        targetCursor.reset();
        int rows = 0;
		
		Object[] fields=new Object[ fieldIndicies.length ];
		
		boolean toUTC = false;

		Calendar cl = this.settings.calendar;
        while(queryStatement.next() ){
			for(int i = 0;i<fieldIndicies.length;i++){
				Object v = queryStatement.getObject(i+1);
				// Date, Time and Timestamp values are shifted by the session calendar before
				// writing; the other values are passed unchanged.
				if( (v instanceof Date) && cl!=null){

					if (v instanceof java.sql.Date) {
						v = CalendarFactory.dateFromUtil((java.sql.Date) v, cl,
								toUTC);
					} else if (v instanceof Time) {
						v = CalendarFactory.toSqlTime((Time) v, cl,
								toUTC);
					} else {
						v = CalendarFactory.toSqlTimestamp( (Date) v, cl,
								toUTC);
					}
				}
				fields[i]=v;
			}
            targetCursor.writeRows( this,fieldIndicies, fields, null,this.settings, this.options);
            rows++;
        }
        return rows;
    }

    protected int updateRows(int[] fieldIndicies,
            Object[] filters,Object[] fields
    )
    	throws SQLException{

		DataTable targetCursor=this.getTable();
		targetCursor.reset();
		return targetCursor.writeRows( this,fieldIndicies, filters,fields, this.settings, this.options);
    }

    protected int updateRow(ValueTable ref,int originRowNumber, int[] mappings, 
    		Object[] conditions,
    		Object[] args,
    		int[] argsIndicies,
			boolean showRowLog	)
    throws SQLException{
        // The cached copy is dropped before the write so later reads cannot see the old values.
        clearRow(originRowNumber) ;
        return this.getTable().updateRow( this,originRowNumber, ref,mappings, conditions, args,argsIndicies, showRowLog, this.settings, this.options );
    }

    protected boolean lockRow(int targetPosition, boolean isWriteLock) throws SQLException{
        this.clearRow(targetPosition);
        return this.getTable().lockRow( this, targetPosition, isWriteLock, this.settings, this.options);
    }

    
    protected Object getCell(ValueTable baseValues,ColumnRef column, int targetPosition,
            String charset ) throws SQLException{
        // Position 0 means no current row, so the cell is null.
        if( getRowPos(baseValues) ==0 ){
            return null;
        }
        try{
            // Cells are loaded lazily per column generation and then kept in the block.
            if( baseValues.loaded[baseValues.blockOffset][column.generation] == false ){
                baseValues.cells[baseValues.blockOffset][column.generation] =
                        getTable().getCell(baseValues.values2[baseValues.blockOffset],column, targetPosition,charset
                        );
                baseValues.loaded[baseValues.blockOffset][column.generation]=true;

            }
            return baseValues.cells[baseValues.blockOffset][column.generation];
        }catch(NullPointerException e){
			throw SQLState.SQLException("Maybe you are trying to access a closed table "+this.getTableName(), 393216);
        }
    }
    
    protected int getRowPos(ValueTable n)throws SQLException{
        return ((DataRow)n).position;
    }
    
	protected void resetRow(ValueTable reuse) throws SQLException {
		 ((DataRow)reuse ).position=0;
         reuse.blockOffset=0;
         reuse.blockLength=0;
	}
	
	/**
	 * Positions the row after the last row of the table.
	 */
	protected void setRowEnd(ValueTable n ) throws SQLException{
		((DataRow)n ).position=this.getRowLimit(false )+1;
        n.blockOffset=0;
        n.blockLength=0;
	}

	@Override
	protected void applyEvent(RowBuffer e) {
		try{
			this.getTable().clearCachedRow(e );
		}catch(SQLException sue){
			
		}
	}

	protected void clearRow(int pos) {
		rowCache.remove( pos );
	}
}
