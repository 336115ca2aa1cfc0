/*
 * Drives the driver over JDBC and checks each schema change twice: once through DatabaseMetaData
 * on a fresh connection, and once by opening the file read-only with Jackcess. connect takes
 * either a database file or a directory, and the directory form is what CREATE DATABASE, DROP
 * DATABASE and the SCHEMA statements work on. update, rows and column each close what they open,
 * so every step ends before the next connection or Jackcess opens the same file. addQueries and
 * addQuery write saved queries straight into the system tables with a writable Jackcess handle,
 * which the driver later reads back as views and procedures.
 */
package com.valsalia.sql.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.healthmarketscience.jackcess.Column;
import com.healthmarketscience.jackcess.CursorBuilder;
import com.healthmarketscience.jackcess.DataType;
import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;
import com.healthmarketscience.jackcess.Index;
import com.healthmarketscience.jackcess.PropertyMap;
import com.healthmarketscience.jackcess.Relationship;
import com.healthmarketscience.jackcess.Row;
import com.healthmarketscience.jackcess.Table;
import com.healthmarketscience.jackcess.query.Query;

/**
 * Schema changes through SQL (CREATE/ALTER/DROP TABLE, CREATE/DROP INDEX, RENAME), new databases
 * from the empty-database templates (CREATE/DROP DATABASE on a directory URL, pack), and saved
 * queries read as views and called as procedures. Each step runs on a connection of its own and
 * is then seen through DatabaseMetaData and read back by Jackcess. The evaluation build counts
 * about 10 per SELECT, the ones the driver runs itself on its system tables included (the limit
 * is 502 per JVM), so the tests keep to a few.
 */
