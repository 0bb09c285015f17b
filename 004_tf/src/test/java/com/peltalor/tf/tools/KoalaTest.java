/*
 * Starts the Koala window over a temporary user.dir and drives it through its toolbar buttons,
 * which are found by tool tip. The first test takes cases through listing, running, creating and
 * saving, refreshing after a save made outside the window, and deleting after confirmation,
 * checking both the list and the files under testcases. The second test shows a good case and then
 * selects a file that is not XML; Save must then find nothing selected and leave that file
 * unchanged. Every dialog is closed through SwingDriver.answer, which returns the dialog's
 * message.
 */
package com.peltalor.tf.tools;

import static com.peltalor.tf.SwingDriver.answer;
import static com.peltalor.tf.SwingDriver.awaitFrame;
import static com.peltalor.tf.SwingDriver.awaitTrue;
import static com.peltalor.tf.SwingDriver.click;
import static com.peltalor.tf.SwingDriver.find;
import static com.peltalor.tf.SwingDriver.findAll;
import static com.peltalor.tf.SwingDriver.onEdt;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.peltalor.tf.core.DirectoryKoalaDataSource;
import com.peltalor.tf.core.KoalaFramework;
import com.peltalor.tf.testcomponents.SquareRoot;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The Koala window over the test cases of user.dir (needs a display). */
public class KoalaTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private String userDir;
    private JFrame frame;

    @Before
    public void useTmpDir() {
        userDir = System.getProperty("user.dir");
        // Koala.main works over user.dir, so user.dir is pointed at the temporary folder before
        // each test and restored in close.
        System.setProperty("user.dir", tmp.getRoot().getAbsolutePath());
    }

    @After
    public void close() throws Exception {
        System.setProperty("user.dir", userDir);
        // frame stays null when the window never appeared, so there is nothing to dispose.
        if (frame != null) {
            onEdt(new Runnable() {
                public void run() { frame.dispose(); }
            });
        }
    }

    @Test
    public void listsRunsCreatesSavesRefreshesAndDeletesTestCases() throws Exception {
        final DirectoryKoalaDataSource ds = new DirectoryKoalaDataSource(tmp.getRoot());
        save(ds, "four", "4", "2");

        Koala.main(new String[0]);
        // The expected title contains the canonical path of the folder.
        frame = awaitFrame("Koala 0.4 beta - Running:[" + tmp.getRoot().getCanonicalPath() + "]",
                Collections.<JFrame>emptyList());
        final KoalaFramework kf = find(frame.getContentPane(), KoalaFramework.class);
        // The first JList inside the KoalaFramework panel lists the full case names.
        final JList list = find(kf, JList.class);
        // Only the case saved before start-up is listed.
        assertArrayEquals(new Object[]{"SquareRoot.four.koala"}, items(list));

        // run the selected case
        select(list, "SquareRoot.four.koala");
        // Runs the selected case; 4 with expected root 2 reports Success.
        click(button(kf, "Run Test"));
        assertEquals("Success", answer(JOptionPane.OK_OPTION));

        // new case of a chosen type, named and saved
        click(button(kf, "New Test"));
        // New Test asks for a type; answering SquareRoot must show an unsaved case, with the list
        // selection cleared and a SquareRoot component in the panel.
        answer("SquareRoot", JOptionPane.OK_OPTION);
        awaitTrue("a new case shown", new Callable<Boolean>() {
            public Boolean call() { return list.isSelectionEmpty() && !findAll(kf, SquareRoot.class).isEmpty(); }
        });
        // The new case gets the data 9 and 3, and the name nine in the panel's first text field,
        // both set on the event thread.
        onEdt(new Runnable() {
            public void run() {
                find(kf, SquareRoot.class).set(new String[]{"9", "3", ""});
                findAll(kf, JTextField.class).get(0).setText("nine");
            }
        });
        click(button(kf, "Save Test"));
        assertEquals("Done", answer(JOptionPane.OK_OPTION));
        // Save Test writes the case to the file SquareRoot.nine.koala under testcases.
        assertTrue(new File(tmp.getRoot(), "testcases/SquareRoot.nine.koala").isFile());

        // a case saved by someone else shows after Refresh
        save(ds, "sixteen", "16", "4");
        // Refresh rereads the folder; the list is polled until it holds three names: four, nine
        // and sixteen.
        click(button(kf, "Refresh"));
        awaitTrue("three cases listed", new Callable<Boolean>() {
            public Boolean call() { return items(list).length == 3; }
        });

        // delete the selected case after confirmation
        select(list, "SquareRoot.nine.koala");
        click(button(kf, "Delete Test"));
        // Delete first asks "Are you sure"; answering YES removes both the list entry and the
        // file.
        assertTrue(answer(JOptionPane.YES_OPTION).startsWith("Are you sure"));
        awaitTrue("two cases listed", new Callable<Boolean>() {
            public Boolean call() { return items(list).length == 2; }
        });
        assertFalse(new File(tmp.getRoot(), "testcases/SquareRoot.nine.koala").exists());

        // nothing selected any more
        click(button(kf, "Run Test"));
        // After the delete nothing is selected, so Run Test only reports No Test Selected.
        assertEquals("No Test Selected.", answer(JOptionPane.OK_OPTION));
    }

    @Test
    public void aCaseThatFailsToLoadIsNotOverwrittenByTheCaseShownBefore() throws Exception {
        save(new DirectoryKoalaDataSource(tmp.getRoot()), "four", "4", "2");
        File broken = new File(tmp.getRoot(), "testcases/SquareRoot.broken.koala");
        // A file under the case naming scheme whose content cannot be loaded.
        Files.write(broken.toPath(), "not xml".getBytes(StandardCharsets.UTF_8));

        Koala.main(new String[0]);
        frame = awaitFrame("Koala 0.4 beta - Running:[" + tmp.getRoot().getCanonicalPath() + "]",
                Collections.<JFrame>emptyList());
        final KoalaFramework kf = find(frame.getContentPane(), KoalaFramework.class);
        final JList list = find(kf, JList.class);
        select(list, "SquareRoot.four.koala");
        // The switch to the broken case is queued with invokeLater instead of waited for, so this
        // thread stays free to answer the modal error dialog that the load raises.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() { list.setSelectedValue("SquareRoot.broken.koala", true); }
        });
        // Loading the broken file reports Exception in loading.
        assertEquals("Exception in loading", answer(JOptionPane.OK_OPTION));

        click(button(kf, "Save Test"));
        // After the failed load no case is selected, so Save refuses rather than writing the four
        // case's data over the broken file, which keeps its "not xml" bytes.
        assertEquals("No Test Selected.", answer(JOptionPane.OK_OPTION));
        assertEquals("not xml", new String(Files.readAllBytes(broken.toPath()), StandardCharsets.UTF_8));
    }

    private static void save(DirectoryKoalaDataSource ds, String id, String value, String expected) {
        SquareRoot sr = (SquareRoot) ds.create("SquareRoot");
        sr.set(new String[]{value, expected, ""});
        ds.save(sr, ds.toKoalaFullName("SquareRoot", id));
    }

    /**
     * Selects on the event thread; the true argument also scrolls to the item, and a name that is
     * absent clears the selection.
     */
    private static void select(final JList list, final String name) throws Exception {
        onEdt(new Runnable() {
            public void run() { list.setSelectedValue(name, true); }
        });
    }

    /**
     * Copies the model's elements in order, so that the listed names can be compared as an array.
     */
    private static Object[] items(JList list) {
        ListModel m = list.getModel();
        Object[] items = new Object[m.getSize()];
        for (int i = 0; i < items.length; i++) {
            items[i] = m.getElementAt(i);
        }
        return items;
    }

    /**
     * Toolbar buttons are matched by tool tip, not by text; a missing button fails with
     * AssertionError.
     */
    private static JButton button(KoalaFramework kf, String toolTip) {
        for (JButton b : findAll(kf, JButton.class)) {
            if (toolTip.equals(b.getToolTipText())) {
                return b;
            }
        }
        throw new AssertionError("no button " + toolTip);
    }
}
