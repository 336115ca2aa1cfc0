package com.valsalia.sql;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Hands out ManagedConnections and keeps their physical connection.
 */
public interface ConnectionOwner {

    /**
     * @return the physical connection behind con, or null once the owner has taken it back
     */
    public Connection getConnection(ManagedConnection con) throws SQLException;

    /**
     * Hears of every SQLException of a handed out connection; null when the connection was closed
     * after an error.
     */
    public void handleError(SQLException e);
}
