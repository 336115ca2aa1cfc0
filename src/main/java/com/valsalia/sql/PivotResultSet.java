package com.valsalia.sql;

import com.valsalia.aggregate.Identifier;
import com.valsalia.concurrent.FileOptions;
import com.valsalia.global.IntList;
import com.valsalia.global.ObjectArrayList;
import com.valsalia.global.ArrayUtil;
import com.valsalia.sql.common.AbstractResultSet;
import com.valsalia.sql.common.ArrayResultSet;
import com.valsalia.sql.common.SqlIdentifier;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * transpose a query to generate the result-set of another query
 */
class PivotResultSet extends DerivedSource
{
    /** the source placed first in the from list of the rewritten query */
    private Object key ;
    /** the key column, holding the values of the value columns */
    private String keyColumn ;
    /** the pivot column, holding the names of the value columns */
    private String pivotColumn ;
    /** the value columns */
    private String[] valueColumns;
    /** the rewritten query to read from */
    private SelectStatement query ;
    /** the cursor to read */
    private QueryPlan cursor;
    /** only init after opening */
    private SqlIdentifier[] columnMeta ;
    /** the transposed result, built on first use */
    private ArrayResultSet cachedResult ;

    /**
     * the output positions of the columns that are neither key nor pivot column
     */
    private int[] keyIndexes ;
    /** the index of key column */
    private int keyIndex = -1 ;
    /** the index of pivot column */
    private int pivotIndex = -1 ;

    /**
     * Constructor
     */
    protected PivotResultSet(Object key, String keyColumn, String pivotColumn,
    		                 ObjectArrayList valueColumns,
                             String select, FileOptions varList) throws SQLException
    {
	    super(select, varList);

	    this.key = key ;
	    this.keyColumn = keyColumn ;
	    this.pivotColumn = pivotColumn ;
	    this.valueColumns = new String[valueColumns.size()] ;
	    valueColumns.copyTo(this.valueColumns) ;
    }

    /**
     * Splits the select list. Key and pivot identifiers leave the inner query and only their
     * output positions are kept; other items stay, and their positions go into keyIndexes. Missing
     * key or pivot columns are appended. Example: "a, k, b" with key k and pivot p gives outer
     * [a,k,b,p], keyIndex 1, pivotIndex 3, keyIndexes [0,2], inner "a, b, v1, v2".
     */
    protected SelectStatement rewriteQuery(SelectStatement query) throws SQLException
    {
	    ObjectArrayList rqi = new ObjectArrayList(0) ;
	    IntList pk = new IntList() ;
	    // check if any key, pivot column in the output query
        for (int i=0; i<query.selectList.size(); ++i) {
	        Object expr = query.selectList.get(i) ;
	        if (expr instanceof Identifier) {
	            Identifier cd = (Identifier)expr ;
	            Identifier cd2 = new Identifier( cd.getColumnName() ) ;
	            cd2.setTableName( cd.getTableName() ) ;
            	rqi.add(cd2) ;
            	if( keyColumn.equalsIgnoreCase( cd.getColumnName() ) ||
            		pivotColumn.equalsIgnoreCase( cd.getColumnName() ) )
            	{
            		if( keyColumn.equalsIgnoreCase( cd.getColumnName() ) ) {
            			keyIndex = rqi.size() - 1 ;
            		}
            		else {
            			pivotIndex = rqi.size() - 1 ;
            		}
            		query.selectList.removeAt(i) ;
            		// Stepping back keeps the loop on the item that shifted into slot i.
            		i-- ;
            	}
        	    else {
                	pk.add(rqi.size() - 1) ;
        	    }
	        }
	        else if (expr != null) {
	        	// Non-identifier items are referred to in the outer query by their text.
	        	rqi.add(new Identifier(expr.toString())) ;
            	pk.add(rqi.size() - 1) ;
	        }
        }

        // append paired key, pivot column
        if (keyIndex < 0) {
        	rqi.add(new Identifier(keyColumn)) ;
        	keyIndex = rqi.size() - 1 ;
        }
        if (pivotIndex < 0) {
        	rqi.add(new Identifier(pivotColumn)) ;
        	pivotIndex = rqi.size() - 1 ;
        }

        this.keyIndexes = pk.toArray() ;

        // The value columns always come last in the inner query; getResultSet reads them from the
        // end of each row.
        for (int i=0; i<valueColumns.length; ++i) {
	        query.selectList.add( new Identifier(valueColumns[i]) ) ;
        }

        query.tables.set(0, key) ;
        this.query = query ;

        // The outer query reads its rows from this object.
        ObjectArrayList ax2 = new ObjectArrayList(1) ;
        ax2.add(this) ;

    	SelectStatement rq = new SelectStatement(null, null, rqi, null);
        rq.tables = ax2 ;

    	return rq ;
    }

