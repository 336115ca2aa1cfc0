/*
 * Supplies one row of a connection table: getValueAt maps columns 0 to 6, in the order of
 * getColumnNames, onto values read from the session given to setSession. No cell is editable.
 */
package com.valsalia.sql.admin;

import java.sql.SQLException;

/**
 * 用来填充JTable内容,表示连接信息
 */
class ConnectionTableModel implements TableRowModel {
    protected com.valsalia.sql.common.AbstractSession connection;

    public void setSession(com.valsalia.sql.common.AbstractSession connection) {
        this.connection = connection;
    }

    public String[] getColumnNames() {
        String[] s = {"Conn ID", "Thread ID", "HOST", "PORT", "Conn URL", "Conn Time", "Status"};
        return s;
    }

    /**
     * setSession must be called first or every column throws NullPointerException; columns above 6
     * return an empty string, and a status read failure shows " error ".
     */
    public Object getValueAt(int column) {
        if (column == 0) {
            return new Integer(connection.getSessionId());
        } else if (column == 1) {
            // The "Thread ID" column shows the value of getTimeout.
            return new Integer(connection.getTimeout());
        } else if (column == 2) {
            return connection.getDomain();
        } else if (column == 3) {
            return new Integer(connection.getPort());
        } else if (column == 4) {
            return connection.describe();
        } else if (column == 5) {
            return com.valsalia.paradox.TextFormat.formatDate(connection.getTransactionDate());
        } else {
            try {
                return column == 6 ? connection.getStatus() : "";
            } catch (SQLException sex) {
                return " error ";
            }
        }
    }

    public boolean isCellEditable(int row, int column) {
        return false;
    }

    /**
     * Both branches return Integer.class, so every column reports Integer.
     */
    public Class getColumnClass(int column) {
        if (column == 0 || column == 2)
            return Integer.class;
        return Integer.class;
    }
}