public class DdlTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static Connection connect(File file) throws SQLException {
        // The URL is the prefix plus a path, either a database file or a directory whose files are
        // the databases.
        return DriverManager.getConnection("jdbc:access:" + file.getPath());
    }

    private static int update(File file, String sql) throws SQLException {
        try (Connection c = connect(file); Statement s = c.createStatement()) {
            // Returns the update count; the statement and connection are closed before returning,
            // so each call is a step on its own.
            return s.executeUpdate(sql);
        }
    }

    /** The rows of a query, each as its values joined by "|". */
    private static List<String> rows(ResultSet rs) throws SQLException {
        List<String> rows = new ArrayList<String>();
        int n = rs.getMetaData().getColumnCount();
        while (rs.next()) {
            StringBuilder row = new StringBuilder();
            for (int i = 1; i <= n; i++) {
                // Null values are appended as the text null, so a row of "x" and a null reads
                // "x|null", as the LEFT JOIN check expects.
                row.append(i > 1 ? "|" : "").append(rs.getObject(i));
            }
            rows.add(row.toString());
        }
        rs.close();
        return rows;
    }

    /**
     * An ArrayList that may hold null entries, as the COLUMN_DEF check at 301 needs.
     */
    private static List<String> list(String... rows) {
        List<String> list = new ArrayList<String>();
        for (String row : rows) {
            list.add(row);
        }
        return list;
    }

    /** One column of each row of a metadata result, in order. */
    private static List<String> column(ResultSet rs, String name) throws SQLException {
        List<String> values = new ArrayList<String>();
        while (rs.next()) {
            // Reads by column label, so name must be a column of the metadata result, such as
            // TABLE_NAME or INDEX_NAME.
            values.add(rs.getString(name));
        }
        rs.close();
        return values;
    }

    private static List<String> names(List<? extends Object> items) {
        List<String> names = new ArrayList<String>();
        for (Object item : items) {
            // Each item must be a Column or an Index; anything else fails the cast.
            names.add(item instanceof Column ? ((Column) item).getName() : ((Index) item).getName());
        }
        return names;
    }

    private static Database jackcess(File file) throws Exception {
        // Read-only, so checking never writes to the file; callers close it in try-with-resources.
        return new DatabaseBuilder(file).setReadOnly(true).open();
    }

    @Test
    public void tableCreatedFilledAlteredIndexedAndDropped() throws Exception {
        // The tests rely on this file holding Customers and Orders, with three rows in Orders.
        File shop = TestDatabases.shop(folder.newFolder(), Database.FileFormat.V2000);

        // CREATE TABLE with types, NOT NULL, DEFAULT, PRIMARY KEY, UNIQUE and a FOREIGN KEY
        assertEquals(1, update(shop, "CREATE TABLE Items (Id INTEGER AUTO_INCREMENT PRIMARY KEY, Name VARCHAR(20) NOT NULL,"
                + " Price DOUBLE DEFAULT 1.5, Code VARCHAR(10) UNIQUE, Added DATETIME, CustId INTEGER,"
                + " CONSTRAINT ItemsCustomers FOREIGN KEY (CustId) REFERENCES Customers (Id))"));
        try (Connection c = connect(shop)) {
            DatabaseMetaData md = c.getMetaData();
            assertTrue(column(md.getTables(null, null, "%", new String[] {"TABLE"}), "TABLE_NAME").contains("Items"));
            assertEquals(list("Id", "Name", "Price", "Code", "Added", "CustId"), column(md.getColumns(null, null, "Items", "%"), "COLUMN_NAME"));
            // Only Price has a DEFAULT, and metadata reports it as the text 1.5.
            assertEquals(list(null, null, "1.5", null, null, null), column(md.getColumns(null, null, "Items", "%"), "COLUMN_DEF"));
            assertEquals(list("Id"), column(md.getPrimaryKeys(null, null, "Items"), "COLUMN_NAME"));
            // Asking for unique indexes only still lists Code, so the UNIQUE column constraint
            // became a unique index named after the column.
            assertTrue(column(md.getIndexInfo(null, null, "Items", true, false), "INDEX_NAME").contains("Code"));
            ResultSet fk = md.getImportedKeys(null, null, "Items");
            assertTrue(fk.next());
            assertEquals("Customers", fk.getString("PKTABLE_NAME"));
            assertEquals("Id", fk.getString("PKCOLUMN_NAME"));
            assertEquals("CustId", fk.getString("FKCOLUMN_NAME"));
            assertEquals("ItemsCustomers", fk.getString("FK_NAME"));
            fk.close();
        }
        try (Database db = jackcess(shop)) {
            Table items = db.getTable("Items");
            assertEquals(list("Id", "Name", "Price", "Code", "Added", "CustId"), names(items.getColumns()));
            // INTEGER is stored as Jackcess's LONG type, and AUTO_INCREMENT as an autonumber
            // column.
            assertEquals(DataType.LONG, items.getColumn("Id").getType());
            assertTrue(items.getColumn("Id").isAutoNumber());
            assertEquals(DataType.TEXT, items.getColumn("Name").getType());
            assertEquals(DataType.DOUBLE, items.getColumn("Price").getType());
            assertEquals(DataType.SHORT_DATE_TIME, items.getColumn("Added").getType());
            // NOT NULL is stored as the column's REQUIRED property and DEFAULT as its
            // default-value property.
            assertEquals(Boolean.TRUE, items.getColumn("Name").getProperties().getValue(PropertyMap.REQUIRED_PROP));
            assertEquals("1.5", items.getColumn("Price").getProperties().getValue(PropertyMap.DEFAULT_VALUE_PROP));
            assertTrue(items.getPrimaryKeyIndex().getColumns().get(0).getName().equals("Id"));
            assertTrue(items.getIndex("Code").isUnique());
            boolean related = false;
            // Several relationships may link the two tables, so any one with the right name and
            // column is enough.
            for (Relationship r : db.getRelationships(db.getTable("Customers"), items)) {
                related |= r.getName().equals("ItemsCustomers") && r.getToColumns().get(0).getName().equals("CustId");
            }
            assertTrue(related);
        }

        // filled through parameters; the default and the autonumber come from the table
        try (Connection c = connect(shop);
                PreparedStatement insert = c.prepareStatement("INSERT INTO Items (Name, Code, CustId) VALUES (?, ?, ?)")) {
            insert.setString(1, "spade");
            insert.setString(2, "S1");
            insert.setInt(3, 1);
            // Neither Id nor Price is given, so the autonumber gives 1 and 2 and both rows take
            // the default 1.5.
            assertEquals(1, insert.executeUpdate());
            insert.setString(1, "rake");
            insert.setString(2, "R1");
            insert.setInt(3, 3);
            assertEquals(1, insert.executeUpdate());
            // NOT NULL
            insert.setString(1, null);
            insert.setString(2, "N1");
            try {
                insert.executeUpdate();
                fail();
            } catch (SQLException expected) {
            }
        }
        try (Database db = jackcess(shop)) {
            List<String> read = new ArrayList<String>();
            for (Row r : db.getTable("Items")) {
                read.add(r.get("Id") + "|" + r.get("Name") + "|" + r.get("Price") + "|" + r.get("Code"));
            }
            // The refused row left nothing behind: only the two inserted rows, in Id order.
            assertEquals(list("1|spade|1.5|S1", "2|rake|1.5|R1"), read);
        }

        // CREATE INDEX, DROP INDEX
        assertEquals(1, update(shop, "CREATE INDEX ItemName ON Items (Name)"));
        try (Connection c = connect(shop)) {
            assertTrue(column(c.getMetaData().getIndexInfo(null, null, "Items", false, false), "INDEX_NAME").contains("ItemName"));
        }
        try (Database db = jackcess(shop)) {
            Index index = db.getTable("Items").getIndex("ItemName");
            assertEquals("Name", index.getColumns().get(0).getName());
            assertFalse(index.isUnique());
        }
        assertEquals(1, update(shop, "DROP INDEX ItemName ON Items"));
        try (Connection c = connect(shop)) {
            assertFalse(column(c.getMetaData().getIndexInfo(null, null, "Items", false, false), "INDEX_NAME").contains("ItemName"));
        }
        try (Database db = jackcess(shop)) {
            assertFalse(names(db.getTable("Items").getIndexes()).contains("ItemName"));
            assertTrue(names(db.getTable("Items").getIndexes()).contains("Code"));
        }

        // ALTER TABLE: add, drop and alter a column
        assertEquals(1, update(shop, "ALTER TABLE Items ADD Note VARCHAR(10)"));
        assertEquals(1, update(shop, "ALTER TABLE Items DROP Price"));
        // Widens the added column after Price was dropped, so both changes are checked at once
        // below.
        assertEquals(1, update(shop, "ALTER TABLE Items ALTER COLUMN Note VARCHAR(40)"));
        try (Connection c = connect(shop)) {
            ResultSet columns = c.getMetaData().getColumns(null, null, "Items", "%");
            List<String> seen = new ArrayList<String>();
            while (columns.next()) {
                seen.add(columns.getString("COLUMN_NAME") + ":" + columns.getInt("COLUMN_SIZE"));
            }
            columns.close();
            assertTrue(seen.toString(), seen.contains("Note:40"));
            // Only this exact entry is checked to be gone after DROP Price.
            assertFalse(seen.toString(), seen.contains("Price:15"));
        }
        try (Database db = jackcess(shop)) {
            Table items = db.getTable("Items");
            // The added Note goes last and the dropped Price is gone, with the other columns
            // keeping their order.
            assertEquals(list("Id", "Name", "Code", "Added", "CustId", "Note"), names(items.getColumns()));
            // Jackcess gives the length in bytes, two per character of text, so VARCHAR(40) reads
            // as 80.
            assertEquals(80, items.getColumn("Note").getLength());
            assertEquals(2, items.getRowCount());
        }

        // RENAME, then DROP TABLE
        assertEquals(1, update(shop, "RENAME TABLE Items TO Tools"));
        try (Connection c = connect(shop); Statement s = c.createStatement()) {
            // The rows survive the rename under the new name, read in Id order.
            assertEquals(list("spade", "rake"), rows(s.executeQuery("SELECT Name FROM Tools ORDER BY Id")));
        }
        assertEquals(1, update(shop, "DROP TABLE Tools"));
        try (Connection c = connect(shop)) {
            List<String> tables = column(c.getMetaData().getTables(null, null, "%", new String[] {"TABLE"}), "TABLE_NAME");
            // Only the two starting tables remain once Tools is dropped.
            assertEquals(list("Customers", "Orders"), tables);
        }
        try (Database db = jackcess(shop)) {
            assertNull(db.getTable("Tools"));
            assertNull(db.getTable("Items"));
            // Dropping the related table leaves the three Orders rows in place.
            assertEquals(3, db.getTable("Orders").getRowCount());
        }
    }

    @Test
    public void uniqueIndexRefusesADuplicate() throws Exception {
        File shop = TestDatabases.shop(folder.newFolder(), Database.FileFormat.V2000);
        assertEquals(1, update(shop, "CREATE UNIQUE INDEX CustName ON Customers (Name)"));
        try (Connection c = connect(shop); ResultSet rs = c.getMetaData().getIndexInfo(null, null, "Customers", false, false)) {
            List<String> unique = new ArrayList<String>();
            while (rs.next()) {
                unique.add(rs.getString("INDEX_NAME") + ":" + rs.getBoolean("NON_UNIQUE"));
            }
            assertTrue(unique.toString(), unique.contains("CustName:false"));
        }
        try (Database db = jackcess(shop)) {
            assertTrue(db.getTable("Customers").getIndex("CustName").isUnique());
        }
        try {
            // The name inserted here is already in Customers, so the new unique index refuses it.
            update(shop, "INSERT INTO Customers (Name) VALUES ('Bob')");
            fail();
        } catch (SQLException expected) {
            assertTrue(expected.getMessage().contains("duplicate key"));
        }
        try {
            // CustomerId repeats in Orders, so the unique index cannot be built over the existing
            // rows.
            update(shop, "CREATE UNIQUE INDEX OrderCust ON Orders (CustomerId)");
            fail();
        } catch (SQLException expected) {
            assertTrue(expected.getMessage().contains("repeat data"));
        }
    }

    @Test
    public void newDatabasesFromTheTemplatesOpenedByJackcess() throws Exception {
        File dir = folder.newFolder();
        // A directory URL, so CREATE DATABASE makes a new file inside it.
        try (Connection c = connect(dir); Statement s = c.createStatement()) {
            assertEquals(1, s.executeUpdate("CREATE DATABASE depot"));
            // IF NOT EXISTS on a database already there does nothing and returns 0 instead of
            // failing.
            assertEquals(0, s.executeUpdate("CREATE DATABASE IF NOT EXISTS depot"));
            // The table name is qualified by the database name, which picks the file in the
            // directory.
            s.executeUpdate("CREATE TABLE depot.Bins (Code VARCHAR(8) PRIMARY KEY, Size INTEGER DEFAULT 3)");
            try (PreparedStatement p = c.prepareStatement("INSERT INTO depot.Bins (Code) VALUES (?)")) {
                p.setString(1, "A1");
                assertEquals(1, p.executeUpdate());
            }
            // Catalogs are the database files of the directory, named with their extension.
            assertEquals(list("depot.mdb"), column(c.getMetaData().getCatalogs(), "TABLE_CAT"));
        }
        File depot = new File(dir, "depot.mdb");
        try (Database db = jackcess(depot)) {
            // Without a version property the new database is an .mdb in the 2000 format.
            assertEquals(Database.FileFormat.V2000, db.getFileFormat());
            Row row = db.getTable("Bins").iterator().next();
            assertEquals("A1", row.get("Code"));
            // The column DEFAULT of 3 filled Size, since the insert gave only Code.
            assertEquals(3, row.get("Size"));
        }

        // pack (DROP SCHEMA: AccessDatabaseMetaData.dropCatalog) keeps the old file as .bak
        try (Connection c = connect(dir); Statement s = c.createStatement()) {
            assertEquals(1, s.executeUpdate("DROP SCHEMA depot"));
        }
        // The pack leaves the earlier file beside the packed one as depot.bak.
        assertTrue(new File(dir, "depot.bak").isFile());
        try (Database db = jackcess(depot)) {
            assertEquals(1, db.getTable("Bins").getRowCount());
        }

        // an Access 2007 database from the JET5 template, then dropped
        Properties jet5 = new Properties();
        // The versionNumber property picks the template: here JET5 gives an .accdb file in the
        // 2007 format.
        jet5.setProperty("versionNumber", "JET5");
        try (Connection c = DriverManager.getConnection("jdbc:access:" + dir.getPath(), jet5); Statement s = c.createStatement()) {
            assertEquals(1, s.executeUpdate("CREATE DATABASE store"));
            s.executeUpdate("CREATE TABLE store.Shelves (Id INTEGER PRIMARY KEY, Label VARCHAR(20) NOT NULL)");
            try (PreparedStatement p = c.prepareStatement("INSERT INTO store.Shelves (Id, Label) VALUES (?, ?)")) {
                p.setInt(1, 7);
                p.setString(2, "top");
                assertEquals(1, p.executeUpdate());
            }
        }
        File store = new File(dir, "store.accdb");
        try (Database db = jackcess(store)) {
            assertEquals(Database.FileFormat.V2007, db.getFileFormat());
            assertEquals("top", db.getTable("Shelves").iterator().next().get("Label"));
        }
        try (Connection c = connect(dir); Statement s = c.createStatement()) {
            assertEquals(1, s.executeUpdate("DROP DATABASE store"));
            // Like IF NOT EXISTS at 449, IF EXISTS on a missing database returns 0 instead of
            // failing.
            assertEquals(0, s.executeUpdate("DROP DATABASE IF EXISTS store"));
        }
        assertFalse(store.exists());
        // Only the dropped database's file is deleted; depot.mdb stays.
        assertTrue(depot.exists());
    }

    @Test
    public void packKeepsLiveRowsIndexesAndRelationshipsAndTruncateEmptiesTables() throws Exception {
        File dir = folder.newFolder();
        File shop = TestDatabases.shop(dir, Database.FileFormat.V2000);
        // Opened writable, unlike jackcess, to add rows directly before the pack.
        try (Database db = new DatabaseBuilder(shop).open()) {
            Table orders = db.getTable("Orders");
            for (int i = 0; i < 400; i++) {
                // A null OrderId lets the autonumber fill it; Quantity runs 0 to 399, so the
                // delete below removes 399 rows and keeps the one with 0.
                orders.addRow(null, 3, "bulk", i);
            }
        }
        try (Connection c = connect(dir); Statement s = c.createStatement()) {
            assertEquals(399, s.executeUpdate("DELETE FROM shop.Orders WHERE Item = 'bulk' AND Quantity > 0"));
            assertEquals(1, s.executeUpdate("DROP SCHEMA shop"));
        }
        // Packing after the delete makes the file smaller than its backup.
        assertTrue(shop.length() < new File(dir, "shop.bak").length());
        try (Database db = jackcess(shop)) {
            Table orders = db.getTable("Orders");
            List<String> rows = new ArrayList<String>();
            for (Row row : orders) {
                rows.add(row.get("OrderId") + "|" + row.get("CustomerId") + "|" + row.get("Item") + "|" + row.get("Quantity"));
            }
            // The kept bulk row got OrderId 4, after the three starting orders, and keeps it
            // through the pack.
            assertEquals(list("1|1|apple|3", "2|1|pear|1", "3|3|plum|7", "4|3|bulk|0"), rows);
            // Index names and their order survive the pack.
            assertEquals(list("PrimaryKey", "CustomerIdx"), names(orders.getIndexes()));
            assertTrue(orders.getPrimaryKeyIndex().isUnique());
            List<Object> notes = new ArrayList<Object>();
            for (Row row : db.getTable("Customers")) {
                notes.add(row.get("Notes"));
            }
            // Null and text Notes values are carried over as they were.
            assertEquals(Arrays.asList("first customer", null, "long note"), notes);
            Relationship relationship = db.getRelationships(db.getTable("Customers"), orders).get(0);
            assertEquals("Id", relationship.getFromColumns().get(0).getName());
        }
        // the next AutoNumber follows the highest one carried over
        update(shop, "INSERT INTO Orders (CustomerId, Item, Quantity) VALUES (1, 'fig', 2)");
        try (Database db = jackcess(shop)) {
            // The bulk rows took OrderIds 4 to 403, but only 4 was kept, so after the pack the new
            // row gets 5.
            assertEquals(5, CursorBuilder.findRow(db.getTable("Orders"), Collections.singletonMap("Item", "fig")).get("OrderId"));
        }

        // truncate (CREATE SCHEMA) keeps the tables and their indexes, without rows
        try (Connection c = connect(dir); Statement s = c.createStatement()) {
            // CREATE SCHEMA on a database name empties its tables instead of creating anything.
            assertEquals(1, s.executeUpdate("CREATE SCHEMA shop"));
        }
        try (Database db = jackcess(shop)) {
            assertEquals(0, db.getTable("Customers").getRowCount());
            assertEquals(0, db.getTable("Orders").getRowCount());
            assertEquals(list("PrimaryKey", "CustomerIdx"), names(db.getTable("Orders").getIndexes()));
        }
    }

    /**
     * Writes saved queries into the file through Jackcess's system tables, as Access stores them:
     * a row of MSysObjects (type 5, Flags the kind of query) and its rows of MSysQueries.
     */
    private static void addQueries(File file) throws Exception {
        // Opened writable, since the rows go straight into the system tables.
        try (Database db = new DatabaseBuilder(file).open()) {
            Table objects = db.getSystemTable("MSysObjects");
            Table queries = db.getSystemTable("MSysQueries");
            int parent = 0;
            int id = 0;
            // Finds the Id of the Tables row to use as parent and the highest Id in use, so each
            // new object gets an unused one.
            for (Row r : objects) {
                if ("Tables".equals(r.getString("Name"))) {
                    parent = r.getInt("Id");
                }
                id = Math.max(id, r.getInt("Id"));
            }
            // Attribute, Flag, Name1, Name2, Expression: 1 the type (1 select, 4 update),
            // 2 a parameter (Flag its type, 4 Long), 5 a table, 6 a column, 8 WHERE
            addQuery(objects, queries, parent, ++id, "BigOrders", 0, new Object[][] {
                    {1, 1, null, null, null},
                    {5, 0, "Orders", null, null},
                    {6, 0, null, null, "Orders.Item"},
                    {6, 0, null, null, "Orders.Quantity"},
                    {8, 0, null, null, "Orders.Quantity>2"}});
            addQuery(objects, queries, parent, ++id, "ItemsOf", 0, new Object[][] {
                    {1, 1, null, null, null},
                    {2, 4, "pCustomer", null, null},
                    {5, 0, "Orders", null, null},
                    {6, 0, null, null, "Orders.Item"},
                    {8, 0, null, null, "Orders.CustomerId=[pCustomer]"}});
            addQuery(objects, queries, parent, ++id, "MorePlums", 48, new Object[][] {
                    {1, 4, null, null, null},
                    {5, 0, "Orders", null, null},
                    {6, 0, null, "Orders.Quantity", "Orders.Quantity+1"},
                    {8, 0, null, null, "Orders.Item='plum'"}});
            // 7 a join: Flag 2 LEFT, Name1 and Name2 its tables, Expression its ON condition
            addQuery(objects, queries, parent, ++id, "WithOrders", 0, new Object[][] {
                    {1, 1, null, null, null},
                    {5, 0, "Customers", null, null},
                    {5, 0, "Orders", null, null},
                    {6, 0, null, null, "Customers.Name"},
                    {6, 0, null, null, "Orders.Item"},
                    {7, 2, "Customers", "Orders", "Customers.Id=Orders.CustomerId"}});
        }
    }

    private static void addQuery(Table objects, Table queries, int parent, int id, String name, int flags, Object[][] rows)
            throws Exception {
        // One MSysObjects row per query; the kind of query is passed in Flags.
        Map<String, Object> object = new HashMap<String, Object>();
        object.put("Id", id);
        object.put("ParentId", parent);
        object.put("Name", name);
        object.put("Type", (short) 5);
        object.put("Flags", flags);
        object.put("DateCreate", LocalDateTime.of(2024, 1, 1, 0, 0));
        object.put("DateUpdate", LocalDateTime.of(2024, 1, 1, 0, 0));
        objects.addRowFromMap(object);
        List<Object[]> all = new ArrayList<Object[]>();
        // 0 starts and 255 ends the rows of a query
        all.add(new Object[] {0, 0, null, null, null});
        for (Object[] row : rows) {
            all.add(row);
        }
        all.add(new Object[] {255, 0, null, null, null});
        // Rows of a query are numbered by their place in all, starting and ending with the two
        // marker rows.
        for (int i = 0; i < all.size(); i++) {
            Object[] row = all.get(i);
            Map<String, Object> query = new HashMap<String, Object>();
            query.put("ObjectId", id);
            query.put("Attribute", ((Integer) row[0]).byteValue());
            // The place goes in the last of the four Order bytes only, so more than 256 rows would
            // repeat values.
            query.put("Order", new byte[] {0, 0, 0, (byte) i});
            // Attribute and Flag are given as int literals and narrowed here to the byte and short
            // the columns take.
            query.put("Flag", ((Integer) row[1]).shortValue());
            query.put("Name1", row[2]);
            query.put("Name2", row[3]);
            query.put("Expression", row[4]);
            queries.addRowFromMap(query);
        }
    }

    @Test
    public void savedQueriesAsViewsAndProcedures() throws Exception {
        File shop = TestDatabases.shop(folder.newFolder(), Database.FileFormat.V2000);
        addQueries(shop);
        try (Database db = jackcess(shop)) {
            List<String> saved = new ArrayList<String>();
            for (Query q : db.getQueries()) {
                saved.add(q.getName() + ":" + q.getType());
            }
            // Jackcess reads back all four queries with the kind given by the type rows.
            assertEquals(list("BigOrders:SELECT", "ItemsOf:SELECT", "MorePlums:UPDATE", "WithOrders:SELECT"), saved);
        }

        try (Connection c = connect(shop)) {
            DatabaseMetaData md = c.getMetaData();
            // the query without parameters is a view, and every query a procedure
            assertEquals(list("BigOrders", "WithOrders"), column(md.getTables(null, null, "%", new String[] {"VIEW"}), "TABLE_NAME"));
            assertEquals(list("BigOrders", "ItemsOf", "MorePlums", "WithOrders"), column(md.getProcedures(null, null, "%"), "PROCEDURE_NAME"));

            try (Statement s = c.createStatement()) {
                // Quantity > 2 keeps the orders with 3 and 7 and leaves out the one with 1.
                assertEquals(list("apple|3", "plum|7"), rows(s.executeQuery("SELECT * FROM BigOrders")));
                // the LEFT JOIN keeps the customer without orders
                List<String> joined = rows(s.executeQuery("SELECT * FROM WithOrders"));
                // Sorted because the order of the joined rows is not fixed; the customer without
                // orders shows null as its item.
                Collections.sort(joined);
                assertEquals(list("Alice|apple", "Alice|pear", "Bob|null", "Carol|plum"), joined);
            }
            try (CallableStatement call = c.prepareCall("{call ItemsOf(?)}")) {
                call.setInt(1, 1);
                // Customer 1 has two orders, so the parameter 1 returns two items.
                assertEquals(list("apple", "pear"), rows(call.executeQuery()));
            }
            try (CallableStatement call = c.prepareCall("{call MorePlums}")) {
                // The update query raises the single plum order from 7 to 8.
                assertEquals(1, call.executeUpdate());
            }

            // a view made with CREATE VIEW, and dropped
            try (Statement s = c.createStatement()) {
                s.executeUpdate("CREATE VIEW Plums AS SELECT OrderId, Quantity FROM Orders WHERE Item = 'plum'");
                // The view sees the 8 written by the procedure call above.
                assertEquals(list("3|8"), rows(s.executeQuery("SELECT * FROM Plums")));
                s.executeUpdate("DROP VIEW Plums");
                try {
                    s.executeQuery("SELECT * FROM Plums");
                    // After DROP VIEW the name no longer resolves, so the query must fail.
                    fail();
                } catch (SQLException expected) {
                }
            }
        }
        try (Database db = jackcess(shop)) {
            Row plum = null;
            for (Row r : db.getTable("Orders")) {
                if ("plum".equals(r.get("Item"))) {
                    plum = r;
                }
            }
            assertNotNull(plum);
            // Quantity comes back from Jackcess as a short, so the expected value is cast to
            // match.
            assertEquals((short) 8, plum.get("Quantity"));
        }
    }

    /**
     * Closing a connection gives back the tables of the queries its statements still hold open,
     * so another connection can alter them at once.
     */
    @Test
    public void closingAConnectionGivesBackItsTables() throws Exception {
        File shop = TestDatabases.shop(folder.newFolder(), Database.FileFormat.V2000);
        Connection c = connect(shop);
        ResultSet rs = c.createStatement().executeQuery("SELECT * FROM Orders");
        assertTrue(rs.next());
        // Only the connection is closed; the statement and result set are left open for the close
        // to release.
        c.close();
        // Altering the table through a new connection succeeds once the old connection has let go
        // of it.
        assertEquals(1, update(shop, "ALTER TABLE Orders ADD COLUMN Extra INTEGER"));
        try (Database db = jackcess(shop)) {
            assertNotNull(db.getTable("Orders").getColumn("Extra"));
        }
    }
}
