/*
 * Extracts a bundled native library into the temp folder and loads it into the JVM, returning
 * whether that worked instead of throwing.
 */
package com.lanvofen.trayicon;

import com.lanvofen.logging.Logger;
import com.lanvofen.util.TempFolderUtil;

import java.io.File;

public class TrayIconLoader
{
	private static final Logger log = Logger.getLogger(TrayIconLoader.class);
	
	public TrayIconLoader()
	{
	}
	
	public static boolean loadTrayIconDll()
	{
		boolean loaded = false;
		
		try
		{
			String dllLocation = TempFolderUtil.extractResource("TrayIcon12.dll", "/native/");
			String tempDir = System.getProperty("java.io.tmpdir");
			// The name returned by the extraction is resolved against java.io.tmpdir because
			// System.load needs an absolute path. UnsatisfiedLinkError is caught separately
			// because it is an Error, not an Exception.
			System.load(new File(tempDir, dllLocation).getPath());
			log.info("************* TrayIcon DLL LOADED *************");
			loaded = true;
		}
		catch(Exception | UnsatisfiedLinkError ex)
		{
			log.error("TrayIcon DLL load failed!",ex);
		}
		
		return loaded;
	}
}
