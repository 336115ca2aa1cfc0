/*
 * A Swing panel showing the state of one connection pool: a clickable label switches the server
 * between running and stopped, and four stacked labels describe the latest server, SQL, logical
 * table and physical table events. Each show method takes an event type and a participant, casts
 * the participant to the type it expects, and falls back to fixed text when the participant is
 * null. refresh resets all four labels to that fixed text and rebuilds the toggle label. A click
 * asks ServerFrame to flip the pool's active state, shows any failure's stack trace in a dialog,
 * and then refreshes.
 */
package com.valsalia.sql.admin;

import com.valsalia.global.CalendarFactory;
import com.valsalia.sql.PhysicalTable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class ConnectionStatusPanel extends ConnectionPanel {
    /**
     * A single listener instance lets refreshControls remove and re-add it on every refresh
     * without registering it twice.
     */
    MouseAdapter clickListener = new MouseAdapter() {
        public void mouseClicked(MouseEvent e) {
            handleClick(e);
        }
    };
    private JPanel mainPanel;
    private JPanel infoPanel;
    protected JLabel headerLabel;
    private JLabel tableLabel;
    private JLabel serverLabel;
    private JLabel physicalTableLabel;
    private JLabel connectionLabel;
    private JLabel toggleLabel;

    protected JLabel getHeaderLabel() {
        return headerLabel;
    }

    public ConnectionStatusPanel() {
        initComponents();
    }

    protected void showConnectionEvent(int type, com.valsalia.sql.common.TransactionParticipant target) {
        // With a null target only this pool-wide connection count is shown; otherwise the count is
        // appended after the event text.
        String info = " There is " + pool.getConnections().size() + " connection at the server.";
        if (target != null) {
            // The participant must be an AbstractSession or the cast throws ClassCastException;
            // the text is the session description, the current time, the event description, then
            // the count.
            com.valsalia.sql.common.AbstractSession connection = (com.valsalia.sql.common.AbstractSession) target;
            info = connection.describe() + " " +
                    com.valsalia.paradox.TextFormat.formatDate(new Date(CalendarFactory.currentTime())) + LogFormatter.describeEvent(type) + "." + info;
        }
        serverLabel.setText(info);
        serverLabel.setToolTipText(info);
        serverLabel.setIcon(ConnectionListModel.serverIcon);
    }

    protected void showSqlEvent(int type, com.valsalia.sql.common.TransactionParticipant target) {
        String info = "\u3000now cannot get this sql ";
        if (target != null) {
            com.valsalia.sql.common.AbstractSession connection = (com.valsalia.sql.common.AbstractSession) target;
            // The number after "#" is the value of connection.getTimeout(), shown as it stands.
            info = "#" + connection.getTimeout() + " Connection " + LogFormatter.describeEvent(type) + " : ";
            info += connection.getDescription();
        }
        connectionLabel.setToolTipText(info);
        connectionLabel.setText(info);
        connectionLabel.setIcon(ConnectionListModel.sqlIcon);
    }

    protected void showTableEvent(int type, com.valsalia.sql.common.TransactionParticipant target) {
        String info = " now cannot know which logical table is accessed";
        if (target != null) {
            // Table events carry a TableLock; the session is read from the lock, so getState here
            // shows OPEN or CLOSED for a LockedConnection.
            com.valsalia.sql.common.TableLock lock = (com.valsalia.sql.common.TableLock) target;
            com.valsalia.sql.common.AbstractSession connection = lock.getSession();
            info = "#" + connection.getTimeout() + " Connection " + LogFormatter.describeEvent(type) +
                    lock.getDisplayName() + " .(" + lock.getState() + ")";
        }
        tableLabel.setText(info);
        tableLabel.setToolTipText(info);
        tableLabel.setIcon(ConnectionListModel.tableIcon);

    }

    protected void showPhysicalTableEvent(int type, com.valsalia.sql.common.TransactionParticipant target) {
        String info = " now cannot know which physical table is accessed";
        if (target != null) {
            // Physical table events must carry a PhysicalTable; its name and file path are shown
            // with the event description.
            PhysicalTable phyTable = (PhysicalTable) target;
            info = "Physical Table " + phyTable.getName() + "(" + phyTable.getFilePath() + ")" + LogFormatter.describeEvent(type);
        }
        physicalTableLabel.setText(info);
        physicalTableLabel.setToolTipText(info);
        physicalTableLabel.setIcon(ConnectionListModel.physicalTableIcon);
    }

    protected void showServiceEvent(int type, com.valsalia.sql.common.TransactionParticipant target) {
        // Service events ignore type and target and only redraw the toggle label from the pool's
        // current state.
        refreshControls();
    }

    private void refreshControls() {
        try {
            JLabel[] labels = {connectionLabel, serverLabel, physicalTableLabel, tableLabel};
            boolean active = pool.isActive();
            toggleLabel.setIcon(active ? ConnectionListModel.runningIcon : ConnectionListModel.stoppedIcon);
            // For an anonymous pool only the icon and text are set, and no click listener is added
            // in this call.
            if (pool.isAnonymous()) {
                toggleLabel.setText("Embedded server is always started,cannot stop it!");
            } else {
                // Removing before adding keeps one registered copy; AWT ignores removal of a
                // listener that was never added.
                toggleLabel.removeMouseListener(clickListener);
                toggleLabel.setText(active ? "Click me to stop this server" : "Click me to start this server");
                toggleLabel.addMouseListener(clickListener);
            }
        } catch (Exception ex) {
            // Failures reading the pool state are passed to showException rather than propagated
            // to the caller.
            showException(ex);
        }
    }

    private void handleClick(MouseEvent e) {
        try {
            // An anonymous pool cannot be toggled, so the click shows an error and returns without
            // refreshing.
            if (pool.isAnonymous()) {
                JOptionPane.showMessageDialog(this, "embedded server cannot be stopped", "ERROR", JOptionPane.ERROR_MESSAGE);
                return;
            } else {
                // Passing the current isActive value makes setConnectionActive do the opposite:
                // true stops the pool, false starts it.
                ServerFrame.setConnectionActive(pool, pool.isActive());
            }
        } catch (final Exception e0) {
            try {
                // The stack trace is rendered into a string for the dialog; any failure while
                // showing it is swallowed.
                StringWriter writer = new StringWriter();
                PrintWriter printer = new PrintWriter(writer);
                e0.printStackTrace(printer);
                JOptionPane.showMessageDialog(this, writer.toString(), "ERROR", JOptionPane.ERROR_MESSAGE);
                printer.close();
            } catch (Exception e2) {
            }
        }
        // Refreshing after both success and failure makes the labels reflect whatever state the
        // pool ended in.
        refresh();
    }

    public void refresh() {
        // The superclass refresh runs first, then the toggle label; the four event labels are then
        // reset, ignoring any exception.
        super.refresh();
        refreshControls();
        try {
            // Type -1 with a null target selects each method's default text branch.
            showConnectionEvent(-1, null);
            showSqlEvent(-1, null);
            showTableEvent(-1, null);
            showPhysicalTableEvent(-1, null);
        } catch (Exception ex) {
        }
    }

    private void initComponents() {
        headerLabel = new JLabel();
        mainPanel = new JPanel();
        toggleLabel = new JLabel();
        infoPanel = new JPanel();
        serverLabel = new JLabel();
        connectionLabel = new JLabel();
        tableLabel = new JLabel();
        physicalTableLabel = new JLabel();

        setLayout(new BorderLayout());

        setBackground(new Color(214, 211, 206));
        headerLabel.setText("panellabel");
        add(headerLabel, BorderLayout.NORTH);

        // With no layout manager, the toggle label and info panel are placed only by their
        // setBounds calls.
        mainPanel.setLayout(null);

        mainPanel.add(toggleLabel);
        toggleLabel.setBounds(12, 12, 336, 60);

        // One column of four equal rows, filled top to bottom as server, SQL, logical table,
        // physical table.
        infoPanel.setLayout(new GridLayout(4, 1));

        infoPanel.add(serverLabel);
        infoPanel.add(connectionLabel);
        infoPanel.add(tableLabel);
        infoPanel.add(physicalTableLabel);
        mainPanel.add(infoPanel);
        infoPanel.setBounds(40, 84, 368, 156);

        add(mainPanel, BorderLayout.CENTER);

    }
}
