/*
 * Paints each cell of the news table from a NewsProperties instance and the table's
 * NewsTableModel. getTableCellRendererComponent picks the colors, font, text and icon for the row,
 * and stores the story parts and print mode in fields. paintComponent then reads those fields, so
 * the configure call must come first for each cell. In single-column mode a List value becomes a
 * headline plus a smaller second line drawn along the cell bottom. When printing with
 * print-friendly colors, fixed print colors replace every highlight, and icons are swapped for
 * white-backed copies kept in a static cache.
 */
package com.lanvofen.livecharts.newnews;

import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 The cellrenderer used on the news table.  This just handles rendering the
 individual news cells.
 */
public final class NewsCellRenderer extends DefaultTableCellRenderer {
    /**
     * Shared by every renderer instance; it maps an icon to its white-backed print copy, so each
     * copy is built once per icon.
     */
    private static Map iconCache = new HashMap();

    private NewsProperties properties;

    /**
     * Set on each getTableCellRendererComponent call and read by paintComponent; it holds the
     * current cell's List value, or null when the value was not a List.
     */
    private List storyParts = null;

    /**
     * True only when the table is printing and asks for print-friendly colors; it is recomputed
     * for every cell.
     */
    private boolean printFriendly;
    //------------------------------------------------------------------------

    public NewsCellRenderer(NewsProperties properties) {
        this.properties = properties;
        // Opaque so the computed background fills the whole cell.
        setOpaque(true);
    }
    //------------------------------------------------------------------------

