/*
 * Renders each market depth table cell, picking its background from the level index the model
 * reports and switching to a grey and white palette when the table prints with print-friendly
 * colors. getTableCellRendererComponent stores the cell's row, column, level and bar state in
 * fields that paintComponent then reads, so each paint relies on the configure call for the same
 * cell coming first. For size columns with bars enabled, paintComponent draws a bar proportional
 * to the cell's size beneath the text. With centerMeter on, the nested border marks the boundary
 * between the last ask row and the first bid row.
 */
package com.lanvofen.livecharts.marketdepth;

import com.lanvofen.jmaf.marketdepth.MarketDepthFields;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;

public final class MarketDepthCellRenderer extends DefaultTableCellRenderer {
    MarketDepthProperties properties;
    private MarketDepthTableModel tableModel = null;
    private int row = -1;
    private int column = -1;
    private boolean fillBar = false;
    private int level;
    private boolean bidSide;
    private boolean printing;
    boolean printFriendly;

    private Border defaultBorder = new EmptyBorder(0, 2, 0, 2);

    private Border firstBidBorder;
    private Border lastAskBorder;

    public MarketDepthCellRenderer(MarketDepthProperties properties) {
        this.properties = properties;
        setOpaque(true);

        setBorder(defaultBorder);
    }

    public final Component getTableCellRendererComponent(
            JTable table,
            Object val,
            boolean selected,
            boolean hasFocus,
            int row,
            int column) {

        // Assumes the renderer serves only a MarketDepthTable backed by a MarketDepthTableModel;
        // any other table fails these casts.
        MarketDepthTable priceForce = (MarketDepthTable) table;
        tableModel = (MarketDepthTableModel) priceForce.getModel();
        tableModel.updateCellCache();

        this.row = row;
        this.column = column;
        printing = priceForce.isPrinting();
        printFriendly = printing && (priceForce.isUsePrintFriendlyColors());

        Color fg = printFriendly ? PrintUtils.black :
                selected ? properties.selectedForeground : properties.foreground;
        MarketDepthTableModel tableModel = (MarketDepthTableModel) priceForce.getModel();
        level = tableModel.getLevelIndex(row, column);

        Color bg;
        if (printFriendly) {
            // Levels beyond the palette (12 entries by default), and negative levels other than
            // -2, fall through to white in print or the normal background on screen.
            if (level >= 0 && level < properties.printLevelBackgrounds.length) {
                bg = properties.printLevelBackgrounds[level];
            } else if (level == -2) {
                bg = PrintUtils.lightGray235;
            } else {
                bg = PrintUtils.white;
            }
        } else {
            // A selected cell loses its level color: unselected level 3 gets
            // bidLevelBackgrounds[3], but selected level 3 gets properties.background with
            // selectedForeground.
            if (level >= 0 && level < properties.bidLevelBackgrounds.length && !selected) {
                bg = properties.bidLevelBackgrounds[level];
            } else if (level == -2) {
                bg = properties.emptyBackground;
            } else {
                bg = properties.background;
            }
        }


        // set emphasized color for selected level
        // isAskCell is true for the side the provider reads as bids.
        bidSide = tableModel.isAskCell(this.row, this.column);
        MarketDepthLevelInfo selectedInfo;
        // The selected level info is set as the mouse hovers MarketDepthMeter segments, so only
        // cells of that level on that side get the emphasis color.
        if (level >= 0 && (selectedInfo = priceForce.getSelectedLevelInfo()) != null) {
            if (level == selectedInfo.getLevel() && bidSide == selectedInfo.isBid()) {
                fg = LCProperties.getInstance().getColor("UI_EMPH_FG");
            }
        }

        // update fg to make sure it is visible
        if (fg.equals(bg)) {
            fg = GuiUtil.shiftColor(fg, 0x80);
        }

        setText(CommonUtils.stringOrDefault(val, ""));
        setHorizontalAlignment(tableModel.getAlignment(column));
        setFont(properties.font);
        setBackground(bg);
        setForeground(fg);


        fillBar = properties.showBars && tableModel.getColumnField(this.column) == MarketDepthFields.sizeField;
        // Bar cells are made non-opaque so the label's own painting does not fill the background
        // over the bar; paintComponent fills the background itself first.
        setOpaque(!fillBar);

        //check last ask row and plot line at the bottom if it is so.
        if (properties.centerMeter) {
            if (tableModel.isLastAskRow(row)) {
                if (lastAskBorder == null) {
                    lastAskBorder = new BidAskSeparator(0, 1);
                }
                setBorder(lastAskBorder);
            } else if (tableModel.isFirstBidRow(row)) {
                if (firstBidBorder == null) {
                    firstBidBorder = new BidAskSeparator(1, 0);
                }
                setBorder(firstBidBorder);
            } else {
                setBorder(defaultBorder);
            }
        } else {
            //set empty border
            setBorder(defaultBorder);
        }

        return this;
    }

