/*
 * Draws each cell of a grid of currency-quote tiles in a Swing table.
 * getTableCellRendererComponent stores the cell's record, the table's cell geometry and a full
 * color palette in fields, and paint reads those fields, so paint relies on that call having just
 * run for the same cell. A tile is a rounded frame with a gradient header holding the symbol and
 * optional status and alert markers. Below the header it shows either a text message or, for a
 * loaded currency pair, two flags, bid and ask boxes and a low/difference/high footer. When the
 * table prints with print-friendly colors, the palette comes from PrintUtils and the flags are
 * drawn in grayscale.
 */
package com.lanvofen.livecharts.forex;

import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public final class ForexCellRenderer extends DefaultTableCellRenderer {

    private static final long serialVersionUID = -7810689342562933102L;

    /**
     * Shared by every renderer instance; supplies the tooltip texts and the placeholder messages
     * drawn in cells.
     */
    private static LanguageManager languageManager = LanguageManager.getInstance();

    private ForexProperties properties;

    /**
     * Set on each getTableCellRendererComponent call and read by paint; one renderer instance
     * serves every cell, so these always describe the cell prepared last.
     */
    private ForexCellDimensions cellDimensions;
    private ForexSymbolRecord symbolRecord;

    /**
     * printing mirrors the table's print state; printFriendlyColors can be true only while
     * printing.
     */
    private boolean printing;
    private boolean printFriendlyColors;

    /**
     * Palette rebuilt on every render call from either the print colors or ForexProperties, so no
     * color carries over from a cell rendered in another mode.
     */
    private Color backgroundColor;
    private Color selectedBackgroundColor;
    private Color textColor;
    private Color separatorColor;
    private Color priceColor;
    private Color priceAltColor;
    private Color recentPriceColor;
    private Color recentPriceAltColor;
    private Color bidUpColor;
    private Color bidDownColor;
    private Color changeBorderColor;
    private Color changeTextColor;
    private Color highlightColor;
    private Color lowHighColor;
    private Color differenceColor;

    /**
     * Split token for word wrapping; with a single space, runs of spaces yield empty words.
     */
    private static String separator = " ";

    public ForexCellRenderer(ForexProperties properties) {
        this.properties = properties;
    }

    @Override
    public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // The value must be a ForexSymbolRecord or null and the table a ForexTable, otherwise
        // these casts throw ClassCastException.
        symbolRecord = (ForexSymbolRecord)value;

        ForexTable forexTable = (ForexTable)table;
        cellDimensions = forexTable.getCellDimensions();

        printing = forexTable.isPrinting();
        printFriendlyColors = printing && forexTable.isUsePrintFriendlyColors();

        // Every role maps to one of three print colors: fills to the background color, text to the
        // text color, borders to the border color, so up and down boxes share one fill.
        if (printFriendlyColors) {
            backgroundColor = PrintUtils.BACKGROUND_COLOR;
            selectedBackgroundColor = PrintUtils.BACKGROUND_COLOR;
            textColor = PrintUtils.TEXT_COLOR;
            separatorColor = PrintUtils.BORDER_COLOR;
            priceColor = PrintUtils.BACKGROUND_COLOR;
            priceAltColor = PrintUtils.TEXT_COLOR;
            recentPriceColor = PrintUtils.BACKGROUND_COLOR;
            recentPriceAltColor = PrintUtils.TEXT_COLOR;
            bidUpColor = PrintUtils.BACKGROUND_COLOR;
            bidDownColor = PrintUtils.BACKGROUND_COLOR;
            changeBorderColor = PrintUtils.BORDER_COLOR;
            changeTextColor = PrintUtils.TEXT_COLOR;
            highlightColor = PrintUtils.BORDER_COLOR;
            lowHighColor = PrintUtils.BACKGROUND_COLOR;
            differenceColor = PrintUtils.TEXT_COLOR;
        } else {
            // Selection is read from the table's own isCellSelected rather than the isSelected
            // argument.
            boolean showSelection = forexTable.isCellSelected(row, column);

            // The area outside the tile frame uses the global DEFAULT_BGCOLOR property, not
            // ForexProperties.
            backgroundColor = LiveChartState.getInstance().getProperties().getColor("DEFAULT_BGCOLOR");
            // A selected cell gets a halfway (0.5) blend of background and selection color. This
            // branch also runs while printing without print-friendly colors, and then the plain
            // background is used.
            selectedBackgroundColor = showSelection && !printing ?
                GuiUtil.blendColors(properties.background, properties.selectionBackground, 0.5f) : properties.background;

            textColor = properties.foreground;
            separatorColor = properties.cellBorderColor;

            priceColor = properties.symbolBackground;
            priceAltColor = properties.symbolForeground;

            // Flash colors apply only on screen; when printing, a recently updated cell keeps the
            // normal colors.
            recentPriceColor = !printing ? properties.flashBackground : properties.background;
            recentPriceAltColor = !printing ? properties.flashForeground : properties.foreground;

            bidUpColor = properties.positiveColor;
            bidDownColor = properties.negativeColor;
            changeBorderColor = properties.priceBackground;
            changeTextColor = properties.priceForeground;

            highlightColor = properties.differenceBorder;
            lowHighColor = properties.differenceBackground;
            differenceColor = properties.differenceForeground;
        }

        // Recomputed on each render, so the tooltip follows the record's current status.
        setToolTip(symbolRecord);
        return this;
    }

    /**
     * A null or dummy record gets no tooltip. Status 3 wins over every other case. After that,
     * initialized and uninitialized records take separate branches. An uninitialized record whose
     * status is none of 0, 1 or 2 also ends with a null tip.
     */
    private void setToolTip(ForexSymbolRecord record) {
        String tip = null;

        if (record != null && !record.isDummy()) {
            int recordStatus = record.getRecordStatus();

            // status 3: not connected
            if (recordStatus == 3) {
                tip = languageManager.getCommonText("disconnected");

            } else if (record.isInit()) {
                // status 1: downloading
                if (recordStatus == 1) {
                    // Shows the description, or the symbol when the description is empty.
                    tip = languageManager.formatCommon("downloadingsym",
                        new Object[] { CommonUtils.nonEmptyStringOrDefault(record.getDescription(), record.getSymbol()) });

                } else if (record.isForex()) {
                    tip = record.getToolTip();

                } else if (record.isSymbol() && !record.isForex()) {
                    // Reached for an initialized symbol that is not a currency pair; the longer
                    // message is used when a description exists.
                    String desc = record.getDescription();

                    if (CommonUtils.isEmpty(desc)) {
                        tip = languageManager.format("comp.forex.errorsym",
                            new Object[] { record.getSymbol() });
                    } else {
                        tip = languageManager.format("comp.forex.errorsymlong",
                            new Object[] { record.getSymbol(), desc });
                    }
                } else {
                    // Any other initialized record: its own status text, replaced by the
                    // invalid-symbol message when it is empty or exactly "no data".
                    tip = record.getStatusDescription();
                    if (CommonUtils.isEmpty(tip) || "no data".equals(tip)) {
                        tip = languageManager.format("comp.forex.invalidesym",
                            new Object[] { record.getSymbol() });
                    }
                }
            } else {
                // status 0: initializing, 1: downloading, 2: error
                if (recordStatus == 0) {
                    tip = record.getSymbol();

                } else if (recordStatus == 1) {
                    tip = languageManager.formatCommon("downloadingsym",
                        new Object[] { record.getSymbol() });

                } else if (recordStatus == 2) {
                    tip = languageManager.formatCommon("errdlingsym",
                        new Object[] { record.getSymbol() });
                }
            }
        }

        setToolTipText(tip);
    }

    /**
     * Antialiasing is switched on for the passed Graphics and is left on after painting.
     */
    @Override
    public final void paint(Graphics graphics) {
        Graphics2D g2 = (Graphics2D)graphics;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        ForexCellDimensions.Positions positions = cellDimensions.getPositions();

        Rectangle cellBounds = positions.bounds;
        g2.setColor(backgroundColor);
        // The whole cell is filled first so the corners outside the rounded frame show the outer
        // background.
        g2.fillRect(cellBounds.x, cellBounds.y, cellBounds.width, cellBounds.height);

        if (symbolRecord != null) {
            // Frame with arc 8, flat fill in the selection-aware color, outlined in the separator
            // color.
            fillRoundedBox(g2, selectedBackgroundColor, separatorColor, positions.innerBorder,
                8, false, false);

            // The dummy record is the placeholder cell; it shows only a centered label in bold.
            if (symbolRecord.isDummy()) {
                drawWrappedText(g2, properties.boldFont, textColor,
                    languageManager.getText("comp.forex.new"), positions.content,
                    8, SwingConstants.CENTER);

            } else {
                Font boldFont = properties.boldFont;
                ForexSymbolRecord record = symbolRecord;
                ForexCellDimensions.Positions currPositions = positions;
                ForexCellRenderer renderer = this;

                boolean recordRecentlyUpdated;
                // This local shadows the field. The flash color is used only when the record was
                // recently updated and flashing is enabled; the inner assignment keeps
                // isRecentlyUpdated for the foreground choice below.
                Color backgroundColor =
                    (recordRecentlyUpdated = symbolRecord.isRecentlyUpdated())
                        && renderer.properties.flashing
                            ? renderer.recentPriceColor : renderer.priceColor;

                Color foregroundColor =
                    recordRecentlyUpdated && renderer.properties.flashing
                        ? renderer.recentPriceAltColor : renderer.priceAltColor;

                Color backgroundColor1 = backgroundColor, foregroundColor1 = foregroundColor;
                Rectangle header = currPositions.header;

                // Gradient header except in print-friendly mode; invertHeight rounds only the top
                // corners so the header sits flush on the rest of the tile.
                fillRoundedBox(g2, backgroundColor1, null, header, 8, !renderer.printFriendlyColors, true);

                g2.setColor(renderer.separatorColor);
                // Line along the header's bottom edge separating it from the body.
                g2.drawLine(header.x, header.y + header.height,
                    header.x + header.width, header.y + header.height);

                int recordStatus = record.getRecordStatus();
                // Alert marker appears only when alerts are enabled in the properties and the
                // record has alerts.
                boolean showAlertBook = renderer.properties.showAlerts && renderer.symbolRecord.hasAlerts(), showState = false;

                // statuses 1, 2, 4 and 3 show a state icon
                if (recordStatus == 1
                    || recordStatus == 2
                    || recordStatus == 4
                    || recordStatus == 3) {

                    showState = true;
                } else {
                    // An initialized symbol that is not a currency pair gets the status-2 (error)
                    // icon even when its own status is another value.
                    if (renderer.symbolRecord.isInit() && renderer.symbolRecord.isSymbol() && !renderer.symbolRecord.isForex()) {
                        showState = true;
                        recordStatus = 2;
                    }
                }

                boolean showIcons = showAlertBook || showState;

                String header1 = record.getSymbol();
                // With markers present, the symbol is centered in the narrower textArea, which
                // leaves room for them.
                Rectangle centerBounds = showIcons ? currPositions.textArea : currPositions.centerArea;

                header1 = ForexCellDimensions.truncate(header1);
                drawAlignedString(g2, boldFont, foregroundColor1, header1, centerBounds, SwingConstants.CENTER);

                if (showIcons) {
                    if (showState) {
                        // When both markers are shown, the status icon moves up 2 px and the alert
                        // triangle down 2 px so they are offset from each other.
                        int top = currPositions.markerLeft.y;
                        if (showAlertBook) {
                            top -= 2;
                        }
                        GuiUtil.drawStatusIcon(g2, currPositions.markerLeft.x, top, recordStatus);
                    }

                    if (showAlertBook) {
                        int top1 = currPositions.markerRight.y;
                        if (showState) {
                            top1 += 2;
                        }
                        GuiUtil.drawUpTriangle(g2, foregroundColor1, currPositions.markerRight.x, top1);
                    }
                }

                // Three body cases: an initialized currency pair gets full quotes; another
                // initialized record gets an error or invalid message; an uninitialized record
                // gets a disconnected or looking-up message.
                if (symbolRecord.isInit()) {
                    if (symbolRecord.isForex()) {
                        ForexCellDimensions.Positions currPositions1 = positions;
                        Graphics2D flagGraphics = g2;
                        ForexCellRenderer renderer2 = renderer;

                        if (!printing) {
                            Graphics2D screenGraphics = flagGraphics;
                            // On screen the flags are drawn as loaded, with the record passed as
                            // the image observer.
                            screenGraphics.drawImage(ResourceManager.getFlagImage(renderer2.symbolRecord.getCurrency1()),
                                currPositions1.symbolBox.x, currPositions1.symbolBox.y, renderer2.symbolRecord);
                            screenGraphics.drawImage(ResourceManager.getFlagImage(renderer2.symbolRecord.getCurrency2()),
                                currPositions1.rightBox.x, currPositions1.rightBox.y, renderer2.symbolRecord);
                        } else {
                            Image flag1 = ResourceManager.getFlagImage(renderer2.symbolRecord.getCurrency1());
                            Image flag2 = ResourceManager.getFlagImage(renderer2.symbolRecord.getCurrency2());

                            // Each flag is redrawn into a TYPE_BYTE_GRAY image of the same size,
                            // which turns it to grayscale for print-friendly output.
                            if (renderer2.printFriendlyColors) {
                                Image source1 = flag1;
                                BufferedImage grayImage = new BufferedImage(source1.getWidth(null), source1.getHeight(null),
                                    BufferedImage.TYPE_BYTE_GRAY);

                                Graphics graph = grayImage.getGraphics();
                                graph.drawImage(source1, 0, 0, null);
                                flag1 = grayImage;

                                Image source2 = flag2;
                                grayImage = new BufferedImage(source2.getWidth(null), source2.getHeight(null),
                                    BufferedImage.TYPE_BYTE_GRAY);

                                graph = grayImage.getGraphics();
                                graph.drawImage(source2, 0, 0, null);
                                flag2 = grayImage;
                            }

                            flagGraphics.drawImage(flag1, currPositions1.symbolBox.x, currPositions1.symbolBox.y, null);
                            flagGraphics.drawImage(flag2, currPositions1.rightBox.x, currPositions1.rightBox.y, null);
                        }

                        // Bid and ask share one layout; each price is split into a leading part
                        // and a larger significant part, and the direction picks the box color and
                        // arrow.
                        drawQuoteRow(g2, positions, positions.bidBox, StandardActiveFields.bid.getDisplayName(),
                            symbolRecord.getBidLeading(),
                            symbolRecord.getBidSignificent(),
                            symbolRecord.getBidDirection());

                        drawQuoteRow(g2, positions, positions.askBox, StandardActiveFields.ask.getDisplayName(),
                            symbolRecord.getAskLeading(),
                            symbolRecord.getAskSignificent(),
                            symbolRecord.getAskDirection());

                        Rectangle bounds = positions.bottomArea;

                        String header2 = symbolRecord.getLow(),
                            header3 = symbolRecord.getHigh();

                        // Low is left-aligned and high right-aligned in the same bottom strip,
                        // leaving the middle for the difference box.
                        header2 = ForexCellDimensions.labelLow(header2);
                        header3 = ForexCellDimensions.labelHigh(header3);

                        drawAlignedString(g2, properties.font, textColor, header2, bounds, SwingConstants.LEFT);
                        drawAlignedString(g2, properties.font, textColor, header3, bounds, SwingConstants.RIGHT);

                        String difference = symbolRecord.getDifference();
                        // Box width is text width plus 4, centered: for a strip at x 10 and width
                        // 100 with 40 px of text, width 44 gives x 10 + (100 - 44) / 2 = 38.
                        int differenceWidth = ForexCellDimensions.measureText(g2, renderer.properties.font, difference) + 4;
                        Rectangle differenceBounds = new Rectangle(bounds.x + (bounds.width - differenceWidth) / 2,
                            bounds.y, differenceWidth, bounds.height);

                        // Arc 0 gives square corners.
                        fillRoundedBox(g2, renderer.lowHighColor, renderer.highlightColor, differenceBounds,
                            0, false, false);
                        drawAlignedString(g2, renderer.properties.font, renderer.differenceColor, difference,
                            differenceBounds, SwingConstants.CENTER);
                    } else {
                        if (symbolRecord.isSymbol() && !symbolRecord.isForex()) {
                            drawWrappedText(g2, properties.font, textColor,
                                languageManager.getText("comp.forex.error"),
                                    positions.footer, 8, SwingConstants.CENTER);

                        } else {
                            drawWrappedText(g2, properties.font, textColor,
                                languageManager.getText("comp.forex.invalide"),
                                    positions.footer, 8, SwingConstants.CENTER);
                        }
                    }
                } else {
                    // Status 3 means disconnected; otherwise the record is still being looked up.
                    String header4 = symbolRecord.getRecordStatus() == 3 ?
                        languageManager.getCommonText("disconnected")
                        : languageManager.getText("comp.forex.looking");

                    drawWrappedText(g2, properties.font, textColor, header4,
                        positions.footer, 8, SwingConstants.CENTER);
                }
            }
        }
    }

    // rounding and alignment are not used; the text is always centered
    private static void drawWrappedText(Graphics2D g, Font font, Color color, String text, Rectangle bounds, int rounding, int alignment) {
        // Greedy wrapping: text that fits within the bounds width minus 16 stays on one line;
        // otherwise words go onto the current line while the line width plus the word stays under
        // that limit.
        String[] words = text.split(separator);
        ArrayList wordLines = new ArrayList();
        FontMetrics metrics = g.getFontMetrics(font);
        int updatedWidth = bounds.width - 16;

        if (metrics.stringWidth(text) > updatedWidth) {
            StringBuffer lineBuffer = new StringBuffer();
            int currentLine = 0, spaceWidth = metrics.stringWidth(separator);

            for (int j = 0, len = words.length; j < len; j++) {
                String word = words[j];
                int wordWidth = metrics.stringWidth(word);

                if (currentLine + wordWidth < updatedWidth) {
                    lineBuffer.append(currentLine == 0 ? "" : separator).append(word);
                    currentLine += (currentLine == 0 ? 0 : spaceWidth) + wordWidth;
                } else {
                    // A word that does not fit closes the current line and starts the next; if the
                    // very first word is too wide, an empty line is recorded before it.
                    wordLines.add(lineBuffer.toString());
                    lineBuffer = new StringBuffer(word);
                    currentLine = wordWidth;
                }
            }

            wordLines.add(lineBuffer.toString());
        } else {
            wordLines.add(text);
        }

        g.setColor(color);
        g.setFont(font);

        // The block of lines is centered vertically, and each line advances by ascent plus descent
        // before drawing. For y 0, height 60 and two lines of 12 + 3 px, the start is (60 - 30) /
        // 2 = 15, giving baselines 30 and 45.
        int fontAscent = metrics.getMaxAscent(),
            fontDescent = metrics.getMaxDescent(),
            yPosition = bounds.y + (bounds.height - wordLines.size()
                * (fontAscent + fontDescent)) / 2;

        for (int num = 0; num < wordLines.size(); num++) {
            String lineStr = (String)wordLines.get(num);
            int widthLine = metrics.stringWidth(lineStr);
            // Each line is centered horizontally on its own width.
            int xPosition = bounds.x + (bounds.width - widthLine) / 2;

            yPosition += fontAscent + fontDescent;
            g.drawString(lineStr, xPosition, yPosition);
        }
    }

    /**
     * The baseline is centered vertically as y + (height + ascent - descent) / 2; for height 20,
     * ascent 12 and descent 4 that is y + 14. LEFT and any other unknown alignment start at
     * bounds.x. The text width is returned.
     */
    private static int drawAlignedString(Graphics2D g, Font font, Color color, String text, Rectangle bounds, int alignment) {
        FontMetrics metrics;
        int width = (metrics = g.getFontMetrics(font)).stringWidth(text),
            left = bounds.x, top = bounds.y +
            (bounds.height + metrics.getMaxAscent() - metrics.getMaxDescent()) / 2;

        if (alignment == SwingConstants.RIGHT) {
            left = bounds.x + bounds.width - width;
        } else if (alignment == SwingConstants.CENTER) {
            left = bounds.x + (bounds.width - width) / 2;
        }

        g.setColor(color);
        g.setFont(font);
        g.drawString(text, left, top);

        return width;
    }

    private void drawQuoteRow(Graphics2D g, ForexCellDimensions.Positions positions,
        Rectangle bounds, String header, String leadingPrice, String significantPrice, int direction) {

        // Only ForexSymbolRecord.UP selects the up color; any other direction uses the down color,
        // for ask as well as bid.
        Color currentColor = direction == ForexSymbolRecord.UP ? bidUpColor : bidDownColor;

        fillRoundedBox(g, currentColor, changeBorderColor, bounds, 4, !printFriendlyColors, false);
        g.setColor(changeTextColor);

        FontMetrics metrics1 = g.getFontMetrics(properties.boldAltFont),
            metrics2 = g.getFontMetrics(properties.largeBoldFont);

        Rectangle currentBounds = bounds;
        // The title is centered in a strip of height positions.leadingWidth that starts 2 px below
        // the box top; the separator runs 4 px below the title baseline.
        int textBaseline =
            currentBounds.y + 2
                + (positions.leadingWidth + metrics1.getMaxAscent() - metrics1.getMaxDescent())
                    / 2,
            separatorLine = textBaseline + 4,
            titleXPadding = currentBounds.x + 4;

        g.setFont(properties.boldAltFont);
        g.drawString(header, titleXPadding, textBaseline);

        // Arrow of 5 one-pixel rows starting 4 px below the box top, with its right edge at the
        // box's right edge minus 1. Up starts 2 px wide at the apex and widens by 2 per row to 10
        // px. Down starts 10 px wide and narrows to 2 px.
        int lineY = currentBounds.y + 4,
            directionRightSide = currentBounds.x + currentBounds.width - 1,
            directionLeftSide = directionRightSide - 4 - 9;

        if (direction == ForexSymbolRecord.UP) {
            directionLeftSide += 4;
            directionRightSide = directionLeftSide + 1;

            for (int leg = 0; leg < 5; leg++) {
                g.drawLine(directionLeftSide, lineY + leg, directionRightSide, lineY + leg);
                directionLeftSide--;
                directionRightSide++;
            }
        } else {
            for (int leg = 0, rightCount = directionLeftSide + 9; leg < 5; leg++) {
                g.drawLine(directionLeftSide, lineY + leg, rightCount, lineY + leg);
                directionLeftSide++;
                rightCount--;
            }
        }

        // The price baseline is centered in a strip of height significantWidth placed below the
        // title strip. Both parts share that baseline and are centered together with a 2 px gap;
        // for widths 30 and 20 in a 100 px box, x is box.x + (100 - 52) / 2 = box.x + 24.
        int yLeading = currentBounds.y + 4 + positions.leadingWidth + (positions.significantWidth
                + metrics2.getMaxAscent() - metrics2.getMaxDescent()) / 2,
            leadingWidth = metrics1.stringWidth(leadingPrice),
            signficantWidth = metrics2.stringWidth(significantPrice),
            xLeading = currentBounds.x + (currentBounds.width - leadingWidth - signficantWidth - 2) / 2,
            xCurrLeading = xLeading;

        g.setFont(properties.boldAltFont);
        g.drawString(leadingPrice, xCurrLeading, yLeading);

        g.setFont(properties.largeBoldFont);
        g.drawString(significantPrice, xCurrLeading + leadingWidth + 2, yLeading);

        // On screen the separator is a two-tone line, darkened by 75 and then brightened by 15 one
        // pixel below; in print-friendly mode it is a single line in the text color.
        if (!printFriendlyColors) {
            g.setColor(GuiUtil.darken(currentColor, 75));
            g.drawLine(currentBounds.x + 2, separatorLine, currentBounds.x + currentBounds.width - 4, separatorLine);

            g.setColor(GuiUtil.brighten(currentColor, 15));
            g.drawLine(currentBounds.x + 2, separatorLine + 1, currentBounds.x + currentBounds.width - 4, separatorLine + 1);
        } else {
            g.setColor(changeTextColor);
            g.drawLine(currentBounds.x + 2, separatorLine, currentBounds.x + currentBounds.width - 4, separatorLine);
        }
    }

    /**
     * Fills a rounded rectangle, optionally with a vertical gradient, and outlines it in color2
     * when that is not null. The gradient runs from y 0 to bounds.height - 1 in the current
     * coordinates, from color1 brightened by 25 to color1 darkened by 25. The previous paint is
     * restored only after a gradient fill; a plain fill leaves color1 as the current color.
     */
    private static void fillRoundedBox(Graphics2D g, Color color1, Color color2, Rectangle bounds, int rounding, boolean paintFill, boolean invertHeight) {
        Shape cachedShape = null;
        Paint cachedPaint = null;

        if (invertHeight) {
            cachedShape = g.getClip();
            // For invertHeight, drawing is clipped to the bounds, and the fill below is made
            // taller by the arc so the bottom rounded corners fall outside the clip; only the top
            // corners show.
            g.setClip(bounds.intersection(g.getClipBounds()));
        }

        if (paintFill) {
            cachedPaint = g.getPaint();
            g.setPaint(new GradientPaint(0, 0, GuiUtil.brighten(color1, 25),
                0, bounds.height - 1, GuiUtil.darken(color1, 25), false));
        } else {
            g.setColor(color1);
        }

        g.fillRoundRect(bounds.x, bounds.y, bounds.width, bounds.height +
            (invertHeight ? rounding : 0), rounding, rounding);

        if (color2 != null) {
            g.setColor(color2);
            // The outline is drawn 1 px inside the width and height so it stays within the bounds.
            g.drawRoundRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1, rounding, rounding);
        }

        if (cachedPaint != null) {
            g.setPaint(cachedPaint);
        }

        if (invertHeight) {
            g.setClip(cachedShape);
        }
    }
}
