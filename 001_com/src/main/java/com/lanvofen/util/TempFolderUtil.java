/*
 * Copies classpath resources, URL downloads and byte arrays into the directory named by
 * java.io.tmpdir, creating it when needed. Resource extraction asks chooseFreeName for a name,
 * which clears old copies where it can and otherwise adds a three-digit number. The download and
 * byte writers instead delete any same-named file and write afresh. Exceptions are printed, not
 * thrown.
 */
package com.lanvofen.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;

public class TempFolderUtil {
	
	/**
	 * Returns fileName when no such file exists or it can be deleted. Otherwise it returns
	 * fileName plus a dot and the smallest number from 1 to 99 not used by the files
	 * RenamedFilesFilter lists, padded to three digits.
	 */
	private static String chooseFreeName(String fileLocation, String fileName) {
		File dir = new File(fileLocation);
		File[] fileList = dir.listFiles(new RenamedFilesFilter(fileName));
		List list = Arrays.asList(fileList);
		for (int i=0;i<list.size();i++) {
			try {
				if (((File)list.get(i)).delete()) list.remove(i);
			}
			catch (Exception e) {
				//skip files that cannot be deleted or removed from the list
			}
		}
		File sourceFile = new File(fileLocation,fileName);
		if (!sourceFile.exists()) {
			return fileName;
		}
		else {
			try {
				if (sourceFile.delete()) return fileName;
			}
			catch (Exception e) {
				//file cannot be deleted; look for a numbered name instead
			}
		}
		int minNum=1;
		// Example: with suffixes 001 and 002 present, 1 and 2 are found and 3 is not, so the loop
		// stops at 3 and the result is fileName.003.
		for (minNum=1;minNum<100;minNum++) {
			boolean found=false;
			for (int i=0;i<list.size();i++) {
				File file = (File)list.get(i);
				String name = file.getName();
				int suffix = Integer.parseInt(name.substring(name.lastIndexOf(".")+1));
				if (suffix == minNum) {
					found=true;
					break;
				}
			}
			if (!found) break;
		}
		if (minNum >= 100) return fileName; //no free suffix left, use the plain name
		return fileName+"."+new DecimalFormat("000").format(minNum);
	}


	public static String extractResource(
			String resourceName, String sourceDirectory) {
		return extractResourceToTemp(resourceName, sourceDirectory, false);
	}

	/**
	 * Returns the bare name used in the temp directory, not a path. A missing resource or any
	 * exception returns resourceName, and an existing file under the chosen name is kept without
	 * being rewritten.
	 */
	private static String extractResourceToTemp(String resourceName, String sourceDirectory, boolean overrideExistingFile) {
		String tempDir = System.getProperty("java.io.tmpdir");
		new File(tempDir).mkdirs();
		try {
			InputStream inputStream = TempFolderUtil.class.getResourceAsStream(sourceDirectory+resourceName);
			if (null == inputStream) {
				return resourceName;
			}
			
			String resourceUsedName = chooseFreeName(tempDir, resourceName);
			// The temp folder and the chosen name are joined with the platform separator.
			File tempFile = new File(tempDir, resourceUsedName);
			if (!tempFile.exists()) { 
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				byte[] chunk = new byte[4096];
				int substream = 0;
				while ((substream = inputStream.read(chunk)) != -1){
					buffer.write(chunk, 0, substream);
				}
				byte[] b = buffer.toByteArray();
				FileOutputStream fos = new FileOutputStream(tempFile);
				BufferedOutputStream bos = new BufferedOutputStream(fos,b.length);
				bos.write(b,0,b.length);
				bos.close();
			}
			return resourceUsedName;
		} 
		catch (Exception e1) {
			e1.printStackTrace();
			return resourceName;
		}
	}

	/**
	 * Returns the full path in the temp directory, or null if anything throws. A same-named file
	 * is deleted first; if that deletion fails, nothing is downloaded and the old file's path is
	 * returned.
	 */
	public static String downloadToTemp(String address, String fileName) {
		try {
			String temp = System.getProperty("java.io.tmpdir");
			new File(temp).mkdirs();
			String path = new File(temp, fileName).getPath();
			File targetFile = new File(path);
			if (targetFile.exists()) {
				targetFile.delete();
			}
			if (!targetFile.exists()) {
				URL url = new URL(address);
				URLConnection URLConn = url.openConnection();
				// Make a buffered input stream so we can efficiently read in the stream
				InputStream is = new BufferedInputStream(URLConn.getInputStream());
				// Open a buffered output stream.
				BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(targetFile));
				try {
					// read from stream, write to file
					int ch;
					while ((ch = is.read()) != -1)
						bos.write(ch);
					bos.flush();
				} finally { // close both streams
					is.close();
					bos.close();
				}
			}
			return path;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * An empty array writes nothing, and an existing file that cannot be deleted is left as it is.
	 */
	public static void writeToTemp(String targetFileName, byte[] data) {
		if (data.length <= 0) return;
		String temp = System.getProperty("java.io.tmpdir");
		new File(temp).mkdirs();
		try {
			File targetFile = new File(temp, targetFileName);
			if (targetFile.exists()) targetFile.delete();
			if (!targetFile.exists()) {
				FileOutputStream fos = new FileOutputStream(targetFile);
				BufferedOutputStream bos = new BufferedOutputStream(fos,data.length);
				bos.write(data,0,data.length);
				bos.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
