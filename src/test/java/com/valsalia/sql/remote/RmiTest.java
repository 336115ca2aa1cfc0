/*
 * Runs the JDBC client against a database published over RMI on the loopback address. Class setup
 * picks a free port, starts an RMI registry there, writes a two-entry service list whose URLs
 * carry that port, and builds the services from it. The tests then expect "shop" to be active and
 * bound already, while "copy" waits for an explicit start. Static fields carry the port, registry
 * and services to the tests and to teardown, so both tests share the same "shop" database and the
 * first one changes its rows.
 */
package com.valsalia.sql.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.Naming;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.healthmarketscience.jackcess.Database;
import com.valsalia.sql.access.TestDatabases;
import com.valsalia.sql.admin.ServiceConfig;
import com.valsalia.sql.common.ConnectionPool;
import com.valsalia.sql.server.ServerRegistry;

/** A database served through RMI: a service list line ending in ?serverType=RMI (README, "The server"). */
public class RmiTest {
    /**
     * Holds the database files and the service list; the rule deletes them after all tests of the
     * class.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static int port;
    private static Registry registry;
    private static File db;
    private static ServerRegistry services;
    private static ConnectionPool service;

    @BeforeClass
    public static void publish() throws Exception {
        // Port 0 lets the system choose a free port; the socket is closed at once so the registry
        // can bind the same number next, and every service URL uses it too.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = s.getLocalPort();
        }
        // The host's registry on the services' port.
        registry = LocateRegistry.createRegistry(port);
        // Creates the database served as "shop" in the temporary folder, in the Access 2000 file
        // format.
        db = TestDatabases.shop(tmp.getRoot(), Database.FileFormat.V2000);
        File list = tmp.newFile("services.properties");
        try (FileWriter w = new FileWriter(list)) {
            // Each service is a name=URL pair plus a name_autorun flag; shop starts with the
            // server and copy does not, which stoppingTheServiceUnbindsIt relies on.
            w.write("shop=" + url(db) + "\nshop_autorun=true\n");
            w.write("copy=" + url(tmp.newFile("copy.mdb")) + "\ncopy_autorun=false\n");
        }
        // The server's start (HxttService): its service list, then the autorun services.
        services = new ServiceConfig(null, "127.0.0.1", 0, null, list.getAbsolutePath());
        ServerRegistry.closeAll(services);
        // The service the tests query; clientReadsMetadataQueriesAndUpdates asserts it is active
        // without calling start.
        service = services.findByName("shop");
    }

    @AfterClass
    public static void unpublish() throws Exception {
        // Skipped when setup failed before services was built.
        if (services != null)
            services.shutdown();
        // The true flag unexports the registry even if calls are in progress, so its port is not
        // held after the class.
        UnicastRemoteObject.unexportObject(registry, true);
    }

    private static String url(File f) {
        return "jdbc:access://127.0.0.1:" + port + "/" + f.getAbsolutePath() + "?serverType=RMI";
    }

    private static Connection connect() throws SQLException {
        return DriverManager.getConnection(url(db));
    }

    /** Whether the service's name, //127.0.0.1:port/accessRMI/<database>, is bound. */
    private static boolean bound(ConnectionPool pool) throws Exception {
        String name = pool.getConnectionString();
        // Naming.list takes the registry URL in the connection string and returns every bound name
        // in URL form; an exact match means this service's name is bound in that registry.
        return Arrays.asList(Naming.list(name)).contains(name);
    }

