package com.valsalia.aggregate;

/**
 * An expression node that can tell whether it still refers to values of a row or to parameters,
 * so that Operators can compute the parts that do not at once.
 */
public interface ValueHolder
{
    /**
     * True while the node still depends on parameters or row values, so it cannot be computed at
     * once.
     */
    public abstract boolean containsParameter();
}
