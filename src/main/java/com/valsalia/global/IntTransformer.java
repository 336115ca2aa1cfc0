package com.valsalia.global;

/**
 * A mapping from one int to another.
 */
public interface IntTransformer {

    /**
     * Transforms one integer into another.
     *
     * @param v
     *            the value that will be transformed
     * @return the transformed value
     */
    int transform(int v);
}
