/*
 * Shows one registry entry in a Swing window: a list on the left bound to a ConnectionListModel,
 * and on the right the panel for the selected list row. A URLList menu mirrors every entry of
 * getServer(). configChanged keeps that menu in step with additions and removals, and
 * doTransaction swaps menu icons on start and stop events. doTransaction also forwards events for
 * this window's own entry to the list model. After construction, setConnection must be called to
 * set the title and bind the list. Picking a menu item focuses an existing window with that title
 * or opens a new AdminFrame.
 */
package com.valsalia.sql.admin;

import com.valsalia.sql.common.ConnectionPool;
import com.valsalia.sql.common.ServerInfo;
import com.valsalia.sql.common.TransactionParticipant;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.sql.SQLException;

import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A window setting connections of one database url.
 */
public class AdminFrame extends ServerFrame {
	/**
	 * Entry shown by this window; it stays null until setConnection runs, and doTransaction
	 * compares event pools against it.
	 */
	private ServerInfo connection               = null;
	/**
	 * Kept in a field so bindList can remove this same instance before adding it again; without
	 * that, a second bind would register it twice and fire each selection twice.
	 */
	private ListSelectionListener selectionListener = new ListSelectionListener() {
		public void valueChanged(ListSelectionEvent listselectionevent) {
			onSelectionChanged(listselectionevent);
		}
	};
	/**
	 * Created lazily by bindList; while it is null, doTransaction forwards nothing.
	 */
	public ConnectionListModel listModel               = null;
    private JMenuItem          aboutItem;
    private JMenuItem          closeItem;
    private JMenuItem          newConnectionItem;
    private JMenu              helpMenu;
    private JList              urlList;
    private JMenuBar           menuBar;
    private JPanel             rightPanel;
    private JScrollPane        listScroll;
    private JSeparator         separator;
    private JSplitPane         splitPane;
    private JMenuItem          websiteItem;
    private JMenu              fileMenu;
    private JMenu              urlMenu;

	/**
	 * Add database list as url menu item
	 */
    private void populateUrlMenu() {
        // Reads the registry by index once at construction; entries added later reach the menu
        // only through configChanged.
        for (int i = 0; i < getServer().getCount(); i++) {
        	ServerInfo url = getServer().itemAt(i);

            urlMenu.add(createUrlItem(url));
        }
    }

	/**
	 * Find url menu item by its text
	 */
    private JMenuItem findUrlItem(String refString) {
        JMenuItem item = (JMenuItem) null;

        // Linear scan comparing each item's text with the name; returns the first match, or null
        // when no item has that text.
        for (int i = 0; i < urlMenu.getMenuComponentCount(); i++) {
            if (((JMenuItem) urlMenu.getMenuComponent(i)).getText().equals(refString)) {
                item = (JMenuItem) urlMenu.getMenuComponent(i);
                break;
            }
        }

        return item;
    }

