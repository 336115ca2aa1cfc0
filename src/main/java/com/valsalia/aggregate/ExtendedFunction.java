package com.valsalia.aggregate;

import com.valsalia.sql.ExtendedFunctionInterface;

import java.sql.SQLException;

/**
 * A call of a user SQL function, evaluated by the library that accepted its name.
 */
public class ExtendedFunction
    implements Expression
{
    public ExtendedFunction(ExtendedFunctionInterface library, String name, Object arguments[])
    {
        // The array is kept as given, not copied; getArguments returns that same array, so changes
        // to it alter the call.
        this.library = library;
        this.name = name;
        this.arguments = arguments;
    }

    public Object[] getArguments()
    {
        return arguments;
    }

    /**
     * Writes name(arguments). A call without an argument list is written with empty parentheses.
     * canonical writes the arguments as expressions, as appendTo does, and otherwise as literals.
     */
    public static StringBuffer appendCall(StringBuffer sb, String name, Object arguments[], boolean canonical)
    {
        sb.append(name);
        sb.append('(');
        if(arguments != null)
        {
            if(canonical)
                Operators.appendArguments(sb, arguments, 0, arguments.length);
            else
                Operators.appendLiterals(sb, arguments, 0, arguments.length);
        }
        return sb.append(')');
    }

    /**
     * The arguments are evaluated first, and the library computes the result from their values.
     * Text columns give char[]; the library gets them as String, as it gets text literals.
     */
    public Object evaluate(int sdb, String sessionId)
        throws SQLException
    {
        // A call without an argument list passes null to the library, not an empty array.
        Object values[] = arguments == null ? null : Operators.evaluateArray(arguments, sdb, sessionId);
        for(int i = 0; values != null && i < values.length; i++)
            if(values[i] instanceof char[])
                values[i] = new String((char[])values[i]);
        return library.evaluate(name, values);
    }

    /**
     * The length is that of the value the call gives now.
     */
    public int getValueLength(int sdb)
        throws SQLException
    {
        // No session id is passed, and each request runs the library again.
        return Operators.valueSize(evaluate(sdb, null), sdb);
    }

    /**
     * The result type is known only once the library has computed a value.
     */
    public int getSqlType()
    {
        // The same code for every call, whatever type the library later returns.
        return -80298029;
    }

    public String toString()
    {
        return appendCall(new StringBuffer(), name, arguments, false).toString();
    }

    public StringBuffer appendTo(StringBuffer sb)
    {
        return appendCall(sb, name, arguments, true);
    }

    public int hashCode()
    {
        // Built from the same canonical text that equals compares, so equal calls hash alike.
        return appendTo(new StringBuffer()).toString().hashCode();
    }

    public boolean equals(Object obj)
    {
        if(this == obj)
            return true;
        // Any Expression with the same canonical text is equal, whatever its class.
        return obj instanceof Expression ?
            appendTo(new StringBuffer()).toString().equals(((Expression)obj).appendTo(new StringBuffer()).toString()) :
            false;
    }

    private ExtendedFunctionInterface library;
    private String name;
    private Object arguments[];
}
