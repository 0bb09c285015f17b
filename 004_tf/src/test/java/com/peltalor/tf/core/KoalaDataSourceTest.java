/*
 * Checks the koala naming rules of a data source that knows exactly two types, AAA and BBB. The
 * tests cover which ids are valid, how a full name splits into its type and its id, and that an
 * unknown type, a wrong suffix or a bad id raises IllegalArgumentException. The JUnit 3 helper
 * test in src/main is also run from here, through JUnitCore.
 */
package com.peltalor.tf.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/** The koala name rules (Type.id.koala) of KoalaDataSource. */
public class KoalaDataSourceTest {
    /**
     * AAA and BBB are the only known types, so the names of type CCC below must be refused.
     */
    private final KoalaDataSource ds = new MockupTCDataSource(new String[]{"AAA", "BBB"});

    /** The project's own JUnit 3 test of the name helpers, shipped in src/main. */
    @Test
    public void shippedNameHelperTestPasses() {
        // JUnitCore runs the JUnit 3 class here, so its failures fail this test; the failure list
        // serves as the message, and a run count of 4 catches a suite that quietly runs fewer
        // tests.
        Result r = JUnitCore.runClasses(JUnitTestOnUtils.class);
        assertEquals(String.valueOf(r.getFailures()), 0, r.getFailureCount());
        assertEquals(4, r.getRunCount());
    }

    @Test
    public void idIsOneToThirtyTwoCharactersWithoutPathOrSpecialCharacters() {
        // 32 characters is the longest valid id; 33 is one too many, and an empty or null id is
        // refused.
        assertTrue(ds.isValidKoalaId("12345678901234567890123456789012"));
        assertFalse(ds.isValidKoalaId("123456789012345678901234567890123"));
        assertFalse(ds.isValidKoalaId(""));
        assertFalse(ds.isValidKoalaId(null));
        // Each of these characters is refused both in a bare id and inside a full name.
        for (char c : "/\\:|=?\"[],^".toCharArray()) {
            assertFalse("id with " + c, ds.isValidKoalaId("a" + c + "b"));
            assertFalse("full name with " + c, ds.isValidKoalaFullName("AAA.a" + c + "b.koala"));
        }
        // Spaces, hyphens, underscores and dots are all allowed in an id.
        assertTrue(ds.isValidKoalaId("a b-c_d.e"));
    }

    @Test
    public void idSpansFromFirstToLastDot() {
        // The type ends at the first dot and the id runs to the last dot, so AAA.a.1.koala gives
        // the type AAA and the id a.1.
        assertEquals("a.1", ds.extractKoalaId("AAA.a.1.koala"));
        assertEquals("AAA", ds.extractKoalaType("AAA.a.1.koala"));
    }

    @Test
    public void invalidNamesAreRefused() {
        expectIllegal(new Runnable() { public void run() { ds.extractKoalaType("CCC.x.koala"); } });
        expectIllegal(new Runnable() { public void run() { ds.extractKoalaId("AAA.x.txt"); } });
        expectIllegal(new Runnable() { public void run() { ds.toKoalaFullName("CCC", "x"); } });
        expectIllegal(new Runnable() { public void run() { ds.toKoalaFullName("AAA", "x/y"); } });
    }

    /**
     * Fails unless r throws IllegalArgumentException; any other exception escapes and ends the
     * test with an error.
     */
    private static void expectIllegal(Runnable r) {
        try {
            r.run();
            fail("IllegalArgumentException expected");
        } catch (IllegalArgumentException expected) {
            // the rule holds
        }
    }
}
