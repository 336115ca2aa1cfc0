/*
 * Describes a stored procedure call for DatabaseMetaData. It keeps the call's SQL, a parameter
 * count and a function flag, and the first describeColumns call prepares the call once to fetch
 * its result and parameter metadata, which is then cached. Each result column and then each
 * parameter whose name matches the column pattern is turned into a procedure-column row. Once
 * metadata is cached, getParameterCount reports its count instead of the one given to the
 * constructor.
 */
package com.valsalia.sql;

import com.valsalia.global.ObjectArrayList;
import com.valsalia.global.SqlValueConverter;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ParameterMetaData;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class ProcedureMeta {
	public String sql;
	private ResultSetMetaData resultMeta;

	private ParameterMetaData paramMeta;
	private int paramCount;
	private boolean isFunction;

	/**
	 * The count given to the constructor is used only until describeColumns has cached parameter
	 * metadata.
	 */
	public  int getParameterCount() throws SQLException{
		if( paramMeta!=null ){
			return paramMeta.getParameterCount();
		}
		return this.paramCount;
	}
	
	public boolean isFunction() {
		return isFunction;
	}
	
	public ProcedureMeta(String sql, int paramCount, boolean function2) {
		this.sql = sql;
		this.paramCount = paramCount;
		this.isFunction = function2;
	}

	    public void describeColumns(Connection con, ObjectArrayList tc ,
	            String catCond, String schemaCond,
	            String tableNamePattern, String columnNamePattern) throws SQLException {
		    	// Only resultMeta is tested, so once it is set no later call prepares the
		    	// statement again, even if paramMeta stayed null; the statement is closed in
		    	// finally whether or not the metadata calls succeed.
		    	if( this.resultMeta==null ){
			        CallableStatement cs = con.prepareCall(this.sql);
			        try{
				        this.resultMeta =cs.getMetaData();
				        this.paramMeta =cs.getParameterMetaData();
			        }finally{
			        	cs.close();
			        }
		    	}
		        // describe result set
		        if (this.resultMeta != null) {
		            for (int i = 1 ; i <= this.resultMeta.getColumnCount() ; i++ ) {
		                String col = this.resultMeta.getColumnLabel(i);
		                if (BaseConnection.matchesPattern(col, columnNamePattern)) {
		                    // Result rows have 13 fields: the PROCEDURE_NAME slot holds
		                    // tableNamePattern as passed, the column label is the name, the
		                    // display size fills both PRECISION and LENGTH, and the column name
		                    // goes into REMARKS.
		                    Object[] cv = new Object[] {
		                            catCond, // PROCEDURE_CAT
		                            schemaCond,// PROCEDURE_SCHEM
		                            tableNamePattern,// PROCEDURE_NAME
		                            col,// COLUMN_NAME
		                            SqlValueConverter.boxInt(DatabaseMetaData.procedureColumnResult),// COLUMN_TYPE

		                            SqlValueConverter.boxInt(this.resultMeta.getColumnType(i)), 
		                            this.resultMeta.getColumnTypeName(i),
		                            SqlValueConverter.boxInt(this.resultMeta.getColumnDisplaySize(i)),// PRECISION
		                            SqlValueConverter.boxInt(this.resultMeta.getColumnDisplaySize(i)),// LENGTH
		            	            SqlValueConverter.boxInt(this.resultMeta.getScale(i)),// SCALE
		                            
		                            SqlValueConverter.boxInt(10),// RADIX
		                            SqlValueConverter.boxInt(1), // NULLABLE
		                            this.resultMeta.getColumnName(i),// REMARKS
		                    };
		                    tc.add((Object) cv);
		                }
		            }
		        }
		        // describe parameters
		        if (this.paramMeta != null) {
		            for (int i = 1 ; i <= this.paramMeta.getParameterCount() ; i++ ) {
		                // The parameter metadata is cast to the driver's own class to read
		                // parameter names, so any other ParameterMetaData type would raise
		                // ClassCastException here.
		                String col=((HxttParameterMetaData)this.paramMeta).getParameterName(i);
		                if (BaseConnection.matchesPattern(col, columnNamePattern)) {
		                    // Parameter rows have 12 fields, with no REMARKS; every parameter is
		                    // reported as procedureColumnIn with NULLABLE 2, and its precision
		                    // fills both PRECISION and LENGTH.
		                    Object[] cv = new Object[] {
		                            catCond, // PROCEDURE_CAT
		                            schemaCond,// PROCEDURE_SCHEM
		                            tableNamePattern,// PROCEDURE_NAME
		                            col,// COLUMN_NAME
		                            SqlValueConverter.boxInt(DatabaseMetaData.procedureColumnIn),// COLUMN_TYPE

		                            SqlValueConverter.boxInt(this.paramMeta.getParameterType(i)), 
		                            this.paramMeta.getParameterTypeName(i),
		                            SqlValueConverter.boxInt(this.paramMeta.getPrecision(i)),// PRECISION
		                            SqlValueConverter.boxInt(this.paramMeta.getPrecision(i)),// LENGTH
		            	            SqlValueConverter.boxInt(this.paramMeta.getScale(i)),// SCALE
		                            
		                            SqlValueConverter.boxInt(10),// RADIX
		                            SqlValueConverter.boxInt(2), // NULLABLE
		                            };
		                    tc.add((Object) cv);
		                }
		            }
		        }
		    }
}
