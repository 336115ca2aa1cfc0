/*
 * Runs the remote mode of the JDBC driver end to end. Before each test, a fresh shop database is
 * built in a temporary folder, and a services file names it under a loopback URL with a port
 * picked just then. An HxttService reading that file is started. Tests connect through
 * DriverManager with the same host, port and path. They run metadata lookups, queries, parameter
 * and batch updates, rollback, updatable and scrollable result sets, and saved-query calls, and
 * check how errors surface. Teardown stops the service and clears the driver's transaction
 * watcher.
 */
package com.valsalia.sql.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.healthmarketscience.jackcess.Database;
import com.valsalia.sql.HxttDriver;
import com.valsalia.sql.access.TestDatabases;
import com.valsalia.sql.admin.HxttService;

/** The remote driver: clients over sockets to a server started in this JVM (README, "The server"). */
public class RemoteDriverTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private int port;
    private File db;
    private HxttService service;

    /**
     * Port 0 makes the operating system choose a free loopback port. The socket is closed before
     * the number is returned, so the service can bind that port next.
     */
    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return s.getLocalPort();
        }
    }

    @Before
    public void startServer() throws Exception {
        // Jackcess writes the file in the Access 2000 format inside the rule's folder, which JUnit
        // deletes after the test.
        db = TestDatabases.shop(tmp.getRoot(), Database.FileFormat.V2000);
        port = freePort();
        File list = tmp.newFile("services.properties");
        try (FileWriter w = new FileWriter(list)) {
            // The URL in the service entry matches the one connect() builds: host, chosen port,
            // then the absolute database path.
            w.write("shop=jdbc:access://127.0.0.1:" + port + "/" + db.getAbsolutePath() + "\n");
            w.write("shop_autorun=true\n");
        }
        // The arguments are the services file path, the bind address and the port, turned into a
        // String by concatenating it with an empty string.
        service = new HxttService(new String[] { list.getAbsolutePath(), "127.0.0.1", "" + port });
        service.startService();
    }

    @After
    public void stopServer() {
        // closedServerIsRefused stops the service itself and sets the field to null, so this check
        // keeps the service from being stopped twice.
        if (service != null)
            service.stopService();
        // The service's dispatcher stays the driver's watcher; other tests in this JVM want none.
        HxttDriver.setTransactionWatcher(null);
    }

    private Connection connect() throws SQLException {
        return DriverManager.getConnection("jdbc:access://127.0.0.1:" + port + "/" + db.getAbsolutePath());
    }

    /**
     * Asserts that there is at least one row and returns column 1 of the first row. Both resources
     * close even when the assertion fails. Used for COUNT and SUM queries.
     */
    private static int count(Connection c, String sql) throws SQLException {
        try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            assertTrue(rs.next());
            return rs.getInt(1);
        }
    }

    // Metadata

    @Test
    public void metadataListsTablesAndColumns() throws Exception {
        try (Connection c = connect()) {
            DatabaseMetaData md = c.getMetaData();
            try (ResultSet rs = md.getTables(null, null, "Orders", null)) {
                assertTrue(rs.next());
                assertEquals("Orders", rs.getString("TABLE_NAME"));
                assertFalse(rs.next());
            }
            try (ResultSet rs = md.getColumns(null, null, "Orders", "Item")) {
                assertTrue(rs.next());
                assertEquals("Item", rs.getString("COLUMN_NAME"));
                // Text(30 bytes) holds 15 characters.
                assertEquals(15, rs.getInt("COLUMN_SIZE"));
            }
        }
    }

    // Queries and updates

    @Test
    public void selectReturnsRowsAndTypes() throws Exception {
        try (Connection c = connect(); Statement s = c.createStatement();
                ResultSet rs = s.executeQuery("SELECT Id, Name, Balance FROM Customers ORDER BY Id")) {
            assertEquals(3, rs.getMetaData().getColumnCount());
            assertEquals("Name", rs.getMetaData().getColumnName(2));
            assertTrue(rs.next());
            assertEquals(1, rs.getInt(1));
            assertEquals("Alice", rs.getObject("Name"));
            // compareTo is used because BigDecimal.equals also compares scale, so 10.50 and 10.5
            // would count as different.
            assertEquals(0, new BigDecimal("10.50").compareTo(rs.getBigDecimal(3)));
            assertTrue(rs.next());
            assertEquals("Bob", rs.getString(2));
            assertTrue(rs.next());
            assertEquals("Carol", rs.getString(2));
            assertFalse(rs.next());
        }
    }

    @Test
    public void insertWithParametersAndBatch() throws Exception {
        try (Connection c = connect()) {
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO Orders (CustomerId, Item, Quantity) VALUES (?, ?, ?)")) {
                ps.setInt(1, 2);
                ps.setString(2, "fig");
                ps.setInt(3, 5);
                assertEquals(1, ps.executeUpdate());
                ps.setInt(1, 3);
                ps.setString(2, "kiwi");
                ps.setInt(3, 2);
                ps.addBatch();
                ps.setInt(1, 3);
                ps.setString(2, "lime");
                ps.setInt(3, 4);
                ps.addBatch();
                assertArrayEquals(new int[] { 1, 1 }, ps.executeBatch());
            }
            // The fixture has 3 orders (see transactionRolledBack). One single insert plus two
            // batched ones makes 3 + 1 + 2 = 6.
            assertEquals(6, count(c, "SELECT COUNT(*) FROM Orders"));
            // kiwi 2 + lime 4 = 6. The Item <> 'plum' filter leaves any fixture row named plum out
            // of the sum.
            assertEquals(6, count(c, "SELECT SUM(Quantity) FROM Orders WHERE CustomerId = 3 AND Item <> 'plum'"));
        }
    }

    @Test
    public void updateIsSeenByASecondClient() throws Exception {
        // Two separate connections. The change made through a in auto-commit mode must be read
        // back through b.
        try (Connection a = connect(); Connection b = connect()) {
            try (PreparedStatement ps = a.prepareStatement("UPDATE Customers SET Name = ? WHERE Id = ?")) {
                ps.setString(1, "Bobby");
                ps.setInt(2, 2);
                assertEquals(1, ps.executeUpdate());
            }
            try (Statement s = b.createStatement(); ResultSet rs = s.executeQuery("SELECT Name FROM Customers WHERE Id = 2")) {
                assertTrue(rs.next());
                assertEquals("Bobby", rs.getString(1));
            }
        }
    }

    @Test
    public void transactionRolledBack() throws Exception {
        try (Connection c = connect()) {
            c.setAutoCommit(false);
            assertFalse(c.getAutoCommit());
            try (Statement s = c.createStatement()) {
                // The delete reports one row, but it is not committed while auto-commit is off.
                assertEquals(1, s.executeUpdate("DELETE FROM Orders WHERE OrderId = 3"));
            }
            c.rollback();
            c.setAutoCommit(true);
            // After the rollback the deleted order is back, so the count returns to the fixture's
            // 3.
            assertEquals(3, count(c, "SELECT COUNT(*) FROM Orders"));
        }
    }

    @Test
    public void updateRowSendsOnlyThatRowsChanges() throws Exception {
        // The result set must be scroll-insensitive and updatable so that updateRow and absolute
        // can be used on it.
        try (Connection c = connect(); Statement s = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
                ResultSet rs = s.executeQuery("SELECT Name, Balance FROM Customers ORDER BY Id")) {
            assertTrue(rs.next());
            rs.updateString(1, "Alicia");
            rs.updateRow();
            assertTrue(rs.next());
            rs.updateBigDecimal(2, new BigDecimal("7"));
            rs.updateRow();
            // Going back to row 2 checks two things. Its Name is still Bob, so row 1's name change
            // did not carry over into row 2's update. Its Balance reads 7, so the update took
            // effect.
            assertTrue(rs.absolute(2));
            assertEquals("Bob", rs.getString(1));
            assertEquals(0, new BigDecimal("7").compareTo(rs.getBigDecimal(2)));
        }
    }

    @Test
    public void previousLeavesAFetchedBlock() throws Exception {
        try (Connection c = connect()) {
            try (Statement s = c.createStatement()) {
                s.executeUpdate("CREATE TABLE Many (N INTEGER)");
            }
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO Many (N) VALUES (?)")) {
                for (int i = 1; i <= 55; i++) {
                    ps.setInt(1, i);
                    ps.addBatch();
                }
                ps.executeBatch();
            }
            // 50 rows or more stay on the server and come in blocks of 10: 1-10, ..., 51-55.
            try (Statement s = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                    ResultSet rs = s.executeQuery("SELECT N FROM Many ORDER BY N")) {
                // Eleven calls to next land on row 11, in the second block. The previous call then
                // needs row 10 from the first block.
                for (int i = 0; i < 11; i++)
                    assertTrue(rs.next());
                assertTrue(rs.previous());
                assertEquals(10, rs.getInt(1));
                // With 55 rows, -5 counts back from the end: 55 - 5 + 1 = 51, the first row of the
                // last block.
                assertTrue(rs.absolute(-5));
                assertEquals(51, rs.getRow());
                // next moves to 52 and the first previous comes back to 51. The second previous
                // crosses into the block 41-50 and reads 50.
                assertTrue(rs.next());
                assertTrue(rs.previous());
                assertTrue(rs.previous());
                assertEquals(50, rs.getInt(1));
            }
        }
    }

    // Calls and errors

    @Test
    public void callableStatementCallsASavedQuery() throws Exception {
        try (Connection c = connect()) {
            try (Statement s = c.createStatement()) {
                s.executeUpdate("CREATE VIEW ActiveNames AS SELECT Name FROM Customers WHERE Active = true");
            }
            // The JDBC call escape names the view created above. execute returns true because the
            // call yields a result set rather than an update count.
            try (CallableStatement cs = c.prepareCall("{call ActiveNames}")) {
                assertTrue(cs.execute());
                try (ResultSet rs = cs.getResultSet()) {
                    assertTrue(rs.next());
                    assertEquals("Alice", rs.getString(1));
                    assertTrue(rs.next());
                    assertEquals("Carol", rs.getString(1));
                    // Only Alice and Carol come back, so Bob must be inactive in the fixture.
                    assertFalse(rs.next());
                }
            }
        }
    }

    @Test
    public void serverErrorIsAnSQLException() throws Exception {
        try (Connection c = connect(); Statement s = c.createStatement()) {
            try {
                s.executeQuery("SELECT * FROM NoSuchTable");
                fail("no error");
            } catch (SQLException e) {
                // The message is passed as the assertion text, so a failure shows what the server
                // actually said.
                assertTrue(e.getMessage(), e.getMessage().contains("NoSuchTable"));
            }
            // The connection still answers.
            assertEquals(3, count(c, "SELECT COUNT(*) FROM Customers"));
        }
    }

    @Test
    public void urlWithABadPortIsRefused() {
        try {
            // The port part is not a number, so the connection attempt must fail before any data
            // is exchanged.
            DriverManager.getConnection("jdbc:access://127.0.0.1:x/" + db.getAbsolutePath());
            fail("connected");
        } catch (SQLException e) {
            // The test checks the driver's vendor error code, not the message text.
            assertEquals(32771, e.getErrorCode());
        }
    }

    @Test
    public void closedServerIsRefused() throws Exception {
        // This connection is opened while the server is up, so the test can check that an existing
        // connection fails afterwards.
        Connection open = connect();
        service.stopService();
        // Clearing the field stops the @After method from stopping the service again.
        service = null;
        try (Statement s = open.createStatement()) {
            s.executeQuery("SELECT COUNT(*) FROM Customers");
            fail("a closed server answered");
        } catch (SQLException e) {
            // refused
        }
        // close is outside any try, so it must not throw even though the server is gone.
        open.close();
        try {
            // close runs only if connect unexpectedly succeeds, in which case the connection is
            // released before fail reports it.
            connect().close();
            fail("connected to a closed server");
        } catch (SQLException e) {
            // refused
        }
    }
}
