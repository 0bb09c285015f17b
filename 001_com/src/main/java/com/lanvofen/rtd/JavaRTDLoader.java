/*
 * Extracts the native RTD library from the application resources into the temp folder and loads
 * it, returning false and logging the cause on any exception or link error.
 */
package com.lanvofen.rtd;

import com.lanvofen.logging.Logger;
import com.lanvofen.util.TempFolderUtil;

import java.io.File;

public class JavaRTDLoader {
    private static final Logger logger = Logger.getLogger(JavaRTDLoader.class);

    public static boolean extractAndLoadDLL() {
        try {
            String tempFolderName = "/native/";
            String dllName = "JavaESRTD.dll";

            String fileName = dllName;

            String tmpFileName = TempFolderUtil.extractResource(fileName, tempFolderName);
            String basePath = System.getProperty("java.io.tmpdir");

            // The load path joins java.io.tmpdir with the name that extractResource returns.
            System.load(new File(basePath, tmpFileName).getPath());

            logger.info("************* JavaRTD DLL LOADED *************");
            return true;
        } catch (Exception | UnsatisfiedLinkError ex) {
            logger.error("JavaRTD DLL load failed!", ex);
        }

        return false;
    }
}
