package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.applets.WorkspaceHistoryFiles;
import com.lanvofen.livecharts.runtime.LocalFileManager;
import com.lanvofen.livecharts.utils.ExtensionFileFilter;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility for loading symbols from simple text files.
 */
public final class FileLoader
{
    /**
     * Messages are logged under LocalFileManager's logger name, not this class's.
     */
    private static final Logger log = Logger.getLogger(LocalFileManager.class);
    private static final LanguageManager languageManager = LanguageManager.getInstance();

    /**
     * The chooser filter lists only files with this extension.
     */
    private static final String[] fileExtensions = new String[]
        {
            "txt"
        };

    /**
     * Display a file-chooser for choosing one or more files, then reads the
     * contents of each selected file. A file is selected only if
     * "Open" or "OK" is clicked. Files whose contents could not be read or are
     * empty are copied to a backup file instead.
     *
     * @param parent The parent component which will also receive dialogs this call might generate.
     * @param initDirectory Subdirectory of the chooser's current directory to start in; ignored if empty.
     * @return The list of <code>SymbolsFromFile</code> read, or <code>null</code> if nothing was chosen or read.
     */
    public static List chooseSymbolFiles(Component parent, String initDirectory)
    {
        // parent is required because it owns every error dialog this call may raise.
        if (parent == null)
        {
            throw new IllegalArgumentException("parent can not be null!");
        }

        // If choose an option that is not "Open", this method will
        // return a file value of null.
        LCFileChooser fc = new LCFileChooser(true);
        ExtensionFileFilter hff = new ExtensionFileFilter(fileExtensions, "Symbol List File (*.txt)");

        fc.setFileFilter(hff);
        fc.setMultiSelectionEnabled(true);

        // Start in the given subdirectory of the current directory.
        if (!CommonUtils.isEmpty(initDirectory))
        {
            // initDirectory is resolved under the chooser's starting directory, not as a
            // standalone path.
            fc.setCurrentDirectory(new File(fc.getCurrentDirectory(), initDirectory));
        }

        int option = fc.showOpenDialog(parent);

        if (option == LCFileChooser.APPROVE_OPTION)
        {
            // Read the text files.
            File[] chosenFiles = fc.getSelectedFiles();

            ArrayList newList = new ArrayList();
            String text;

            for (File chosenFile : chosenFiles)
            {
                text = readTextFile(parent, chosenFile);
                // Files that yield no text are backed up with suffix "f" instead of being listed.
                // Empty files produce no dialog; unreadable ones already showed one in
                // readTextFile.
                if (!CommonUtils.isEmpty(text))
                {
                    // The extension is dropped only when the dot is not first and at least one
                    // character follows it. For example, "grains.txt" gives "grains" and "a.b.txt"
                    // gives "a.b", while ".txt" and "list." keep their full names.
                    int dotIndex = chosenFile.getName().lastIndexOf('.');

                    if (dotIndex > 0 && dotIndex <= chosenFile.getName().length() - 2)
                    {
                        newList.add
                            (
                                new SymbolsFromFile
                                    (
                                        chosenFile.getName().substring(0, dotIndex),
                                        text,
                                        chosenFile
                                    )
                            );
                    }
                    else
                    {
                        newList.add
                          (
                                new SymbolsFromFile
                                (
                                        chosenFile.getName(),
                                        text,
                                        chosenFile
                                )
                          );
                    }
                }
                else
                {
                    backupFile(chosenFile, "f");
                }
            }

            // null is returned rather than an empty list, so callers only need a null check.
            return (newList.size() > 0) ? newList : null;
        }
        else
        {
            return null;
        }
    }

    public static String chooseTextFile(Component parent)
    {
        // An empty directory means the chooser opens at its default location.
        return chooseTextFileInDir(parent, "");
    }

