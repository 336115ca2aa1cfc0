/*
 * Each test builds its own shop database with TestDatabases.shop in a new temporary folder, in the
 * .mdb (V2000) or .accdb (V2007) layout, and opens it through connect. Query results are checked
 * through rows, which flattens each row to one string. Changes are checked by reopening the file
 * with Jackcess after the driver's connection is closed, through jackcess or a Database opened in
 * the test. The shared shop data is three customers (Ids 1 to 3) and three orders: apple and pear
 * for customer 1, plum for customer 3.
 */
package com.valsalia.sql.access;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.healthmarketscience.jackcess.ColumnBuilder;
import com.healthmarketscience.jackcess.CursorBuilder;
import com.healthmarketscience.jackcess.DataType;
import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;
import com.healthmarketscience.jackcess.IndexCursor;
import com.healthmarketscience.jackcess.RelationshipBuilder;
import com.healthmarketscience.jackcess.Row;
import com.healthmarketscience.jackcess.Table;
import com.healthmarketscience.jackcess.TableBuilder;
import com.valsalia.sql.HxttDataSource;

/**
 * The driver on Access files that Jackcess wrote, from DriverManager.getConnection("jdbc:access:"
 * + file): metadata, queries, changes (read back with Jackcess), transactions, an updatable result
 * set and a missing table. The evaluation build counts about 10 per SELECT (the limit is 502 per
 * JVM), so the tests keep to a few queries each.
 */
public class AccessDriverTest {

    /**
     * The rule makes a fresh folder for each test and deletes it afterwards, so a file changed by
     * one test never reaches another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * newFolder makes a new subfolder on each call, so two shop files built in one test do not
     * collide.
     */
    private File shop(Database.FileFormat format) throws Exception {
        return TestDatabases.shop(folder.newFolder(), format);
    }

    /**
     * No properties are given, so the connection uses the driver's defaults, which let the change
     * tests write to the file.
     */
    private static Connection connect(File file) throws SQLException {
        return DriverManager.getConnection("jdbc:access:" + file.getPath());
    }

