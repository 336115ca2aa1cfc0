/*
 * Expression node applying one operator across any number of operands, folding them left to right.
 * getSqlType first asks Operators for the operator's fixed type. If that is -80298029, the type is
 * combined from the operand types. Text rendering joins the operands with the operator symbol and
 * lets BinaryOperation decide bracketing by precedence. appendTo is the canonical form used by
 * hashCode. equals instead compares operator and operands directly, after unwrapping any
 * Identifier argument.
 */
package com.valsalia.aggregate;

import com.valsalia.global.SqlValueConverter;
import com.valsalia.sql.common.JdbcTypes;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;

public class NaryOperation
    implements com.valsalia.aggregate.Expression, com.valsalia.aggregate.ValueHolder, Serializable
{
    public int getPriority()
    {
        return Operators.operatorPrecedence(operator);
    }

    /**
     * True as soon as any operand holds a reference according to Operators.containsRef.
     */
    public boolean containsParameter()
    {
        for(int i = 0; i < operands.length; i++)
            if(Operators.containsRef(operands[i]))
                return true;

        return false;
    }

    /**
     * Fold example: for operands {a, b, c}, the type is commonType(commonType(type(a), type(b)),
     * type(c)). Operand 0 must exist.
     */
    public int getSqlType()
    {
        int t = Operators.mapOperatorType(operator);
        if(t == -80298029)
        {
            t = JdbcTypes.typeOfValue(operands[0]);
            for(int i = 1; i < operands.length; i++)
                t = Operators.commonType(operator, t, JdbcTypes.typeOfValue(operands[i]));

        }
        return t;
    }

    private void writeOperands(ObjectOutputStream out)
        throws IOException
    {
        out.writeInt(operator);
        out.writeInt(operands.length);
        for(int i = 0; i < operands.length; i++)
            out.writeObject(operands[i]);

    }

    private void readOperands(ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        operator = in.readInt();
        operands = new Object[in.readInt()];
        for(int i = 0; i < operands.length; i++)
            operands[i] = in.readObject();

    }

    /**
     * The first two assignments are immediately replaced by the arguments.
     */
    public NaryOperation(int op, Object ops[])
    {
        operator = -80298029;
        operands = null;
        operator = op;
        operands = ops;
    }

    /**
     * An Identifier argument is unwrapped through getValue, repeatedly, so an aliased copy of the
     * same operation compares equal.
     */
    public boolean equals(Object obj)
    {
        while(obj instanceof Identifier)
            obj = ((Identifier)obj).getValue();
        if(!(obj instanceof NaryOperation) || operator != ((NaryOperation)obj).operator)
        {
            return false;
        } else
        {
            NaryOperation o = (NaryOperation)obj;
            return 
                SqlValueConverter.arraysEqual(operands, o.operands);
        }
    }

    /**
     * Evaluates as a left fold: operands {a, b, c} give operate(operate(a, b), c). At least one
     * operand is required, or indexing operand 0 fails.
     */
    public final Object evaluate(int sdb, String sessionId)
        throws SQLException
    {
        Object t = Operators.evaluate(operands[0], sdb, sessionId);
        for(int i = 1; i < operands.length; i++)
            t = 
                Operators.operate(operator, t, 
                Operators.evaluate(operands[i], sdb, sessionId), sdb, sessionId);


        return t;
    }

    public int getValueLength(int sdb)
        throws SQLException
    {
        return 
            Operators.totalLength(getSqlType(), operands, sdb, this);
    }

    public String toString()
    {
        return appendOperands(new StringBuffer(), false).toString();
    }

    public int hashCode()
    {
        return appendTo(new StringBuffer()).toString().hashCode();
    }

    public StringBuffer appendTo(StringBuffer sb)
    {
        return appendOperands(sb, true);
    }

    /**
     * The canonical flag is passed to BinaryOperation.appendOperand: true from appendTo, false
     * from toString.
     */
    private StringBuffer appendOperands(StringBuffer sb, boolean canonical)
    {
        String name = Operators.operatorSymbol(operator);
        int base = Operators.operatorPrecedence(operator);
        BinaryOperation.appendOperand(sb, base, operands[0], canonical);
        for(int i = 1; i < operands.length; i++)
        {
            // Operators 63 and 64 get a space on both sides of the symbol. All others are joined
            // without spaces.
            switch(operator)
            {
            case 63:
            case 64:
                sb.append(' ');
                break;
            }
            sb.append(name);
            
            switch(operator)
            {
            case 63:
            case 64:
                sb.append(' ');
                break;
            }
            BinaryOperation.appendOperand(sb, base, operands[i], canonical);
        }

        return sb;
    }

    public int operator;
    public Object operands[];
}
