/*
 * Wraps one LineTool in a transparent BorderLayout panel and passes session properties through to
 * it. The tool can be swapped or removed; each tool taken out of the panel is also reset, and the
 * property calls do nothing useful while the slot is empty.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.util.i18n.LanguageManager;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * A slot of the top or bottom tool panel holding one line tool (snap quote, quote or news
 * ticker). Its id names it in the panels' content lists and prefixes its saved properties.
 */
public class LineToolHolder extends JPanel {

    private final String toolId;

    /**
     * Looked up in LanguageManager on every getToolLabel call, so the label follows the current
     * language.
     */
    private final String labelKey;

    /**
     * Null after dispose, or when the holder was built with a null tool.
     */
    private LineTool lineTool;

    public LineToolHolder(String toolId, LineTool lineTool, String labelKey) {
        super(new BorderLayout());
        setOpaque(false);
        this.toolId = toolId;
        this.labelKey = labelKey;
        setLineTool(lineTool);
    }

    public String getToolId() {
        return toolId;
    }

    /**
     * The tool's name in the user's language.
     */
    public String getToolLabel() {
        return LanguageManager.getInstance().getText(labelKey);
    }

    /**
     * Puts another tool in the slot (for example one built for a new language); the old one is
     * reset.
     */
    public void setLineTool(LineTool tool) {
        // The old tool is removed before it is reset; passing the current tool again removes it,
        // resets it and adds it back.
        if (lineTool != null) {
            remove(lineTool);
            lineTool.reset();
        }
        lineTool = tool;
        if (tool != null)
            add(tool, BorderLayout.CENTER);
        revalidate();
        repaint();
    }

    /**
     * Prefix of the tool's keys in the saved session, e.g. "snapquote.".
     */
    public String getPropertiesPrefix() {
        return toolId + ".";
    }

    /**
     * An empty slot returns a new empty properties object rather than null, so callers can always
     * read from the result.
     */
    public LCSessionProperties getProperties() {
        return lineTool != null ? lineTool.getProperties() : new LCSessionProperties();
    }

    public void setProperties(LCSessionProperties props) {
        if (lineTool != null)
            lineTool.setProperties(props);
    }

    /**
     * Resets and removes the tool.
     */
    public void dispose() {
        setLineTool(null);
    }
}
