/*
 * Tests DirectoryKoalaDataSource, which creates koala components by type name, saves them as text
 * files under testcases/ in its root, and loads, lists and deletes them by full name. A
 * testcomponents.properties file in the root maps type names to component classes, and the test
 * writes it before building the data source. Saved files are checked as UTF-8 bytes, and loading
 * must give back the same data. Listing shows only files whose name has the .koala suffix and a
 * known type.
 */
package com.peltalor.tf.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.peltalor.tf.testcomponents.SquareRoot;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The file store of the koalas: testcases/Type.id.koala files of XStream XML. */
public class DirectoryKoalaDataSourceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void savesAsUtf8AndLoadsBack() throws IOException {
        DirectoryKoalaDataSource ds = new DirectoryKoalaDataSource(tmp.getRoot());
        SquareRoot sr = (SquareRoot) ds.create("SquareRoot");
        sr.set(new String[]{"2", "1.41", "café ☕"});
        // The full name has the form type.id.koala, and the file is written to the testcases
        // subdirectory of the root.
        ds.save(sr, "SquareRoot.root2.koala");

        byte[] bytes = Files.readAllBytes(new File(tmp.getRoot(), "testcases/SquareRoot.root2.koala").toPath());
        // The bytes are decoded as UTF-8, so this passes only if the non-ASCII text was written in
        // UTF-8.
        assertTrue(new String(bytes, StandardCharsets.UTF_8).contains("café ☕"));
        KoalaComponent loaded = ds.load("SquareRoot.root2.koala");
        assertArrayEquals(new String[]{"2", "1.41", "café ☕"}, (String[]) loaded.get());
        // toKoalaType maps a loaded component back to the type name it was created under.
        assertEquals("SquareRoot", ds.toKoalaType(loaded));
    }

    @Test
    public void componentWithItsOwnDataClassSavesAndLoads() throws IOException {
        // The properties file is written before the data source is built, and afterwards Note is
        // the only type listed.
        writeProperties("Note=" + NoteComponent.class.getName());
        DirectoryKoalaDataSource ds = new DirectoryKoalaDataSource(tmp.getRoot());
        assertArrayEquals(new String[]{"Note"}, ds.availableKoalaTypes());
        NoteComponent nc = (NoteComponent) ds.create("Note");
        nc.set(new NoteComponent.Note("remember"));
        ds.save(nc, "Note.n1.koala");
        assertEquals("remember", ((NoteComponent) ds.load("Note.n1.koala")).get().text);
    }

    @Test
    public void listsOnlyValidNamesOfKnownTypesAndDeletes() throws IOException {
        DirectoryKoalaDataSource ds = new DirectoryKoalaDataSource(tmp.getRoot());
        // A new root has no saved koalas, so the list is empty rather than an error.
        assertEquals(0, ds.availableKoalaFullNames().length);
        SquareRoot sr = (SquareRoot) ds.create("SquareRoot");
        sr.set(new String[]{"4", "2", ""});
        ds.save(sr, "SquareRoot.four.koala");
        // notes.txt lacks the .koala suffix, and Other.x.koala names a type that is not known, so
        // neither one is listed.
        new File(tmp.getRoot(), "testcases/notes.txt").createNewFile();
        new File(tmp.getRoot(), "testcases/Other.x.koala").createNewFile();
        assertArrayEquals(new String[]{"SquareRoot.four.koala"}, ds.availableKoalaFullNames());
        assertTrue(ds.delete("SquareRoot.four.koala"));
        // delete returns false once the file is already gone.
        assertFalse(ds.delete("SquareRoot.four.koala"));
        assertEquals(0, ds.availableKoalaFullNames().length);
    }

    /**
     * Writes one "type=class" line as the whole properties file in the data source's root.
     */
    private void writeProperties(String line) throws IOException {
        FileWriter w = new FileWriter(new File(tmp.getRoot(), "testcomponents.properties"));
        w.write(line + "\n");
        w.close();
    }
}
