/*
 * Draws a strip in which each bid and ask level gets a segment proportional to its size, bids
 * growing left and asks growing right from a divider placed by the table's column widths. paint
 * scales both sides by one ratio and records each drawn segment's pixel span in bidRanges and
 * askRanges. The mouse listeners read those spans to set or clear the table's selected level,
 * which the cell renderer uses to emphasize matching cells. Every table model change repaints the
 * strip, and print raises a flag so printer-friendly grey shades are used only while printing.
 */
package com.lanvofen.livecharts.marketdepth;

import com.lanvofen.livecharts.print.component.PrinterFriendlyComponent;
import com.lanvofen.livecharts.runtime.LCProperties;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JPanel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * This meter is used by market depth to show relative size of each level
 */
public final class MarketDepthMeter extends JPanel implements PrinterFriendlyComponent, TableModelListener {
    private MarketDepthProperties properties;
    private MarketDepthTable table;
    private MarketDepthTableModel tableModel;
    /**
     * Stores ranges of bid levels, used to detect the level under the mouse.
     */
    IntPair[] bidRanges;
    /**
     * Stores ranges of ask levels.
     */
    IntPair[] askRanges;
    /**
     * Flag set while the meter is being printed.
     */
    private boolean printing = false;
    /**
     * Flag that indicates if the meter is printed in printer friendly mode.
     * In this mode the levels are filled with shades of grey.
     */
    private boolean printerFriendly = false;

    public MarketDepthMeter(MarketDepthProperties properties,
                            final MarketDepthTable table) {
        this.properties = properties;
        this.table = table;
        tableModel = (MarketDepthTableModel) table.getModel();
        tableModel.addTableModelListener(this);
        setOpaque(true);

        addMouseMotionListener(new MouseMotionAdapter() {
            public final void mouseMoved(MouseEvent e) {
                int x = e.getX();
                MarketDepthLevelInfo levelInfo = null;
                // Ranges stay null until the first paint with data; bid ranges are tested before
                // ask ranges and the first matching level wins.
                if (bidRanges != null) {
                    for (int i = 0; i < bidRanges.length; i++) {
                        if (x >= bidRanges[i].start && x <= bidRanges[i].end) {
                            levelInfo = new MarketDepthLevelInfo(true, i);
                            table.setSelectedLevelInfo(levelInfo);
                            table.repaint();
                            return;
                        }
                    }
                }
                if (askRanges != null) {
                    for (int i = 0; i < askRanges.length; i++) {
                        if (x >= askRanges[i].start && x <= askRanges[i].end) {
                            levelInfo = new MarketDepthLevelInfo(false, i);
                            table.setSelectedLevelInfo(levelInfo);
                            table.repaint();
                            return;
                        }
                    }
                }
                // A position over no segment clears the selection, removing the emphasis from the
                // table.
                table.setSelectedLevelInfo(levelInfo);
                table.repaint();
            }
        });
        addMouseListener(new MouseAdapter() {
            public final void mouseExited(MouseEvent e) {
                table.setSelectedLevelInfo(null);
                table.repaint();
            }
        });
    }

    public final Dimension getPreferredSize() {
        Dimension pref = super.getPreferredSize();
        Container parent = getParent();
        // Height is a tenth of the parent's height, capped at five thirds of the font size: an
        // 11-point font caps it at 18, so a 300-pixel parent gives 18 and a 120-pixel parent gives
        // 12. A parent must be present when this is called.
        int height = parent.getHeight() / 10;
        int maxHeight = properties.font.getSize() * 5 / 3;
        if (height > maxHeight) {
            height = maxHeight;
        }
        return new Dimension(pref.width, height);
    }

