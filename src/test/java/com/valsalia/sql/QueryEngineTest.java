package com.valsalia.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.healthmarketscience.jackcess.ColumnBuilder;
import com.healthmarketscience.jackcess.DataType;
import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;
import com.healthmarketscience.jackcess.Table;
import com.healthmarketscience.jackcess.TableBuilder;
import com.valsalia.sql.access.TestDatabases;

/**
 * The query engine as BaseConnection runs it (plans of ResourceUtil over the cursors of the
 * Access tables), on the shop database of TestDatabases with a few rows more: WHERE over a table
 * cursor, joins, grouping with aggregates, ordering with NULLs, DISTINCT and TOP, UNION, FROM
 * subqueries, names that are no column and correlated subqueries. AccessDriverTest has the plain
 * cases of WHERE, ORDER BY, GROUP BY, joins and LIKE; these tests take other paths. The
 * evaluation build counts 10 per SELECT (the limit is 502 per JVM), so this class runs in a JVM of
 * its own (pom.xml) and keeps to about 25 SELECTs.
 */
public class QueryEngineTest {

    /**
     * Each test gets a fresh folder and so a fresh copy of the database; an INSERT in one test
     * does not reach another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The shop database with Dave (no orders, no rating, not active) and an order of Bob (fig, 1).
     * Customers: 1 Alice 10.50 active 4.5, 2 Bob 0.00 - null, 3 Carol 99.99 active 3.0, 4 Dave
     * 10.50 - null. Orders: 1 Alice apple 3, 2 Alice pear 1, 3 Carol plum 7, 4 Bob fig 1.
     */
    private Connection shop() throws Exception {
        File file = TestDatabases.shop(folder.newFolder(), Database.FileFormat.V2000);
        try (Database db = DatabaseBuilder.open(file)) {
            // Values go in column order. Id is left null for the autonumber, which the tests
            // expect to make Dave 4.
            db.getTable("Customers").addRow(null, "Dave", null, new BigDecimal("10.50"), null, false, null);
            // Customer 2 is Bob.
            db.getTable("Orders").addRow(null, 2, "fig", 1);
        }
        // The Jackcess database is closed before the driver opens the file.
        return DriverManager.getConnection("jdbc:access:" + file.getPath());
    }

