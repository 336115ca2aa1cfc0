package com.valsalia.sql;

import com.valsalia.global.ObjectArrayList;

/**
 * DECLARE of variables that share one type and an optional default value. No executor handles it,
 * so it keeps request type 0.
 */
class DeclareStatement extends RequestBase {

    protected ObjectArrayList names;

    protected ColumnDefinition type;

    protected Object defaultValue;

    /**
     * names all take the one type; defaultValue is null when the DECLARE gives none.
     */
    protected DeclareStatement(ObjectArrayList names, ColumnDefinition type, Object defaultValue) {
        this.names = names;
        this.type = type;
        this.defaultValue = defaultValue;
    }
}
