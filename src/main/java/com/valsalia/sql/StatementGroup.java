package com.valsalia.sql;

import java.util.Vector;

/**
 * The open statements of a connection over one table, as a lock listing groups them.
 */
public class StatementGroup {

    public TableHandle table;

    /**
     * Starts empty and is filled with the connection's statements over table.
     */
    public Vector statements = new Vector();

    public StatementGroup(TableHandle table) {
        this.table = table;
    }
}
