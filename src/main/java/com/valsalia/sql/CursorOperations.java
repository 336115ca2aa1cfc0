package com.valsalia.sql;

import java.sql.SQLException;

/**
 * A cursor a client opens on the server over one parameter row of a statement.
 */
public interface CursorOperations {

    /**
     * forward chooses the direction the cursor is opened for.
     */
    public void open(boolean forward) throws SQLException;

    public void close() throws SQLException;

    public boolean next() throws SQLException;

    public boolean fetch(Object value) throws SQLException;

    /**
     * Gives the cursor the parameter row it is opened over.
     */
    public void load(Object parameter) throws SQLException;
}
