/*
 * Builds a two-column form of server settings and, when Start is pressed, hands them to
 * AdminState.start and opens an AdminFrame on the server's first service. The text fields reach
 * onStart through textOf, which turns a blank field into null so the start call can apply its own
 * default, and the remote check box picks the start mode. Any failure while starting or opening is
 * shown in a modal ExceptionDialog.
 */
package com.valsalia.sql.admin;

import com.valsalia.sql.server.ServerRegistry;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The start window of the admin: it starts the server of this JVM, or connects to a running one
 * by remote control, with the settings given here, and opens the window of the services.
 */
public class Admin extends ServerFrame {
    private JCheckBox remoteBox = new JCheckBox("Remote control of a running server");
    private JTextField fileField = new JTextField();
    private JTextField hostField = new JTextField("localhost");
    private JTextField portField = new JTextField("8029");
    private JTextField keyField = new JTextField();
    private JTextField socketField = new JTextField();
    private JButton startButton = new JButton("Start");

    public Admin() {
        setTitle("Admin");
        // Cells fill left to right, label then field; zero rows lets the grid grow by one row per
        // pair, and the last row pairs the check box with the Start button.
        JPanel fields = new JPanel(new GridLayout(0, 2, 4, 4));
        fields.setBackground(new Color(214, 211, 206));
        fields.add(new JLabel(" Service list (empty: ~/urlconfig.properties)"));
        fields.add(fileField);
        fields.add(new JLabel(" Host"));
        fields.add(hostField);
        fields.add(new JLabel(" Port"));
        fields.add(portField);
        fields.add(new JLabel(" Admin key (empty: default)"));
        fields.add(keyField);
        fields.add(new JLabel(" Socket type (empty, ssl or a class)"));
        fields.add(socketField);
        fields.add(remoteBox);
        fields.add(startButton);
        startButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onStart(e);
            }
        });
        getContentPane().add(fields, BorderLayout.CENTER);
        pack();
    }

    /**
     * Trimmed text, or null when only blanks were typed: "  ssl " gives "ssl" and "   " gives
     * null.
     */
    private static String textOf(JTextField field) {
        String s = field.getText().trim();
        return s.length() == 0 ? null : s;
    }

    /**
     * Starts the server once per JVM (AdminState.start), starts its autorun services when it is
     * local, and opens a window on the first service.
     */
    private void onStart(ActionEvent e) {
        try {
            String port = textOf(portField);
            // The first argument is -1 when remote control is checked and 0 otherwise. A blank
            // port becomes 0, and a port that is not a number throws NumberFormatException, which
            // the catch below reports.
            AdminState.start(remoteBox.isSelected() ? -1 : 0, textOf(fileField), textOf(hostField),
                    port == null ? 0 : Integer.parseInt(port), textOf(keyField), textOf(socketField));
            if (!isServerRunning()) {
                ServerRegistry.closeAll(getServer());
            }
            if (getConfigListener() == null) {
                setConfigListener(getServer());
            }

            // The new window sits 10 pixels right of and below this one; when the server has no
            // service, it opens without a connection.
            AdminFrame frame = new AdminFrame();
            frame.setBounds(getLocation().x + 10, getLocation().y + 10, 780, 580);
            if (getServer().getCount() > 0) {
                frame.setConnection(getServer().itemAt(0));
            }
            frame.setVisible(true);
        } catch (Exception ex) {
            new ExceptionDialog(this, true, ex).setVisible(true);
        }
    }

    public static void main(String[] args) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                new Admin().setVisible(true);
            }
        });
    }
}
