/*
 * Implements a PIVOT clause as a derived source that takes three calls in order. buildPivot
 * rewrites the inner select so it also selects the aggregate and the IN key, and it returns an
 * outer select over this object with one field per IN value. bindPivotValues plans that inner
 * select and builds the output columns. getResultSet then runs the plan once and folds consecutive
 * rows with equal leading columns into single rows. The plan and the cached result are shared
 * state that releaseRows closes.
 */
package com.valsalia.sql;

import com.valsalia.aggregate.AggregateFunction;
import com.valsalia.aggregate.BinaryOperation;
import com.valsalia.aggregate.Operators;
import com.valsalia.concurrent.FileOptions;
import com.valsalia.global.ObjectArrayList;
import com.valsalia.global.SQLState;
import com.valsalia.global.SqlValueConverter;
import com.valsalia.sql.common.SqlIdentifier;
import com.valsalia.sql.common.AbstractResultSet;
import com.valsalia.sql.common.JdbcTypes;
import com.valsalia.sql.common.ArrayResultSet;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * PIVOT 子句，例如<br>
 * <code>aggregation( value ) FOR key IN ( expression-list )</code>
 *
 */
class PivotAggregate extends DerivedSource {
	/**
	 * The table or subquery the pivot reads from; buildPivot puts it in the first table slot of
	 * the inner select.
	 */
	private Object source;
	
	private AggregateFunction aggregate;
	/**
	 * The IN expression: its left operand is the pivot key and its right operand holds the listed
	 * values.
	 */
	private BinaryOperation inExpr;

	private SelectStatement pivotSpec;
	private QueryPlan pending;
	private int valueCount;
	private SqlIdentifier[] columns;
	private ArrayResultSet result;

	protected PivotAggregate( Object source,String func,Object value, Object help,String alias,
			 FileOptions options) throws SQLException{
		super(alias,options);
		this.source=source;
		// The aggregate wraps the single value argument; a null from create means the name is not
		// an aggregate function, and construction fails.
		this.aggregate=AggregateFunction.create( func, false, new Object[]{ value} );
		if( this.aggregate==null ){
			throw SQLState.SQLException(func+" isn't an aggregate function", 139299);
		}
		// Only a BinaryOperation with operator 37, or with operator 40 and a null first element in
		// its right array, is accepted; any other help value leaves inExpr null and throws below.
		if( help instanceof BinaryOperation ){
			BinaryOperation operation =(BinaryOperation)help;
			if( operation.operator==37){
				this.inExpr=operation;
			}else
			if( operation.operator==40 ){
				// accepted only when the first operand is empty
				if( ((Object[])operation.right)[0]==null ){
					this.inExpr=operation;
				}
			}
		}
		if( this.inExpr==null ){
			throw SQLState.SQLException("pivot need an IN expression but meet "+help, 270336) ;
		}
	}
	