    public final void paint(Graphics g) {
        int width = getWidth();
        int height = getHeight();
        g.setColor(properties.background);
        g.fillRect(0, 0, width, height);

        int middle = 0;
        int sizeWidth;

        g.setColor(properties.dividerColor);

        int n = table.getColumnCount();
        // right starts at -1 so after each column it is that column's last pixel; with four
        // 50-pixel columns, middle ends as 99 and sizeWidth as 199.
        int right = -1;
        TableColumnModel tcm = table.getColumnModel();
        for (int i = 0; i < n; i++) {
            TableColumn column = tcm.getColumn(i);
            right += column.getWidth();

            if (i == (n / 2 - 1)) {
                // capture the position where the column preceding the midpoint
                // ends and use that as the line position
                middle = right;
            }
        }

        sizeWidth = right;

        if (properties.centerMeter) {
            // With centerMeter the divider moves to half the columns' span, 199 / 2 = 99 in the
            // example above, whatever the column layout.
            middle = sizeWidth / 2;
        }

        g.drawLine(middle, 0, middle, height - 1);

        // when the columns don't span the full width, fill in the area
        // to the right of them
        if (sizeWidth < width - 1) {
            g.setColor(LCProperties.getInstance().getColor("TABLE_HEADER_BORDER_COLOR"));
            g.drawRect(sizeWidth, 0, width - sizeWidth, height - 1);
            g.setColor(LCProperties.getInstance().getColor("TABLE_HEADER_BACKGROUND"));
            g.fillRect(sizeWidth + 1, 1, width - sizeWidth - 1, height - 2);
        }

        int[] bidSizes = tableModel.getBidLevelSizes();
        int[] askSizes = tableModel.getAskLevelSizes();
        // With no sizes, or all sizes zero below, only the background and divider are drawn and
        // the hover ranges keep their earlier values.
        if (bidSizes == null || askSizes == null) return;
        int totalBidSize = 0;
        for (int s : bidSizes) {
            totalBidSize += s;
        }
        int totalAskSize = 0;
        for (int s : askSizes) {
            totalAskSize += s;
        }

        if (totalBidSize == 0 && totalAskSize == 0) return;

        double ratio;
        // The side with the larger total exactly fills its space from the divider, and the other
        // side uses the same pixels per unit, so it is proportionally shorter: with middle 99, bid
        // total 300 and ask total 200, ratio is 0.33, bids span 99 pixels and asks about 67. Equal
        // totals use the ask side's space.
        if (totalBidSize > totalAskSize) {
            ratio = (double) middle / totalBidSize;
        } else {
            ratio = (double) (sizeWidth - middle - 1) / totalAskSize;
        }

        // The level count comes from the screen palette length, so both size arrays must hold at
        // least that many entries and printLevelBackgrounds must be at least as long.
        int nLevels = properties.bidLevelBackgrounds.length;
        // Range arrays are reused across paints and rebuilt only when the level count changes.
        if (bidRanges == null || bidRanges.length != nLevels) {
            bidRanges = new IntPair[nLevels];
            for (int i = 0; i < nLevels; i++) {
                bidRanges[i] = new IntPair();
            }
        }

        if (askRanges == null || askRanges.length != nLevels) {
            askRanges = new IntPair[nLevels];
            for (int i = 0; i < nLevels; i++) {
                askRanges[i] = new IntPair();
            }
        }

        Color[] bgColors = printing && printerFriendly ?
                properties.printLevelBackgrounds : properties.bidLevelBackgrounds;

        // the exact (unrounded) edge position is accumulated separately
        int xLeft = middle;
        int xRight = middle;
        double edge = middle;
        // Rounding the running edge, rather than each segment width, keeps the total bar length
        // within one pixel of the exact value however many levels there are.
        for (int level = 0; level < nLevels; level++) {
            int size = bidSizes[level];
            if (size > 0) {
                edge -= ratio * (double) size;
                xLeft = (int) Math.round(edge);
                // Segments that round to zero width are skipped, keeping their previous range, and
                // the next segment starts from the same xRight.
                if (xLeft == xRight) continue;
                g.setColor(bgColors[level]);
                g.fillRect(xLeft, 0, xRight - xLeft, height);
                bidRanges[level].setTo(xLeft, xRight);
                xRight = xLeft;
            }
        }

        xLeft = middle;
        xRight = middle;
        edge = middle;
        for (int level = 0; level < nLevels; level++) {
            int size = askSizes[level];
            if (size > 0) {
                edge += ratio * (double) size;
                xRight = (int) Math.round(edge);
                if (xRight == xLeft) continue;
                g.setColor(bgColors[level]);
                // Ask segments start one pixel right of the divider so the divider line drawn
                // above stays visible.
                g.fillRect(xLeft + 1, 0, xRight - xLeft, height);
                askRanges[level].setTo(xLeft + 1, xRight);
                xLeft = xRight;
            }
        }
    }

    public final void tableChanged(TableModelEvent e) {
        repaint();
    }

    public final void setPrinterFriendly(boolean printerFriendly) {
        this.printerFriendly = printerFriendly;
    }

    public final boolean isPrinterFriendly() {
        return printerFriendly;
    }

    public final void print(Graphics g) {
        // printing is reset in finally so a failed print does not leave the meter in print colors.
        printing = true;
        try {
            super.print(g);
        } finally {
            printing = false;
        }
    }


    /**
     * Simple class holding pair of integers.
     */
    final class IntPair {

        /**
         * Hide default constructor.
         */
        private IntPair() {
        }

        /**
         * Start value.
         */
        int start = 0;
        /**
         * End value.
         */
        int end = 0;


        /**
         * Sets start and end values.
         *
         * @param start Start value.
         * @param end   End value.
         */
        private void setTo(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }
}
