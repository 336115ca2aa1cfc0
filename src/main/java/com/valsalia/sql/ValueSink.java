/*
 * A single-method callback receiving one value per accept call.
 */
package com.valsalia.sql;

public interface ValueSink {
    void accept(Object value);
}
