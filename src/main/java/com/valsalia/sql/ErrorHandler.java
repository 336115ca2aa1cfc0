package com.valsalia.sql;

import java.sql.SQLException;

/**
 * Told of each SQLException that a wrapped object raises, before the caller gets it.
 */
public interface ErrorHandler {

    /**
     * Gets the exception itself; the caller still receives it afterwards.
     */
    public void onException(SQLException e);
}