	protected SelectStatement buildPivot(SelectStatement spec) throws SQLException{
		if( spec.keys==null){
			spec.keys=new ObjectArrayList();
		}
		// The key is added to spec.keys, and the IN expression to spec.expressions, so the inner
		// query sees both.
		spec.keys.add(this.inExpr.left);

		if( spec.expressions==null){
			spec.expressions=new ObjectArrayList();
		}
		spec.expressions.add(this.inExpr);

		// copy the original header fields
		if( spec.outputs==null ){
			spec.outputs=new ObjectArrayList();
		}else{
			spec.outputs.clear();
		}
		// outputs keeps the original select list before the aggregate and key are appended to it
		// below.
		spec.outputs.appendAllElements(spec.selectList);

		ObjectArrayList fields =new ObjectArrayList(0);
		for (int i=0;i<spec.selectList.size();i++) {
			Object identifier=spec.selectList.get(i);
			// Identifiers are copied with their table name so the outer select can refer to the
			// same columns; any other non-null item becomes an identifier named by its text, and
			// nulls are skipped.
			if( identifier instanceof com.valsalia.aggregate.Identifier ){
				com.valsalia.aggregate.Identifier original =(com.valsalia.aggregate.Identifier)identifier;
				com.valsalia.aggregate.Identifier copy=new com.valsalia.aggregate.Identifier(original.getColumnName());
				copy.setTableName( original.getTableName());
				fields.add(copy);
			}else if( identifier!=null){
					fields.add( new com.valsalia.aggregate.Identifier(identifier.toString() ));
				 }
		}
		// The IN list is evaluated here without a charset only to name the outer fields; a single
		// non-array result is treated as a one-element list.
		Object expr= 
				BinaryOperation.evaluate(this.inExpr.operator, this.inExpr.right, 32, null);
		Object[] expressions;
		if( expr instanceof Object[] ){
			expressions=((Object[])expr);
		}else{
			expressions=new Object[]{expr};
		}
		for(int i=0;i<expressions.length;i++){
			String value= SqlValueConverter.toStringValue( expressions[i], null);
			// Each IN value adds one output field named by its text; for example, IN ('A','B')
			// adds fields A and B after the original columns.
			fields.add(new com.valsalia.aggregate.Identifier(value));
		}
		spec.tables.set(0, this.source);
		// The inner select ends with the aggregate and then the key, in that order; getResultSet
		// and bindPivotValues depend on this tail of two columns.
		spec.selectList.add(this.aggregate);
		spec.selectList.add(this.inExpr.left);
		
		this.pivotSpec=spec;
		ObjectArrayList sources=new ObjectArrayList(1);
		sources.add(this);
		SelectStatement pivot=new SelectStatement(null, null,fields , null );
		pivot.tables=sources;
		return pivot;
	}
	
