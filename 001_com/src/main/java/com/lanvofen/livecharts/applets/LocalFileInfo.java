/*
 * Declares the folder names, save and load file extensions, and file type descriptions that an
 * implementing class must supply; it holds no logic of its own.
 */
package com.lanvofen.livecharts.applets;

public interface LocalFileInfo
{
	String getRootFolderName();
	String getAlertsLogFolderName();
	String getWebFeedFolderName();
	String getTimeSalesFolderName();
	String getWorkspacesFolderName();
	String getAuditFolderName();

	String getSaveExtension();
	String getSavePageExtension();
	String[] getLoadExtensions();
	String[] getLoadPageExtensions();

	String getFileDescription();
	String getPageFileDescription();
}
