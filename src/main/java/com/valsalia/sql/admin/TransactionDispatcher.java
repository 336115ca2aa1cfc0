/*
 * A service manager that looks services up in AdminState.server and relays transaction events to
 * registered listeners on the Swing event thread. Event 200 for a session with no pool is handled
 * by binding: the pool named by the session's host is found, set as the session's parent, and
 * given the event directly, with no listener notification. Every other event is queued with
 * invokeLater, and each listener is then called in turn while the listener list is locked.
 */
package com.valsalia.sql.admin;

import com.valsalia.global.SQLState;
import com.valsalia.global.ObjectArrayList;

import java.awt.EventQueue;
import java.sql.SQLException;

class TransactionDispatcher extends ServiceManagerBase
        implements com.valsalia.sql.common.TransactionHandler {
    private ObjectArrayList listeners = new ObjectArrayList();

    /**
     * An unknown name raises an SQLException with code 32771 instead of returning null.
     */
    public com.valsalia.sql.common.ConnectionPool findService(String name) throws SQLException {
        // Simply delegate the operation to the server
        com.valsalia.sql.common.ConnectionPool pool = (com.valsalia.sql.common.ConnectionPool) AdminState.server.find(name);
        // if the server has no service for this name, an exception
        // should be thrown with specific information.
        if (pool == null)
            throw SQLState.SQLException(
                    "Failed to find service " + name,
                   32771);
        return pool;
    }

    public void doTransaction(final int type, final com.valsalia.sql.common.TransactionParticipant target) throws SQLException {
        dispatchTransaction(type, target);
    }

    private void dispatchTransaction(final int type, final com.valsalia.sql.common.TransactionParticipant target) throws SQLException {
        switch (type) {
            case 200: {
                com.valsalia.sql.common.AbstractSession session = (com.valsalia.sql.common.AbstractSession) target;

                // A session that already has a pool falls through to the normal listener
                // notification.
                if (session.getPool() == null) {
                    com.valsalia.sql.common.ConnectionPool pool = findService(session.getHost());
                    session.setParent(pool);
                    pool.doTransaction(type, target);
                    // Returning here keeps the event from also reaching the listeners.
                    return;
                }

            }
        }

        // Notify listeners to update their contents.
        EventQueue.invokeLater(new Runnable() {
            // This runs later on the event dispatch thread, so listeners are called after
            // doTransaction has returned.
            public void run() {
                notifyListeners(type, target);
            }
        });
    }

    public void addTransactionListener(com.valsalia.sql.common.TransactionHandler ap) {
        synchronized (listeners) {
            listeners.add(ap);
        }
    }

    public void removeTransactionListener(com.valsalia.sql.common.TransactionHandler ap) {
        synchronized (listeners) {
            listeners.remove(ap);
        }
    }

    private void notifyListeners(
            int type,
            com.valsalia.sql.common.TransactionParticipant target) {
        // Holding the lock for the whole loop makes add and remove calls from other threads wait
        // until every listener has been notified.
        synchronized (listeners) {
            for (int i = 0; i < listeners.size(); i++) {
                try {
                    ((com.valsalia.sql.common.TransactionHandler) listeners.get(i)).doTransaction(
                            type, target);
                } catch (Exception e0) {
                    // Don't let one event handler mess up other event handle listeners.
                }
            }
        }
    }
}
