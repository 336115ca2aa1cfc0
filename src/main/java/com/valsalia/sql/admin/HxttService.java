package com.valsalia.sql.admin;

import com.valsalia.sql.server.ServerRegistry;

import java.awt.EventQueue;
import java.sql.SQLException;

/**
 * The server as a service (HxttDaemon). Its arguments are those of AdminState.start, in order:
 * the service list (default ~/urlconfig.properties), the host, the port (default 8029), the admin
 * key and the socket type; a missing or empty one takes its default.
 */
public class HxttService {
    public static HxttService instance = null;

    private String[] args;

    public HxttService(String[] args) {
        // A null argument list is treated as empty, so every setting takes its default.
        this.args = args == null ? new String[0] : args;
    }

    private String arg(int i) {
        // An empty string counts as missing, like an absent argument.
        return i < args.length && args[i].length() > 0 ? args[i] : null;
    }

    /**
     * Starts the server and its autorun services.
     */
    public void startService() throws SQLException {
        // Unlike the admin window, a missing port here means 8029, not 0.
        AdminState.start(0, arg(0), arg(1), arg(2) == null ? 8029 : Integer.parseInt(arg(2)), arg(3), arg(4));
        ServerRegistry.closeAll(AdminState.server);
    }

    /**
     * Stops the server: its services, its log and its port.
     */
    public void stopService() {
        // Taken before the stop, so the log is still at hand for closing afterwards.
        final LogWriter log = AdminState.logWriter;
        AdminState.stop();
        // The log hears of the stop on the event thread: it is closed once it has written it.
        try {
            // Must not be called on the event thread: invokeAndWait throws an Error there, which
            // the catch below does not take.
            EventQueue.invokeAndWait(new Runnable() {
                public void run() {
                    if (log != null)
                        log.close();
                }
            });
        } catch (Exception e) {
            System.err.println(e);
        }
    }

    public void close() {
        stopService();
    }
}