    /** The rows of a query, each as its values joined by "|". */
    private static List<String> rows(Connection c, String sql) throws SQLException {
        try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            return rows(rs);
        }
    }

    private static List<String> rows(ResultSet rs) throws SQLException {
        List<String> rows = new ArrayList<String>();
        int n = rs.getMetaData().getColumnCount();
        while (rs.next()) {
            StringBuilder row = new StringBuilder();
            for (int i = 1; i <= n; i++) {
                // getObject is appended as is, so NULL reads "null" and MONEY values show their
                // scale, as in "10.5000".
                row.append(i > 1 ? "|" : "").append(rs.getObject(i));
            }
            rows.add(row.toString());
        }
        return rows;
    }

    private static List<String> list(String... rows) {
        return Arrays.asList(rows);
    }

    private static void assertDecimal(String expected, Object actual) {
        assertTrue(actual + " is not a BigDecimal", actual instanceof BigDecimal);
        // compareTo ignores scale, so "2.25" also matches 2.2500.
        assertEquals(actual.toString(), 0, new BigDecimal(expected).compareTo((BigDecimal) actual));
    }

    /* ==================== WHERE over a table cursor ==================== */

    @Test
    public void whereCombinesNullTestsRangesListsAndBooleans() throws Exception {
        try (Connection c = shop()) {
            // Alice (4.5), Bob (no rating) and Dave (no rating) pass the first test, Dave fails
            // NOT IN, Carol fails the rating and the range
            assertEquals(list("Alice", "Bob"), rows(c, "SELECT Name FROM Customers WHERE (Rating IS NULL OR Rating >= 4)"
                    + " AND Balance BETWEEN 0 AND 50 AND Name NOT IN ('Dave', 'Zed') AND (Active OR Notes IS NULL) ORDER BY Id"));
        }
    }

    @Test
    public void aPreparedWhereIsBoundAgainForEachExecution() throws Exception {
        try (Connection c = shop();
                PreparedStatement p = c.prepareStatement("SELECT Item FROM Orders WHERE CustomerId = ? AND Quantity >= ? ORDER BY Item")) {
            p.setInt(1, 1);
            p.setInt(2, 1);
            try (ResultSet rs = p.executeQuery()) {
                assertEquals(list("apple", "pear"), rows(rs));
            }
            // The first parameter keeps its bound 1, so only pear (quantity 1) drops out.
            p.setInt(2, 2);
            try (ResultSet rs = p.executeQuery()) {
                assertEquals(list("apple"), rows(rs));
            }
            // Customer 4 is Dave, who has no orders, so even quantity 0 finds nothing.
            p.setInt(1, 4);
            p.setInt(2, 0);
            try (ResultSet rs = p.executeQuery()) {
                assertEquals(list(), rows(rs));
            }
        }
    }

    /* ==================== joins ==================== */

    @Test
    public void anOuterJoinKeepsItsOnConditionApartFromWhere() throws Exception {
        try (Connection c = shop()) {
            // the ON condition drops pear and fig but keeps Alice and Bob; a WHERE would drop Bob
            assertEquals(list("Alice|apple", "Bob|null", "Carol|plum", "Dave|null"), rows(c,
                    "SELECT c.Name, o.Item FROM Orders o RIGHT JOIN Customers c ON c.Id = o.CustomerId AND o.Quantity > 2 ORDER BY c.Name"));
            // the customers without an order: WHERE tests the rows the outer join filled with nulls
            assertEquals(list("Dave"), rows(c,
                    "SELECT c.Name FROM Customers c LEFT JOIN Orders o ON c.Id = o.CustomerId WHERE o.Item IS NULL"));
        }
    }

    @Test
    public void aSelfJoinAndANestedJoinOfThreeTables() throws Exception {
        // This database has neither Dave nor the fig order, and only here does it get a Prices
        // table.
        File file = TestDatabases.shop(folder.newFolder(), Database.FileFormat.V2000);
        try (Database db = DatabaseBuilder.open(file)) {
            Table prices = new TableBuilder("Prices")
                    .addColumn(new ColumnBuilder("Item", DataType.TEXT).setLength(30))
                    .addColumn(new ColumnBuilder("Price", DataType.MONEY))
                    .toTable(db);
            prices.addRow("apple", new BigDecimal("0.50"));
            prices.addRow("pear", new BigDecimal("0.75"));
            prices.addRow("plum", new BigDecimal("1.20"));
        }
        try (Connection c = DriverManager.getConnection("jdbc:access:" + file.getPath())) {
            // pairs of orders of one customer, each pair once
            assertEquals(list("apple|pear"), rows(c,
                    "SELECT a.Item, b.Item FROM Orders a INNER JOIN Orders b ON a.CustomerId = b.CustomerId AND a.OrderId < b.OrderId"));
            try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT c.Name, SUM(o.Quantity * p.Price)"
                    + " FROM (Customers c INNER JOIN Orders o ON c.Id = o.CustomerId) INNER JOIN Prices p ON p.Item = o.Item"
                    + " GROUP BY c.Name ORDER BY c.Name")) {
                assertTrue(rs.next());
                assertEquals("Alice", rs.getString(1));
                // Alice pays 3 * 0.50 + 1 * 0.75 = 2.25, and Carol pays 7 * 1.20 = 8.40.
                assertDecimal("2.25", rs.getObject(2));
                assertTrue(rs.next());
                assertEquals("Carol", rs.getString(1));
                assertDecimal("8.40", rs.getObject(2));
                // No one else appears; on the shop data only Alice and Carol have orders.
                assertTrue(!rs.next());
            }
        }
    }

    /* ==================== grouping with aggregates ==================== */

    @Test
    public void groupsOfAJoinWithHavingAndEveryAggregate() throws Exception {
        try (Connection c = shop(); Statement s = c.createStatement();
                ResultSet rs = s.executeQuery("SELECT c.Name, COUNT(*) AS n, SUM(o.Quantity) AS total, AVG(o.Quantity) AS mean,"
                        + " MIN(o.Item) AS first, MAX(o.Quantity) AS most FROM Customers c INNER JOIN Orders o ON c.Id = o.CustomerId"
                        + " GROUP BY c.Name HAVING SUM(o.Quantity) > 1 ORDER BY c.Name")) {
            // Bob's group (one fig) fails HAVING
            ResultSetMetaData md = rs.getMetaData();
            // COUNT is INTEGER and a SUM of Quantity is BIGINT (Long), while MIN of text stays
            // VARCHAR and MAX keeps Quantity's SMALLINT.
            assertEquals(Types.INTEGER, md.getColumnType(2));
            assertEquals(Types.BIGINT, md.getColumnType(3));
            assertEquals(Types.VARCHAR, md.getColumnType(5));
            assertEquals(Types.SMALLINT, md.getColumnType(6));
            assertEquals("java.lang.Long", md.getColumnClassName(3));
            assertEquals("n", md.getColumnLabel(2));
            assertTrue(rs.next());
            assertEquals("Alice", rs.getString(1));
            assertEquals(2, rs.getInt(2));
            assertEquals(4L, rs.getObject(3));
            // (3 + 1) / 2.
            assertEquals(2.0, rs.getDouble(4), 0);
            assertEquals("apple", rs.getString(5));
            assertEquals(3, rs.getInt(6));
            assertTrue(rs.next());
            assertEquals("Carol", rs.getString(1));
            assertEquals(1, rs.getInt(2));
            // a sum of one value is a BIGINT as well
            assertEquals(7L, rs.getObject(3));
            assertEquals(7.0, rs.getDouble(4), 0);
            assertEquals("plum", rs.getString(5));
            assertEquals(7, rs.getInt(6));
            assertTrue(!rs.next());
        }
    }

    @Test
    public void aggregatesSkipNulls() throws Exception {
        try (Connection c = shop(); Statement s = c.createStatement()) {
            // ratings 4.5, null, 3.0, null
            try (ResultSet rs = s.executeQuery("SELECT COUNT(*), COUNT(Rating), SUM(Rating), AVG(Rating), MIN(Rating), MAX(Rating),"
                    + " MIN(Notes), SUM(DISTINCT Rating), AVG(DISTINCT Balance), COUNT(DISTINCT Balance) FROM Customers")) {
                assertTrue(rs.next());
                // COUNT(*) counts the rows without a rating, while COUNT(Rating) does not.
                assertEquals(4, rs.getInt(1));
                assertEquals(2, rs.getInt(2));
                assertEquals(7.5, rs.getDouble(3), 0);
                // 7.5 / 2: the nulls are not in the divisor.
                assertEquals(3.75, rs.getDouble(4), 0);
                assertEquals(3.0, rs.getDouble(5), 0);
                assertEquals(4.5, rs.getDouble(6), 0);
                assertEquals("first customer", rs.getString(7));
                assertEquals(7.5, rs.getDouble(8), 0);
                // (10.50 + 0.00 + 99.99) / 3
                assertEquals(36.83, rs.getDouble(9), 1e-9);
                // 10.50 appears twice but counts once.
                assertEquals(3, rs.getInt(10));
            }
            // a group whose first row has no rating: Bob (null) before Frank (2.0)
            s.executeUpdate("INSERT INTO Customers (Name, Active, Rating) VALUES ('Frank', false, 2.0)");
            // false holds Bob and Dave (null) and Frank (2.0): one rating, three rows. true holds
            // Alice and Carol.
            assertEquals(list("false|1|2.0|2.0|2.0|3", "true|2|7.5|4.5|3.0|2"), rows(c,
                    "SELECT Active, COUNT(Rating), SUM(Rating), MAX(Rating), MIN(Rating), COUNT(*) FROM Customers GROUP BY Active ORDER BY Active"));
        }
    }

    @Test
    public void aggregatesOfNoRows() throws Exception {
        try (Connection c = shop()) {
            // without GROUP BY there is one row, with GROUP BY none
            assertEquals(list("0|0|null|null|null"), rows(c,
                    "SELECT COUNT(*), COUNT(Item), SUM(Quantity), AVG(Quantity), MAX(Item) FROM Orders WHERE Quantity > 100"));
            // Only with GROUP BY does an empty input give no row at all.
            assertEquals(list(), rows(c, "SELECT CustomerId, COUNT(*) FROM Orders WHERE Quantity > 100 GROUP BY CustomerId"));
        }
    }

    @Test
    public void countDistinctOfNoRowsIsZero() throws Exception {
        try (Connection c = shop()) {
            // COUNT(DISTINCT) of no rows is 0, not null.
            assertEquals(list("0|0"), rows(c, "SELECT COUNT(Item), COUNT(DISTINCT Item) FROM Orders WHERE Quantity > 100"));
        }
    }

    /* ==================== ordering with NULLs ==================== */

    @Test
    public void nullsComeFirstAscendingAndLastDescending() throws Exception {
        try (Connection c = shop()) {
            // Bob and Dave have no rating; the second key orders them
            assertEquals(list("Bob", "Dave", "Carol", "Alice"), rows(c, "SELECT Name FROM Customers ORDER BY Rating, Name"));
            assertEquals(list("Alice", "Carol", "Dave", "Bob"), rows(c, "SELECT Name FROM Customers ORDER BY Rating DESC, Name DESC"));
            // by column number, on a memo column
            assertEquals(list("Carol|long note", "Alice|first customer", "Bob|null", "Dave|null"),
                    rows(c, "SELECT Name, Notes FROM Customers ORDER BY 2 DESC, 1"));
        }
    }

    /* ==================== DISTINCT and TOP ==================== */

    @Test
    public void distinctKeepsOneNullAndTopCutsAfterOrdering() throws Exception {
        try (Connection c = shop()) {
            // The two null ratings become one row, which comes last when descending.
            assertEquals(list("4.5", "3.0", "null"), rows(c, "SELECT DISTINCT Rating FROM Customers ORDER BY Rating DESC"));
            // two columns: Alice and Dave have the same balance but differ in Active
            assertEquals(list("0.0000|false", "10.5000|false", "10.5000|true", "99.9900|true"),
                    rows(c, "SELECT DISTINCT Balance, Active FROM Customers ORDER BY Balance, Active"));
            // apple (3) beats the two orders of quantity 1.
            assertEquals(list("plum|7", "apple|3"), rows(c, "SELECT TOP 2 Item, Quantity FROM Orders ORDER BY Quantity DESC, Item"));
            // the customers 1, 1, 3, 2 are distinct before TOP takes the first
            assertEquals(list("3"), rows(c, "SELECT DISTINCT TOP 1 CustomerId FROM Orders ORDER BY CustomerId DESC"));
            // 50 percent of the four customers is two rows.
            assertEquals(list("Dave", "Carol"), rows(c, "SELECT TOP 50 PERCENT Name FROM Customers ORDER BY Name DESC"));
        }
    }

    @Test
    public void maxRowsCutsBelowTop() throws Exception {
        try (Connection c = shop(); Statement s = c.createStatement()) {
            s.setMaxRows(1);
            // setMaxRows(1) cuts below TOP 3, so only the first name of the ordering comes back.
            try (ResultSet rs = s.executeQuery("SELECT TOP 3 Name FROM Customers ORDER BY Name")) {
                assertEquals(list("Alice"), rows(rs));
            }
        }
    }

    /* ==================== UNION ==================== */

    @Test
    public void unionDropsDuplicatesAcrossBranchesAndOrdersTheWhole() throws Exception {
        try (Connection c = shop(); Statement s = c.createStatement();
                ResultSet rs = s.executeQuery("SELECT Name AS Word FROM Customers WHERE Id <= 3 UNION SELECT Name FROM Customers WHERE Active"
                        + " UNION SELECT Item FROM Orders WHERE Quantity > 2 ORDER BY 1 DESC")) {
            // the label comes from the first branch; Alice and Carol are in both customer branches
            assertEquals("Word", rs.getMetaData().getColumnLabel(1));
            // Dave falls out of both customer branches, and pear and fig fall out of the orders.
            // Descending puts the lowercase items above the capitalised names.
            assertEquals(list("plum", "apple", "Carol", "Bob", "Alice"), rows(rs));
        }
    }

    @Test
    public void unionAllKeepsEveryRow() throws Exception {
        try (Connection c = shop()) {
            // The customer ids of the orders are 1, 1, 3, 2; the active ids add 1 and 3.
            assertEquals(list("1", "1", "1", "2", "3", "3"), rows(c,
                    "SELECT CustomerId FROM Orders UNION ALL SELECT Id FROM Customers WHERE Active ORDER BY 1"));
        }
    }

    /* ==================== FROM subqueries and unknown names ==================== */

    @Test
    public void aFromSubqueryIsNamedByItsAlias() throws Exception {
        // The sums are Alice 4, Bob 1 and Carol 7.
        String sums = "(SELECT CustomerId, SUM(Quantity) AS q FROM Orders GROUP BY CustomerId) t";
        try (Connection c = shop()) {
            assertEquals(list("7"), rows(c, "SELECT t.q FROM " + sums + " WHERE t.q > 4"));
            // Dave has no sum, so the inner join drops him.
            assertEquals(list("Alice|4", "Bob|1", "Carol|7"),
                    rows(c, "SELECT c.Name, t.q FROM Customers c JOIN " + sums + " ON c.Id = t.CustomerId ORDER BY c.Name"));
        }
    }

    @Test
    public void aNameThatIsNoColumnIsNotFound() throws Exception {
        // Preparing with an unknown column succeeds; the error is expected from executeQuery.
        try (Connection c = shop(); PreparedStatement p = c.prepareStatement("SELECT Name FROM Customers WHERE Id = ? AND Nope = 1")) {
            p.setInt(1, 1);
            for (String sql : new String[] {"SELECT Nope FROM Customers", "SELECT Name FROM Customers WHERE Nope = 1",
                    "SELECT LEN(Name) FROM Customers", null}) {
                try {
                    if (sql == null) {
                        p.executeQuery();
                    } else {
                        rows(c, sql);
                    }
                    // fail throws an AssertionError, which the SQLException catch does not take.
                    fail(sql);
                } catch (SQLException e) {
                    assertTrue(e.getMessage(), e.getMessage().startsWith("Column not found: "));
                }
            }
        }
    }

    /* ==================== correlated subqueries ==================== */

    @Test
    public void existsAndNotExistsAreTestedForEachOuterRow() throws Exception {
        try (Connection c = shop()) {
            // Alice has apple (3) and Carol has plum (7). Bob's only order has quantity 1.
            assertEquals(list("Alice", "Carol"), rows(c, "SELECT Name FROM Customers c"
                    + " WHERE EXISTS (SELECT * FROM Orders o WHERE o.CustomerId = c.Id AND o.Quantity > 2) ORDER BY Name"));
            assertEquals(list("Dave"), rows(c, "SELECT Name FROM Customers c"
                    + " WHERE NOT EXISTS (SELECT * FROM Orders o WHERE o.CustomerId = c.Id) ORDER BY Name"));
        }
    }

    @Test
    public void aCorrelatedScalarSubqueryInTheSelectList() throws Exception {
        try (Connection c = shop(); Statement s = c.createStatement();
                ResultSet rs = s.executeQuery("SELECT Name, (SELECT COUNT(*) FROM Orders o WHERE o.CustomerId = c.Id) AS n,"
                        + " (SELECT SUM(Quantity) FROM Orders o WHERE o.CustomerId = c.Id) AS q FROM Customers c ORDER BY Name")) {
            // The scalar subquery keeps COUNT's INTEGER type.
            assertEquals(Types.INTEGER, rs.getMetaData().getColumnType(2));
            // Dave has no orders: COUNT gives 0 but SUM gives null.
            assertEquals(list("Alice|2|4", "Bob|1|1", "Carol|1|7", "Dave|0|null"), rows(rs));
        }
    }

    @Test
    public void correlatedScalarSubqueriesInWhere() throws Exception {
        try (Connection c = shop()) {
            // compared with a constant: the comparison waits for the subquery's value
            assertEquals(list("Alice", "Carol"), rows(c, "SELECT Name FROM Customers c WHERE Balance > (SELECT AVG(Balance) FROM Customers)"
                    + " OR (SELECT COUNT(*) FROM Orders o WHERE o.CustomerId = c.Id) = 2 ORDER BY Name"));
            // the orders with the largest quantity of their customer
            assertEquals(list("apple", "fig", "plum"), rows(c, "SELECT o.Item FROM Orders o"
                    + " WHERE o.Quantity = (SELECT MAX(Quantity) FROM Orders i WHERE i.CustomerId = o.CustomerId) ORDER BY o.Item"));
        }
    }

    @Test
    public void aScalarSubqueryOfSeveralRowsIsAnError() throws Exception {
        // The catch covers the whole try, so the error can arise at any point of the query.
        try (Connection c = shop()) {
            // Alice has two orders, so her subquery yields two rows.
            rows(c, "SELECT Name, (SELECT Item FROM Orders o WHERE o.CustomerId = c.Id) FROM Customers c");
            fail("no exception");
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("more than one row"));
        }
    }
}