    public static String chooseTextFileInDir(Component parent, String initDirectory)
    {
        if (parent == null)
        {
            throw new IllegalArgumentException("parent can not be null!");
        }

        // If choose an option that is not "Open", this method will
        // return a file value of null.
        LCFileChooser fc = new LCFileChooser();
        ExtensionFileFilter hff = new ExtensionFileFilter(fileExtensions, "Symbol List File (*.txt)");

        fc.setFileFilter(hff);
        fc.setMultiSelectionEnabled(false);

        // Start in the given subdirectory of the current directory.
        if (!CommonUtils.isEmpty(initDirectory))
        {
            fc.setCurrentDirectory(new File(fc.getCurrentDirectory(), initDirectory));
        }

        int option = fc.showOpenDialog(parent);

        // Cancel and a failed read both return null.
        if (option == LCFileChooser.APPROVE_OPTION)
        {
            // Read the text file and return.
            return readTextFile(parent, fc.getSelectedFile());
        }
        else
        {
            return null;
        }
    }

    /**
     * Read the contents of the specified text file.
     *
     * @param parent The parent component for the error dialogs.
     * @param file The file to read the text values.
     * @return The String representation of the contents of file if the file was sucessfully read, otherwise<code>null</code>
     */
    private static String readTextFile(Component parent, File file)
    {
        if (parent == null)
        {
            throw new IllegalArgumentException("parent can not be null!");
        }

        // A null file, a missing file or a directory each get the "not exists" dialog and return
        // null.
        if (file != null && file.exists() && file.isFile())
        {
            if (!file.canRead())
            {
                GuiUtil.showErrorDialog
                    (
                        parent,
                        languageManager.getCommonText("errloadfile.io")
                    );
            }
            else
            {
                // Build the buffer.
                StringBuffer buf = new StringBuffer();
                BufferedReader br = null;

                try
                {
                    // FileReader decodes with the platform default charset.
                    br = new BufferedReader(new FileReader(file));

                    // Read the file.
                    char[] readBuf = new char[1024];
                    int readCount;

                    // Reads up to 1024 characters at a time, and read returns -1 only at the end
                    // of the stream.
                    while ((readCount = br.read(readBuf)) != -1)
                    {
                        buf.append(String.valueOf(readBuf, 0, readCount));
                    }

                    // The finally block still closes the reader after this return.
                    return buf.toString();
                }
                catch (FileNotFoundException fnfe)
                {
                    GuiUtil.showErrorDialog
                        (
                            parent,
                            languageManager.getCommonText("errloadfile.notexists")
                        );

                    log.error("", fnfe);
                }
                catch (IOException ioe)
                {
                    GuiUtil.showErrorDialog
                        (
                            parent,
                            languageManager.getCommonText("errloadfile.io")
                        );

                    log.error("", ioe);
                }
                finally
                {
                    // A close failure is only logged, and text already read is still returned.
                    try
                    {
                        if (br != null)
                        {
                            br.close();
                        }
                    }
                    catch (IOException e)
                    {
                        log.error("", e);
                    }
                }
            }
        }
        else
        {
            GuiUtil.showErrorDialog
                (
                    parent,
                    languageManager.getCommonText("errloadfile.notexists")
                );
        }
        // Reached on every failure path, after its dialog has been shown.
        return null;
    }

    /**
     * Copies the given file to the backup file named for it and the given suffix.
     *
     * @param file   the file to copy
     * @param masterFileNameSuffix   suffix used to name the backup file
     */
    public static void backupFile(File file, String masterFileNameSuffix)
    {
        // The backup location comes from the file's name and the suffix, and an existing backup
        // there is overwritten.
        File backup = WorkspaceHistoryFiles.historyFileFor(file.getName(), masterFileNameSuffix, 1);

        // Any failure, including a missing source file, is only logged and nothing is shown to the
        // user.
        try
        {
            InputStream in = new FileInputStream(file);
            OutputStream out = new FileOutputStream(backup);
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;

            while ((len = in.read(buf)) > 0)
            {
                out.write(buf, 0, len);
            }

            in.close();
            out.close();
        }
        catch (Exception e)
        {
            log.error("", e);
        }
    }

    /**
     * Holds one chosen file: its display name (the file name, without the extension where it was
     * dropped), its full text and its source file.
     */
    public static final class SymbolsFromFile
    {
        public final String name;
        public final String text;
        public final File file;

        public SymbolsFromFile(String name, String text, File file)
        {
            this.name = name;
            this.text = text;
            this.file = file;
        }
    }
}
