/*
 * Fixes the Market-Q folder names, file extensions and file-type descriptions used for saving and
 * loading workspaces and pages. Each value is a constant.
 */
package com.lanvofen.livecharts.applets;

public final class MarketQLocalFileInfo
    implements LocalFileInfo
{

    /**
     * Both extension arrays are static and returned as they are, so a change made through a
     * returned array is seen by every instance and by later calls.
     */
    private static String loadExtensions[] = {
        "mqw", "mqs"
    }
;
    private static String loadPageExtensions[] = {
        "mqp"
    }
;

    public MarketQLocalFileInfo()
    {
    }

    public final String getRootFolderName()
    {
        return "";
    }

    public final String getAlertsLogFolderName()
    {
        return "My MQ Alert Logs";
    }

    public final String getWebFeedFolderName()
    {
        return "My MQ Web Feeds";
    }

    public final String getTimeSalesFolderName()
    {
        return "My MQ Time Sales";
    }

    public final String getWorkspacesFolderName()
    {
        return "My MQ Workspaces";
    }

    public final String getSaveExtension()
    {
        // The save extension equals the first load extension, so a saved workspace matches the
        // load filter.
        return "mqw";
    }

    public final String getSavePageExtension()
    {
        // The page save extension is the only page load extension.
        return "mqp";
    }

    public final String[] getLoadExtensions()
    {
        return loadExtensions;
    }

    public final String[] getLoadPageExtensions()
    {
        return loadPageExtensions;
    }

    public final String getFileDescription()
    {
        return "Market-Q Workspace File (*.mqw)";
    }

    public final String getPageFileDescription()
    {
        return "Market-Q Page File (*.mqp)";
    }

    public final String getAuditFolderName()
    {
        return "My MQ Audit";
    }

}
