/*
 * Extracts the JavaDDE native library from the /native/ resources into the temporary folder and
 * loads it into the JVM. Success returns true; any failure is logged and returns false.
 */
package com.lanvofen.dde;

import com.lanvofen.logging.Logger;
import com.lanvofen.util.TempFolderUtil;

import java.io.File;

/**
 * Loads the native DDE library from the /native/ resources, as JavaRTDLoader does for RTD.
 */
public class JavaDDELoader {
    private static final Logger logger = Logger.getLogger(JavaDDELoader.class);

    /**
     * Returns false on any failure rather than throwing.
     */
    public static boolean extractAndLoadDLL() {
        try {
            String tmpFileName = TempFolderUtil.extractResource("JavaDDE.dll", "/native/");
            // The path is java.io.tmpdir joined with the returned name, so this relies on
            // extractResource writing into that folder. System.load needs an absolute path.
            System.load(new File(System.getProperty("java.io.tmpdir"), tmpFileName).getPath());
            logger.info("************* JavaDDE DLL LOADED *************");
            return true;
        } catch (Exception | UnsatisfiedLinkError ex) {
            logger.error("JavaDDE DLL load failed!", ex);
        }
        return false;
    }
}
