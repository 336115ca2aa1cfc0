/*
 * A ConnectionBase that asks its ConnectionOwner for the physical connection on each use and
 * reports errors to that owner. While the connection is flagged as part of a global transaction,
 * commit, rollback and setAutoCommit throw instead of delegating. doClose rolls back an open local
 * transaction, reports errors to the owner, and marks the connection closed even when that
 * reporting throws.
 */
package com.valsalia.sql;

import com.valsalia.global.SQLState;

import java.sql.Connection;
import java.sql.SQLException;

public class ManagedConnection extends ConnectionBase {
    
    /**
     * Set only through setGlobalTx; while true, local transaction control is refused.
     */
    private boolean inGlobalTx = false;
    
    private boolean active = true;

    private ConnectionOwner owner;
    
    protected void handleError(SQLException e) {
        // Without an owner, errors are silently dropped.
        if(owner != null)
            owner.handleError(e);
    }
    
    protected synchronized Connection getConnection()
    throws SQLException {
        // A missing owner and a null connection from the owner both end in the same
        // closed-connection exception.
        if(owner != null) {
            Connection con = owner.getConnection(this);
            if(con != null) {
                return con;
            }
        }
        throw SQLState.SQLException(
            "Try to use a closed connection.",
            32768
        );
    }
    
    public ManagedConnection(ConnectionProvider provider,
            ConnectionOwner owner) {
        super(provider, null);
        this.owner = owner;
    }
    
    public void commit() throws SQLException {
        if (inGlobalTx) {
            throw new SQLException("commit: This connection is part of a global transaction");
        }
        super.commit();
    }
    
    public void rollback() throws SQLException {
        if (inGlobalTx) {
            throw new SQLException("collback: This connection is part of a global transaction");
        }
        super.rollback();
    }
    
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        if (inGlobalTx) {
            throw new SQLException("setAutoCommit: This connection is part of a global transaction");
        }
        super.setAutoCommit(autoCommit);
    }

    protected void setGlobalTx(boolean inGlobalTx) {
        this.inGlobalTx = inGlobalTx;
    }
    
    protected void doClose(boolean errorClose) throws SQLException {
        if(!closed) {
            try {
                try {
                    // an open local transaction is rolled back on close
                    if (!inGlobalTx && !getAutoCommit()) {
                        rollback();
                    }
                } catch(SQLException se) {
                    handleError(se);
                }
                if(errorClose) {
                    // On an error close the owner is notified with a null exception.
                    handleError(null);
                }
            } finally {
                // closed is set even if handleError throws, so a second doClose does nothing.
                closed = true;
            } 
        }
    }
    
    public boolean isClosed()
    throws SQLException {
        // super.isClosed is checked first, so the owner is asked only when the base still reports
        // the connection as open.
        return super.isClosed() || owner.getConnection(this) == null;
    }
}