    public final void paintComponent(Graphics g) {

        if (tableModel != null && row >= 0 && column >= 0) {
            // Records the text's preferred width plus 4 pixels of padding in the model each time
            // the cell is painted.
            tableModel.setCellWidth(row, column, ui.getPreferredSize(this).width + 4);
        }

        if (fillBar) {
            boolean ask = tableModel.isAskCell(this.row, this.column);
            int width = getWidth();
            int height = getHeight();
            Color bg = getBackground();

            g.setColor(bg);
            g.fillRect(0, 0, width, height);

            int size = tableModel.getSizeAt(this.row, this.column);
            // Bar width scales size against the model's maximum over the inner width plus 2
            // pixels: width 100, size 50 and max 200 give 96 * 50 / 200 + 2 = 26; size 0 draws
            // nothing and size equal to the max gives 98, the width - 2 cap.
            int barWidth = size == 0 ? 0 : (width - 4) * size / tableModel.getMaxSize() + 2;
            if (barWidth > width - 2) {
                barWidth = width - 2;
            }

            Color barColor;
            if (printFriendly) {
                barColor = PrintUtils.lightGray220;
            } else {
                barColor = ask ? properties.bidBarColor : properties.askBarColor;
                // When the bar color is within 16 of the background it is brightened or darkened
                // by 48 so the bar stays visible.
                if (GuiUtil.isCloseTo(bg, barColor, 16)) {
                    barColor = GuiUtil.isDarkColor(barColor)
                            ? GuiUtil.brighten(barColor, 48)
                            : GuiUtil.darken(barColor, 48);
                }
            }
            g.setColor(barColor);

            int start = 1;
            // Left-aligned cells anchor the bar at the right edge instead of at x = 1; width 100
            // and bar 26 give start 73.
            if (getHorizontalAlignment() == MarketDepthCellRenderer.LEFT) {
                start = width - 1 - barWidth;
            }

            g.fillRect(start, 1, barWidth, height - 2);
        }

        super.paintComponent(g);
    }

    /**
     * Separator between bid and ask rows
     */
    final class BidAskSeparator extends EmptyBorder {
        private MarketDepthCellRenderer owner = MarketDepthCellRenderer.this;

        public BidAskSeparator(int top, int bottom) {
            super(top, 2, bottom, 2);
        }

        public final void paintBorder(Component c,
                                      Graphics g,
                                      int x,
                                      int y,
                                      int width,
                                      int height) {

            // Only the top or bottom inset strip is painted, in the plain background, drawing a
            // one-pixel line between the last ask row and the first bid row; the 2-pixel side
            // insets stay blank.
            g.setColor(owner.printFriendly ? PrintUtils.white : owner.properties.background);
            if (top > 0) {
                g.fillRect(0, 0, width, top);
            }
            if (bottom > 0) {
                g.fillRect(0, height - bottom, width, bottom);
            }
        }
    }
}
