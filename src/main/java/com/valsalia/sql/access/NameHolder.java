/*
 * Holds path, owner and identifier strings and caches the inherited toString text after first use.
 */
package com.valsalia.sql.access;

class NameHolder {
    String path;
    String owner;
    String identifier;
    String cachedString;

    public String toString() {
        if (cachedString == null)
            cachedString = super.toString();
        return cachedString;
    }
}
