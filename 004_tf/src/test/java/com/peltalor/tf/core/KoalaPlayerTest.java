/*
 * Starts KoalaPlayer on a NoteComponent holding one note, then clicks its buttons through
 * SwingDriver. Test must report SUCCESS, and Clone must open a second window that shows the same
 * note. Save followed by Load must bring the note back from an XML file after the text field has
 * been cleared. Every window that appears is recorded in frames, so the @After method disposes of
 * it even when a check fails.
 */
package com.peltalor.tf.core;

import static com.peltalor.tf.SwingDriver.answer;
import static com.peltalor.tf.SwingDriver.awaitFrame;
import static com.peltalor.tf.SwingDriver.awaitTrue;
import static com.peltalor.tf.SwingDriver.choose;
import static com.peltalor.tf.SwingDriver.click;
import static com.peltalor.tf.SwingDriver.find;
import static com.peltalor.tf.SwingDriver.findAll;
import static com.peltalor.tf.SwingDriver.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** KoalaPlayer: one component in a window with Test, Clone, Load and Save (needs a display). */
public class KoalaPlayerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Windows opened during the test; they are disposed after each test so they do not remain open
     * for later tests.
     */
    private final List<JFrame> frames = new ArrayList<JFrame>();

    @After
    public void closeFrames() throws Exception {
        // Disposal runs on the event thread, where Swing components are meant to be handled.
        onEdt(new Runnable() {
            public void run() {
                for (JFrame f : frames) {
                    f.dispose();
                }
            }
        });
    }

    @Test
    public void testsClonesSavesAndLoadsOneComponent() throws Exception {
        final NoteComponent kc = new NoteComponent();
        kc.set(new NoteComponent.Note("remember the milk"));
        onEdt(new Runnable() {
            // execute builds a window, so it is called on the event thread.
            public void run() { KoalaPlayer.execute(kc); }
        });
        // The title is built from Class.toString, which gives "KoalaPlayer [class
        // com.peltalor.tf.core.NoteComponent] ", trailing space included.
        String title = "KoalaPlayer [" + NoteComponent.class + "] ";
        JFrame player = awaitFrame(title, frames);
        frames.add(player);

        click(button(player, "Test "));
        // answer closes the result dialog with OK and returns its message; a non-empty note passes
        // test(), so the message is SUCCESS.
        assertEquals(KoalaComponent.SUCCESS, answer(JOptionPane.OK_OPTION));

        click(button(player, "Clone "));
        JFrame clone = awaitFrame(title, frames);
        frames.add(clone);
        // The clone's own NoteComponent must carry the same text as the original.
        assertEquals("remember the milk", find(clone.getContentPane(), NoteComponent.class).get().text);

        File file = new File(tmp.getRoot(), "note.xml");
        click(button(player, "Save "));
        choose(file);
        // The file is polled until it is not empty, rather than treating the save as finished when
        // choose returns.
        waitFor(file);
        // Clearing the field means only a successful load can bring the text back.
        kc.txtNote.setText("");
        click(button(player, "Load "));
        choose(file);
        // The load is polled, like the save, until get() reads the saved note again.
        awaitTrue("the note loaded", new Callable<Boolean>() {
            public Boolean call() { return "remember the milk".equals(kc.get().text); }
        });
    }

    /**
     * Matches the exact button text, including the trailing space the labels carry; a missing
     * button fails with AssertionError.
     */
    private static JButton button(JFrame frame, String text) {
        for (JButton b : findAll(frame.getContentPane(), JButton.class)) {
            if (text.equals(b.getText())) {
                return b;
            }
        }
        throw new AssertionError("no button " + text);
    }

    private static void waitFor(File file) throws InterruptedException {
        // At most 100 tries of 50 ms each, about 5 seconds, before the assertion below checks that
        // something was written.
        for (int i = 0; i < 100 && file.length() == 0; i++) {
            Thread.sleep(50);
        }
        assertTrue(file + " written", file.length() > 0);
    }
}
