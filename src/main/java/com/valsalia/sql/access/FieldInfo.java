/*
 * Holds a comment, schema and tag alongside two object lists, and computes the inherited toString
 * text once, caching it for later calls.
 */
package com.valsalia.sql.access;

class FieldInfo {
    String comment;
    com.valsalia.global.ObjectArrayList firstList = new com.valsalia.global.ObjectArrayList();
    com.valsalia.global.ObjectArrayList secondList = new com.valsalia.global.ObjectArrayList();
    String schema;
    String tag;
    String cachedString;

    public String toString() {
        if (cachedString == null)
            cachedString = super.toString();
        return cachedString;
    }
}
