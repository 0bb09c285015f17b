/*
 * Supplies fixed folder names, file extensions and dialog descriptions for LiveCharts local files;
 * each getter returns a constant.
 */
package com.lanvofen.livecharts.applets;

public final class LiveChartsLocalFileInfo implements LocalFileInfo {

	/**
	 * Load extensions match the save extensions, "lcw" for workspaces and "lcp" for pages, so
	 * saved files are offered for loading. The arrays are static, so every instance returns the
	 * same array objects.
	 */
	private static String[] loadExtensions = new String[] {"lcw"};
	private static String[] loadPageExtensions = new String[] {"lcp"};

	public final String getRootFolderName() {
		return "";
	}

	public final String getAlertsLogFolderName() {
		return "My LC Alert Logs";
	}

	public final String getWebFeedFolderName() {
		return "My LC Web Feeds";
	}

	public final String getTimeSalesFolderName() {
		return "My LC Time Sales";
	}

	public final String getWorkspacesFolderName() {
		return "My LC Workspaces";
	}

	public final String getSaveExtension() {
		return "lcw";
	}

	public final String getSavePageExtension() {
		return "lcp";
	}

	public final String[] getLoadExtensions() {
		return loadExtensions;
	}

	public final String[] getLoadPageExtensions() {
		return loadPageExtensions;
	}

	public final String getFileDescription() {
		return "LiveCharts Workspace File (*.lcw)";
	}

	public final String getPageFileDescription() {
		return "LiveCharts Page File (*.lcp)";
	}

	public final String getAuditFolderName() {
		return "My MQ Audit";
	}
}
