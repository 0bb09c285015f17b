/*
 * Wraps a KoalaComponent in its own window with four buttons above it. Test runs the component's
 * test on a background thread and reports the result. Clone round-trips the component's data
 * through XStream XML into a fresh instance of the same class and opens that instance in another
 * window by calling execute again. Load and Save move the same data to and from XML files chosen
 * by the user. The layout uses Gui's negative sizes so the separators and the component stretch
 * with the window.
 */
package com.peltalor.tf.core;

import com.peltalor.tf.swingstuff.Gui;
import com.peltalor.tf.swingstuff.MessageBox;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.AnyTypePermission;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JSeparator;
import javax.swing.WindowConstants;

/**
 * Executes a KoalaComponent
 *
 */
public final class KoalaPlayer {
    /**
     * Not instantiable; execute is the only entry point.
     */
    private KoalaPlayer(){}

    /** Creates a window instance (top-level component) and executes
     * the specified koala component. */
    public static void execute (final KoalaComponent kc) {
        // Fails before any Swing object is created, so a null never produces a half-built window.
        if (kc == null) {
            throw new NullPointerException("KoalaComponent is null");
        }

        final JButton btnTest = new JButton("Test ");
        final JButton btnClone = new JButton("Clone ");
        final JButton btnLoad = new JButton("Load ");
        final JButton btnSave = new JButton("Save ");

        btnTest.setToolTipText("Invoke the 'test' method");
        btnClone.setToolTipText("Gets the data and sets it on another instance");
        btnLoad.setToolTipText("Loads the data from a file");
        btnSave.setToolTipText("Saves the data into a file");

        // The title carries the component's class, so clone windows can be told apart by class.
        final JFrame fm = new JFrame("KoalaPlayer ["+kc.getClass()+"] ");

        btnTest.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e){
                // Disabled while a run is in progress so a second click cannot start a parallel
                // test; the finally block below re-enables it whether test returns or throws.
                btnTest.setEnabled(false);
                // Runs test off the event dispatch thread so the window keeps repainting during a
                // long test.
                new Thread("TEST-RUNNER"){
                    @Override
                    public void run() {
                        try {
                            String s = kc.test();
                            // Only a result equal to SUCCESS is shown as info; any other string,
                            // including null, is shown as an error.
                            if (KoalaComponent.SUCCESS.equals(s)){
                                MessageBox.info(fm, s);
                            } else {
                                MessageBox.error(fm, s);
                            }
                        } catch (Exception xe) {
                            MessageBox.error(fm, "Exception in Test", xe);
                        } finally {
                            btnTest.setEnabled(true);
                        }
                    }
                }
                .start();
            }
        });

        btnClone.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e){
                try{
                    final XStream xstream = new XStream(new DomDriver());
                    // Lets fromXML rebuild whatever types kc.get() returned, since the XML here is
                    // produced on the line below.
                    xstream.addPermission(AnyTypePermission.ANY);
                    Object data = kc.get();
                    // Writing to XML and reading back gives the clone its own new object graph
                    // instead of sharing the original's data objects.
                    String xml = xstream.toXML(data);

                    // Needs a public no-argument constructor; if there is none, the exception is
                    // caught and shown like any other cloning failure.
                    KoalaComponent clone = kc.getClass().newInstance();
                    data = xstream.fromXML(xml);
                    clone.set(data);

                    // Opens a second independent window. Because of EXIT_ON_CLOSE below, closing
                    // either window ends the whole application.
                    KoalaPlayer.execute(clone);
                }catch(Exception xe){
                    MessageBox.error(fm, "Exception in Cloning...", xe);
                }
            }
        });

        btnLoad.addActionListener(new ActionListener(){
            // The chooser is kept per listener, so the next Load opens in the directory used last
            // time.
            private JFileChooser fileChooser = new JFileChooser();
            @Override
            public void actionPerformed(ActionEvent e){
                int res = fileChooser.showOpenDialog(fm);
                if (res == JFileChooser.APPROVE_OPTION) {
                    try{
                        final XStream xstream = new XStream(new DomDriver());
                        XStream.setupDefaultSecurity(xstream);
                        // Only these types may be read. The regex strips the last dotted segment
                        // of the class name, so a component class "x.y.Panel" adds the pattern
                        // "x.y.**", which matches its package and all subpackages.
                        xstream.allowTypesByWildcard(new String[] {"com.peltalor.**", "java.awt.Color",
                                kc.getClass().getName().replaceAll("\\.[^.]*$", "") + ".**"});
                        File f = fileChooser.getSelectedFile();
                        FileReader reader = new FileReader(f);
                        Object data = xstream.fromXML(reader);
                        // set is reached only when parsing succeeds, so a bad or disallowed file
                        // leaves the component's current data untouched.
                        kc.set(data);
                    }catch(Exception xe){
                        MessageBox.error(fm, "Exception in Loading...", xe);
                    }
                }
            }
        });

        btnSave.addActionListener(new ActionListener(){
            private JFileChooser fileChooser = new JFileChooser();
            @Override
            public void actionPerformed(ActionEvent e){
                int res = fileChooser.showSaveDialog(fm);
                if (res == JFileChooser.APPROVE_OPTION) {
                    try{
                        final XStream xstream = new XStream(new DomDriver());
                        File f = fileChooser.getSelectedFile();
                        // FileWriter replaces any existing content of the chosen file.
                        FileWriter writer = new FileWriter(f);
                        xstream.toXML(kc.get(), writer);
                    }catch(Exception xe){
                        MessageBox.error(fm, "Exception in Saving...", xe);
                    }
                }
            }
        });


        Gui g = new Gui();
        // Four buttons in a row, each 100 px wide, starting at x = 10, 110, 210 and 310.
        g.set(btnTest,10,10,100,16);
        g.set(btnClone,110,10,100,16);
        g.set(btnLoad,210,10,100,16);
        g.set(btnSave,310,10,100,16);

        // Width -10 keeps each separator ending 10 px from the panel's right edge; the two lines
        // at y 27 and 31 form a double rule.
        g.set(new JSeparator(), 10, 27, -10, 3);
        g.set(new JSeparator(), 10, 31, -10, 3);
        // The component fills the rest of the panel. For a panel 880 wide, the resize listener
        // sets width = 880 + (-10) - 10 = 860, leaving 10 px margins; height works the same way
        // against the bottom edge.
        g.set(kc, 10, 35, -10, -10);

        // Added with BorderLayout's default centre position, the panel tracks the frame's size, so
        // its resize listener fires when the window is resized.
        fm.getContentPane().setLayout(new BorderLayout());
        fm.getContentPane().add(g.panel);
        fm.setSize(900,600);
        fm.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        fm.setVisible(true);
    }
}