    @Test
    public void clientReadsMetadataQueriesAndUpdates() throws Exception {
        assertTrue(service.isActive());
        assertTrue(bound(service));
        try (Connection c = connect()) {
            // An RMI URL must yield a RemoteConnection2 rather than some other connection class.
            assertTrue(c instanceof RemoteConnection2);
            DatabaseMetaData md = c.getMetaData();
            try (ResultSet rs = md.getTables(null, null, "Customers", null)) {
                assertTrue(rs.next());
                assertEquals("Customers", rs.getString("TABLE_NAME"));
            }
            try (PreparedStatement ps = c.prepareStatement("SELECT Name, Balance FROM Customers WHERE Id = ?")) {
                // Id 3 should match one customer, Carol with balance 99.99; the second next()
                // proves no other row comes back.
                ps.setInt(1, 3);
                try (ResultSet rs = ps.executeQuery()) {
                    assertEquals("Name", rs.getMetaData().getColumnName(1));
                    assertTrue(rs.next());
                    assertEquals("Carol", rs.getString(1));
                    assertEquals(99.99, rs.getDouble(2), 0.001);
                    assertFalse(rs.next());
                }
            }
            // last() of a scrollable result set stands on the last row's number.
            try (ResultSet rs = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)
                    .executeQuery("SELECT Name FROM Customers")) {
                assertTrue(rs.last());
                // Row 3 after last() means the table holds three customers.
                assertEquals(3, rs.getRow());
                assertEquals("Carol", rs.getString(1));
                // The remote result set must report the same holdability as its connection.
                assertEquals(c.getHoldability(), rs.getHoldability());
            }
            // Back from the insert row, an update lands on the row the cursor stood on.
            try (ResultSet rs = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE)
                    .executeQuery("SELECT Id, Rating FROM Customers WHERE Id = 1")) {
                assertTrue(rs.next());
                // The cursor stands on Id 1 before this round trip, so the update sets Alice's
                // Rating to 1.5, which the later query checks.
                rs.moveToInsertRow();
                rs.moveToCurrentRow();
                rs.updateDouble(2, 1.5);
                rs.updateRow();
            }
            Statement st = c.createStatement();
            // Bob's rating becomes 2.5, and exactly one row must be counted.
            assertEquals(1, st.executeUpdate("UPDATE Customers SET Rating = 2.5 WHERE Name = 'Bob'"));
            // An update leaves no result set.
            assertNull(st.getResultSet());
            assertEquals(1, st.executeUpdate("INSERT INTO Orders (CustomerId, Item, Quantity) VALUES (2, 'fig', 4)"));
            try (ResultSet rs = st.executeQuery("SELECT COUNT(*), SUM(Quantity) FROM Orders")) {
                assertTrue(rs.next());
                // Three existing orders plus this one make 4; their quantities sum to 15, so the
                // seed rows sum to 11.
                assertEquals(4, rs.getInt(1));
                assertEquals(15, rs.getInt(2));
            }
            try (ResultSet rs = st.executeQuery("SELECT Rating FROM Customers WHERE Name IN ('Alice', 'Bob') ORDER BY Id")) {
                assertTrue(rs.next());
                // Delta 0 means exact values: 1.5 from the updatable result set, then 2.5 from the
                // UPDATE.
                assertEquals(1.5, rs.getDouble(1), 0);
                assertTrue(rs.next());
                assertEquals(2.5, rs.getDouble(1), 0);
            }
            // A failing insert comes back as an exception.
            try {
                // Id 1 already exists. fail() throws an AssertionError, which the SQLException
                // catch does not swallow, so the test passes only if the insert itself throws.
                st.executeUpdate("INSERT INTO Customers (Id, Name) VALUES (1, 'Dup')");
                fail();
            } catch (SQLException e) {
            }
        }
    }

    @Test
    public void stoppingTheServiceUnbindsIt() throws Exception {
        ConnectionPool copy = services.findByName("copy");
        // copy has autorun=false, so it is not bound before start().
        assertFalse(bound(copy));
        copy.start();
        assertTrue(bound(copy));
        // Starting one service must leave the other's binding in place.
        assertTrue(bound(service));
        // The admin's stop of a service.
        copy.close();
        assertFalse(copy.isActive());
        // Closing unbinds only copy's name; shop stays bound in the same registry.
        assertFalse(bound(copy));
        assertTrue(bound(service));
    }
}
