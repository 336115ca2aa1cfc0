/*
 * Adds to ResultColumn a generation number, set by the constructor and carried over by copyFrom.
 */
package com.valsalia.sql;

import com.valsalia.sql.common.ColumnType;
import com.valsalia.sql.common.QualifiedName;

public class DataRow extends ResultColumn {
	transient int generation; 
	public DataRow(RowAccessor c, int gen, QualifiedName name, int nr, 
	                           String label, ColumnType type, String typeName){
		super(c, name, nr, label, type, typeName);
		generation=gen;
	}
	protected DataRow(){}
	@Override
	public void copyFrom(ResultColumn temp){
		super.copyFrom(temp);
		// The cast needs temp to be a DataRow; any other ResultColumn throws ClassCastException.
		this.generation=((DataRow)temp).generation;
	}
}