    /**
     Performed when the cell has to be rendered.
     */
    @Override
    public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
        int row, int column) {
        // The casts require the renderer to be installed on a NewsTable whose model is a
        // NewsTableModel.
        NewsTable newsTable = (NewsTable) table;
        printFriendly = newsTable.isPrinting() && newsTable.isUsePrintFriendlyColors();

        Color bgColor, fgColor;
        NewsTableModel model =(NewsTableModel) newsTable.getModel();
        boolean flash = model.isFlashNews(row);
        boolean hot = NewsUtils.matchesHotNews(model.getStory(row));

        // Hot takes precedence over flash for the text color; with both text-highlight switches
        // off, the normal foreground is used.
        if (hot && properties.highlightHotText) {
            fgColor = properties.hotForegroundColor;
        } else if (flash && properties.highlightFlashText) {
            fgColor = properties.flashForegroundColor;
        } else {
            fgColor = properties.foregroundColor;
        }

        // Odd rows (1, 3, 5...) get the alternate background, so row 0 always uses the normal one.
        if ((row % 2) == 1 && properties.useAlternateBackground) {
            bgColor = properties.alternateBackgroundColor;
        } else {
            bgColor = properties.backgroundColor;
        }

        // Print mode discards the row colors and every tint, so printed cells show no hot, flash
        // or selection color.
        if (printFriendly) {
            bgColor = PrintUtils.printBackground;
            fgColor = PrintUtils.printForeground;
        } else {
            if (hot && properties.highlightHot) {
                bgColor = GuiUtil.blendColors(bgColor, properties.hotBackgroundColor, 0.5f);
            } else if (flash && properties.highlightFlash) {
                bgColor = GuiUtil.blendColors(bgColor, properties.flashBackgroundColor, 0.5f);
            }

            // Selection is blended on top of any hot or flash tint, so a selected hot row shows
            // both.
            if (isSelected) {
                bgColor = GuiUtil.blendColors(bgColor, properties.selectionBackgroundColor, 0.5f);
            }
        }

        Font font;

        // Check to see whether the text should be formated as unviewed
        // or not.
        if (printFriendly) {
            font =properties.boldFont.deriveFont(Font.PLAIN);
        } else {
            // Rows not yet viewed are drawn bold.
            if (model.isViewed(row)) {
                font =properties.plainFont;
            } else {
                font =properties.boldFont;
            }
        }

        setFont(font);

        // Cleared first so a List from a previous cell is not painted under this one.
        storyParts = null;

        if (value instanceof List) {
            storyParts =(List) value;

            // For parts [headline, a, b] the cell text is the headline; an empty List is passed on
            // unchanged to stringOrDefault.
            if (storyParts.size() > 0) {
                value = storyParts.get(0);
            }
        }

        value = CommonUtils.stringOrDefault(value, "");
        setText((String) value);

        // Only the first column carries an icon: marked-and-hot, marked, hot, or none. Clearing it
        // in other columns stops an icon left over from an earlier cell from showing.
        if (column == 0) {
            if (NewsUtils.isMarked(model.getStory(row))) {
                if (hot) {
                    setIcon(ResourceManager.markedHotIcon);
                } else {
                    setIcon(ResourceManager.markedIcon);
                }
            } else if (hot) {
                setIcon(ResourceManager.hotIcon);
            } else {
                setIcon(null);
            }
        } else {
            setIcon(null);
        }

        setBackground(bgColor);
        setForeground(fgColor);
        // Single-column cells align text to the top, leaving the bottom for the line that
        // paintComponent draws.
        setVerticalAlignment(properties.multiColumn ? SwingConstants.CENTER : SwingConstants.TOP);

        return this;
    }
    //------------------------------------------------------------------------

    @Override
    protected final void paintComponent(Graphics graphics) {
        Icon icon;

        // In print mode the icon is swapped for its white-backed copy only for this paint. icon
        // keeps the original so it can be restored at the end; otherwise icon is null and nothing
        // is restored.
        if (printFriendly && ((icon = getIcon()) != null)) {
            setIcon(NewsCellRenderer.getPrintIcon(icon));
        } else {
            icon = null;
        }

        if (properties.multiColumn) {
            super.paintComponent(graphics);
        } else {
            // We need to paint normally first
            super.paintComponent(graphics);

            // Now paint the remaining story parts if necessary
            if ((storyParts != null) && (storyParts.size() > 1)) {
                int partCount = storyParts.size();
                StringBuffer sb = new StringBuffer();

                // Joins the parts after the first with " - ": [H, A, B] gives "A - B".
                for (int i = 1; i < partCount; ++i) {
                    if (i > 1) {
                        sb.append(" - ");
                    }

                    sb.append(CommonUtils.stringOrDefault(storyParts.get(i), ""));
                }

                Font font = properties.boldFont;
                float fontSize = font.getSize();

                // One point smaller than the bold font unless that font is 9 or less: 11 becomes
                // 10, while 9 stays 9.
                if (fontSize > 9.0f) {
                    fontSize -= 1.0f;
                }

                font = font.deriveFont(Font.PLAIN, fontSize);
                graphics.setFont(font);

                if (printFriendly) {
                    graphics.setColor(PrintUtils.printForeground);
                } else {
                    Color fgColor = getForeground();
                    boolean darkFg = GuiUtil.isDarkColor(fgColor);
                    // The second line is shifted 80 away from the foreground: lighter for a dark
                    // foreground, darker for a light one.
                    Color headColor = darkFg ? GuiUtil.brighten(fgColor, 80) : GuiUtil.darken(fgColor, 80);

                    // The fore and background are near each other
                    if (GuiUtil.isCloseTo(getBackground(), headColor, 50)) {
                        if (darkFg) {
                            headColor = GuiUtil.darken(headColor, 30);
                        } else {
                            headColor = GuiUtil.brighten(headColor, 30);
                        }
                    }

                    graphics.setColor(headColor);
                }

                // Baseline sits 4 pixels above the cell bottom and 2 pixels from the left edge.
                graphics.drawString(sb.toString(), 2, getHeight() - 4);
            }
        }

        // Puts the original icon back so the renderer is not left holding the print copy.
        if (printFriendly && (icon != null)) {
            setIcon(icon);
        }
    }
    //------------------------------------------------------------------------

    /**
     Returns the cached print version of the specified icon, creating it if needed.
     */
    private static Icon getPrintIcon(Icon icon) {
        Icon newIcon = null;

        // A null icon yields null. Otherwise the first request for an icon builds and stores its
        // copy, and later requests reuse it.
        if (icon != null) {
            newIcon =(Icon) iconCache.get(icon);

            if (newIcon == null) {
                newIcon = GuiUtil.whiteBackedIcon(icon);

                iconCache.put(icon, newIcon);
            }
        }

        return newIcon;
    }

}
