/*
 * Shows an exception's class name and message in a fixed strip, with its full stack trace in a
 * scrollable text area below. The dialog opens at 355 by 105, which leaves the trace area mostly
 * hidden; the Detail button enlarges it and lets it be resized. Close only hides the dialog, while
 * the window's close box disposes it.
 */
package com.valsalia.sql.admin;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * A <code>ExceptionDialog</code> shows the class and message of an exception and
 * lets the user look into its stack trace if needed.
 */
public class ExceptionDialog extends JDialog {
    private JLabel messageLabel;
    private JTextArea detailArea;
    private JButton detailButton;
    private JButton closeButton;
    private JLabel titleLabel;
    private JPanel topPanel;
    private JScrollPane scrollPane;

    /** Creates new form ExceptionDialog */
    private ExceptionDialog(Frame parent, boolean modal) {
        // initComponents builds and packs the widgets; the public constructor then fills the
        // message and trace.
        super(parent, modal);
        initComponents();
    }

    public ExceptionDialog(Frame parent, boolean modal, Exception ex) {
        this(parent, modal);
        // This size overrides the one chosen by pack, so only the top strip is visible at first.
        setSize(355, 105);
        // The class name and message are joined with no separator; a null message is printed as
        // "null".
        messageLabel.setText(ex.getClass().getName() + ex.getMessage());
        detailArea.setText(com.valsalia.paradox.TextFormat.stackTraceOf(ex));
    }

    private void initComponents() {
        topPanel = new JPanel();
        titleLabel = new JLabel();
        messageLabel = new JLabel();
        detailButton = new JButton();
        closeButton = new JButton();
        scrollPane = new JScrollPane();
        detailArea = new JTextArea();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Exception");
        setResizable(false);
        // Absolute positioning; the preferred height of 80 reserves the top strip in the NORTH
        // slot.
        topPanel.setLayout(null);

        topPanel.setPreferredSize(new Dimension(10, 80));
        titleLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
        titleLabel.setText("Exception Message:");
        topPanel.add(titleLabel);
        titleLabel.setBounds(8, 6, 118, 16);

        messageLabel.setText("abc");
        topPanel.add(messageLabel);
        messageLabel.setBounds(28, 26, 336, 18);

        detailButton.setText(" Detail Info");
        detailButton.setMargin(new Insets(2, 5, 2, 5));
        detailButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onShowDetail(e);
            }
        });

        topPanel.add(detailButton);
        detailButton.setBounds(30, 48, 80, 20);

        closeButton.setText("Close");
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onClose(e);
            }
        });

        topPanel.add(closeButton);
        closeButton.setBounds(238, 48, 80, 20);

        getContentPane().add(topPanel, BorderLayout.NORTH);

        detailArea.setBackground(new Color(238, 238, 238));
        scrollPane.setViewportView(detailArea);

        getContentPane().add(scrollPane, BorderLayout.CENTER);

        pack();
    }

    private void onClose(ActionEvent e) {
        // Hiding does not dispose the dialog, so the same instance can be shown again with its
        // contents.
        setVisible(false);
    }

    private void onShowDetail(ActionEvent e) {
        // Resizing is enabled first, then the dialog grows to 500 by 350 and validate lays the
        // trace area out again.
        setResizable(true);
        setSize(500, 350);
        validate();
    }

    /**
     * Shows an empty dialog on the event dispatch thread.
     */
    public static void launch(String args[]) {
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                // Uses the private constructor with a new, never shown frame as parent, so the
                // message and trace are never set.
                new ExceptionDialog(new JFrame(), true).setVisible(true);
            }
        });
    }

}
