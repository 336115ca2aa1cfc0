/*
 * Builds a derived table from a VALUES list. The constructor turns the values into rows of
 * Object[], checks each row's width against the column list, takes column types from the first row
 * and keeps the rows in an ArrayResultSet. releaseRows closes that result set and drops it.
 */
package com.valsalia.sql;

import com.valsalia.concurrent.FileOptions;
import com.valsalia.aggregate.Operators;
import com.valsalia.global.ObjectArrayList;
import com.valsalia.global.SQLState;
import com.valsalia.sql.common.ArrayResultSet;
import com.valsalia.sql.common.SqlIdentifier;
import com.valsalia.sql.common.JdbcTypes;

import java.sql.ResultSet;
import java.sql.SQLException;

class ValuesStatement extends DerivedSource{

    private ArrayResultSet valuesResult;

    protected ValuesStatement(String sql,ObjectArrayList columns,
                              ObjectArrayList values,FileOptions env,String identifier) throws SQLException {
        super(sql,env);
        // One column with several bare values makes one row per value: columns (a) with values 1,
        // 2, 3 become rows [1], [2], [3].
        if(columns.size()==1&&values.size()>1&&!(values.get(0) instanceof Object[])){
            ObjectArrayList newValues = new ObjectArrayList(values.size());
            for (int i=0;i<values.size();i++){
                newValues.add((Object) new Object[]{values.get(i)});
            }
            values=newValues;
        }
        ObjectArrayList newValues = new ObjectArrayList(values.size());
        // Only the first element decides the form; after that every element must be an Object[] as
        // wide as the column list.
        if(values.size()>0&&(values.get(0) instanceof Object[])){
            // values 是一个多行多列的值列表。
            for (int i=0;i<values.size();i++){
                if(!(values.get(i) instanceof  Object[])){
                    throw SQLState.SQLException("Values Grammar Error: column list must correspond to value list.", 270337);
                }
                Object[] row = (Object[])values.get(i);
                if(row.length!=columns.size()){
                    throw SQLState.SQLException("Values Grammar Error: column list must correspond to value list.", 270337);
                }
                newValues.add((Object) row);
            }
        }else{
            // values 必须是单行值网格
            if(values.size()!=columns.size()){
                throw SQLState.SQLException("Values Grammar Error: column list must correspond to value list.", 270337);
            }
            newValues.add((Object) values.toArray());

        }
        // 从第一行 values 推断列信息
        Object[] columnAliases;
        if(newValues.size()>0){
            columnAliases = new Object[columns.size()];
            Object[] firstRow = (Object[])newValues.get(0);
            for (int i=0;i<columns.size();i++){
               // A null first-row value leaves the column entry as given; otherwise the type and
               // size come from the value, sized with Operators.valueSize at 32.
               if (firstRow[i]==null)
                 {
                	 columnAliases[i] = columns.get(i);
                 }else
                 {
                columnAliases[i] = new SqlIdentifier(null,
                                                     0,
                                                     (String) columns.get(i),
                                                     JdbcTypes.sqlTypeOf(firstRow[i]),
                                                     1,
                                                     Operators.valueSize(firstRow[i],
                    32),
                                                     0,0,identifier);
                   }
            }

        }else{
            columnAliases = columns.toArray();
        }
        super.setColumns(columnAliases,false, identifier);
        valuesResult = new ArrayResultSet(ResultColumn.fromObjects(columnAliases,identifier),newValues,identifier);

    }

    @Override
    protected ResultSet getResultSet() throws SQLException {
        return valuesResult;
    }

    @Override
    protected void releaseRows(int action) throws
        SQLException {
        super.releaseRows(action);
        // The field is set to null even when close fails; a close failure ends the method quietly.
        if(valuesResult!=null){
            try {
                valuesResult.close();
            }catch (SQLException ex){
                return;
            }finally{
                valuesResult = null;
            }
        }

    }
}
