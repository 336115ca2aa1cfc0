/*
 * Holds parallel key codes, type codes and values and writes them as text. encodedValues gets one
 * slot per type code.
 */
package com.valsalia.sql;

import com.valsalia.aggregate.Operators;

import java.sql.SQLException;

public class ValueEncoder extends ValueHolder {
    public int[] keyCodes = null;
    public byte[][][] encodedValues;

    public ValueEncoder(int[] keyCodes,int[] typeCodes,Object[] values){
       this.keyCodes=keyCodes;
        this.typeCodes=typeCodes;
        this.values = values;
        this.encodedValues = new byte[typeCodes.length][][];
    }

    @Override
    public StringBuffer appendTo(StringBuffer out){
        // &key&type&value for each column
       for (int i=0;i<typeCodes.length;i++){
           // Each code is written as a single char, so key 65 and type 4 give "&A&" followed by
           // char 4 and "&", then the value.
           out.append('&');
           out.append( (char)keyCodes[i]);
           out.append('&');
           out.append( (char)typeCodes[i]);
           out.append('&');
           try{
               // The evaluated value is written; if evaluation fails, the raw expression is
               // written instead.
               Operators.appendExpression(out,Operators.evaluate(values[i],1,null));
           }catch(SQLException ex){
               Operators.appendExpression(out,values[i]);
           }
        }
        return out;
    }
}
