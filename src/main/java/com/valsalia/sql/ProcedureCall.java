package com.valsalia.sql;

import java.sql.SQLException;

/**
 * The prepared statement that runs the body of a stored procedure for one CALL, with the result
 * set type, concurrency and holdability of the calling statement.
 */
class ProcedureCall {

    protected PreparedStatementImpl statement;

    protected ProcedureCall(BaseConnection connection, CallableStatementImpl caller, String sql) throws SQLException {
        statement = new PreparedStatementImpl(connection, sql, caller.getResultSetType(), caller.getResultSetConcurrency(),
                caller.getResultSetHoldability(), null);
    }

    /**
     * Closes the statement. A failure to close is ignored, since the call is being dropped.
     */
    protected void close() {
        try {
            statement.close();
        } catch (SQLException e) {
        }
    }
}
