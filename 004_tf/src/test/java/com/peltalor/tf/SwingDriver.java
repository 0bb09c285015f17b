/*
 * Helps UI tests drive Swing. Checks and changes run on the event thread through onEdt, while
 * waits for frames and dialogs poll the window lists from the test thread every 50 ms, up to one
 * shared timeout. Buttons are clicked with invokeLater, so a modal dialog they open does not block
 * the test thread. The test thread then meets that dialog with answer or choose, which find the
 * option pane or file chooser inside it and close it on the event thread. When a wait times out,
 * the error lists the dialogs that are showing with their messages, to show what got in the way.
 */
package com.peltalor.tf;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Drives the Swing windows of the tests: finds frames, components and the modal
 * dialogs that the code opens, and answers those dialogs so that nothing blocks.
 */
public final class SwingDriver {
    /**
     * Every wait in this class gives up after 10 seconds.
     */
    private static final long TIMEOUT_MS = 10000;

    /**
     * The class has only static helpers and is never instantiated.
     */
    private SwingDriver() {}

    /** Runs the task on the event thread and waits for it. */
    public static void onEdt(Runnable task) throws Exception {
        // invokeAndWait must not be called from the event thread itself, so this is only for test
        // threads.
        SwingUtilities.invokeAndWait(task);
    }

    /** Waits until the condition, checked on the event thread, holds. */
    public static void awaitTrue(String what, final Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        // The condition runs on the event thread, and the result is carried back to the polling
        // thread in this holder.
        final AtomicBoolean holds = new AtomicBoolean();
        while (System.currentTimeMillis() < end) {
            onEdt(new Runnable() {
                public void run() {
                    try {
                        holds.set(condition.call());
                    } catch (Exception e) {
                        // An exception from the condition stops the wait at once: invokeAndWait
                        // passes it on wrapped in an InvocationTargetException.
                        throw new IllegalStateException(e);
                    }
                }
            });
            if (holds.get()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what + "; dialogs: " + showingDialogs());
    }

    /** Clicks the button later on the event thread, as the code may open a modal dialog. */
    public static void click(final javax.swing.AbstractButton button) {
        // doClick on a button that opens a modal dialog does not return until the dialog closes,
        // so running it through invokeAndWait would hang the test thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() { button.doClick(); }
        });
    }

    /** Waits for a showing frame whose title starts with the prefix and that is not in the excluded list. */
    public static JFrame awaitFrame(String titlePrefix, List<? extends Window> excluded) throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            for (Frame f : Frame.getFrames()) {
                // The excluded list lets a caller skip frames it already holds, for example when
                // it waits for a second frame with the same title prefix.
                if (f instanceof JFrame && f.isShowing() && f.getTitle().startsWith(titlePrefix) && !excluded.contains(f)) {
                    return (JFrame) f;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no frame '" + titlePrefix + "' appeared; dialogs: " + showingDialogs());
    }

    /** Waits for a showing modal dialog. */
    public static JDialog awaitDialog() throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            for (Window w : Window.getWindows()) {
                // This returns the first showing JDialog of any kind, in the order
                // Window.getWindows gives, so a test should have only one dialog open at a time.
                if (w instanceof JDialog && w.isShowing()) {
                    return (JDialog) w;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog appeared");
    }

    /** Waits for an option pane dialog, closes it with the given value and returns its message text. */
    public static String answer(final Object value) throws Exception {
        return answer(null, value);
    }

    /** As {@link #answer(Object)}, setting the input value first when it is not null. */
    public static String answer(final Object input, final Object value) throws Exception {
        final JOptionPane pane = find(awaitDialog(), JOptionPane.class);
        final AtomicReference<String> text = new AtomicReference<String>();
        onEdt(new Runnable() {
            public void run() {
                // The message is read before setValue, because setting the value closes the
                // dialog.
                text.set(messageOf(pane));
                if (input != null) {
                    // The input value is set first, so an input dialog returns it once the value
                    // closes the dialog.
                    pane.setInputValue(input);
                }
                pane.setValue(value);
            }
        });
        return text.get();
    }

    /** Waits for a file chooser dialog and approves the given file. */
    public static void choose(final File file) throws Exception {
        final JFileChooser chooser = find(awaitDialog(), JFileChooser.class);
        onEdt(new Runnable() {
            public void run() {
                chooser.setSelectedFile(file);
                // approveSelection closes the chooser as if the approve button had been pressed.
                chooser.approveSelection();
            }
        });
    }

    /** First component of the type below the container (depth first), or an AssertionError. */
    public static <T> T find(Container c, Class<T> type) {
        List<T> all = findAll(c, type);
        if (all.isEmpty()) {
            throw new AssertionError("no " + type.getSimpleName() + " in " + c);
        }
        return all.get(0);
    }

    /** All components of the type below the container, depth first. */
    public static <T> List<T> findAll(Container c, Class<T> type) {
        List<T> found = new ArrayList<T>();
        // Search is depth first and pre-order: a matching child comes before any matches inside
        // it, so find returns the outermost match on the first branch.
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(findAll((Container) child, type));
            }
        }
        return found;
    }

    private static String messageOf(JOptionPane pane) {
        Object m = pane.getMessage();
        // Messages that are JLabels give their text, and any other message gives String.valueOf
        // (which is "null" for no message).
        return m instanceof JLabel ? ((JLabel) m).getText() : String.valueOf(m);
    }

    private static List<String> showingDialogs() {
        List<String> titles = new ArrayList<String>();
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isShowing()) {
                // Dialogs without an option pane are listed by title alone.
                JOptionPane p = findAll((JDialog) w, JOptionPane.class).isEmpty() ? null : find((JDialog) w, JOptionPane.class);
                titles.add(((JDialog) w).getTitle() + (p == null ? "" : ": " + messageOf(p)));
            }
        }
        return titles;
    }
}
