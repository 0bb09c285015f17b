/*
 * Shows or hides the main toolbar when run as a command, and offers a static loader that copies
 * the ClientIp native library matching the running JVM into the temp folder and links it.
 */
package com.lanvofen.livecharts.applets;

import com.lanvofen.util.Command;
import com.lanvofen.util.TempFolderUtil;

import java.io.File;

/**
 * Shows or hides toolbar on main screen.
 */
public class ClientIpLibraryLoader implements Command
{
    private MonsoonApplet applet;

    ClientIpLibraryLoader(MonsoonApplet applet)
    {
        this.applet = applet;
    }

    public final void execute()
    {
        // Without a toolbar panel the command does nothing.
        if (applet.toolbarPanel != null)
            applet.showToolbar(!applet.toolbarPanel.isShown());
    }

    public ClientIpLibraryLoader()
    {
    }

    /**
     * Copies the ClientIp native library matching the JVM's bitness to the temp folder and loads it.
     *
     * @return TRUE if the library was loaded
     */
    public static boolean loadClientIpLibrary()
    {
        try
        {
            // Only the property value "64" selects the 64-bit library; any other value, or none,
            // picks the 32-bit one.
            String libraryName = TempFolderUtil.extractResource(
                    "64".equals(System.getProperty("sun.arch.data.model")) ? "ClientIp64.dll" : "ClientIp.dll",
                    "/native/");
            String tempDir = System.getProperty("java.io.tmpdir");
            // The loaded path joins java.io.tmpdir with the name returned by extractResource.
            System.load(new File(tempDir, libraryName).getPath());
            System.out.println("************* ClientIp DLL LOADED *************");
            return true;
        }
        catch (Throwable e)
        {
            // Catching Throwable turns link errors, as well as exceptions, into a false result
            // instead of letting them escape.
            System.out.println(e);
            return false;
        }
    }
}
