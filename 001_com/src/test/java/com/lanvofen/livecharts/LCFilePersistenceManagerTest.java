/*
 * Round-trips LCSessionProperties through LCFilePersistenceManager files: save writes the
 * workspace marker, saveWithMarker writes a chosen one, and load with the flag set to true decodes
 * the file back. isFormatValid tells which marker a loaded set carries, and loadFromFile returns
 * properties only for a workspace file. A file that does not exist makes load throw
 * LCPersistenceManagerException.
 */
package com.lanvofen.livecharts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanvofen.util.struct.LCSessionProperties;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Workspace and page files as the export and import commands write and read them: XOR-encoded
 * properties carrying a format marker that tells workspace files from page files.
 */
public class LCFilePersistenceManagerTest {

    /**
     * Compared through isFormatValid: a workspace save must carry this marker, and a page save the
     * one below.
     */
    private static final String WORKSPACE_MARKER = "JOWEIF843H34HGPQ939F99S9FH5487F97DFH4D63HD6";
    private static final String PAGE_MARKER = "OIH43UCF53RYD4T6336OIGHO3525G6OP3H3J5H6O4H8";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A small workspace set with two keys, enough to check that values survive the round trip.
     */
    private static LCSessionProperties workspace() {
        LCSessionProperties props = new LCSessionProperties();
        props.setProperty("workspaces.count", "2");
        props.setProperty("workspace.0.name", "Charts");
        return props;
    }

    @Test
    public void exportedWorkspaceImportsWithItsMarker() throws Exception {
        File file = folder.newFile("export.lcw");
        LCSessionProperties saved = workspace();
        // true is the same flag passed when loading, and save adds the workspace marker to the
        // file.
        new LCFilePersistenceManager(file, true).save(saved);

        LCSessionProperties loaded = new LCSessionProperties();
        new LCFilePersistenceManager(file, true).load(loaded);

        assertEquals("Charts", loaded.getProperty("workspace.0.name"));
        assertEquals("2", loaded.getProperty("workspaces.count"));
        assertTrue(LCFilePersistenceManager.isFormatValid(loaded, WORKSPACE_MARKER));
        assertFalse(LCFilePersistenceManager.isFormatValid(loaded, PAGE_MARKER));
        // the marker is only in the file, not left in the exported properties
        assertNull(saved.getProperty("file.formatcheck"));
        assertEquals("Charts", LCFilePersistenceManager.loadFromFile(file).getProperty("workspace.0.name"));
    }

    @Test
    public void fileIsXorEncoded() throws Exception {
        File file = folder.newFile("export.lcw");
        new LCFilePersistenceManager(file, true).save(workspace());

        // ISO-8859-1 maps every byte to one char, so contains searches the raw bytes.
        String raw = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        assertFalse(raw.contains("workspace.0.name"));
        assertFalse(raw.contains(WORKSPACE_MARKER));

        // read without decoding, the marker is not found
        LCSessionProperties plain = new LCSessionProperties();
        // false reads the file as it is, and the encoded marker then does not match.
        new LCFilePersistenceManager(file, false).load(plain);
        assertFalse(LCFilePersistenceManager.isFormatValid(plain, WORKSPACE_MARKER));
    }

    @Test
    public void pageFileIsNotTakenForAWorkspace() throws Exception {
        File file = folder.newFile("page.lcp");
        LCSessionProperties page = new LCSessionProperties();
        page.setProperty("name", "Quotes");
        // saveWithMarker writes the page marker in place of the workspace one.
        new LCFilePersistenceManager(file, true).saveWithMarker(page, PAGE_MARKER);

        LCSessionProperties loaded = new LCSessionProperties();
        new LCFilePersistenceManager(file, true).load(loaded);
        assertTrue(LCFilePersistenceManager.isFormatValid(loaded, PAGE_MARKER));
        assertEquals("Quotes", loaded.getProperty("name"));
        // loadFromFile rejects a file whose marker is not the workspace one and returns null.
        assertNull(LCFilePersistenceManager.loadFromFile(file));
    }

    @Test(expected = LCPersistenceManagerException.class)
    public void missingFileFailsToLoad() throws Exception {
        // The file is never created, so load must fail with the manager's own exception rather
        // than return empty properties.
        new LCFilePersistenceManager(new File(folder.getRoot(), "none.lcw"), true).load(new LCSessionProperties());
    }
}
