/*
 * Runs the demo main methods of Gui and MessageBox and checks what they put on screen. For Gui, it
 * reads the bounds of components in the first internal frame and checks that negative widths,
 * heights and x values were laid out as distances from the right and bottom edges of the panel.
 * For MessageBox, it runs main on its own thread, answers the input dialog, and expects that
 * thread to finish.
 */
package com.peltalor.tf.swingstuff;

import static com.peltalor.tf.SwingDriver.answer;
import static com.peltalor.tf.SwingDriver.awaitFrame;
import static com.peltalor.tf.SwingDriver.findAll;
import static com.peltalor.tf.SwingDriver.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.Rectangle;
import java.util.Collections;

import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.junit.Test;

/** The demo mains of Gui and MessageBox (need a display). */
public class SwingstuffMainsTest {

    @Test
    public void guiMainAnchorsNegativeSizesToTheRightAndBottom() throws Exception {
        Gui.main(new String[0]);
        // The demo's window is awaited by an empty title, with no frames excluded.
        final JFrame frame = awaitFrame("", Collections.<JFrame>emptyList());
        try {
            final JInternalFrame jif = findAll(frame.getContentPane(), JInternalFrame.class).get(0);
            // r holds the first text field [0], its parent panel [1], the first scroll pane [2]
            // and the "right Label" [3]. For example, a panel 400 wide should give the field,
            // placed at x 100 with width -10, a width of 400 - 10 - 100 = 290.
            final Rectangle[] r = new Rectangle[4];
            // Bounds are read on the event thread every 50 ms, up to 100 times, for as long as the
            // first field's width is still negative, which means layout has not yet resolved it.
            for (int i = 0; i < 100 && (r[0] == null || r[0].width < 0); i++) {
                Thread.sleep(50);
                onEdt(new Runnable() {
                    public void run() {
                        JTextField first = findAll(jif.getContentPane(), JTextField.class).get(0);
                        r[0] = first.getBounds();
                        r[1] = first.getParent().getBounds();
                        r[2] = findAll(jif.getContentPane(), JScrollPane.class).get(0).getBounds();
                        for (JLabel l : findAll(jif.getContentPane(), JLabel.class)) {
                            if ("right Label".equals(l.getText())) {
                                r[3] = l.getBounds();
                            }
                        }
                    }
                });
            }
            // set at (100,10,-10,18): 10 px from the right edge
            assertEquals(r[1].width - 10 - 100, r[0].width);
            // set at (120,120,-10,-50): 50 px from the bottom edge
            assertEquals(r[1].height - 50 - 120, r[2].height);
            // "right Label" set at x -140: 140 px from the right edge of the panel, whatever its place
            assertEquals(r[1].width - 140, r[3].x);
        } finally {
            // The window is disposed even when an assertion fails, so the demo does not outlive
            // the test.
            onEdt(new Runnable() {
                public void run() { frame.dispose(); }
            });
        }
    }

    @Test
    public void messageBoxMainAsksForInput() throws Exception {
        // MessageBox.main waits on its modal dialog, so it runs on a separate thread while this
        // thread answers the dialog.
        Thread main = new Thread("MessageBox.main") {
            public void run() { MessageBox.main(new String[0]); }
        };
        main.start();
        // Types "typed", presses OK and returns the dialog's message, which must be "message".
        assertEquals("message", answer("typed", JOptionPane.OK_OPTION));
        // After waiting up to 5 seconds, the thread must have ended; this shows that main returns
        // once its dialog is answered.
        main.join(5000);
        assertFalse(main.isAlive());
    }
}
