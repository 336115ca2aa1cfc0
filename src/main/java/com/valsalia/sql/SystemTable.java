package com.valsalia.sql;

import com.valsalia.global.ObjectArrayList;
import com.valsalia.global.SqlValueConverter;

import java.sql.SQLException;

/**
 * The rows of one system table (MSysObjects, MSysQueries, MSysRelationships, ...) read into
 * memory. Rows are addressed by their position in table order; columns by name, ignoring case.
 */
public class SystemTable {
    /**
     * Column lookups compare these names ignoring case, and the first match wins. So two names
     * that differ only in case make the second one unreachable.
     */
    private String[] columnNames;
    /** One Object[] per row, with the values in the order of columnNames. */
    private ObjectArrayList rows;
    private String encoding;

    public SystemTable(String[] columnNames, ObjectArrayList rows, String encoding) {
        this.columnNames = columnNames;
        this.rows = rows;
        this.encoding = encoding;
    }

    public int getRowCount() {
        return rows.size();
    }

    /**
     * Linear search returning the first matching position, or -1 when no name matches.
     */
    private int columnOf(String column) {
        for (int i = 0; i < columnNames.length; i++) {
            if (column.equalsIgnoreCase(columnNames[i])) {
                return i;
            }
        }
        return -1;
    }

    /** The value in the given row and column; null for an unknown column. */
    public Object getValue(int row, String column) {
        int col = columnOf(column);
        if (col < 0) {
            return null;
        }
        // Only the column is checked here. The row goes straight to rows.get, so it must lie in 0
        // to getRowCount() - 1.
        return ((Object[]) rows.get(row))[col];
    }

    public String getString(int row, String column) throws SQLException {
        return SqlValueConverter.toStringValue(getValue(row, column), encoding);
    }

    public int getInt(int row, String column) throws SQLException {
        return SqlValueConverter.toInt(getValue(row, column), encoding);
    }

    public short getShort(int row, String column) throws SQLException {
        return SqlValueConverter.toShort(getValue(row, column), encoding);
    }

    /** Whether the value in the given row and column reads as the given text, ignoring case. */
    private boolean matches(int row, int col, String value) throws SQLException {
        if (col < 0) {
            return false;
        }
        String s = SqlValueConverter.toStringValue(((Object[]) rows.get(row))[col], encoding);
        // A null value in the table matches only a null value asked for. So findAll(column, null)
        // returns the rows whose value reads as null.
        return s == null ? value == null : s.equalsIgnoreCase(value);
    }

    /** The rows whose column holds the given text, ignoring case. */
    public int[] findAll(String column, String value) throws SQLException {
        // An unknown column gives -1, matches is then false for every row, and the result is an
        // empty array.
        int col = columnOf(column);
        com.valsalia.global.IntList found = new com.valsalia.global.IntList();
        for (int i = 0; i < rows.size(); i++) {
            if (matches(i, col, value)) {
                found.add(i);
            }
        }
        return found.toArray();
    }

    /** The rows whose column holds the given number. */
    public int[] findAll(String column, Integer value) throws SQLException {
        int col = columnOf(column);
        com.valsalia.global.IntList found = new com.valsalia.global.IntList();
        // The col >= 0 test in the loop condition returns an empty array for an unknown column
        // without reading any row.
        for (int i = 0; col >= 0 && i < rows.size(); i++) {
            Object v = ((Object[]) rows.get(i))[col];
            // Null values are skipped before toInt, so they never match any number.
            if (v != null && SqlValueConverter.toInt(v, encoding) == value.intValue()) {
                found.add(i);
            }
        }
        return found.toArray();
    }

    /** The first row whose column holds the given text, or -1. */
    public int findFirst(String column, String value) throws SQLException {
        int col = columnOf(column);
        for (int i = 0; i < rows.size(); i++) {
            if (matches(i, col, value)) {
                return i;
            }
        }
        return -1;
    }

    /** The first row where both columns hold the given texts, or -1. */
    public int find(String column1, String value1, String column2, String value2) throws SQLException {
        int col1 = columnOf(column1);
        int col2 = columnOf(column2);
        for (int i = 0; i < rows.size(); i++) {
            // When either column is unknown, no row matches and the result is -1.
            if (matches(i, col1, value1) && matches(i, col2, value2)) {
                return i;
            }
        }
        return -1;
    }
}