	protected void bindPivotValues(QueryDescriptor outer,QueryDescriptor inner, int props,FileOptions options) throws SQLException{
		// The inner descriptor takes the outer parent for planning, and the finally block clears
		// outer.parent even if planning fails.
		QueryDescriptor db =new QueryDescriptor(inner);
		try{
			if( outer.parent!=null){
				db.parent=outer.parent;
			}
			this.pending=ResourceUtil.buildPlan(0,null, this.pivotSpec,db, props, true, options);
		}finally{
			if( outer.parent!=null){
				outer.parent=null;
			}
		}
		// The IN list is evaluated again with the real block count and charset; these values name
		// the columns and are read before the conversion below.
		Object expr= 
			BinaryOperation.evaluate(this.inExpr.operator, this.inExpr.right, options.blockCount, options.charSet);
		Object[] expressions;
		if( expr instanceof Object[] ){
			expressions=((Object[])expr);
		}else{
			expressions=new Object[]{expr};
		}
		// convert the values to the type of the key
		int catalog= JdbcTypes.typeOf(this.inExpr.left);
		// For a key that is not string or binary, IN operands whose type differs from the key's
		// are converted to the key's type; with operator 40 the scan starts at index 1, skipping
		// the first slot.
		if( !Operators.isStringOrBinaryType(catalog)){
			if(this.inExpr.operator== 40){
				Object[] operands=((Object[])this.inExpr.right);
				for(int i=1;i<operands.length;i++){
					int subtype=JdbcTypes.typeOf( operands[i]);
					if( subtype!=catalog ){
						operands[i] =Operators.convertValue(catalog, operands[i], options.blockCount,options.charSet);
					}
				}
			}else{
				int subype=JdbcTypes.typeOf( this.inExpr.right );
				if( subype!= catalog){
					this.inExpr.right =Operators.convertValue(catalog, this.inExpr.right, options.blockCount,options.charSet);
				}
			}
		}
		
		this.valueCount=expressions.length;

		// Planned columns minus the two tail columns, plus one per IN value; for example, 5
		// planned columns and 2 values give 3 + 2 = 5 output columns.
		this.columns=new SqlIdentifier[db.names.length-2+this.valueCount];
		for(int i=0;i<db.names.length-2;i++){
			this.columns[i]=ResultColumn.fromValue(db.columnValues[i], options.charSet);
		}
		
		// Charset id, fraction and flags for every pivot column come from the second-to-last
		// planned column, the aggregate added by buildPivot.
		SqlIdentifier keyColumn=ResultColumn.fromValue(db.columnValues[db.names.length-2],  options.charSet);
		for(int i=0;i<this.valueCount;i++){
			// Each pivot column is named by its value's text and typed with the aggregate's SQL
			// type.
			this.columns[db.names.length-2+i]=new SqlIdentifier(null, // tableName
					i, // colIndex
					SqlValueConverter.toStringValue(expressions[i], options.charSet), // column name
					this.aggregate.getSqlType(), 1,// sqlType
					keyColumn.getCharSetId(),keyColumn.getFraction(),
					keyColumn.getFlags(),options.charSet);
		}
		
		super.setColumns(this.columns,false, options.charSet);
	}
	
	
	@Override
	protected ResultSet getResultSet()throws SQLException{
		// The inner query runs only on the first call; later calls return the cached result.
		if( this.result==null){
			AbstractResultSet cursor=ResourceUtil.executeSelect(false,this.pending ,null, 0, 0,false, false, this.pending.descriptor.context.settings);
			ObjectArrayList data=new ObjectArrayList();
			int columnLength =getColumnCount();
			// pivotCol is the 1-based index of the key, the last inner column; pivotCol-1 is the
			// aggregate value and the first pivotCol-2 columns are the group columns.
			int pivotCol=cursor.columnCount();
			
			Object[] row=new Object[columnLength];
			Object[] pre=null;
			while( cursor.next()){
				// Rows whose key text names no output column are dropped, so keys outside the IN
				// list never appear.
				ResultColumn to=this.findColumn( cursor.getString(pivotCol) );
				if( to!=null){
					for(int j=0;j<pivotCol-2;j++){
						row[j]=cursor.getObject(j+1);
					}
					boolean compare=true;
					// A row is merged into the previous one only when every group column equals
					// it; with no group columns the loop never runs, so each matching inner row
					// becomes its own output row.
					if( pre!=null){
						for(int j=0;j<pivotCol-2;j++ ){
							if( SqlValueConverter.valuesEqual(row[j], pre[j])==false ){
								break;
							}
							if( j==pivotCol-3 ){
								compare=false;// 与上一行重复
							}
						}
					}
					// For example, inner rows (X, 10, 'A') and then (X, 20, 'B') give one output
					// row X, 10, 20 when the pivot columns are A and B; only adjacent rows merge.
					if( compare ){
						row[to.getColumnIndex()]=cursor.getObject(pivotCol-1);
						data.add((Object) row);
						pre=row;
						// A fresh array is needed because the stored row is now owned by data;
						// after a merge the same array is reused for the next inner row.
						row=new Object[columnLength];
					}else{
						pre[to.getColumnIndex()]=cursor.getObject(pivotCol-1);
					}
				}
			}
			cursor.close();
			this.result=new ArrayResultSet( this.columns, data, this.pending.descriptor.context.settings.charSet );
			try {
				// The plan is closed as soon as the rows are copied, and pending is set to null
				// even if closing throws, so releaseRows will not close it again.
				this.pending.close(-1);
			} finally {
				this.pending=null;
			}
		}
		return this.result;
	}
	
	
	
    @Override
    protected void releaseRows(int debug) throws SQLException {
        // The superclass releases its rows first, then the plan and the cached result.
        super.releaseRows(debug);
        if( this.pending!=null){
            try {
				this.pending.close(debug);
			} finally {
				this.pending=null;
			}
        }
        if( this.result!=null){
			// An SQLException from closing the result ends the method without being thrown, and
			// result is still set to null by the finally block.
			try {
				this.result.close();
			} catch (SQLException e) {
				return;
			} finally {
				this.result=null;
			}
        }
    }

}
