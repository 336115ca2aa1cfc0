package com.valsalia.sql;

import java.sql.SQLException;

/**
 * The index files of a table, held open while the table is.
 */
public abstract class IndexFile {

    /**
     * Closes the index files held for the table.
     */
    public abstract void close() throws SQLException;
}
