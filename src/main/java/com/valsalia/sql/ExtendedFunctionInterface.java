package com.valsalia.sql;

import java.sql.SQLException;

/**
 * A library of user SQL functions. Operators.registerExtendedFunction loads an implementation by
 * its class name, which needs a public no-argument constructor. A name that no built-in function
 * has is offered to each registered library in turn; the first one that accepts it evaluates the
 * calls.
 */
public interface ExtendedFunctionInterface
{
    /**
     * Whether this library provides the function name for these arguments. The arguments are the
     * unevaluated expressions of the call, or null for a call without parentheses.
     */
    public abstract boolean isExtendedFunction(String name, Object arguments[])
        throws SQLException;

    /**
     * Computes the function for the evaluated argument values.
     */
    public abstract Object evaluate(String name, Object values[])
        throws SQLException;
}
