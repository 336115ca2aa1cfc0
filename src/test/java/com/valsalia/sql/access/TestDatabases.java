/*
 * Builds a small Access database with Jackcess for tests that read it back through the driver. The
 * Customers table gets three rows and the Orders table gets three rows that point at customers 1
 * and 3. An enforced relationship links Orders to Customers. The database is closed before the
 * path is returned, so callers open a file whose writes are finished.
 */
package com.valsalia.sql.access;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDateTime;

import com.healthmarketscience.jackcess.ColumnBuilder;
import com.healthmarketscience.jackcess.DataType;
import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;
import com.healthmarketscience.jackcess.IndexBuilder;
import com.healthmarketscience.jackcess.RelationshipBuilder;
import com.healthmarketscience.jackcess.Table;
import com.healthmarketscience.jackcess.TableBuilder;

/** Test input: Access files written by Jackcess. */
public class TestDatabases {

    /**
     * A database with Customers (AutoNumber key, text, memo, currency, date, yes/no, a NULL) and
     * Orders (indexed CustomerId related to Customers).
     */
    public static File shop(File dir, Database.FileFormat format) throws IOException {
        // The extension comes from the format, so calls with different formats in one directory
        // write different files.
        File file = new File(dir, "shop" + format.getFileExtension());
        try (Database db = new DatabaseBuilder(file).setFileFormat(format).create()) {
            Table customers = new TableBuilder("Customers")
                    .addColumn(new ColumnBuilder("Id", DataType.LONG).setAutoNumber(true))
                    .addColumn(new ColumnBuilder("Name", DataType.TEXT).setLength(50))
                    .addColumn(new ColumnBuilder("Notes", DataType.MEMO))
                    .addColumn(new ColumnBuilder("Balance", DataType.MONEY))
                    .addColumn(new ColumnBuilder("Joined", DataType.SHORT_DATE_TIME))
                    .addColumn(new ColumnBuilder("Active", DataType.BOOLEAN))
                    .addColumn(new ColumnBuilder("Rating", DataType.DOUBLE))
                    .addIndex(new IndexBuilder(IndexBuilder.PRIMARY_KEY_NAME).addColumns("Id").setPrimaryKey())
                    .toTable(db);
            // The leading null leaves Id to the AutoNumber column, so the three customers get Ids
            // 1, 2 and 3 in insertion order, and the Orders rows below rely on that.
            customers.addRow(null, "Alice", "first customer", new BigDecimal("10.50"),
                    LocalDateTime.of(2020, 1, 2, 0, 0), true, 4.5);
            // Bob's null memo and null Rating give readers NULL values to check.
            customers.addRow(null, "Bob", null, new BigDecimal("0.00"),
                    LocalDateTime.of(2021, 3, 4, 0, 0), false, null);
            customers.addRow(null, "Carol", "long note", new BigDecimal("99.99"),
                    LocalDateTime.of(2022, 5, 6, 0, 0), true, 3.0);
            Table orders = new TableBuilder("Orders")
                    .addColumn(new ColumnBuilder("OrderId", DataType.LONG).setAutoNumber(true))
                    .addColumn(new ColumnBuilder("CustomerId", DataType.LONG))
                    .addColumn(new ColumnBuilder("Item", DataType.TEXT).setLength(30))
                    .addColumn(new ColumnBuilder("Quantity", DataType.INT))
                    .addIndex(new IndexBuilder(IndexBuilder.PRIMARY_KEY_NAME).addColumns("OrderId").setPrimaryKey())
                    .addIndex(new IndexBuilder("CustomerIdx").addColumns("CustomerId"))
                    .toTable(db);
            // CustomerId 1 and 3 match Alice and Carol, and no order refers to Bob (Id 2).
            orders.addRow(null, 1, "apple", 3);
            orders.addRow(null, 1, "pear", 1);
            orders.addRow(null, 3, "plum", 7);
            // The relationship is built after both tables are filled, and referential integrity
            // holds because every CustomerId above matches an existing Id.
            new RelationshipBuilder(customers, orders).addColumns("Id", "CustomerId")
                    .setReferentialIntegrity().toRelationship(db);
        }
        // The file is returned only after try-with-resources has closed the database.
        return file;
    }
}
