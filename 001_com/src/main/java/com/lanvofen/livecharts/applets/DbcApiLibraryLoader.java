/*
 * Hides a tool holder when run as a command, and offers a static loader that copies three native
 * libraries from the native resources into the temp folder and links them one after another.
 */
package com.lanvofen.livecharts.applets;

import com.lanvofen.livecharts.common.LineToolHolder;
import com.lanvofen.util.Command;
import com.lanvofen.util.TempFolderUtil;

import java.io.File;

public class DbcApiLibraryLoader implements Command {
    /**
     * The applet passed to the constructor is not kept; hiding needs only the holder.
     */
    private LineToolHolder holder;

    DbcApiLibraryLoader(MonsoonApplet applet, LineToolHolder holder) {
        this.holder = holder;
    }

    /**
     * Hiding leaves the holder in its panel, so the move commands still see it in the component
     * list and skip over it.
     */
    public final void execute() {
        holder.setVisible(false);
    }

    public DbcApiLibraryLoader() {
    }

    /**
     * Copies the native DbcApi libraries to the temp folder and loads them.
     *
     * @return true if all libraries were loaded
     */
    public static boolean loadDbcApiLibraries() {
        try {
            // All three files are copied before the first load is tried, and a failed copy ends
            // the method before any library is linked.
            TempFolderUtil.extractResource("MQDBCApi.dll", "/native/");
            TempFolderUtil.extractResource("dbcapi.dll", "/native/");
            TempFolderUtil.extractResource("Implode.dll", "/native/");
            String tempDir = System.getProperty("java.io.tmpdir");
            // Libraries load in the reverse of the copy order. Any failure, including a link
            // error, stops the chain at that point, is printed and returns false. Libraries
            // already loaded stay loaded.
            System.load(new File(tempDir, "Implode.dll").getPath());
            System.load(new File(tempDir, "dbcapi.dll").getPath());
            System.load(new File(tempDir, "MQDBCApi.dll").getPath());
            System.out.println("************* DbcApi DLL LOADED *************");
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }
}