	/**
	 * Create url menu item with icon of its running state
	 */
    private JMenuItem createUrlItem(ServerInfo info) {
        JMenuItem item = new JMenuItem();
        item.setText(info.getName());
        // Icon is chosen once, from the service manager's started state at creation time; later
        // changes arrive through doTransaction.
        item.setIcon(
            (getServiceManager().isServiceStarted(info))
                ? ConnectionListModel.ACTIVE_ICON
                : ConnectionListModel.INACTIVE_ICON );
        item.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                openUrlWindow(e);
            }
        });

        return item;
    }

	/**
	 * Open existing url window
	 */
    private void openUrlWindow(java.awt.event.ActionEvent e) {
        // The item's text is the entry name, which serves both as a window title and as the
        // registry lookup key.
        String connectionString = (( JMenuItem) e.getSource()).getText();

        // A window already titled with this name only receives focus, so one name never gets two
        // windows.
        if (findFrameByTitle(connectionString) != null) {
            findFrameByTitle(connectionString).requestFocus();

            return;
        }
        // Create a new AdminFrame
        ServerInfo connection = getServer().find(connectionString);
        // If the registry no longer knows the name, nothing opens.
        if (connection != null) {
        	AdminFrame f = new AdminFrame();
        	// New window is placed 10 pixels right and down from this one, sized 780 by 580.
        	f.setBounds(this.getLocation().x + 10, this.getLocation().y + 10, 780, 580);
        	f.setConnection(connection);
	        f.setVisible(true);
		}
    }

	/**
	 * Add or remove url item when a server is added or removed
	 */
    @Override
    public void configChanged(int id, ServerInfo connection) {
        // Id 1 appends an item for the entry, and id 2 removes the item whose text equals its
        // name; any other id is ignored.
        if (id == 1) {
				// Add in the popup menu
            urlMenu.add(createUrlItem(connection));
        } else if (id == 2) {
				// Delete from popup menu
            JMenuItem oldItem = findUrlItem(connection.getName());

            if (oldItem != null) {
                urlMenu.remove(oldItem);
            }
        }
    }

	/**
	 * Update url item icons on server start and stop, and pass events of this url to the list model
	 */
    @Override
    public void doTransaction(int type, TransactionParticipant o) throws SQLException {
        // Positive and negative codes are treated alike: 100 or -100 set ACTIVE_ICON, and 101 or
        // -101 set INACTIVE_ICON. These cases cast the participant to ConnectionPool.
        switch (type) {
        case -101:
        case 101: {
            JMenuItem item = findUrlItem(((ConnectionPool) o).getName());

            if (item != null) {
                item.setIcon(ConnectionListModel.INACTIVE_ICON);
            }
        }

        break;

        case -100:
        case 100: {
            JMenuItem item = findUrlItem(((ConnectionPool) o).getName());

            if (item != null) {
                item.setIcon(ConnectionListModel.ACTIVE_ICON);
            }
        }

        break;
        }

        // Every event, including the icon events above, reaches the list model only when the
        // participant's pool equals this window's entry.
        if ((listModel != null) && o.getPool().equals(this.getConnection())) {
            listModel.handleTransaction(type, o);
        }
    }

    private void createListModel() {
        listModel = new ConnectionListModel();
        listModel.setFrame(this);
    }

    @Override
    protected void onClosed(WindowEvent windowevent) {
    }

	/**
	 * Bind list model to urlList
	 */
    private  void bindList() {
        // Removing before adding leaves exactly one registration when setConnection is called more
        // than once.
        urlList.removeListSelectionListener(selectionListener);

        if (listModel == null) {
            createListModel();
        }

        // Model and renderer both come from the same ConnectionListModel, so rows and their look
        // stay consistent.
        urlList.setModel(listModel.getModel());
        urlList.setCellRenderer(listModel.getRenderer());
        urlList.addListSelectionListener(selectionListener);
    }

    public ServerInfo getConnection() {
        return connection;
    }

	/**
	 * Set url and title
	 */
    public void setConnection(ServerInfo connection) {
        this.connection = connection;
        // The title is set to the entry name, which openUrlWindow later matches against menu item
        // text.
        setTitle( connection.getName() );

        bindList();
    }

	/**
	 * Show panel after select url item from url list
	 */
    private void onSelectionChanged(ListSelectionEvent listselectionevent) {
        // An index of -1 (nothing selected) leaves the right pane unchanged.
        int selectIndex = this.urlList.getSelectedIndex();
        if (selectIndex >= 0) {
            ConnectionPanel panel = listModel.getPanel(selectIndex);
            splitPane.setRightComponent(panel);
            // Divider is reset to 180 on each panel swap; initComponents starts it at 150.
            splitPane.setDividerLocation(180);
        }
    }

    public AdminFrame() {
        // Components must exist before populateUrlMenu adds items to urlMenu.
        initComponents();
        populateUrlMenu();
    }
    
    private void initComponents() {
        splitPane = new JSplitPane();
        listScroll = new JScrollPane();
        urlList = new JList();
        rightPanel = new JPanel();
        menuBar = new JMenuBar();
        fileMenu = new JMenu();
        separator = new JSeparator();
        newConnectionItem = new JMenuItem();
        closeItem = new JMenuItem();
        urlMenu = new JMenu();
        helpMenu = new JMenu();
        websiteItem = new JMenuItem();
        aboutItem = new JMenuItem();

        // Closing the window disposes it rather than exiting the application.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setBackground(new Color(214, 211, 206));
        splitPane.setBackground(new Color(214, 211, 206));
        splitPane.setDividerLocation(150);
        splitPane.setDividerSize(2);
        listScroll.setMinimumSize(new Dimension(150, 24));
        listScroll.setPreferredSize(new Dimension(180, 132));
        urlList.setFont(new Font("Arial", 0, 12));
        // The list permits an interval selection, but onSelectionChanged uses only the first
        // selected index.
        urlList.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        listScroll.setViewportView(urlList);
        splitPane.setLeftComponent(listScroll);
        rightPanel.setBackground(new Color(214, 211, 206));
        splitPane.setRightComponent(rightPanel);
        getContentPane().add(splitPane, BorderLayout.CENTER);
        menuBar.setBackground(new Color(214, 211, 206));
        menuBar.setBorder(null);
        menuBar.setBorderPainted(false);
        fileMenu.setBackground(new Color(214, 211, 206));
        fileMenu.setText("File");
        fileMenu.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                onFileMenu(e);
            }
        });

        newConnectionItem.setText("New Instance Connection...");
        newConnectionItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                openNewInstance(e);
            }
        });

        fileMenu.add(newConnectionItem);
        fileMenu.add(separator);
        closeItem.setText("Close");
        closeItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                closeWindow(e);
            }
        });

        fileMenu.add(closeItem);
        menuBar.add(fileMenu);
        urlMenu.setText("URLList");
        menuBar.add(urlMenu);
        helpMenu.setText("Help");
        websiteItem.setText("Launch sample.example website");
        websiteItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                openWebsite(e);
            }
        });

        helpMenu.add(websiteItem);
        aboutItem.setText("About");
        aboutItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                showAbout(e);
            }
        });

        helpMenu.add(aboutItem);
        menuBar.add(helpMenu);
        setJMenuBar(menuBar);
        pack();
    }
    private void showAbout(ActionEvent actionevent) {
    	javax.swing.JOptionPane.showMessageDialog (
    		this, "Welcome to Sample Database Admin V0.5", "WELCOME", 
    		javax.swing.JOptionPane.INFORMATION_MESSAGE );
    }
    private void openWebsite(ActionEvent actionevent) {
    }

    private void closeWindow(ActionEvent actionevent) {
        setVisible(false);
        // Hides the window, then runs the inherited close handling with a null event.
        handleWindowClosed(null);
    }
    
    /**
     * Reuses the first Admin found in the shared frame list; otherwise it creates and shows a new
     * Admin, and in both cases gives it focus.
     */
    private void openNewInstance(ActionEvent actionevent) {
	    ServerFrame frame = null;
	    
	    for ( int i=0; i<getFrameList().size(); i++ ) {
		    if ( getFrameList().elementAt(i) instanceof Admin ) {
		    	frame = (ServerFrame) getFrameList().elementAt(i);
		    	break;
		    }
	    }
	    
	    if ( frame == null ) {
		    frame = new Admin();
		    frame.setVisible(true);
	    }
	    
	    frame.requestFocus();
    }

    private void onFileMenu(ActionEvent actionevent) {
    }
}
