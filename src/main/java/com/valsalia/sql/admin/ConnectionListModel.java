/*
 * Holds the list on the left of an AdminFrame and the panel behind each entry: entry 0 is the
 * service name with its status panel, and entry 1 is "Connections" with the connections table.
 * setFrame fills both from the frame's ConnectionPool, and handleTransaction passes each service
 * event to both panels so they can redraw. The renderer's icons follow the same order, server icon
 * first and SQL icon second. The shared icons are loaded once, from the icons folder beside this
 * class.
 */
package com.valsalia.sql.admin;

import com.valsalia.sql.common.AbstractSession;
import com.valsalia.sql.common.ConnectionPool;
import com.valsalia.sql.common.TransactionParticipant;
import com.valsalia.swing.util.ListCellLabel;

import java.awt.BorderLayout;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.table.AbstractTableModel;

/**
 * The list of an AdminFrame: the status of its service and the table of its connections, each
 * with its panel, and the icons of the admin windows.
 */
public class ConnectionListModel {
    public static final ImageIcon ACTIVE_ICON = loadIcon("active.png");
    public static final ImageIcon INACTIVE_ICON = loadIcon("inactive.png");
    public static final ImageIcon runningIcon = loadIcon("running.png");
    public static final ImageIcon stoppedIcon = loadIcon("stopped.png");
    public static final ImageIcon serverIcon = loadIcon("server.png");
    public static final ImageIcon sqlIcon = loadIcon("sql.png");
    public static final ImageIcon tableIcon = loadIcon("table.png");
    public static final ImageIcon physicalTableIcon = loadIcon("physicaltable.png");

    /**
     * The path is relative to this class's package, so the images must sit in an icons folder next
     * to it on the class path.
     */
    private static ImageIcon loadIcon(String name) {
        return new ImageIcon(ConnectionListModel.class.getResource("icons/" + name));
    }

    private DefaultListModel model = new DefaultListModel();
    private ConnectionPanel[] panels = { new ConnectionStatusPanel(), new ConnectionTablePanel() };

    /**
     * Meant to be called once: a second call would add two more list entries while the panels stay
     * at two, so list indices would stop matching getPanel. setPool also refreshes each panel at
     * once.
     */
    public void setFrame(AdminFrame frame) {
        ConnectionPool pool = (ConnectionPool) frame.getConnection();
        model.addElement(pool.getName());
        model.addElement("Connections");
        for (int i = 0; i < panels.length; i++) {
            panels[i].setPool(pool);
        }
    }

    public ListModel getModel() {
        return model;
    }

    public ListCellRenderer getRenderer() {
        return new ListCellLabel(new ImageIcon[] { serverIcon, sqlIcon });
    }

    /**
     * The index is a list index; only 0 and 1 exist, and any other value throws
     * ArrayIndexOutOfBoundsException.
     */
    public ConnectionPanel getPanel(int index) {
        return panels[index];
    }

    /**
     * Hands an event of the service to the panels
     */
    public void handleTransaction(int type, TransactionParticipant target) {
        for (int i = 0; i < panels.length; i++) {
            panels[i].handleTransaction(type, target);
        }
    }

    /**
     * The connections of the service, one row each (ConnectionTableModel)
     */
    private static class ConnectionTablePanel extends ConnectionPanel {
        private JLabel headerLabel = new JLabel();
        /**
         * Used only for the column names and classes; each row carries its own
         * ConnectionTableModel.
         */
        private TableRowModel columns = new ConnectionTableModel();
        private Vector rows = new Vector();
        private AbstractTableModel tableModel = new AbstractTableModel() {
            public int getRowCount() {
                return rows.size();
            }

            public int getColumnCount() {
                return columns.getColumnNames().length;
            }

            public String getColumnName(int column) {
                return columns.getColumnNames()[column];
            }

            public Class getColumnClass(int column) {
                return columns.getColumnClass(column);
            }

            public boolean isCellEditable(int row, int column) {
                return ((TableRowModel) rows.elementAt(row)).isCellEditable(row, column);
            }

            public Object getValueAt(int row, int column) {
                return ((TableRowModel) rows.elementAt(row)).getValueAt(column);
            }
        };

        ConnectionTablePanel() {
            setLayout(new BorderLayout());
            add(headerLabel, BorderLayout.NORTH);
            add(new JScrollPane(new JTable(tableModel)), BorderLayout.CENTER);
        }

        protected JLabel getHeaderLabel() {
            return headerLabel;
        }

        /**
         * Rebuilds every row from the pool's current connections instead of patching the one that
         * changed. fireTableDataChanged then makes the JTable read the row count and values anew;
         * the base class refreshes the header first.
         */
        public void refresh() {
            super.refresh();
            rows.removeAllElements();
            Vector connections = pool.getConnections();
            for (int i = 0; i < connections.size(); i++) {
                ConnectionTableModel row = new ConnectionTableModel();
                row.setSession((AbstractSession) connections.elementAt(i));
                rows.addElement(row);
            }
            tableModel.fireTableDataChanged();
        }

        /**
         * Service, connection and SQL events all lead to the same full rebuild; table events fall
         * through to the base class's empty handlers.
         */
        protected void showServiceEvent(int type, TransactionParticipant target) {
            refresh();
        }

        protected void showConnectionEvent(int type, TransactionParticipant target) {
            refresh();
        }

        protected void showSqlEvent(int type, TransactionParticipant target) {
            refresh();
        }
    }
}
