package com.valsalia.sql.admin;

import com.valsalia.sql.common.ConnectionPool;
import com.valsalia.sql.common.ServerInfo;
import com.valsalia.sql.common.TransactionParticipant;
import com.valsalia.sql.server.ServerRegistry;

import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The event log: every event of a service whose log is on becomes a line (LogFormatter) in that
 * service's log, which a subclass opens, writes and closes.
 */
abstract class LogWriter implements com.valsalia.sql.common.TransactionHandler, ServerConfigChangeHandle {
    /**
     * When false, every event is dropped before it is formatted, so nothing is ever opened.
     */
    private boolean enabled;
    /**
     * Open writers by service name, each opened on its first line.
     */
    private Hashtable writers = new Hashtable();

    /**
     * @param server the services to log; the writer learns from it when one is removed
     * @param enabled false when this JVM writes no log, as the server of a remote admin keeps its
     *            own
     */
    protected LogWriter(ServerRegistry server, boolean enabled) {
        this.enabled = enabled;
        server.addServerConfigChangeHandle(this);
    }

    protected abstract Object openWriter(ServerInfo info) throws SQLException;

    protected abstract void writeLine(Object writer, String item) throws SQLException;

    protected abstract void closeWriter(Object writer) throws SQLException;

    public void doTransaction(int type, TransactionParticipant target) throws SQLException {
        ConnectionPool pool = target.getPool();
        if (!enabled || pool == null || !pool.isLogEnabled())
            return;
        String line = LogFormatter.formatLogEntry(type, target);
        // An empty line means the event is not logged, and no writer is opened for it.
        if (line.length() == 0)
            return;
        // Open, put and write share one lock, so a service's log is opened once and lines from
        // different threads never interleave.
        synchronized (writers) {
            Object writer = writers.get(pool.getName());
            if (writer == null) {
                writer = openWriter(pool);
                writers.put(pool.getName(), writer);
            }
            writeLine(writer, line);
        }
    }

    /**
     * The log of a removed service is closed.
     */
    public void configChanged(int type, ServerInfo l) {
        // Added services need nothing here; their log opens with their first line.
        if (type != ServerConfigListener.HANDLE_REMOVED)
            return;
        synchronized (writers) {
            Object writer = writers.remove(l.getName());
            try {
                // A failure to close is printed and does not stop the removal.
                closeWriter(writer);
            } catch (SQLException e) {
                System.err.println(e);
            }
        }
    }

    public void close() {
        synchronized (writers) {
            // A writer that fails to close is printed and skipped, so the others still close; all
            // are then forgotten.
            for (Enumeration e = writers.elements(); e.hasMoreElements();) {
                try {
                    closeWriter(e.nextElement());
                } catch (SQLException x) {
                    System.err.println(x);
                }
            }
            writers.clear();
        }
    }
}
