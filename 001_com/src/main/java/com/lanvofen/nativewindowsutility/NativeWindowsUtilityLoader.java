/*
 * Extracts the 32-bit or 64-bit NativeWindowsUtility DLL from the /native/ resources and loads it,
 * reporting success as a boolean instead of throwing.
 */
package com.lanvofen.nativewindowsutility;

import com.lanvofen.logging.Logger;
import com.lanvofen.util.TempFolderUtil;

import java.io.File;

public class NativeWindowsUtilityLoader {
    private static final Logger logger = Logger.getLogger(NativeWindowsUtilityLoader.class);

    public static boolean loadNativeLibrary() {
        try {
            boolean is64bit;
            String javaArch = System.getProperty("sun.arch.data.model");

            // A missing property or any value other than 64 selects the 32-bit library.
            is64bit = javaArch != null && "64".equals(javaArch);

            final String libraryName = TempFolderUtil.extractResource(is64bit ? "NativeWindowsUtility64.dll"
                    : "NativeWindowsUtility.dll", "/native/");

            String tmpDir = System.getProperty("java.io.tmpdir");

            // Loads from the system temp directory joined with the returned name, so extraction
            // must place the file there.
            System.load(new File(tmpDir, libraryName).getPath());
            logger.info("************* NativeWindowsUtility DLL LOADED *************");

            return true;
        } catch (Exception | UnsatisfiedLinkError e) {
            logger.error("NativeWindowsUtility DLL load failed!", e);
            return false;
        }
    }
}
