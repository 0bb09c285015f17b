/*
 * JUnit 3 tests for the naming helpers of KoalaDataSource, run against a MockupTCDataSource given
 * the types AAA and BBB, which the assertions treat as the only valid koala types.
 */
package com.peltalor.tf.core;

import junit.framework.TestCase;

public final class JUnitTestOnUtils extends TestCase {

    public void testIsValidTCFilename() {
        KoalaDataSource ds = new MockupTCDataSource(new String[]{"AAA","BBB"});
        assertTrue(ds.isValidKoalaFullName("AAA.hello.koala"));
        assertTrue(ds.isValidKoalaFullName("BBB.hello.koala"));
        assertTrue(ds.isValidKoalaFullName("AAA.1.koala"));
        assertTrue(ds.isValidKoalaFullName("BBB.1.koala"));
        // Ids may contain dots, because the id runs from the first dot to the last one: here it is
        // a.1.
        assertTrue(ds.isValidKoalaFullName("AAA.a.1.koala"));
        assertTrue(ds.isValidKoalaFullName("BBB.b.1.koala"));
        // Fails because the first and last dots are adjacent, leaving an empty id.
        assertFalse(ds.isValidKoalaFullName("AAA..koala"));
        assertFalse(ds.isValidKoalaFullName("AAA..koala"));
        // Types match case-sensitively, so aaa is not AAA.
        assertFalse(ds.isValidKoalaFullName("aaa.hello.koala"));
        assertFalse(ds.isValidKoalaFullName("AAA.hello"));
        assertFalse(ds.isValidKoalaFullName("AAA.hello.t"));
        // A leading dot means an empty type.
        assertFalse(ds.isValidKoalaFullName(".hello.koala"));
    }

    public void testExtractTCid() {
        KoalaDataSource ds = new MockupTCDataSource(new String[]{"AAA","BBB"});
        assertEquals(ds.extractKoalaId("AAA.hello.koala"), "hello");
        assertEquals(ds.extractKoalaId("BBB.hello.koala"), "hello");
    }

    public void testExtractTCtype() {
        KoalaDataSource ds = new MockupTCDataSource(new String[]{"AAA","BBB"});
        assertEquals(ds.extractKoalaType("AAA.hello.koala"), "AAA");
        assertEquals(ds.extractKoalaType("BBB.hello.koala"), "BBB");
    }

    public void testToTCFilename() {
        KoalaDataSource ds = new MockupTCDataSource(new String[]{"AAA","BBB"});
        assertEquals(ds.toKoalaFullName("AAA", "aaa"), "AAA.aaa.koala");
        assertEquals(ds.toKoalaFullName("BBB", "aaa"), "BBB.aaa.koala");
    }
}
