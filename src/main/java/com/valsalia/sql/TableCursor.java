/*
 * A result source over one open table. Rows are read into ValueTable buffers, which are also
 * CursorState objects whose position holds the current row number. Stepping inside a buffer only
 * moves its cursor, and other steps read from the table. Single-row reads are cached per row
 * number in rowCache, which is cleared once it grows past cacheLimit. A row's entry is dropped
 * before that row is updated or locked. Loads and updates are passed to the OpenTable.
 */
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

    /**
     * Maps a row number to a single-row ValueTable snapshot; filled by moveTo and cleared per row
     * by clearRow.
     */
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
    protected OpenTable getTable() throws SQLException{
        return (OpenTable)this.getTableState();
    }
    

    
    protected boolean isRowAvailable(int pos) throws SQLException {
        // Negative positions are rejected before the table is asked.
        if( pos<0) {
            return false;
        }
        return this.getTable().hasRow(  pos );
    }

    
	@Override
	protected boolean checkBlob(Object row, byte[] consts)throws SQLException{
		// The first bytes of consts give a count; if it exceeds the row count read without
		// refresh, or tryWriteBlob throws an SQLException, the answer is false rather than an
		// error.
		int familySize =ByteUtil.readUint(consts);
		if( familySize>this.getRowCount(false) ){
			return false;
		}
		try{
			this.getTable().tryWriteBlob( row, familySize, false, this.settings.lockTimeout);
			return true;
		}catch( SQLException sue ){
			return false;
		}
	}

    
	@Override
	protected boolean setBlob(Object row, byte[] payload)throws SQLException{
    	return this.getTable().writeBlob( row, payload);
    }

    @Override
    public void fillVector(Vector rows ) throws SQLException{
		// For an empty result the vector is left untouched, so getResultSet builds an empty set.
		if( isEmptyResult()==false){
			this.getTable().fillRows( rows );
		}
    }

    @Override
    public ResultSet getResultSet() throws SQLException{
        Vector data=new Vector();
        this.fillVector(data );
        return this.getTable().buildResultSet( data, this.settings.encoding);
    }

    protected boolean moveRow(ValueTable reuse,int howManyEntitiesRead)throws SQLException{
        // When stepping one row from the last known row, the row count is refreshed so rows added
        // since can be reached; an SQLException with error code 721152 is ignored and any other is
        // rethrown.
        if( howManyEntitiesRead==1 && getRowPos(reuse)+1==getRowCount(false)){
            try{
                getRowCount(true);
            }catch(SQLException e){
                if( e.getErrorCode()!=721152 ){
                    throw e;
                }
            }
        }
        // position is the row number of the cursor slot, so subtracting cursor gives the row
        // number of slot 0 in the buffer.
        int targetPosition=((CursorState)reuse).position + howManyEntitiesRead;
        ((CursorState)reuse).position=((CursorState)reuse).position - reuse.cursor;
        // A target inside the buffered window only moves the cursor; for example, position 12,
        // cursor 2 and filled 5 give rows 10 to 14, so a step of 1 sets cursor 3, while a step of
        // 3 reaches row 15 and calls moveTo.
        if( targetPosition < ((CursorState)reuse).position + reuse.filled && ((CursorState)reuse).position<=targetPosition ){
            reuse.cursor = targetPosition - ((CursorState)reuse).position;
            ((CursorState)reuse).position = targetPosition;
            return true;
        }else{
            return moveTo(targetPosition, reuse, reuse.rows );
        }
    }

    protected boolean moveTo(int targetPosition, ValueTable rows , int capacity )throws SQLException{
    	boolean isSingleRow = capacity ==1;
        // Before a single-row move, the row now held is copied into a new ValueTable and cached
        // under its row number, unless already cached; the whole cache is cleared when its size
        // passes cacheLimit.
        if( isSingleRow && rows.filled == 1 && rowCache.get( getRowPos( rows ) )  ==null ){
            ValueTable rows2 = getTable().getRows( this, 1  );
            rows2.copyFrom(rows);
            if( rowCache.getCount() > cacheLimit() ){
                rowCache.clear();
            }
            rowCache.put( getRowPos( rows ), rows2);
        }
        ValueTable cached=null;
        if( isSingleRow==true ){
            cached = (ValueTable)rowCache.get(targetPosition);
        }
        // A cached target row is copied into the buffer and the table is not read.
        if( cached !=null ){
            rows.copyFrom(cached);
            return true;
        }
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

        OpenTable targetCursor=this.getTable();
        // beginLoad is called once before any row is written.
        targetCursor.beginLoad();
        int rows = 0;
		
		Object[] fields=new Object[ fieldIndicies.length ];
		
		boolean toUTC = false;

		Calendar cl = this.settings.timeZone;
        while(queryStatement.next() ){
			for(int i = 0;i<fieldIndicies.length;i++){
				// Source columns are read in order 1, 2, 3 and so on; fieldIndicies only tells
				// writeRows which target fields they fill.
				Object v = queryStatement.getObject(i+1);
				// Dates are adjusted with the session calendar, and toUTC stays false;
				// java.sql.Date and Time are tested before the generic branch because both extend
				// java.util.Date, and any other Date becomes a Timestamp.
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
            // The same fields array is filled again for each source row before it is passed to
            // writeRows.
            targetCursor.writeRows( this,fieldIndicies, fields, null,this.settings, this.settings);
            rows++;
        }
        return rows;
    }

    protected int updateRows(int[] fieldIndicies,
            Object[] filters,Object[] fields
    )
    	throws SQLException{

		OpenTable targetCursor=this.getTable();
		targetCursor.beginLoad();
		// The count returned is whatever writeRows reports.
		return targetCursor.writeRows( this,fieldIndicies, filters,fields, this.settings, this.settings);
    }

    protected int updateRow(ValueTable ref,int originRowNumber, int[] mappings, 
    		Object[] conditions,
    		Object[] args,
    		int[] argsIndicies,
			boolean showRowLog	)
    throws SQLException{
        // The cached snapshot of this row is dropped first so a later single-row move cannot
        // return the values from before the update.
        clearRow(originRowNumber) ;
        return this.getTable().updateRow( this,originRowNumber, ref,mappings, conditions, args,argsIndicies, showRowLog, this.settings, this.settings );
    }

    protected boolean lockRow(int targetPosition, boolean isWriteLock) throws SQLException{
        // As in updateRow, the cached copy is dropped before the table locks the row.
        this.clearRow(targetPosition);
        return this.getTable().lockRow( this, targetPosition, isWriteLock, this.settings, this.settings);
    }

    
    protected Object getCell(ValueTable baseValues,DataRow column, int targetPosition,
            String charset ) throws SQLException{
        // Position 0 is the before-first state set by resetRow, so it has no cell value.
        if( getRowPos(baseValues) ==0 ){
            return null;
        }
        try{
            // The nulls array serves as a loaded flag per slot and column: false means the value
            // has not been decoded yet, so it is read from the raw row in values2 and then marked
            // true, and later reads return the stored value.
            if( baseValues.nulls[baseValues.cursor][column.generation] == false ){
                baseValues.values[baseValues.cursor][column.generation] =
                        getTable().getCell(baseValues.values2[baseValues.cursor],column, targetPosition,charset
                        );
                baseValues.nulls[baseValues.cursor][column.generation]=true;

            }
            return baseValues.values[baseValues.cursor][column.generation];
        }catch(NullPointerException e){
			// A NullPointerException while reading is reported as an SQLException naming the
			// table.
			throw SQLState.SQLException("Maybe you are trying to access a closed table "+this.getTableName(), 393216);
        }
    }
    
    protected int getRowPos(ValueTable n)throws SQLException{
        return ((CursorState)n).position;
    }
    
	protected void resetRow(ValueTable reuse) throws SQLException {
		 ((CursorState)reuse ).position=0;
         reuse.cursor=0;
         reuse.filled=0;
	}
	
	/**
	 * Positions the row after the last row of the table.
	 */
	protected void setRowEnd(ValueTable n ) throws SQLException{
		((CursorState)n ).position=this.getRowCount(false )+1;
        n.cursor=0;
        n.filled=0;
	}

	@Override
	protected void applyEvent(RowBuffer e) {
		try{
			// applyEvent cannot throw, so an SQLException from clearing the table's cached row is
			// dropped.
			this.getTable().clearCachedRow(e );
		}catch(SQLException sue){
			
		}
	}

	protected void clearRow(int pos) {
		// Only the snapshot for this row number is removed; the rest of the cache stays.
		rowCache.remove( pos );
	}
}
