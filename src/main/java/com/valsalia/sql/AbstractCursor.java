/*
 * Base for cursors whose rows are reached by a raw row id: subclasses supply getBytes to read the
 * current row id and tryBytes to move to one, and readRow and copyArgs build on those two to
 * evaluate expression lists at a chosen row. Several methods are defaults for subclasses to
 * replace: seekEnd does nothing, listIndexInfo and getRows return empty lists, and getByName and
 * getRow return null. The static addColumnInfo turns a cursor's columns, plus an optional row id
 * pseudo-column, into metadata rows laid out like DatabaseMetaData getColumns (target 1) or
 * getColumnPrivileges (target 2).
 */
package com.valsalia.sql;

import com.valsalia.aggregate.Operators;
import com.valsalia.aggregate.RecordBuffer;
import com.valsalia.global.Constants;
import com.valsalia.global.ObjectArrayList;
import com.valsalia.global.SQLState;
import com.valsalia.global.SqlValueConverter;
import com.valsalia.sql.common.JdbcTypes;
import com.valsalia.sql.common.QualifiedName;

import java.sql.SQLException;
import java.sql.Types;

/**
 * Base class of the cursors that expose rows through a row id column.
 */
public abstract class AbstractCursor 
	 extends QualifiedName 
     implements ValueSource, com.valsalia.paradox.RecordCursor,com.valsalia.global.StringAppender{

	/**
	 * Starts true; this class only declares it, so whatever reads it does so elsewhere.
	 */
	protected boolean useCache=true;

	/**
	 * Set when rows can be reached directly by their number, so skipping rows needs no reads.
	 */
	public boolean directAccess=false;

	/**
	 * A cursor name made unique among the open cursors, or null.
	 */
	protected String uniqueName=null;

	/**
	 * The name comes from the display name held by the QualifiedName superclass.
	 */
	public String getName() {
		return getDisplayName();
	}

	public String getUniqueName() {
		return uniqueName;
	}

	public String getTableName() {
		return getTable();
	}

	/**
	 * Moves after the last row.
	 */
	public void seekEnd() throws SQLException {
	}

	/**
	 * Moves to the row with the given row id and evaluates the expressions values there, the
	 * columns of a result set; for an update the row ends with its RowMarker. Null when the row
	 * is not there.
	 */
	public Object[] readRow(boolean forUpdate, Object[] values, byte[] rowId, int mode, String charset) throws SQLException {
		// tryBytes both tests and moves, so on success the cursor stays on that row after this
		// method returns; unlike copyArgs, the earlier position is not restored.
		if (!tryBytes(rowId)) {
			return null;
		}
		// One extra trailing slot is kept only for updates; for example, 3 values with forUpdate
		// give a 4-slot array with the marker at index 3.
		Object[] row = new Object[values.length + (forUpdate ? 1 : 0)];
		// The mode argument goes into the same slot of evaluateArrayInto that copyArgs fills with
		// its position argument.
		Operators.evaluateArrayInto(values, row, mode, charset);
		if (forUpdate) {
			RowMarker marker = new RowMarker();
			marker.rowBytes = rowId;
			row[values.length] = marker;
		}
		return row;
	}

	/**
	 * The index rows of the table for DatabaseMetaData: purposes 3 for getIndexInfo, 4 for
	 * getPrimaryKeys. Cursors over tables without indexes give none.
	 */
	protected ObjectArrayList listIndexInfo(int purposes, boolean unique, String charset) throws SQLException {
		return new ObjectArrayList(0);
	}

    public abstract int countRows(boolean isNew)throws SQLException;

    public abstract byte[] getBytes()throws SQLException;

    public abstract boolean tryBytes(byte[] raw)throws SQLException;

	public abstract boolean accept(com.valsalia.paradox.RowFilter visitor) throws SQLException;
    
	@Override
	public boolean isEmpty() throws SQLException {
		return false;
	}
	public boolean isNullable() throws SQLException {
		return false;
	}

	protected Object getByName(String colName )
		throws SQLException {
		return null;
	}
	protected int findIndex(int level, String colName,
			Object[] ref)
		throws SQLException {
		return 0;
	}
    
    protected Record getRow(RowBuffer targetRow,int position )
    	throws SQLException{
    	return null;
    }
    
    protected void fillRows( int rowSize, ObjectArrayList orderedRows, ObjectArrayList newRows, int limit,boolean overwrite ) throws SQLException {
    }
    
    protected AbstractCursor(String qualifiedName) {
    	super(qualifiedName);
    }
    
    @Override
    public StringBuffer appendTo( StringBuffer sb){
		// The text is lowercased, so two cursors whose toString differs only in letter case append
		// the same text.
		return sb.append(this.toString().toLowerCase());         		               
    }
    
	@Override
	public int hashCode() {
			// The hash comes from the lowercased text of appendTo, so it agrees with
			// case-insensitive toString values.
			return this.appendTo(new StringBuffer()).toString().hashCode();
	}
    
    /**
     * Evaluates the expression values against the given raw row, restoring the
     * current row afterwards.
     *
     * @return the evaluated values, with a trailing BlobValue when isUpdate is set,
     *         or null if the raw row is not accepted
     */
    protected Object[] copyArgs(boolean isUpdate, Object[] expressionValues, byte[] raw,int position,String defaultCharset )throws SQLException{
    	
    	// The current row id is saved first so the finally block can move back to it, whether the
    	// raw row is accepted, rejected or evaluation throws.
    	byte[] row=this.getBytes();
    	try{
	        if( this.tryBytes( raw) ){
	        	Object[] args=new Object[ expressionValues.length+(isUpdate? 1:0) ];
	        	Operators.evaluateArrayInto(
	        			expressionValues,
	        			args,
	        			position,
	        			defaultCharset
	        			);
	        	if( isUpdate ){
	        		// The trailing BlobValue carries the raw row id and the isEmpty result read
	        		// while the cursor still sits on that row.
	        		args[expressionValues.length]=new BlobValue(raw, this.isEmpty());
	        	}
	        	return args;
	        }else{
	        	return null;
	        }
    	}finally{
    		// The result of this tryBytes is ignored; it only returns the cursor to the row it
    		// held on entry.
    		tryBytes( row);
    	}
    }

    @Override
    protected void finalize() throws SQLException{
        // The value -1 is passed as the debug argument, the same value PivotAggregate passes when
        // closing its plan.
        this.releaseRows(-1);
    }
    protected abstract void releaseRows(int debug)throws SQLException;
    
	protected abstract int getColumnCount()throws SQLException;
	protected abstract ResultColumn getColumn(int position);
	protected abstract ResultColumn findColumn(String name)throws SQLException;
    
    protected RowIdColumn createIterator() throws SQLException{
    	// The row id column is sized by getRowIdSize and getRowIdScale, both 4 here unless a
    	// subclass overrides them.
    	return new RowIdColumn( this,getRowIdSize(), getRowIdScale());
    }
    
	protected int getRowIdSize() {
        return 4;
    }
    
	protected int getRowIdScale() throws SQLException{
        return 4;
    }
	
    protected void writeBytes( RecordBuffer recordBuffer, byte[] destination, int colOffset )
    	throws  SQLException{
        // Reads the field described by recordBuffer out of the current raw row into destination,
        // starting at colOffset.
        recordBuffer.readFieldInto( this.getBytes(), destination, colOffset );
    }
    
	
    protected  ObjectArrayList getRows(int limit, boolean forUpdate,String defaultCharset)
    	throws SQLException{
    	return new ObjectArrayList(0);
    }
    
    protected static final void addColumnInfo(int target,
            ObjectArrayList tc, AbstractCursor cs, String catCond,
            String schemaCond, String pattern
            )
    			throws SQLException {
        // Every column is tested against the pattern, and each match adds one Object array to tc;
        // target must be 1 or 2 once any column matches, or an SQLException is thrown.
        String table=cs.getTableName();
        //add columns
        for(int j=0;j<cs.getColumnCount();j++){
            ResultColumn col=cs.getColumn(j);
            String colName=col.getColumnName();
            // An alias, when present, replaces the column name both for matching the pattern and
            // in the output row.
            if( col.getAlias()!=null){
                colName=col.getAlias();
            }
            if( BaseConnection.matchesPattern(colName,pattern)){
                Object[] cv=null;
                switch( target ){
                    case 1:
                        cv=new Object[ 18 ];
                        cv[0]=catCond;//TABLE_CAT
                        cv[1]=schemaCond;//TABLE_SCHEM
                        cv[2]=table;//TABLE_NAME
                        cv[3]=colName;//COLUMN_NAME
                        cv[4]=SqlValueConverter.boxInt( Constants.toJdbcType(col.getSqlType()) );//DATA_TYPE
                        cv[5]=col.getTypeName();// TYPE_NAME
				        switch (col.getSqlType()) {
				            case Types.LONGVARBINARY:
				            case Types.LONGVARCHAR:
				            case 1113:
				            case 1114:
				            case 1117:
				            case 1118:
				            case Types.JAVA_OBJECT:
				            case Types.BLOB:
				            case Types.CLOB:
				                // Large binary, character, object and LOB types report the fixed
				                // Constants.LARGE_COLUMN_SIZE instead of a computed precision.
				                cv[6]=Constants.LARGE_COLUMN_SIZE;
				                break;
				            default:
				                cv[6]=SqlValueConverter.boxInt(JdbcTypes.getPrecision(col.getSqlType(), col));
				                break;
				        }
				        cv[7]=null;
				        int type=JdbcTypes.getScale(col.getSqlType(), col);
				        // A negative scale is reported as 0; for example, a scale of -1 gives
				        // DECIMAL_DIGITS 0.
				        if( type<0){
				            type=0;
				        }
                        cv[8]=SqlValueConverter.boxInt(type);// DECIMAL_DIGITS
                        cv[9]=SqlValueConverter.boxInt( 10 );// NUM_PREC_RADIX
                        cv[10]=SqlValueConverter.boxInt( 1 );// NULLABLE
                        // The label is preferred for the remarks slot; the alias is used only when
                        // the label is null.
                        cv[11]= col.getLabel()!=null?col.getLabel():col.getAlias();
                        cv[12]= col.getValue(); 
                        // An expression default is stored as its text, so the row holds a plain
                        // string rather than an expression object.
                        if( cv[12] instanceof com.valsalia.aggregate.Expression ){
                        	cv[12]=cv[12].toString();
                        }
                        cv[13]=null;   
                        cv[14]=null;
                        cv[15]=SqlValueConverter.boxInt(254);// CHAR_OCTET_LENGTH
                        // Column indexes are 0-based here, while ORDINAL_POSITION is 1-based, so
                        // index 0 is reported as 1.
                        cv[16]=SqlValueConverter.boxInt(col.getColumnIndex()+1);// ORDINAL_POSITION
                        // Only a nullable value of exactly 1 yields "YES"; every other value
                        // yields "NO".
                        cv[17]=col.getNullable()==1? "YES":"NO";
                        break;
                    case 2:
                            // The privilege row has 8 fields with fixed grantor, grantee,
                            // privilege text and grantable values.
                            cv=new Object[ 8 ];
                        
                            cv[0]=catCond;//TABLE_CAT
                            cv[1]=schemaCond;//TABLE_SCHEM
                            cv[2]=table;//TABLE_NAME
                            cv[3]=colName;//COLUMN_NAME
                            cv[4]=null;//GRANTOR
                            cv[5]="";//GRANTEE
                            cv[6]="SELECT, INSERT, UPDATE,REFRENCES,...";//PRIVILEGE
                            cv[7]="YES";//IS_GRANTABLE
                        break;
                      default:
                          throw SQLState.SQLException("Pleae report this bug in addColumnInfo", 393216 );
                  }    
                    
                tc.add( (Object) cv );
            }
        }
        // The row id pseudo-column is listed only for an explicit pattern: a null pattern or "%"
        // never adds it, even though those match every real column.
        if( pattern!=null && !"%".equals(pattern) && BaseConnection.matchesPattern(Constants.ROWID_NAME,pattern)){
            switch( target ){
                case 1:
			    // DATA_TYPE takes getRowIdSize and COLUMN_SIZE takes getRowIdScale, and
			    // ORDINAL_POSITION is 0 so it sorts before the real columns, which start at 1.
			    tc.add( (Object) new Object[]{
			                catCond,//TABLE_CAT
			                schemaCond,//TABLE_SCHEM
			                table,//TABLE_NAME
			                Constants.ROWID_NAME,// COLUMN_NAME
			                SqlValueConverter.boxInt( cs.getRowIdSize()), // DATA_TYPE
			                JdbcTypes.typeName(cs.getRowIdSize(), true),// TYPE_NAME
			                SqlValueConverter.boxInt( cs.getRowIdScale() ), // COLUMN_SIZE
			                null,// BUFFER_LENGTH
			                
			                SqlValueConverter.boxInt( 0),// DECIMAL_DIGITS
			                SqlValueConverter.boxInt( 10 ),// NUM_PREC_RADIX
			                SqlValueConverter.boxInt( 1 ),// NULLABLE
			                "pseudo column",// REMARKS
			                null,// COLUMN_DEF

			                null,//SQL_DATA_TYPE
			                null,//SQL_DATETIME_SUB
			                SqlValueConverter.boxInt( 254 ),//CHAR_OCTET_LENGTH
			                SqlValueConverter.boxInt( 0 ),//ORDINAL_POSITION
			                "YES" //IS_NULLABLE
			             });
			    break;
                // This privilege row has the same fixed values as the per-column privilege rows
                // above.
                case 2:
                        tc.add( (Object) new Object[]{
                                    catCond,//TABLE_CAT
                                    schemaCond,//TABLE_SCHEM
                                    table,//TABLE_NAME
                                    Constants.ROWID_NAME,// COLUMN_NAME
                                    null,//GRANTOR
                                    "",//GRANTEE
                                    "SELECT, INSERT, UPDATE,REFRENCES,...",//PRIVILEGE
                                    "YES" //IS_GRANTABLE
                                 });
                break;
                default:
                break;
            }
            
		}
    } 
    
    
}
