package com.valsalia.sql;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Gives a ConnectionBase the physical connection it works on.
 */
public interface ConnectionProvider {

    /**
     * Every operation of the ConnectionBase runs on this connection; failures surface as
     * SQLException.
     */
    public Connection getConnection() throws SQLException;
}
