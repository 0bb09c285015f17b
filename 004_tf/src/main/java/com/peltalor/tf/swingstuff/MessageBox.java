/*
 * Static wrappers around JOptionPane that show error, warning, info and yes/no dialogs and read
 * text input. The three-argument error shows a label that opens a second dialog with details on
 * double-click: a stack trace when the detail is a Throwable, otherwise its string value.
 */
package com.peltalor.tf.swingstuff;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Utility methods for displaying several messages (error, info, question) and for asking several user-inputs.
 * 
 */
public final class MessageBox{

    /**
     * Not instantiable; every member is static.
     */
    private MessageBox() {};
    
    public static void error (Component component, String message, final Object hiddenDetails) {
        if (hiddenDetails == null){
            // With no details, only an OK button is shown and no click handler is attached.
            JOptionPane.showConfirmDialog(component,message,"Koala",JOptionPane.DEFAULT_OPTION,JOptionPane.ERROR_MESSAGE);
            return;
        }

        JLabel lblMessage = new JLabel(message);
        lblMessage.addMouseListener(new MouseAdapter(){
            public void mousePressed(MouseEvent event){
                // A single press is ignored; only the second and later clicks of a multi-click
                // open the details.
                if (event.getClickCount() < 2){
                    return;
                }
                JTextArea ta = new JTextArea();
                if (hiddenDetails instanceof Throwable){
                    // The stack trace is printed into an in-memory buffer and then converted to
                    // text with the platform's default charset.
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    ((Throwable)hiddenDetails).printStackTrace(new PrintStream(baos));
                    ta.setText(baos.toString());
                }else{
                    ta.setText(String.valueOf(hiddenDetails));
                }
                ta.setEditable(false);
                ta.setBackground(Color.orange);
                ta.setLineWrap(true);
                JScrollPane sp = new JScrollPane(ta);
                // A fixed preferred size makes long traces scroll inside the dialog instead of
                // enlarging it.
                sp.setPreferredSize(new Dimension(600,396));
                JOptionPane.showConfirmDialog(component,sp,"Koala - Error Message Details",JOptionPane.DEFAULT_OPTION,JOptionPane.PLAIN_MESSAGE);
            }
        });
        // The label is passed as the message object, so its mouse listener stays active while this
        // modal dialog is open.
        JOptionPane.showConfirmDialog(component,lblMessage,"Koala",JOptionPane.DEFAULT_OPTION,JOptionPane.ERROR_MESSAGE);

    }
    
    public static void error (Component component, String message) {
        JOptionPane.showMessageDialog(component, message, "Koala", JOptionPane.ERROR_MESSAGE);
    }
    
    public static void warning (Component component, String message) {
        JOptionPane.showMessageDialog(component, message, "Koala", JOptionPane.WARNING_MESSAGE);
    }
    
    public static void info (Component component, String message) {
        JOptionPane.showMessageDialog(component, message, "Koala", JOptionPane.INFORMATION_MESSAGE);
    }
    
    public static String question (Component component, String message) {
        int r =JOptionPane.showConfirmDialog(component, message, "Koala", JOptionPane.YES_NO_OPTION);
        // Any answer other than Yes, including closing the dialog, is reported as "no".
        return r == JOptionPane.YES_OPTION?"yes":"no";
    }


    /** Asks a user input with a simple text field */
    public static String userInput(Component component, String message){
        // Starts with an empty field and returns null if the user cancels. This overload does not
        // pass "Koala", so the dialog has JOptionPane's default title.
        return JOptionPane.showInputDialog (component, message, "");
    }

    /** Asks a user input with a combo-box */
    public static String userInput(Component component, String message, String[] options){
        // options must hold at least one entry, because options[0] is preselected. The result is
        // null on cancel, otherwise one of the given strings.
        return (String) JOptionPane.showInputDialog (component, message, "Koala",
                                    JOptionPane.QUESTION_MESSAGE,
                                    null,
                                    options,
                                    options[0]);
    }

    /**
     * Manual demo: opens the text-input dialog with no parent component.
     */
    public static void main(String[] args){
        MessageBox.userInput(null, "message");
    }
}
