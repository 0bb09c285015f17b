/*
 * Reads and writes session properties as a properties-format file, optionally passed through XOR
 * stream wrappers with a fixed key. save stamps the written file with a format marker and removes
 * it from the caller's properties again afterwards. loadFromFile accepts a file only if that
 * marker is present after a load. Both load and save update lastPersisted, which
 * getLastPersistedProperties returns.
 */
package com.lanvofen.livecharts;

import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.util.common.XORInputStream;
import com.lanvofen.util.common.XOROutputStream;
import com.lanvofen.util.struct.LCSessionProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * This persistence manager stores configurations in a file on the local hard drive.
 */
public final class LCFilePersistenceManager extends LCPersistenceManager {

    private File file;
    /**
     * Stays false with the one-argument constructor, so such files are read and written without
     * the XOR wrapper.
     */
    private boolean encrypted = false;

    public LCFilePersistenceManager(File file, boolean encrypted) {
        this.file = file;
        this.encrypted = encrypted;
    }

    public LCFilePersistenceManager(File file) {
        this.file = file;
    }

    @Override
    public final void load(LCSessionProperties props) {
        // Here a missing file is an error, whereas loadFromFile returns null for it.
        if (!file.exists()) {
            throw new LCPersistenceManagerException("File with persisted session doesn't exist.");
        }
        try {
            // Replaced before reading, so a failed read leaves lastPersisted as a new or partly
            // filled set rather than the previous one.
            lastPersisted = new LCSessionProperties();
            InputStream in = new FileInputStream(file);
            if (encrypted) {
                in = new XORInputStream(in, "2348D723F479FRLO27FF39MUJR4R724J4KJB6B8B4JBV3BVBKJCXZZ4INJOIHFDSOMIHA");
            }
            lastPersisted.load(in);
            // Order matters: transient keys are dropped first. pruneStaleEntries must then see the
            // loaded set, so that props loses whole groups the file redefines before putAll merges
            // the file in.
            LCProperties.removeTransientKeys(lastPersisted);
            pruneStaleEntries(props);
            props.putAll(lastPersisted);
            in.close();
        } catch (IOException e) {
            throw new LCPersistenceManagerException(e);
        }
    }

    public final void saveWithMarker(LCSessionProperties props, final String marker) {
        try {

            OutputStream out = new FileOutputStream(file);
            if (encrypted) {
                out = new XOROutputStream(out, "2348D723F479FRLO27FF39MUJR4R724J4KJB6B8B4JBV3BVBKJCXZZ4INJOIHFDSOMIHA");
            }
            // The marker is put on the caller's object only for the store call and taken out
            // afterwards. If store throws, the remove is not reached and the marker stays in
            // props.
            props.setProperty("file.formatcheck", marker);
            props.store(out, "Session saved at: " + new Date());
            out.flush();
            out.close();
            props.remove("file.formatcheck");
            // Copied after the marker is removed, so lastPersisted does not hold the marker after
            // a save.
            lastPersisted = props.copy();
        } catch (IOException e) {
            throw new LCPersistenceManagerException(e);
        }

    }

    @Override
    public final void save(LCSessionProperties props) {
        saveWithMarker(props, "JOWEIF843H34HGPQ939F99S9FH5487F97DFH4D63HD6");
    }

    @Override
    public final LCSessionProperties getLastPersistedProperties() {
        return lastPersisted;
    }

    public static boolean isFormatValid(final LCSessionProperties arrangement, final String marker) {
        // The match must be exact; a missing key gives null, so the check returns false.
        final Object formatCheck = arrangement.getProperty("file.formatcheck");
        return marker.equals(formatCheck);
    }

    /**
     * Always reads with the XOR wrapper and checks the marker that save writes, so it accepts only
     * files written by save on an encrypted manager. Any failure, including a null or missing
     * file, a read error or a wrong marker, yields null.
     */
    public static LCSessionProperties loadFromFile(final File file) {
        try {
            if (file == null || !file.exists()) {
                return null;
            }
            final LCSessionProperties arrangement = new LCSessionProperties();
            final LCFilePersistenceManager manager = new LCFilePersistenceManager(file, true);
            manager.load(arrangement);
            if (isFormatValid(arrangement, "JOWEIF843H34HGPQ939F99S9FH5487F97DFH4D63HD6")) {
                return arrangement;
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Ignores both the result of delete and any exception, so the caller cannot tell whether the
     * file is gone.
     */
    public static void deleteFile(final File file) {
        try {
            if (file != null) {
                file.delete();
            }
        } catch (Exception e) {
        }
    }
}
