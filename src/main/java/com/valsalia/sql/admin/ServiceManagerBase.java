/*
 * Base service manager: its constructor installs the new instance as the driver's transaction
 * watcher, and getService resolves a ServerInfo by name through the subclass's findService.
 * isServiceStarted reports false when the lookup throws, finds nothing, or the pool is inactive.
 */
package com.valsalia.sql.admin;

import com.valsalia.sql.HxttDriver;

import java.sql.SQLException;

public abstract class ServiceManagerBase implements com.valsalia.sql.common.TransactionHandler {
    public ServiceManagerBase() {
        HxttDriver.setTransactionWatcher(this);
    }

    public abstract com.valsalia.sql.common.ConnectionPool findService(
            String name) throws SQLException;

    public abstract void addTransactionListener(com.valsalia.sql.common.TransactionHandler ap);

    public abstract void removeTransactionListener(com.valsalia.sql.common.TransactionHandler ap);

    public boolean isServiceStarted(com.valsalia.sql.common.ServerInfo descriptor) {
        try {
            com.valsalia.sql.common.ConnectionPool pool = getService(descriptor);
            if (pool == null)
                return false;
            return pool.isActive();
        }
        catch (Exception ex) {
            // Any lookup failure, including a null descriptor, is reported as not started rather
            // than thrown.
            return false;
        }
    }

    public final com.valsalia.sql.common.ConnectionPool getService(
            com.valsalia.sql.common.ServerInfo descriptor) throws SQLException {
        return findService(descriptor.getName());
    }
}
