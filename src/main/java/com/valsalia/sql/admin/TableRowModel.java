package com.valsalia.sql.admin;

/**
 * One row of a table: its column names and types, and the value in each column
 */
interface TableRowModel {
    public String[] getColumnNames();

    public Object getValueAt(int column);

    public boolean isCellEditable(int row, int column);

    public Class getColumnClass(int column);
}
