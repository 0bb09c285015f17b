/*
 * Supplies fixed local file settings for one application variant: folder names, the imw workspace
 * extension and its file-chooser description. The root folder name is empty, and every page-file
 * method returns null.
 */
package com.lanvofen.livecharts.applets;

public final class IMAFLocalFileInfo implements LocalFileInfo {
    private static String[] loadExtensions = {
            "imw"};

    public final String getRootFolderName() {
        return "";
    }

    public final String getAlertsLogFolderName() {
        return "My IMAF Alert Logs";
    }

    public final String getWebFeedFolderName() {
        return "My IMAF Web Feeds";
    }

    public final String getTimeSalesFolderName() {
        return "My IMAF Time Sales";
    }

    public final String getWorkspacesFolderName() {
        return "My IMAF Workspaces";
    }

    public final String getSaveExtension() {
        return "imw";
    }

    public final String getSavePageExtension() {
        return null;
    }

    /**
     * Returns the shared static array itself, so writing into it changes the result for all
     * instances.
     */
    public final String[] getLoadExtensions() {
        return loadExtensions;
    }

    public final String[] getLoadPageExtensions() {
        return null;
    }

    public final String getFileDescription() {
        return "IMAF Widget Workspace File (*.imw)";
    }

    public final String getPageFileDescription() {
        return null;
    }

    public final String getAuditFolderName() {
        return "My MQ Audit";
    }

}
