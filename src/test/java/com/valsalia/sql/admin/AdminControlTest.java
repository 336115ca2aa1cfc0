/*
 * Runs a service list in a child JVM and drives it from this JVM as a remote admin, checking the
 * events the admin receives. startServer writes a one-service list for the shop database and picks
 * a port. It then launches Server in a child process, waits until the port accepts, starts the
 * admin, and registers a handler that queues every transaction event. Tests read that shared queue
 * through await, so events from one test stay queued for the next unless cleared. stopServer stops
 * the admin, closes the child's input so that it ends, and deletes the temporary files.
 */
package com.valsalia.sql.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.healthmarketscience.jackcess.Database;
import com.valsalia.sql.HxttDriver;
import com.valsalia.sql.access.TestDatabases;
import com.valsalia.sql.common.AbstractSession;
import com.valsalia.sql.common.ConnectionPool;
import com.valsalia.sql.common.TableLock;
import com.valsalia.sql.common.TransactionHandler;
import com.valsalia.sql.common.TransactionParticipant;

/**
 * Remote control without a display: a server runs in another JVM over a service list made for
 * it, and this JVM is its remote admin (AdminState.start(-1, ...)).
 */
public class AdminControlTest {
    /**
     * The child JVM, whose standard input doubles as its stop signal.
     */
    private static Process server;
    private static File dir;
    private static int port;
    private static String url;
    /**
     * Each entry is {event type, participant}, added by the handler on whatever thread delivers
     * events and taken by await on the test thread.
     */
    private static final BlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();

    /** The server's JVM: HxttService over the arguments, until its input closes. */
    public static class Server {
        public static void main(String[] args) throws Exception {
            HxttService service = new HxttService(args);
            service.startService();
            // Blocks until the parent closes the pipe, when read returns -1, so the service stays
            // up for the whole test class.
            while (System.in.read() >= 0) {
            }
            service.stopService();
            // System.exit ends the JVM even if threads started by the service are still running.
            System.exit(0);
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        System.setProperty("java.awt.headless", "true");
        dir = Files.createTempDirectory("admin").toFile();
        File db = TestDatabases.shop(dir, Database.FileFormat.V2000);
        // Binding port 0 lets the system choose a free port, and the socket is closed again so the
        // child can bind it. Another process could take the port in between.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        url = "jdbc:access://127.0.0.1:" + port + "/" + db.getAbsolutePath();
        Properties services = new Properties();
        services.put("shop", url);
        // With autorun set, the pool is expected to be active as soon as the admin logs in, which
        // the first test checks.
        services.put("shop_autorun", "true");
        File list = new File(dir, "services.properties");
        try (OutputStream out = new FileOutputStream(list)) {
            services.store(out, null);
        }
        // The child uses this JVM's java binary and classpath so it loads the same classes, and
        // its combined output goes to server.log in the temporary directory.
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
                Server.class.getName(), list.getPath(), "127.0.0.1", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(new File(dir, "server.log")).start();
        // Tries up to 301 times at 100 ms apart, about 30 s. It rethrows the last connect error
        // early if the child has already exited.
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                break;
            } catch (java.io.IOException e) {
                if (i == 300 || !server.isAlive()) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }

        // The admin starts only once the server accepts connections. The listener is added right
        // after, so events from then on are queued.
        AdminState.start(-1, null, "127.0.0.1", port, null, null);
        AdminState.context.addTransactionListener(new TransactionHandler() {
            public void doTransaction(int type, TransactionParticipant target) {
                events.add(new Object[] { type, target });
            }
        });
    }

    @AfterClass
    public static void stopServer() throws Exception {
        AdminState.stop();
        HxttDriver.setTransactionWatcher(null); // the embedded connections of other tests report to none
        if (server != null) {
            // Closing the child's input ends Server's read loop; if the child is not gone within
            // 20 s it is destroyed.
            server.getOutputStream().close();
            if (!server.waitFor(20, TimeUnit.SECONDS)) {
                server.destroy();
            }
        }
        // The directory holds only plain files, so emptying it first lets dir.delete succeed.
        for (File f : dir.listFiles()) {
            f.delete();
        }
        dir.delete();
    }

    /** The next event of the given type; other events on the way are skipped. */
    private static TransactionParticipant await(int type) throws InterruptedException {
        // poll returns null after 20 s without any event, which ends the loop and fails the test.
        // Events of other types are dropped, so a later await cannot see them.
        for (Object[] e; (e = events.poll(20, TimeUnit.SECONDS)) != null; ) {
            if ((Integer) e[0] == type) {
                return (TransactionParticipant) e[1];
            }
        }
        fail("no event " + type);
        return null;
    }

    @Test
    public void loginWithTheDefaultKeyGetsTheServices() throws Exception {
        assertNotNull(AdminState.remoteClient);
        assertEquals(1, AdminState.server.getCount());
        ConnectionPool pool = (ConnectionPool) AdminState.server.itemAt(0);
        assertEquals("shop", pool.getName());
        assertTrue(pool.isActive());
    }

    /**
     * The test passes only if fetchInitialData throws SQLException for the wrong key.
     */
    @Test(expected = SQLException.class)
    public void loginWithAnotherKeyFails() throws Exception {
        // another timeout than the admin's: a connection of its own, not the admin's cached one
        RemoteAdminClient client = RemoteAdminClient.connect(-1, "127.0.0.1", port, null, 10000);
        try {
            // The bytes of a key other than the default one; the finally block stops the client
            // even when this call throws.
            client.fetchInitialData("12345678".getBytes("ISO8859_1"));
        } finally {
            client.stop();
        }
    }

    @Test
    public void connectionSqlAndServiceStopAndStart() throws Exception {
        ConnectionPool pool = (ConnectionPool) AdminState.server.itemAt(0);
        // Drops events left from startup or earlier tests so the awaits below see only this test's
        // events.
        events.clear();
        Connection conn = DriverManager.getConnection(url);
        try {
            // The test expects event 200 once the connection opens and then exactly one connection
            // in the pool.
            await(200);
            assertEquals(1, pool.getConnections().size());
            Statement stmt = conn.createStatement();
            try {
                // The result set is closed at once because only the events the query causes are
                // checked.
                stmt.executeQuery("SELECT Name FROM Customers").close();
            } catch (SQLException e) {
                // the admin sees the SQL whatever its result
            }
            // Event 202 carries the session whose description includes the SQL text just sent.
            AbstractSession session = (AbstractSession) await(202);
            assertTrue(session.getDescription(), session.getDescription().contains("SELECT Name FROM Customers"));
            assertEquals("Customers", ((TableLock) await(300)).getDisplayName()); // the table it opened

            ServerFrame.setConnectionActive(pool, true); // command 101: stop
            await(201); // the server closes the connection first
            // Stopping is expected to produce 201 for the closed connection before -101 for the
            // pool, because await discards anything it skips.
            assertEquals(pool, await(-101));
            assertFalse(pool.isActive());
            assertEquals(0, pool.getConnections().size());
        } finally {
            // The client connection is closed here even though the server has already closed its
            // side.
            conn.close();
        }
        // The pool is restarted only after the client connection is closed.
        ServerFrame.setConnectionActive(pool, false); // command 100: start
        assertEquals(pool, await(-100));
        assertTrue(pool.isActive());
    }
}