    protected void openPivot(QueryDescriptor fmd,
                             QueryDescriptor iqsFmd,
                             int options,
                             FileOptions varList) throws SQLException
    {
        // The plan is built on a copy. fmd's context is lent to the copy and cleared on fmd even
        // if building fails.
        QueryDescriptor iqsFmd2 = new QueryDescriptor(iqsFmd);
        try {
    	    if (fmd.context != null) {
    	        iqsFmd2.context = fmd.context ;
    	    }
            cursor = ResourceUtil.buildPlan(0, null, query, iqsFmd2, options, true, varList) ;
        }
        finally {
    	    if (fmd.context != null) {
    	        fmd.context = null ;
    	    }
        }

        //init columns
        columnMeta = new SqlIdentifier[keyIndexes.length + 2] ;
        // Inner columns 0 to keyIndexes.length-1 are the kept items, placed at their output
        // positions.
        for (int i=0; i<keyIndexes.length; ++i) {
            columnMeta[keyIndexes[i]] = ResultColumn.fromValue( iqsFmd2.columnValues[i], varList.encoding ) ;
    	}
    	// find the maximum name length of the value columns
    	int maxColumnNameLength = 0 ;
    	for (int i=keyIndexes.length; i<iqsFmd2.columnValues.length; ++i) {
    	    int tl = ((ResultColumn)((Identifier)iqsFmd2.columnValues[i]).getValue()).getColumnName().length() ;
    	    if (tl > maxColumnNameLength) {
    	        maxColumnNameLength = tl ;
    	    }
    	}
    	// the key column takes the type of the first value column
    	ResultColumn key = (ResultColumn)((Identifier)iqsFmd2.columnValues[keyIndexes.length]).getValue() ;
    	columnMeta[keyIndex] =
    		new SqlIdentifier(null, 9, this.keyColumn, key.getSqlType(),1,
    			key.getPrecision(), key.getScale(),
    			key.getFlags(), key.getSchemaName() ) ;
    	// The pivot column is of type 12 (VARCHAR), as wide as the longest value column name.
    	columnMeta[pivotIndex] =
    		new SqlIdentifier(null, 9, this.pivotColumn, 12,0,
    			maxColumnNameLength, 0, 0,
    			key.getSchemaName() ) ;
        super.setColumns(columnMeta, false, varList.encoding) ;
    }

    /**
     * Get a structure of transposed result set.
     */
    @Override
    protected ResultSet getResultSet() throws SQLException
    {
        // Built once on first call. The plan is released afterwards, so later calls return only
        // the cached result.
        if (cachedResult == null) {
            AbstractResultSet sourceRS = ResourceUtil.executeSelect(false, cursor, null, 0, 0, false, false, cursor.descriptor.context.settings);
            ObjectArrayList transposedRows = new ObjectArrayList() ;
    	    int targetColumnCount = getColumnCount() ;
    	    int sourceCCount = sourceRS.columnCount() ;
            Object[] row = new Object[targetColumnCount] ;
    	    while (sourceRS.next()) {
    	        for (int i=0; i<keyIndexes.length; ++i) {
    	            row[ keyIndexes[i] ] = sourceRS.getObject(i+1) ;
    	        }
        	    //for value columns
        	    for (int i=0; i<valueColumns.length; ++i) {
        	        // With 4 source columns and 2 value columns, value column 0 is read from
        	        // column 3 and value column 1 from column 4.
        	        row[keyIndex] = sourceRS.getObject(sourceCCount-valueColumns.length+i+1) ;
        	        // A null value produces no output row for that value column.
        	        if (row[keyIndex] != null) {
        	            row[pivotIndex] = valueColumns[i] ;
        	            transposedRows.add((Object) row) ;
        	    	    row = ArrayUtil.copyObjects(row) ; //the added row keeps its own array
        	        }
        	    }
    	    }
    	    sourceRS.close() ;
    	    cachedResult = new ArrayResultSet(columnMeta, transposedRows, cursor.descriptor.context.settings.encoding);
            //release the plan
            try {
                cursor.close(-1);
            }
            finally {
                cursor = null ;
            }
        }
        return cachedResult ;
    }


    /**
     * Close the instance of DerivedSource, release the plan and
     * transposed resultset if they exist
     */
    @Override
    protected void releaseRows(int upCount) throws SQLException
    {
        // Errors from closing the cached result are ignored, so close always clears both fields.
        super.releaseRows(upCount) ;

        if (cursor != null) {
            try {
                cursor.close(upCount);
            }
            finally {
                cursor = null ;
            }
        }

        if (cachedResult != null) {
            try {
        	    cachedResult.close();
            }
            catch (SQLException e) {
            }
            finally {
                cachedResult = null ;
            }
        }
    }
}
