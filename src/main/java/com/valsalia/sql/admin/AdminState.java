/*
 * Holds the package's admin runtime in static fields: dispatcher, registry, log writer, listen
 * link, remote client, key and password. start builds all of these once under a lock. It uses
 * remote control when libType is -1 and the connection succeeds, and otherwise a local
 * ServiceConfig with a file log. stop tears them down under the same lock, and because it clears
 * server, start can run again afterwards. Other classes in the package read these fields directly;
 * for example, RemoteAdminClient uses server and context.
 */
package com.valsalia.sql.admin;

import com.valsalia.global.EncodingUtils;
import com.valsalia.sql.server.ServerLink;
import com.valsalia.sql.server.ServerRegistry;

import java.sql.SQLException;

/**
 * Admin state shared in this package
 */
class AdminState {
    /**
     * Guards both start and stop, so a start and a stop never interleave.
     */
    private final static transient Object lock = new Object();
    static TransactionDispatcher context = null;
    static ServerRegistry server = null;
    static LogWriter logWriter = null;
    static ServerLink monitor = null;
    static RemoteAdminClient remoteClient = null;
    static byte[] encodedKey = null;
    static String password = null;

    /**
     * Start admin state once, by remote control or by local setting.
     * @param libType running type, -1 for remote control server, else local setting
     */
    protected final static void start(int libType, String authFile, String host, int port,
                                      String encodedKey, String password) throws SQLException {
        synchronized (lock) {
        	// A non-null server marks an already started state, and a repeated start returns
        	// without changing anything.
        	if ( server != null ) return;
        	// An empty string or "null" in any letter case counts as no password; the normalised
        	// parameter is also the one later passed to the registry.
        	if ( password != null && (password.length()==0 || "null".equalsIgnoreCase(password)) ) password = null;
        	AdminState.password = password;

            byte[] key = null;

            if ((encodedKey != null) && (encodedKey.length() > 0)) {
                key = EncodingUtils.encode(encodedKey, "ISO8859_1");
            }

            // get initial info from running admin service or do auth
            Object[][] initialData = (Object[][]) null;
            RemoteAdminClient client = null;

            if (libType == -1) // remote control
             {
                // A non-positive port becomes 8029 for remote control.
                if (port <= 0) {
                    port = 8029;
                }

                try {
                    client = RemoteAdminClient.connect(libType, host, port, AdminState.password, 20000);
                    initialData = client.fetchInitialData(key);
                    
                    // The client's receive loop runs on its own daemon thread, so it does not keep
                    // the JVM alive.
                    Thread th = new Thread(client); // as daemon thread
                    th.setDaemon(true);
                    th.start();

                } catch (SQLException e) {
                    client = null;
                    initialData = (Object[][]) null;
                    // On failure, port is reset to 0, so the local branch below opens no listen
                    // link.
                    port = 0;
                    System.err.println(e);
                    System.err.println("Failed to do remote control so that try local admin setting.");
                }
            } else if (encodedKey != null) {
                if (port <= 0) {
                    port = 8029;
                }
            }

            TransactionDispatcher context = new TransactionDispatcher();
            ServerRegistry server = null;
            LogWriter logWriter;

            // client is non-null only when remote connection and authentication both succeeded.
            if (client == null) {
                server = new ServiceConfig(context, host, port, password, authFile);
                logWriter = new FileLogWriter(server);
            } else {
                server = new AdminServerFactory(context, host, port, password);
                logWriter = new RemoteLogWriter(server);
            }

            // The log writer receives every transaction dispatched through this context.
            context.addTransactionListener(logWriter);
            
            ServerLink monitor = null;
            if (client == null) {
                if (port > 0) {
                    monitor = server.getLink(host, port);
                    context.addTransactionListener(monitor);
                }

                // The statics are published only after everything was built, so an exception
                // thrown earlier leaves server null and start can be retried.
                AdminState.context = context;
                AdminState.server = server;
                AdminState.logWriter = logWriter;
                AdminState.monitor = monitor;
                AdminState.remoteClient = client;
                AdminState.encodedKey = key;
            } else {
                AdminState.context = context;
                AdminState.server = server;
                AdminState.logWriter = logWriter;
                AdminState.monitor = null;
                AdminState.remoteClient = client;
                AdminState.encodedKey = key;

                // The remote registry is filled from the rows fetched during authentication, after
                // the statics have been published.
                server.loadArrays(initialData);
            }
         }
    }

    /**
     * Shut down the server and free log writer, connection with remote admin service and listen link
     */
    protected final static void stop() {
        synchronized (lock) {
        	// Stopping when nothing was started does nothing.
        	if ( server == null ) return;

            if (context != null) {
                context = null;
            }

            if (server != null) {
                server.shutdown();
            }

            if (logWriter != null) {
                logWriter.close();
                logWriter = null;
            }

            if (remoteClient != null) {
                remoteClient.stop();
                remoteClient = null;
            }

            if (monitor != null) {
                monitor.shutdown();
                monitor = null;
            }

            // server is cleared last and reopens the guard in start; encodedKey and password keep
            // their values.
            server = null;
        }
    }
}
