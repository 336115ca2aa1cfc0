/*
 * Tests HxttDaemon in two ways: in this JVM through the Commons Daemon lifecycle, and as a
 * separate process that jsvc starts and stops. Both tests build a service list in a JUnit
 * temporary folder with serviceList and pick a free loopback port. They check whether the server
 * listens by making plain socket connections. The in-process test checks that only autorun
 * services start and write logs. The jsvc test queries the database over a remote connection,
 * stops the daemon, and then reads the service log for start, connect, SQL, close and stop
 * entries.
 */
package com.valsalia.sql.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.daemon.DaemonContext;
import org.apache.commons.daemon.DaemonController;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.healthmarketscience.jackcess.Database;
import com.valsalia.sql.HxttDriver;
import com.valsalia.sql.access.TestDatabases;

/** The server as a service: HxttDaemon in this JVM and under jsvc (README, "The server"). */
public class DaemonTest {
    /**
     * Fixed path; the jsvc test is skipped when this file is not executable, unless the CI
     * variable is "true".
     */
    private static final String JSVC = "/usr/bin/jsvc";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return s.getLocalPort();
        }
    }

    private static boolean listening(int port) {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Polls up to 100 times at 100 ms apart, about 10 s, for the wanted state. It then asserts
     * once more so that a timeout fails with the port in the message.
     */
    private static void waitFor(boolean listening, int port) throws InterruptedException {
        for (int i = 0; i < 100 && listening(port) != listening; i++)
            Thread.sleep(100);
        assertEquals("port " + port + " listening", listening, listening(port));
    }

    /** A service list of (name, database, autorun) triples served on the port, each with a log file. */
    private File serviceList(int port, Object... services) throws IOException {
        // TemporaryFolder.newFile fails if the file already exists, so each test calls this once.
        File list = tmp.newFile("services.properties");
        try (FileWriter w = new FileWriter(list)) {
            for (int i = 0; i < services.length; i += 3) {
                String name = (String) services[i];
                w.write(name + "=jdbc:access://127.0.0.1:" + port + "/" + ((File) services[i + 1]).getAbsolutePath() + "\n");
                w.write(name + "_autorun=" + services[i + 2] + "\n");
                w.write(name + "_log=true\n");
                w.write(name + "_logfile=" + new File(tmp.getRoot(), name + ".log").getAbsolutePath() + "\n");
            }
        }
        return list;
    }

    @Test
    public void daemonStartsOnlyTheAutorunService() throws Exception {
        File db = TestDatabases.shop(tmp.getRoot(), Database.FileFormat.V2000);
        // The copy gives the manual service a database file of its own.
        File copy = new File(tmp.getRoot(), "copy.mdb");
        Files.copy(db.toPath(), copy.toPath());
        int port = freePort();
        File list = serviceList(port, "auto", db, true, "manual", copy, false);
        final String[] args = { list.getAbsolutePath(), "127.0.0.1", "" + port };
        HxttDaemon daemon = new HxttDaemon();
        // The context returns only the arguments; getController returns null.
        daemon.init(new DaemonContext() {
            public DaemonController getController() {
                return null;
            }

            public String[] getArguments() {
                return args;
            }
        });
        daemon.start();
        try {
            // After start, AdminState.server holds both services by name, and only the autorun one
            // is active.
            assertTrue(AdminState.server.findByName("auto").isActive());
            assertFalse(AdminState.server.findByName("manual").isActive());
            assertTrue(listening(port));
            // The log hears of the start on the event thread.
            File log = new File(tmp.getRoot(), "auto.log");
            for (int i = 0; i < 100 && !log.exists(); i++)
                Thread.sleep(100);
            assertTrue(log.exists());
            // The manual service never started, so its log file should not exist.
            assertFalse(new File(tmp.getRoot(), "manual.log").exists());
        } finally {
            daemon.stop();
            daemon.destroy();
            // The service's dispatcher stays the driver's watcher; other tests in this JVM want none.
            HxttDriver.setTransactionWatcher(null);
        }
        // After destroy, AdminState.server is expected to be null and the port to stop listening.
        assertNull(AdminState.server);
        waitFor(false, port);
    }

    /**
     * Runs jsvc with the common options first and the given arguments after them, then returns its
     * exit code. Start and stop use the same pid file, which is how -stop finds the running
     * daemon. The -wait 20 option makes jsvc wait up to 20 s for the daemon.
     */
    private int jsvc(File dir, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(JSVC, "-home", System.getProperty("java.home"),
                "-cp", System.getProperty("java.class.path"), "-pidfile", new File(dir, "jsvc.pid").getPath(),
                "-outfile", new File(dir, "out.txt").getPath(), "-errfile", new File(dir, "err.txt").getPath(),
                "-cwd", dir.getPath(), "-wait", "20"));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(dir, "jsvc.txt")).start();
        // Only jsvc itself must finish within 60 s; after a start, the daemon keeps running on its
        // own.
        assertTrue("jsvc done in 60 s", p.waitFor(60, TimeUnit.SECONDS));
        return p.exitValue();
    }

    @Test
    public void jsvcServesARemoteClientAndLogsIt() throws Exception {
        // Skipped only off CI where jsvc is missing: CI installs it (.ci/run).
        assumeTrue(new File(JSVC).canExecute() || "true".equals(System.getenv("CI")));
        File dir = tmp.getRoot();
        File db = TestDatabases.shop(dir, Database.FileFormat.V2000);
        int port = freePort();
        File list = serviceList(port, "shop", db, true);
        File pid = new File(dir, "jsvc.pid");
        // An exit code of 0 means jsvc reports the daemon started; the port is still polled before
        // connecting.
        assertEquals(0, jsvc(dir, HxttDaemon.class.getName(), list.getAbsolutePath(), "127.0.0.1", "" + port));
        try {
            waitFor(true, port);
            try (Connection c = DriverManager.getConnection("jdbc:access://127.0.0.1:" + port + "/" + db.getAbsolutePath());
                    ResultSet rs = c.getMetaData().getTables(null, null, "Customers", null)) {
                assertTrue(rs.next());
                assertEquals("Customers", rs.getString("TABLE_NAME"));
                try (ResultSet count = c.createStatement().executeQuery("SELECT COUNT(*) FROM Customers")) {
                    assertTrue(count.next());
                    assertEquals(3, count.getInt(1));
                }
            }
        } finally {
            // Sits in finally so the daemon is stopped even when a query or assertion fails.
            assertEquals(0, jsvc(dir, "-stop", HxttDaemon.class.getName()));
        }
        // After a successful stop, jsvc has removed the pid file.
        assertFalse(pid.exists());
        waitFor(false, port);
        // The log is read only after the stop, so the server stopped entry can be there.
        String log = new String(Files.readAllBytes(new File(dir, "shop.log").toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("|server|started|"));
        assertTrue(log, log.contains("|connection|connected|"));
        assertTrue(log, log.contains("|sql|started|") && log.contains("SELECT COUNT(*) FROM Customers"));
        assertTrue(log, log.contains("|connection|closed|"));
        assertTrue(log, log.contains("|server|stopped|"));
    }
}
