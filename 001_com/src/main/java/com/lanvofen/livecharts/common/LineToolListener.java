package com.lanvofen.livecharts.common;

/**
 * LineToolListener listens to changes to LineTool.
 */
public interface LineToolListener
{
    /**
     * Carries no details of the change; read the new state back from the tool.
     */
    void onChanged();
}
