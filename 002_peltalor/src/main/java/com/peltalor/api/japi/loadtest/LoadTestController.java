/*
 * Builds a small Swing window on the event thread. Host and port fields start from the runner's
 * current values, with a scrollable table over the given model below them. Pressing Start checks
 * the port, writes host and port back into the runner, disables the button and starts the
 * sessions.
 */
package com.peltalor.api.japi.loadtest;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * The load test window: the host and port to test against, a Start button and the table of
 * sessions. Start takes the host and port into the runner and logs every session in.
 */
public class LoadTestController {
    private final TestRunner runner;
    private final TestTableModel tableModel;
    private JFrame frame;
    private JTextField hostField;
    private JTextField portField;
    private JButton startButton;

    public LoadTestController(TestRunner runner, TestTableModel tableModel) {
        this.runner = runner;
        this.tableModel = tableModel;
        // The window is built on the event dispatch thread, as Swing requires; the constructor
        // returns before the window exists.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                show();
            }
        });
    }

    private void show() {
        frame = new JFrame("Load test");
        // Closing the window ends the whole JVM.
        frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        hostField = new JTextField(runner.getIp(), 15);
        portField = new JTextField(String.valueOf(runner.getPort()), 6);
        startButton = new JButton("Start");
        startButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                start();
            }
        });
        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
        top.add(new JLabel("Host"));
        top.add(hostField);
        top.add(new JLabel("Port"));
        top.add(portField);
        top.add(startButton);
        frame.getContentPane().add(top, BorderLayout.NORTH);
        frame.getContentPane().add(new JScrollPane(new JTable(tableModel)), BorderLayout.CENTER);
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    private void start() {
        int port;
        try {
            // On a value that is not a number, a dialog is shown and nothing in the runner
            // changes.
            port = Integer.parseInt(portField.getText().trim());
        } catch (NumberFormatException e) {
            JOptionPane.showMessageDialog(frame, "Not a port number: " + portField.getText());
            return;
        }
        runner.setIp(hostField.getText().trim());
        runner.setPort(port);
        // The button stays disabled afterwards, so sessions can be started only once per window.
        startButton.setEnabled(false);
        // Runs on the event dispatch thread, so the window does not respond until startSessions
        // returns.
        runner.startSessions();
    }
}
