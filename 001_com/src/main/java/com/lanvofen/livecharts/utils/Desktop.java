/*
 * Picks, once and under the class lock, a Desktop subclass for the running system and caches it in
 * a static field. Subclasses implement open and can start a program on a file with runCommand,
 * which splits the command on whitespace and appends the file's absolute path as the last
 * argument.
 */
package com.lanvofen.livecharts.utils;

import com.lanvofen.logging.Logger;
import com.lanvofen.util.common.CommonUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Opens files with the operating system's default application; getDesktop gives the variant for
 * the running system.
 */
public abstract class Desktop {

    private static final Logger logger = Logger.getLogger(Desktop.class);

    private static Desktop desktop;

    /**
     * The desktop of this system: Windows (9x/ME without cmd), Mac OS X, otherwise Linux.
     */
    public static synchronized Desktop getDesktop() {
        if (desktop == null) {
            // Read only for the Windows version check; the empty default keeps indexOf from
            // failing when the property is missing.
            String os = System.getProperty("os.name", "");
            if (CommonUtils.isWindowsOS())
                desktop = os.indexOf("95") >= 0 || os.indexOf("98") >= 0 || os.indexOf("Me") >= 0 ? new Windows9xDesktop() : new WindowsDesktop();
            else if (CommonUtils.isMacOS())
                desktop = new OSXDesktop();
            else
                desktop = new LinuxDesktop();
        }
        return desktop;
    }

    public abstract void open(File file);

    /**
     * Command line: the words of command, then the file's path. Failures are logged.
     */
    static List commandLine(String command, File file) {
        List args = new ArrayList();
        // Trimmed first so leading whitespace yields no empty first word; "open -a Preview" gives
        // three words.
        String[] words = command.trim().split("\\s+");
        for (int i = 0; i < words.length; i++)
            args.add(words[i]);
        // The path is one argument, so spaces in it need no quoting.
        args.add(file.getAbsolutePath());
        return args;
    }

    protected final void runCommand(String command, File file) {
        try {
            // The process is started and not waited for; only a failure to start it is logged.
            new ProcessBuilder(commandLine(command, file)).start();
        } catch (IOException e) {
            logger.error("Cannot open " + file + " with " + command, e);
        }
    }
}
