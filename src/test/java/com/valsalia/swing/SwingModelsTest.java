/*
 * Checks the Swing helpers against small in-memory table models, a temporary properties file and
 * an Access database built by TestDatabases. A shared column helper reads a model column top to
 * bottom through getValueAt, so each list the tests compare follows the row order the model
 * presents. Each test gets a fresh temporary folder from the rule.
 */
package com.valsalia.swing;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.swing.ListModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.healthmarketscience.jackcess.Database;
import com.valsalia.sql.access.TestDatabases;
import com.valsalia.swing.data.ResultGrid;
import com.valsalia.swing.util.PropertiesListModel;
import com.valsalia.swing.util.SortedTableModel;
import com.valsalia.swing.util.TransposedTableModel;

/** The helpers of com.valsalia.swing: a grid read from a query, sorted and transposed table models, a properties list. */
public class SwingModelsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** One column of a table model, in view order. */
    private static List<Object> column(TableModel model, int column) {
        List<Object> values = new ArrayList<Object>();
        for (int row = 0; row < model.getRowCount(); row++) {
            values.add(model.getValueAt(row, column));
        }
        return values;
    }

    @Test
    public void gridLooksUpColumnsByName() throws Exception {
        File file = TestDatabases.shop(folder.newFolder(), Database.FileFormat.V2010);
        try (Connection c = DriverManager.getConnection("jdbc:access:" + file.getPath());
                ResultSet rs = c.createStatement().executeQuery("SELECT Id, Name FROM Customers ORDER BY Id")) {
            ResultGrid grid = new ResultGrid(rs);
            // With ORDER BY Id, cursor 3 is expected to stand on the row whose Id is 3.
            grid.setCursor(3);
            assertEquals("Carol", grid.getString("Name"));
            // Lookups ignore case: "name" and "ID" find the Name and Id columns, and getString
            // renders the numeric Id as "3".
            assertEquals("Carol", grid.getObject("name"));
            assertEquals("3", grid.getString("ID"));
        }
    }

    @Test
    public void sortedModelSortsByColumn() {
        DefaultTableModel model = new DefaultTableModel(new Object[][] {{"pear", 2}, {"apple", 3}, {"plum", 1}},
                new Object[] {"Item", "Quantity"});
        // Sorting on column 1, Quantity ascending, gives 1, 2, 3: plum, pear, apple.
        assertEquals(Arrays.asList("plum", "pear", "apple"), column(new SortedTableModel(model, 1), 0));
        Comparator<String> byLength = Comparator.comparing(String::length);
        // By item length, pear and plum tie at 4 and keep source order ahead of apple at 5, so the
        // quantities read 2, 1, 3.
        assertEquals(Arrays.asList(2, 1, 3), column(new SortedTableModel(model, 0, byLength), 1));
        // A row added to the model afterwards is sorted in.
        SortedTableModel sorted = new SortedTableModel(model, 1);
        // fig has quantity 0, below all others, so it must come first in the model created before
        // it was added.
        model.addRow(new Object[] {"fig", 0});
        assertEquals(Arrays.asList("fig", "plum", "pear", "apple"), column(sorted, 0));
    }

    @Test
    public void transposedModelTurnsRowsIntoColumns() {
        DefaultTableModel source = new DefaultTableModel(new Object[][] {{"a", 1, 2}, {"b", 3, 4}},
                new Object[] {"x", "y", "z"});
        // With true, the first source column names the new columns (a, b), and the remaining
        // columns y and z become rows.
        TransposedTableModel model = new TransposedTableModel(source, true);
        assertEquals("a|b", model.getColumnName(0) + "|" + model.getColumnName(1));
        // Column 1 holds row b's y and z values, 3 and 4.
        assertEquals(Arrays.asList(3, 4), column(model, 1));
    }

    @Test
    public void propertiesListHoldsTheNames() throws Exception {
        File file = folder.newFile("list.properties");
        // Keys are written out of order: b, a, c.
        Files.write(file.toPath(), "b=2\na=1\nc=3\n".getBytes());
        ListModel list = new PropertiesListModel(file.getPath());
        List<Object> names = new ArrayList<Object>();
        for (int i = 0; i < list.getSize(); i++) {
            names.add(list.getElementAt(i));
        }
        // The list holds only the keys, in sorted order, not their values.
        assertEquals(Arrays.asList("a", "b", "c"), names);
    }
}
