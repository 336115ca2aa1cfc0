/*
 * Shows a dialog that takes a JDBC connection URL and tries to open it. Pressing Enter in the text
 * field and clicking Ok both call validateUrl. validateUrl rejects an empty field with a message,
 * otherwise calls DriverManager.getConnection, then either closes the dialog or shows an
 * ExceptionDialog. The opened connection is kept in a field for the caller to read through
 * getConnection. Cancel and the title-bar close just dispose the dialog and leave that field null.
 * Every widget sits at fixed bounds inside one panel.
 */
package com.valsalia.sql.admin;

import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.SwingConstants;

public class ConnectDialog extends javax.swing.JDialog {

    /** Creates new form ConnectDialog */
    public ConnectDialog(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        panel = new javax.swing.JPanel();
        iconLabel = new javax.swing.JLabel();
        urlField = new javax.swing.JTextField();
        urlLabel = new javax.swing.JLabel();
        placeholderButton = new javax.swing.JButton();
        okButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();
        hintLabel = new javax.swing.JLabel();
        errorLabel = new javax.swing.JLabel();
        // With a null layout nothing is placed automatically, so each component below needs its
        // own setBounds to get a size and position.
        getContentPane().setLayout(null);

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        panel.setLayout(null);

        panel.setBackground(new java.awt.Color(214, 211, 206));
        panel.setBorder(new javax.swing.border.TitledBorder("Build a connection"));
        panel.setFont(new java.awt.Font("\u5b8b\u4f53", 0, 14));
        panel.setPreferredSize(new java.awt.Dimension(20, 210));
        iconLabel.setIcon(new javax.swing.ImageIcon("C:\\Program Files\\EZ Extract Resource\\Stored\\Other\\MySQLAdministrator_exe_14.png"));
        panel.add(iconLabel);
        iconLabel.setBounds(10, 30, 50, 70);

        urlField.setFont(new java.awt.Font("Arial", 0, 12));
        urlField.setBorder(new javax.swing.border.EtchedBorder());
        urlField.setMinimumSize(new java.awt.Dimension(6, 20));
        urlField.setPreferredSize(new java.awt.Dimension(72, 20));
        // Enter in the URL field fires this listener, so it connects exactly as the Ok button
        // does.
        urlField.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                validateUrl(evt);
            }
        });
        
        panel.add(urlField);
        urlField.setBounds(204, 52, 104, 20);

        urlLabel.setBackground(new java.awt.Color(214, 211, 206));
        urlLabel.setFont(new java.awt.Font("Arial", 0, 12));
        urlLabel.setText("Connect URL:");
        panel.add(urlLabel);
        urlLabel.setBounds(72, 36, 100, 12);

        placeholderButton.setFont(new java.awt.Font("Arial", 0, 12));
        placeholderButton.setText("jButton1");
        panel.add(placeholderButton);
        placeholderButton.setBounds(340, 30, 0, 20);

        okButton.setText("Ok");
        okButton.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                validateUrl(evt);
            }
        });
        panel.add(okButton);
        okButton.setBounds(64, 116, 80, 20);

        cancelButton.setText("Cancel");
        cancelButton.setName("cancelbutton");
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                dispose();
            }
        });
        panel.add(cancelButton);
        cancelButton.setBounds(200, 116, 80, 20);

        hintLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        
        panel.add(hintLabel);
        hintLabel.setBounds(68, 52, 136, 0);

        errorLabel.setForeground(new java.awt.Color(255, 0, 51));
        
        panel.add(errorLabel);
        errorLabel.setBounds(96, 88, 196, 16);

        getContentPane().add(panel);
        panel.setBounds(20, 20, 340, 156);
        // pack() sizes the dialog from this preferred size because a null layout computes none; it
        // leaves 20 pixels beyond the 340x156 panel placed at 20,20.
        getContentPane().setPreferredSize(new java.awt.Dimension(380, 196));

        pack();
    }
/**
 * Empty text only sets the red error label, and the dialog stays open. Otherwise the label is
 * cleared first so an old message doesn't linger, and the raw text goes to DriverManager, which
 * picks a registered driver that accepts the URL. On success the connection is stored and the
 * dialog disposed, which returns control to a caller blocked in the modal setVisible. On
 * SQLException a modal ExceptionDialog shows the error over the owning frame, and this dialog
 * stays open for another try.
 */
private void validateUrl(ActionEvent evt) {
    final String content = urlField.getText();
    if (content.length() == 0){
        errorLabel.setText("not input the url");
        return ;
    }else{
        errorLabel.setText("");
        try {
            connection = java.sql.DriverManager.getConnection(content);
            dispose();
        } catch (java.sql.SQLException e) {
            new ExceptionDialog(javax.swing.JOptionPane.getFrameForComponent(this), true, e).setVisible(true);
        }
    }
}

    /** The connection that Ok opened, or null. */
    public java.sql.Connection getConnection() {
        return connection;
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // Builds the dialog on the event dispatch thread, as Swing requires, with a new hidden
        // JFrame as its owner.
        java.awt.EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                new ConnectDialog(new javax.swing.JFrame(), true).setVisible(true);
            }
        });
    }

    private javax.swing.JButton cancelButton;
    private javax.swing.JButton placeholderButton;
    private javax.swing.JLabel iconLabel;
    private javax.swing.JLabel errorLabel;
    private javax.swing.JLabel urlLabel;
    private javax.swing.JLabel hintLabel;
    private javax.swing.JPanel panel;
    private javax.swing.JTextField urlField;
    private javax.swing.JButton okButton;
    /**
     * Assigned only by a successful validateUrl.
     */
    private java.sql.Connection connection;

}
