/*
 * Saves four SquareRoot cases to a temporary folder: two with the correct root (4 gives 2, 9 gives
 * 3) and two with a wrong one (16 with 5, 25 with 4). It then points user.dir at that folder and
 * runs KoalaJUnit and FlexyKoalaJUnit as suites under a JUnit 3 runner. KoalaJUnit must report one
 * failure naming a bad case. FlexyKoalaJUnit must report one failure whose message has a line for
 * each bad file.
 */
package com.peltalor.tf.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.peltalor.tf.core.DirectoryKoalaDataSource;
import com.peltalor.tf.testcomponents.SquareRoot;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;

import junit.framework.TestFailure;
import junit.framework.TestResult;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** KoalaJUnit and FlexyKoalaJUnit run every saved case of user.dir as a JUnit 3 test. */
public class KoalaJUnitTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private String userDir;
    private File cases;

    @Before
    public void saveCases() {
        userDir = System.getProperty("user.dir");
        // The suites find their cases through user.dir, so it is redirected before saving and
        // restored after every test.
        System.setProperty("user.dir", tmp.getRoot().getAbsolutePath());
        DirectoryKoalaDataSource ds = new DirectoryKoalaDataSource(tmp.getRoot());
        save(ds, "ok4", "4", "2");
        save(ds, "ok9", "9", "3");
        save(ds, "bad16", "16", "5");
        save(ds, "bad25", "25", "4");
        // The data source stores cases under testcases of its root, so this is where the suites
        // look.
        cases = new File(tmp.getRoot(), "testcases");
    }

    @After
    public void restoreUserDir() {
        System.setProperty("user.dir", userDir);
    }

    @Test
    public void koalaJUnitStopsAtTheFirstFailingCase() {
        // what KoalaJUnit.main runs, without its System.exit
        TestResult r = quietRunner().doRun(new TestSuite(KoalaJUnit.class));
        // Only one failure, because the run stops at the first bad case; either bad16 or bad25 may
        // come first, so only the shared prefix SquareRoot.bad is checked.
        assertEquals(1, r.failureCount());
        String msg = r.failures().nextElement().exceptionMessage();
        assertTrue(msg, msg.startsWith("file:'" + new File(cases, "SquareRoot.bad").getAbsolutePath()));
        assertTrue(msg, msg.contains("is different from"));
    }

    @Test
    public void flexyKoalaJUnitReportsEveryFailingCase() {
        TestResult r = quietRunner().doRun(new TestSuite(FlexyKoalaJUnit.class));
        // Still one JUnit failure, but its message collects both bad files, one per line, which
        // gives exactly 2 lines.
        assertEquals(1, r.failureCount());
        TestFailure f = r.failures().nextElement();
        String msg = f.exceptionMessage();
        assertTrue(msg, msg.contains("file:'" + new File(cases, "SquareRoot.bad16.koala").getAbsolutePath() + "' "));
        assertTrue(msg, msg.contains("file:'" + new File(cases, "SquareRoot.bad25.koala").getAbsolutePath() + "' "));
        assertEquals(msg, 2, msg.split("\n").length);
    }

    private static TestRunner quietRunner() {
        // Runner output is discarded so that test runs print nothing.
        return new TestRunner(new PrintStream(OutputStream.nullOutputStream()));
    }

    private static void save(DirectoryKoalaDataSource ds, String id, String value, String expected) {
        // create gives a fresh SquareRoot; its data is the value, the expected root and an empty
        // third entry, saved as SquareRoot.<id>.koala.
        SquareRoot sr = (SquareRoot) ds.create("SquareRoot");
        sr.set(new String[]{value, expected, ""});
        ds.save(sr, ds.toKoalaFullName("SquareRoot", id));
    }
}
