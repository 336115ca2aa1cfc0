/*
 * A RequestBase holding one name, with requestType set to 182.
 */
package com.valsalia.sql;

class NamedItem extends RequestBase {
    String name;
    
    protected NamedItem(String name) {
        super();
        this.requestType = 182;
        this.name = name;
    }
}
