/*
 * Base of the admin's service panels: setPool stores the service and redraws the header, and
 * handleTransaction sorts each event by its type code into one of five hooks. Subclasses override
 * the hooks, which are all empty here.
 */
package com.valsalia.sql.admin;

import com.valsalia.sql.PhysicalTable;
import com.valsalia.sql.common.ConnectionPool;
import com.valsalia.sql.common.TableLock;
import com.valsalia.sql.common.TransactionParticipant;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * A panel of the admin that shows one service and its events
 */
public abstract class ConnectionPanel extends JPanel {
    /**
     * Null until setPool is called; refresh reads it for the header, so setPool must come before
     * any refresh.
     */
    protected ConnectionPool pool = null;

    public void setPool(ConnectionPool pool) {
        this.pool = pool;
        refresh();
    }

    protected abstract JLabel getHeaderLabel();

    /**
     * Shows the service's name and url in the header
     */
    public void refresh() {
        getHeaderLabel().setText(" " + pool.getName() + " : " + pool.getConnectionString());
    }

    /**
     * Hands an event of the service to the part of the panel that shows it
     */
    public void handleTransaction(int type, TransactionParticipant target) {
        // Types not listed are dropped. For 300 and 301 the two instanceof tests are independent,
        // so a target that is both a TableLock and a PhysicalTable reaches both hooks, and one
        // that is neither reaches none.
        switch (type) {
        case -101:
        case -100:
        case 100:
        case 101:
            showServiceEvent(type, target);
            break;
        case 200:
        case 201:
            showConnectionEvent(type, target);
            break;
        case 202:
        case 203:
            showSqlEvent(type, target);
            break;
        case 300:
        case 301:
            if (target instanceof TableLock) {
                showTableEvent(type, target);
            }
            if (target instanceof PhysicalTable) {
                showPhysicalTableEvent(type, target);
            }
            break;
        }
    }

    protected void showServiceEvent(int type, TransactionParticipant target) {
    }

    protected void showConnectionEvent(int type, TransactionParticipant target) {
    }

    protected void showSqlEvent(int type, TransactionParticipant target) {
    }

    protected void showTableEvent(int type, TransactionParticipant target) {
    }

    protected void showPhysicalTableEvent(int type, TransactionParticipant target) {
    }

    /**
     * The dialog is modal, so it blocks until closed; its owner is the frame that
     * JOptionPane.getFrameForComponent finds for this panel.
     */
    protected void showException(Exception ex) {
        new ExceptionDialog(JOptionPane.getFrameForComponent(this), true, ex).setVisible(true);
    }
}
