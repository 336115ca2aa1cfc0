package com.valsalia.sql.admin;

import com.valsalia.global.ConnectionSettings;
import com.valsalia.sql.common.AbstractSession;
import com.valsalia.sql.common.ConnectionPool;

import java.sql.SQLException;
import java.util.Vector;

/**
 * A connection of a service at a remote server, as a remote admin sees it
 */
class ConnectionEntry extends AbstractSession {
    private boolean closed = false;

    ConnectionEntry(int sessionId, int timeout, ConnectionSettings config, ConnectionPool pool) {
        super(sessionId, timeout, config, pool);
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * The server closed the connection: its service and the admin learn it (201).
     */
    public void close() throws SQLException {
        // Repeated closes are ignored, so the service and the admin hear of it once.
        if (closed)
            return;
        // The flag is set before the event goes out, so a close called back from a listener
        // returns at once.
        closed = true;
        doTransaction(201, this);
    }

    public void collectDescendants(Vector flatVector) {
        copyChildrenInto(flatVector);
    }

    /**
     * The SQL the connection runs, as the server reported it
     */
    public void setDescription(String description) {
        super.setDescription(description);
    }
}
