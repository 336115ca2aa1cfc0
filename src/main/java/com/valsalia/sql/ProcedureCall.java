package com.valsalia.sql;

import java.sql.SQLException;

/**
 * The prepared statement that runs the body of a stored procedure for one CALL, with the result
 * set type, concurrency and holdability of the calling statement.
 */
class ProcedureCall {

    /**
     * Declared as a prepared statement, but the constructor always stores a CallableStatementImpl.
     */
    protected PreparedStatementImpl statement;

    protected ProcedureCall(BaseConnection connection, CallableStatementImpl caller, String sql) throws SQLException {
        // prepared as a callable statement, which plans the body at once, so that the names of
        // the body that are no columns count as its parameters
        statement = new CallableStatementImpl(connection, sql, caller.getResultSetType(), caller.getResultSetConcurrency(),
                caller.getResultSetHoldability());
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
