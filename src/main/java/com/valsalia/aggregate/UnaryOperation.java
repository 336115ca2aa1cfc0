/*
 * Expression node applying one operator to a single operand. getSqlType uses the operator's fixed
 * type from Operators, or the operand's type when the operator returns -80298029. evaluate
 * computes the operand first, then applies the operator. The text form places the symbol before or
 * after the operand depending on the operator code. Equality compares operator and operand, after
 * unwrapping any Identifier argument. hashCode hashes the canonical text instead.
 */
package com.valsalia.aggregate;

import com.valsalia.global.SqlValueConverter;
import com.valsalia.sql.common.JdbcTypes;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;

public class UnaryOperation
    implements Expression, ValueHolder, Serializable
{
    public int getPriority()
    {
        return Operators.operatorPrecedence(operator);
    }

    public boolean containsParameter()
    {
        return Operators.containsRef(operand);
    }

    /**
     * For example, an operator with no fixed type applied to a value takes that value's type from
     * JdbcTypes.typeOfValue.
     */
    public int getSqlType()
    {
        int t = Operators.mapOperatorType(operator);
        if(t == -80298029)
            t = JdbcTypes.typeOfValue(operand);
        return t;
    }

    private void writeFields(ObjectOutputStream out)
        throws IOException
    {
        out.writeInt(operator);
        out.writeObject(operand);
    }

    private void readFields(ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        operator = in.readInt();
        operand = in.readObject();
    }

    /**
     * The constructor is protected, so instances come from subclasses or this package. The first
     * two assignments are overwritten by the arguments.
     */
    protected UnaryOperation(int op, Object operand)
    {
        this.operator = -80298029;
        this.operand = null;
        this.operator = op;
        this.operand = operand;
    }

    /**
     * An Identifier argument is unwrapped through getValue, repeatedly, so an aliased copy of the
     * same operation compares equal.
     */
    public boolean equals(Object obj)
    {
        while(obj instanceof Identifier) 
            obj = ((Identifier)obj).getValue();
        if(!(obj instanceof UnaryOperation) || operator != ((UnaryOperation)obj).operator)
        {
            return false;
        } else
        {
            UnaryOperation o = (UnaryOperation)obj;
            return 
                SqlValueConverter.valuesEqual(operand, o.operand);
        }
    }

    public final Object evaluate(int sdb, String sessionId)
        throws SQLException
    {
        return 
            Operators.unaryOperation(operator, 
            Operators.evaluate(operand, sdb, sessionId));
    }

    /**
     * Length comes from Operators.typeLength using the derived SQL type and the unevaluated
     * operand.
     */
    public int getValueLength(int sdb)
        throws SQLException
    {
        return 
            Operators.typeLength(getSqlType(), operand, sdb);
    }

    public String toString()
    {
        return appendWithOperator(new StringBuffer(), false).toString();
    }

    public int hashCode()
    {
        return appendTo(new StringBuffer()).toString().hashCode();
    }

    public StringBuffer appendTo(StringBuffer sb)
    {
        return appendWithOperator(sb, true);
    }

    /**
     * Operators 28, 29 and 72 are written as symbol then operand with no space. Operators 151 and
     * 152 put the symbol after the operand. Every other code writes symbol, space, operand: with
     * symbol S and operand x, these give "Sx", "xS" and "S x".
     */
    private StringBuffer appendWithOperator(StringBuffer sb, boolean canonical)
    {
        String name = Operators.operatorSymbol(operator);
        int base = Operators.operatorPrecedence(operator);
        switch(operator)
        {
        case 28:
        case 29:
        case 72:
            sb.append(name);
            return 
                BinaryOperation.appendOperand(sb, base, operand, canonical);

        case 151: 
        case 152: 
            // postfix operators
            BinaryOperation.appendOperand(sb, base, operand, canonical);
            return sb.append(name);
        }
        sb.append(name);
        sb.append(' ');
        return 
            BinaryOperation.appendOperand(sb, base, operand, canonical);
    }

    public int operator;
    public Object operand;
}
