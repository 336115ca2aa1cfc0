/*
 * Keeps a table name, an alias and two object lists, indexes and records, and caches the inherited
 * toString text on the first call.
 */
package com.valsalia.sql.access;

class SymbolTable {
    com.valsalia.global.ObjectArrayList indexes = new com.valsalia.global.ObjectArrayList();
    com.valsalia.global.ObjectArrayList records = new com.valsalia.global.ObjectArrayList();
    String tableName;
    String alias;
    String cachedString;

    public String toString() {
        if (cachedString == null)
            cachedString = super.toString();
        return cachedString;
    }
}