    /** The rows of a query, each as its values joined by "|". */
    private static List<String> rows(Connection c, String sql) throws SQLException {
        List<String> rows = new ArrayList<String>();
        // try-with-resources closes the result set and then the statement, even when an assertion
        // or the query throws.
        try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            // Column numbers in JDBC start at 1, so the loop below runs from 1 to n inclusive.
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= n; i++) {
                    // getObject's toString decides the text: a SQL null prints as "null", a
                    // currency value keeps its four-digit scale as in "10.5000", and a timestamp
                    // prints as "2020-01-02 00:00:00.0".
                    row.append(i > 1 ? "|" : "").append(rs.getObject(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    private static List<String> list(String... rows) {
        // The expected rows are compared with equals, so their order and count must match exactly.
        List<String> list = new ArrayList<String>();
        for (String row : rows) {
            list.add(row);
        }
        return list;
    }

    /** The values of one column of a table, as Jackcess reads them, in table order. */
    private static List<Object> jackcess(File file, String table, String column) throws Exception {
        List<Object> values = new ArrayList<Object>();
        // The database is opened inside try-with-resources, so Jackcess has closed the file before
        // the values are returned and another connection opens it.
        try (Database db = DatabaseBuilder.open(file)) {
            // Iteration follows the table's own order, not a sort, so inserted rows show up at the
            // end and deleted rows leave gaps in the Ids.
            for (Row row : db.getTable(table)) {
                values.add(row.get(column));
            }
        }
        return values;
    }

    private static List<Object> values(Object... values) {
        // Values are compared with equals, so the boxed type counts: a Short 13 does not equal an
        // Integer 13.
        List<Object> list = new ArrayList<Object>();
        for (Object value : values) {
            list.add(value);
        }
        return list;
    }

    /* ==================== metadata ==================== */

    private static void assertShopMetaData(Connection c) throws SQLException {
        // Shared by the .mdb and .accdb tests so both layouts must give the same metadata.
        DatabaseMetaData md = c.getMetaData();
        List<String> tables = new ArrayList<String>();
        // Asking only for "TABLE" keeps system tables out; the result must be exactly Customers
        // then Orders.
        try (ResultSet rs = md.getTables(null, null, "%", new String[] { "TABLE" })) {
            while (rs.next()) {
                tables.add(rs.getString("TABLE_NAME"));
            }
        }
        assertEquals(list("Customers", "Orders"), tables);

        List<String> columns = new ArrayList<String>();
        try (ResultSet rs = md.getColumns(null, null, "Customers", "%")) {
            while (rs.next()) {
                // Each column becomes "name type position"; for example Id is "Id 4 1", since
                // Types.INTEGER is 4.
                columns.add(rs.getString("COLUMN_NAME") + " " + rs.getInt("DATA_TYPE") + " " + rs.getInt("ORDINAL_POSITION"));
            }
        }
        assertEquals(list("Id " + Types.INTEGER + " 1", "Name " + Types.VARCHAR + " 2", "Notes " + Types.LONGVARCHAR + " 3",
                "Balance " + Types.NUMERIC + " 4", "Joined " + Types.TIMESTAMP + " 5", "Active " + Types.BIT + " 6",
                "Rating " + Types.DOUBLE + " 7"), columns);

        // The file has a single relationship, Orders.CustomerId to Customers.Id, so exactly one
        // row comes back, with KEY_SEQ 1 for its one column.
        try (ResultSet rs = md.getImportedKeys(null, null, "Orders")) {
            assertTrue(rs.next());
            assertEquals("Customers", rs.getString("PKTABLE_NAME"));
            assertEquals("Id", rs.getString("PKCOLUMN_NAME"));
            assertEquals("Orders", rs.getString("FKTABLE_NAME"));
            assertEquals("CustomerId", rs.getString("FKCOLUMN_NAME"));
            assertEquals(1, rs.getInt("KEY_SEQ"));
            assertFalse(rs.next());
        }
    }

    @Test
    public void metaDataListsTablesColumnsAndTheRelationship() throws Exception {
        try (Connection c = connect(shop(Database.FileFormat.V2000))) {
            assertShopMetaData(c);
        }
    }

    @Test
    public void metaDataOfAnAccdbFile() throws Exception {
        try (Connection c = connect(shop(Database.FileFormat.V2007))) {
            assertShopMetaData(c);
        }
    }

    /** Column metadata agrees with the values: currency's scale and class, text in characters, Long arithmetic. */
    @Test
    public void metaDataAgreesWithTheValues() throws Exception {
        // All three resources share one connection and close together; the cross join gives a row
        // as long as both tables have rows.
        try (Connection c = connect(shop(Database.FileFormat.V2000));
                ResultSet cols = c.getMetaData().getColumns(null, null, "Customers", "Balance");
                ResultSet rs = c.createStatement().executeQuery("SELECT Name, Balance, Quantity*2 FROM Customers, Orders")) {
            assertTrue(cols.next());
            // DECIMAL_DIGITS 4 is the scale that the currency values show, as in 10.5000.
            assertEquals(4, cols.getInt("DECIMAL_DIGITS"));
            ResultSetMetaData md = rs.getMetaData();
            assertEquals(25, md.getPrecision(1));
            assertTrue(rs.next());
            // Joining both class names checks the currency column and the Quantity*2 result in one
            // assertion; each getObject class must match what the metadata declares.
            assertEquals(rs.getObject(2).getClass().getName() + rs.getObject(3).getClass().getName(),
                    md.getColumnClassName(2) + md.getColumnClassName(3));
        }
    }

    @Test
    public void metaDataListsPrimaryKeysIndexesAndExportedKeys() throws Exception {
        try (Connection c = connect(shop(Database.FileFormat.V2000))) {
            DatabaseMetaData md = c.getMetaData();
            // Orders has a one-column primary key, so a second row would fail the test.
            try (ResultSet rs = md.getPrimaryKeys(null, null, "Orders")) {
                assertTrue(rs.next());
                assertEquals("OrderId", rs.getString("COLUMN_NAME"));
                assertFalse(rs.next());
            }
            List<String> indexes = new ArrayList<String>();
            try (ResultSet rs = md.getIndexInfo(null, null, "Orders", false, false)) {
                while (rs.next()) {
                    indexes.add(rs.getString("INDEX_NAME") + " " + rs.getString("COLUMN_NAME") + " " + rs.getBoolean("NON_UNIQUE"));
                }
            }
            // JDBC orders index info by NON_UNIQUE first, so the unique PrimaryKey (false) comes
            // before the non-unique CustomerIdx (true).
            assertEquals(list("PrimaryKey OrderId false", "CustomerIdx CustomerId true"), indexes);
            try (ResultSet rs = md.getExportedKeys(null, null, "Customers")) {
                assertTrue(rs.next());
                assertEquals("Orders", rs.getString("FKTABLE_NAME"));
                assertEquals("CustomerId", rs.getString("FKCOLUMN_NAME"));
                assertFalse(rs.next());
            }
        }
    }

    /** Imported keys come ordered by the primary-key table, exported keys by the foreign-key table. */
    @Test
    public void metaDataOrdersKeysByTheOtherTable() throws Exception {
        // The extra table and its two relationships are written by Jackcess and closed before the
        // driver opens the file.
        File file = shop(Database.FileFormat.V2000);
        try (Database db = DatabaseBuilder.open(file)) {
            Table invoices = new TableBuilder("Invoices").addColumn(new ColumnBuilder("OrderId", DataType.LONG))
                    .addColumn(new ColumnBuilder("CustomerId", DataType.LONG)).toTable(db);
            // Invoices.OrderId references Orders.OrderId, giving Invoices a second parent table
            // besides Customers.
            new RelationshipBuilder(db.getTable("Orders"), invoices).addColumns("OrderId", "OrderId").toRelationship(db);
            new RelationshipBuilder(db.getTable("Customers"), invoices).addColumns("Id", "CustomerId").toRelationship(db);
        }
        List<String> tables = new ArrayList<String>();
        try (Connection c = connect(file)) {
            DatabaseMetaData md = c.getMetaData();
            try (ResultSet rs = md.getImportedKeys(null, null, "Invoices")) {
                while (rs.next()) {
                    tables.add(rs.getString("PKTABLE_NAME"));
                }
            }
            try (ResultSet rs = md.getExportedKeys(null, null, "Customers")) {
                while (rs.next()) {
                    tables.add(rs.getString("FKTABLE_NAME"));
                }
            }
        }
        // Imported keys of Invoices sort by the parent: Customers, then Orders; exported keys of
        // Customers sort by the child: Invoices, then Orders.
        assertEquals(list("Customers", "Orders", "Invoices", "Orders"), tables);
    }

    /** getFunctionColumns lists the parameter of DATABASE() and USER(), sorted by the function name. */
    @Test
    public void metaDataListsTheFunctionColumns() throws Exception {
        List<String> functions = new ArrayList<String>();
        // "%" for both patterns asks for every function and every column.
        try (Connection c = connect(shop(Database.FileFormat.V2000));
                ResultSet rs = c.getMetaData().getFunctionColumns(null, null, "%", "%")) {
            while (rs.next()) {
                functions.add(rs.getString("FUNCTION_NAME"));
            }
        }
        // Sorted by function name, DATABASE comes before USER.
        assertEquals(list("DATABASE", "USER"), functions);
    }

    /* ==================== queries ==================== */

    @Test
    public void selectGivesTheRowsJackcessWrote() throws Exception {
        try (Connection c = connect(shop(Database.FileFormat.V2000))) {
            // Bob's empty Notes and Rating read as SQL null and print "null"; his Balance is a
            // stored zero, so it prints "0.0000".
            assertEquals(list("1|Alice|first customer|10.5000|2020-01-02 00:00:00.0|true|4.5",
                    "2|Bob|null|0.0000|2021-03-04 00:00:00.0|false|null",
                    "3|Carol|long note|99.9900|2022-05-06 00:00:00.0|true|3.0"), rows(c, "SELECT * FROM Customers"));
        }
    }

    @Test
    public void selectWithWhereAndOrderBy() throws Exception {
        try (Connection c = connect(shop(Database.FileFormat.V2000))) {
            // Bob's 0.0000 fails Balance > 5, and DESC puts Carol before Alice.
            assertEquals(list("Carol|99.9900", "Alice|10.5000"),
                    rows(c, "SELECT Name, Balance FROM Customers WHERE Balance > 5 ORDER BY Name DESC"));
        }
    }

    @Test
    public void selectWithGroupBy() throws Exception {
        try (Connection c = connect(shop(Database.FileFormat.V2000))) {
            // Customer 1 has two orders and customer 3 one; customer 2 has none, so no group is
            // formed for him.
            assertEquals(list("1|2", "3|1"), rows(c, "SELECT CustomerId, COUNT(*) FROM Orders GROUP BY CustomerId ORDER BY CustomerId"));
        }
    }

    @Test
    public void selectWithJoins() throws Exception {
        try (Connection c = connect(shop(Database.FileFormat.V2000))) {
            // The inner join drops Bob, and ORDER BY o.OrderId gives apple, pear, plum.
            assertEquals(list("Alice|apple", "Alice|pear", "Carol|plum"), rows(c,
                    "SELECT c.Name, o.Item FROM Customers c INNER JOIN Orders o ON c.Id = o.CustomerId ORDER BY o.OrderId"));
            // The left join keeps Bob with a null Item; ordering by Name then Item puts apple
            // before pear for Alice.
            assertEquals(list("Alice|apple", "Alice|pear", "Bob|null", "Carol|plum"), rows(c,
                    "SELECT Customers.Name, Orders.Item FROM Customers LEFT JOIN Orders ON Customers.Id = Orders.CustomerId"
                            + " ORDER BY Customers.Name, Orders.Item"));
        }
    }

    @Test
    public void selectWithLike() throws Exception {
        try (Connection c = connect(shop(Database.FileFormat.V2000))) {
            // Both Bob and Carol contain a lowercase o; Alice does not.
            assertEquals(list("Bob", "Carol"), rows(c, "SELECT Name FROM Customers WHERE Name LIKE '%o%' ORDER BY Name"));
        }
    }

    @Test
    public void selectOnAnAccdbFile() throws Exception {
        try (Connection c = connect(shop(Database.FileFormat.V2007))) {
            // 'p%' keeps pear and plum and drops apple, and the join pairs them with Alice and
            // Carol.
            assertEquals(list("Alice|pear", "Carol|plum"), rows(c,
                    "SELECT Name, Item FROM Customers, Orders WHERE Customers.Id = Orders.CustomerId AND Item LIKE 'p%' ORDER BY Item"));
        }
    }

    @Test
    public void aMissingTableGivesAnSQLException() throws Exception {
        // The catch sits outside the try, so the resources are closed before the message is
        // checked.
        try (Connection c = connect(shop(Database.FileFormat.V2000)); Statement s = c.createStatement()) {
            s.executeQuery("SELECT * FROM Missing");
            fail("no exception");
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Missing"));
        }
    }

    /* ==================== changes ==================== */

    @Test
    public void insertUpdateAndDeleteChangeTheFile() throws Exception {
        File file = shop(Database.FileFormat.V2000);
        try (Connection c = connect(file); Statement s = c.createStatement()) {
            // Dave gets Id 4 from the autonumber, which findRowByPrimaryKey below depends on.
            assertEquals(1, s.executeUpdate("INSERT INTO Customers (Name, Balance, Active) VALUES ('Dave', 5.25, true)"));
            assertEquals(1, s.executeUpdate("UPDATE Customers SET Rating = 1.5, Notes = 'new' WHERE Name = 'Bob'"));
            // Deleting pear leaves apple and plum in table order.
            assertEquals(1, s.executeUpdate("DELETE FROM Orders WHERE Item = 'pear'"));
        }
        try (Database db = DatabaseBuilder.open(file)) {
            Row dave = CursorBuilder.findRowByPrimaryKey(db.getTable("Customers"), 4);
            assertEquals("Dave", dave.get("Name"));
            // compareTo ignores scale, so 5.25 matches the stored 5.2500, which equals would
            // reject.
            assertEquals(0, new BigDecimal("5.25").compareTo((BigDecimal) dave.get("Balance")));
            assertEquals(Boolean.TRUE, dave.get("Active"));
            Row bob = CursorBuilder.findRowByPrimaryKey(db.getTable("Customers"), 2);
            // A delta of 0 demands the exact double 1.5.
            assertEquals(1.5, (Double) bob.get("Rating"), 0);
            assertEquals("new", bob.get("Notes"));
            List<Object> items = new ArrayList<Object>();
            for (Row row : db.getTable("Orders")) {
                items.add(row.get("Item"));
            }
            assertEquals(values("apple", "plum"), items);
        }
    }

    @Test
    public void aCurrencyValueIsStoredRoundedNotTruncated() throws Exception {
        File file = shop(Database.FileFormat.V2000);
        try (Connection c = connect(file); Statement s = c.createStatement()) {
            // A second connection is opened after this one closes, so the prepared update starts
            // from the stored 19.9900.
            assertEquals(1, s.executeUpdate("UPDATE Customers SET Balance = 19.99 WHERE Name = 'Bob'"));
        }
        // A whole number given with a scale keeps its value: 123 at scale 2 is 123.00, not 1.23.
        try (Connection c = connect(file); PreparedStatement p = c.prepareStatement("UPDATE Customers SET Balance = ? WHERE Name = 'Carol'")) {
            // The scale argument keeps 123 at 123.00, which is stored as currency 123.0000.
            p.setObject(1, BigInteger.valueOf(123), Types.DECIMAL, 2);
            assertEquals(1, p.executeUpdate());
        }
        // subList(1, 3) takes the second and third rows in table order, Bob and Carol.
        assertEquals(values(new BigDecimal("19.9900"), new BigDecimal("123.0000")), jackcess(file, "Customers", "Balance").subList(1, 3));
    }

    @Test
    public void preparedStatementsAndBatchesChangeTheFile() throws Exception {
        File file = shop(Database.FileFormat.V2000);
        try (Connection c = connect(file)) {
            try (PreparedStatement p = c.prepareStatement("INSERT INTO Customers (Name, Rating) VALUES (?, ?)")) {
                p.setString(1, "Erin");
                p.setDouble(2, 2.5);
                // The first row runs at once; the next two go into a batch, and each batch entry
                // reports one row.
                assertEquals(1, p.executeUpdate());
                p.setString(1, "Fay");
                // setNull for Fay is why her Rating reads back null below.
                p.setNull(2, Types.DOUBLE);
                p.addBatch();
                p.setString(1, "Gus");
                p.setDouble(2, 1.0);
                p.addBatch();
                assertArrayEquals(new int[] { 1, 1 }, p.executeBatch());
            }
            try (PreparedStatement p = c.prepareStatement("UPDATE Customers SET Notes = ? WHERE Id = ?")) {
                p.setString(1, "note");
                p.setInt(2, 2);
                assertEquals(1, p.executeUpdate());
            }
            try (Statement s = c.createStatement()) {
                // Customer 1 has two orders, so this entry counts 2; the Gus delete counts 1.
                s.addBatch("UPDATE Orders SET Quantity = Quantity + 10 WHERE CustomerId = 1");
                s.addBatch("DELETE FROM Customers WHERE Name = 'Gus'");
                assertArrayEquals(new int[] { 2, 1 }, s.executeBatch());
            }
        }
        assertEquals(values("Alice", "Bob", "Carol", "Erin", "Fay"), jackcess(file, "Customers", "Name"));
        // Gus was deleted, so only Erin's 2.5 and Fay's null follow the original three ratings.
        assertEquals(values(4.5, null, 3.0, 2.5, null), jackcess(file, "Customers", "Rating"));
        assertEquals(values("first customer", "note", "long note", null, null), jackcess(file, "Customers", "Notes"));
        // Jackcess returns this column as Short, so the expected values are cast; adding 10 gives
        // 13 and 11 for customer 1's orders and leaves 7.
        assertEquals(values((short) 13, (short) 11, (short) 7), jackcess(file, "Orders", "Quantity"));
    }

    /** After clearBatch the next batch starts again at row 0, so the values set then are the ones run. */
    @Test
    public void aClearedBatchRunsTheValuesSetAfterIt() throws Exception {
        File file = shop(Database.FileFormat.V2000);
        try (Connection c = connect(file); PreparedStatement p = c.prepareStatement("INSERT INTO Customers (Name) VALUES (?)")) {
            p.setString(1, "Erin");
            p.addBatch();
            p.setString(1, "Fay");
            p.addBatch();
            // Erin and Fay are dropped here, so the batch holds only Gus.
            p.clearBatch();
            p.setString(1, "Gus");
            p.addBatch();
            assertArrayEquals(new int[] { 1 }, p.executeBatch());
        }
        assertEquals(values("Alice", "Bob", "Carol", "Gus"), jackcess(file, "Customers", "Name"));
    }

    /** A stream that gives its bytes a few at a time is read to the length given. */
    @Test
    public void aStreamParameterIsReadToItsLength() throws Exception {
        File file = shop(Database.FileFormat.V2000);
        try (Connection c = connect(file); PreparedStatement p = c.prepareStatement("UPDATE Customers SET Notes = ? WHERE Id = 2")) {
            // The override caps each read at 4 bytes, so the 12 bytes of "chunked note" arrive
            // over three reads and the driver must keep reading.
            p.setAsciiStream(1, new java.io.ByteArrayInputStream("chunked note".getBytes("US-ASCII")) {
                @Override
                public synchronized int read(byte[] b, int off, int len) {
                    return super.read(b, off, Math.min(len, 4));
                }
            }, 12);
            assertEquals(1, p.executeUpdate());
        }
        // Index 1 in table order is Bob, the row with Id 2.
        assertEquals("chunked note", jackcess(file, "Customers", "Notes").get(1));
    }

    @Test
    public void changesOnAnAccdbFileKeepItsIndexes() throws Exception {
        File file = shop(Database.FileFormat.V2007);
        try (Connection c = connect(file); Statement s = c.createStatement()) {
            // The new order gets OrderId 4, which the primary-key lookup below checks.
            assertEquals(1, s.executeUpdate("INSERT INTO Orders (CustomerId, Item, Quantity) VALUES (2, 'fig', 4)"));
            // Moving plum to customer 2 means its CustomerIdx entry must move too; the index
            // cursor for key 2 must then find both fig and plum.
            assertEquals(1, s.executeUpdate("UPDATE Orders SET CustomerId = 2 WHERE Item = 'plum'"));
        }
        try (Database db = DatabaseBuilder.open(file)) {
            Table orders = db.getTable("Orders");
            IndexCursor byCustomer = CursorBuilder.createCursor(orders.getIndex("CustomerIdx"));
            List<Object> items = new ArrayList<Object>();
            for (Row row : byCustomer.newEntryIterable(2)) {
                items.add(row.get("Item"));
            }
            assertEquals(2, items.size());
            assertTrue(items.contains("fig") && items.contains("plum"));
            assertEquals("fig", CursorBuilder.findRowByPrimaryKey(orders, 4).get("Item"));
        }
    }

    @Test
    public void anOrderOfAMissingCustomerIsRefused() throws Exception {
        File file = shop(Database.FileFormat.V2000);
        try (Connection c = connect(file); Statement s = c.createStatement()) {
            // No customer has Id 99, so the relationship must refuse the row and leave Orders
            // unchanged.
            s.executeUpdate("INSERT INTO Orders (CustomerId, Item, Quantity) VALUES (99, 'bad', 1)");
            fail("no exception");
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("foreign key"));
        }
        assertEquals(values("apple", "pear", "plum"), jackcess(file, "Orders", "Item"));
    }

    /** readOnlyMode, as a property or set on HxttDataSource, opens a read-only connection. */
    @Test
    public void readOnlyModeRefusesChanges() throws Exception {
        File file = shop(Database.FileFormat.V2000);
        Properties readOnly = new Properties();
        readOnly.setProperty("readOnlyMode", "true");
        HxttDataSource ds = new HxttDataSource();
        ds.setUrl("jdbc:access:" + file);
        ds.setReadOnlyMode(true);
        // One connection comes from a property on DriverManager and one from the data source
        // setter; each is closed in finally because neither is in a try-with-resources.
        for (Connection c : new Connection[] { DriverManager.getConnection("jdbc:access:" + file, readOnly), ds.getConnection() }) {
            try (Statement s = c.createStatement()) {
                assertTrue(c.isReadOnly());
                s.executeUpdate("INSERT INTO Customers (Name) VALUES ('Dave')");
                fail("no exception");
            } catch (SQLException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("read-only mode"));
            } finally {
                c.close();
            }
        }
        assertEquals(values("Alice", "Bob", "Carol"), jackcess(file, "Customers", "Name"));
    }

    /* ==================== transactions ==================== */

    @Test
    public void rollbackDropsAndCommitKeepsTheChanges() throws Exception {
        File file = shop(Database.FileFormat.V2000);
        try (Connection c = connect(file)) {
            // With auto-commit off the statements below stay in one transaction until commit or
            // rollback.
            c.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
            c.setAutoCommit(false);
            try (Statement s = c.createStatement()) {
                s.executeUpdate("INSERT INTO Customers (Name) VALUES ('Erin')");
                s.executeUpdate("UPDATE Customers SET Name = 'Bobby' WHERE Id = 2");
                s.executeUpdate("DELETE FROM Orders WHERE OrderId = 2");
                // the transaction sees its own changes
                assertEquals(list("1", "3"), rows(c, "SELECT OrderId FROM Orders"));
                // While the connection is still open, Jackcess reading the file must see none of
                // the three rolled-back changes.
                c.rollback();
                assertEquals(values("Alice", "Bob", "Carol"), jackcess(file, "Customers", "Name"));
                assertEquals(values(1, 2, 3), jackcess(file, "Orders", "OrderId"));

                // Only the update and delete are repeated, so Erin never reaches the file.
                s.executeUpdate("UPDATE Customers SET Name = 'Bobby' WHERE Id = 2");
                s.executeUpdate("DELETE FROM Orders WHERE OrderId = 2");
                c.commit();
            }
        }
        assertEquals(values("Alice", "Bobby", "Carol"), jackcess(file, "Customers", "Name"));
        assertEquals(values(1, 3), jackcess(file, "Orders", "OrderId"));
    }

    @Test
    public void rollbackToASavepointKeepsWhatCameBefore() throws Exception {
        File file = shop(Database.FileFormat.V2000);
        try (Connection c = connect(file)) {
            c.setAutoCommit(false);
            try (Statement s = c.createStatement()) {
                s.executeUpdate("INSERT INTO Customers (Name) VALUES ('Fay')");
                // The savepoint falls after Fay, so rolling back to it drops Gus and the rename of
                // Alice while the commit keeps Fay.
                Savepoint savepoint = c.setSavepoint("before Gus");
                s.executeUpdate("INSERT INTO Customers (Name) VALUES ('Gus')");
                s.executeUpdate("UPDATE Customers SET Name = 'Al' WHERE Id = 1");
                c.rollback(savepoint);
                c.commit();
            }
        }
        assertEquals(values("Alice", "Bob", "Carol", "Fay"), jackcess(file, "Customers", "Name"));
    }

    /* ==================== updatable result set ==================== */

    @Test
    public void anUpdatableResultSetUpdatesInsertsAndDeletesRows() throws Exception {
        File file = shop(Database.FileFormat.V2000);
        // A scrollable, updatable result set is needed for absolute and the update, insert and
        // delete calls; ORDER BY Id makes row 3 Carol.
        try (Connection c = connect(file);
                Statement s = c.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
                ResultSet rs = s.executeQuery("SELECT Id, Name, Balance FROM Customers ORDER BY Id")) {
            assertTrue(rs.absolute(3));
            rs.updateString("Name", "Caroline");
            rs.updateBigDecimal("Balance", new BigDecimal("1.25"));
            rs.updateRow();
            // After updateRow the current row already shows the new Name.
            assertEquals("Caroline", rs.getString("Name"));

            // The insert row is separate from the cursor; moveToCurrentRow returns to Carol before
            // absolute moves again.
            rs.moveToInsertRow();
            rs.updateString("Name", "Zed");
            rs.insertRow();
            rs.moveToCurrentRow();

            // Bob has no orders, so his row may go
            assertTrue(rs.absolute(2));
            // The delete must go through to the file, with Bob's Id gone from the table.
            rs.deleteRow();
        }
        // Zed took Id 4, and Bob's Id 2 is gone, leaving Ids 1, 3 and 4 in table order.
        assertEquals(values("Alice", "Caroline", "Zed"), jackcess(file, "Customers", "Name"));
        assertEquals(values(1, 3, 4), jackcess(file, "Customers", "Id"));
        try (Database db = DatabaseBuilder.open(file)) {
            Row carol = CursorBuilder.findRowByPrimaryKey(db.getTable("Customers"), 3);
            assertEquals(0, new BigDecimal("1.25").compareTo((BigDecimal) carol.get("Balance")));
            // findRowByPrimaryKey gives null when no row has the key, which confirms the delete.
            assertNull(CursorBuilder.findRowByPrimaryKey(db.getTable("Customers"), 2));
        }
    }
}
