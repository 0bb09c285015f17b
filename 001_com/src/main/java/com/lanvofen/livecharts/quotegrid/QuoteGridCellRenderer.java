/*
 * Paints one quote-grid cell for a symbol record inside a Swing table and reports the space that
 * painting needed. getTableCellRendererComponent copies the cell's element, selection, focus and
 * print state into fields and builds the tooltip. paintComponent then clears the background and
 * walks the configured view-section letters, calling paintFields, paintHeader and paintCandle;
 * each one draws at cursorX and then moves cursorX right. Whenever content gets wider, those
 * painters grow shared cached widths and set sizeChanged, and paintComponent then asks the grid to
 * update cell sizes. getPrefCellWidth and getPrefCellHeight read those caches, or fall back to
 * sample strings, and resetCache clears them so widths can shrink again.
 */
package com.lanvofen.livecharts.quotegrid;

import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.jmaf.tuple.StatusFlags;
import com.lanvofen.livecharts.newquotes.CompositeValueRenderer;
import com.lanvofen.livecharts.newquotes.StatusFlagsRenderer;
import com.lanvofen.livecharts.newquotes.alerts.PriceAlert;
import com.lanvofen.livecharts.print.table.PrinterFriendlyTable;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.runtime.SymbolRecord;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.ImageObserver;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Swing reuses a single renderer instance for many cells, so every per-cell field below describes
 * whichever cell getTableCellRendererComponent prepared last, and paintComponent must run right
 * after that call to see consistent state.
 */
public final class QuoteGridCellRenderer extends DefaultTableCellRenderer {

    /**
     * Language manager.
     */
    private static final LanguageManager languageManager = LanguageManager.getInstance();

    /**
     * Current cursor x position.
     */
    private int cursorX = 0;

    /**
     * Cached bar width.
     */
    private int cachedBarWidth = -1;

    /**
     * Cached text width.
     */
    private int cachedTextWidth = -1;

    /**
     * Cached field block width.
     */
    private int cachedFieldBlockWidth = -1;

    /**
     * Width reserved for the compact mode area.
     */
    private int externalPanelWidth = 160;

    /**
     * Cached external data panel width.
     */
    private int cachedExternalWidth = -1;

    /**
     * Signifies that the cell size has possibly changed.
     */
    private boolean sizeChanged = false;

    /**
     * Owning quote grid.
     */
    private QuoteGrid quoteGrid;

    /**
     * Table.
     */
    private PrinterFriendlyTable table;

    /**
     * Current selected state.
     */
    private boolean selected;

    /**
     * Current row.
     */
    private int row = -1;

    /**
     * Current column.
     */
    private int column = -1;

    /**
     * Last focused row.
     */
    private int focusedRow = -1;

    /**
     * Last focused column.
     */
    private int focusedColumn = -1;

    /**
     * Current cell element.
     */
    private QuoteGridCellElement cellElement;

    /**
     * Status flags renderer.
     */
    private StatusFlagsRenderer statusFlagsRenderer = null;

    /**
     * Read from the table each time a cell is prepared; while true, no cached width is updated and
     * updateCellSize is not called, so a print pass cannot resize the on-screen grid.
     */
    private boolean printing;
    /**
     * True only while printing with the table's print-friendly option on; it replaces theme colors
     * with PrintUtils white, black or light gray and turns off alert, flash and selection tints.
     */
    private boolean printFriendly;

    /**
     * Only the grid is kept; its QuoteGridProperties are fetched again on every paint and size
     * query, so setting changes take effect without a new renderer.
     */
    public QuoteGridCellRenderer(final QuoteGrid quoteGrid) {

        this.quoteGrid = quoteGrid;
    }

    /**
     * Casts the table to PrinterFriendlyTable and the value to QuoteGridCellElement, so other
     * types fail with ClassCastException; it returns this component after storing the cell state
     * that paintComponent reads next.
     */
    @Override
    public final Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected,
                                                   final boolean hasFocus, final int row, final int column) {

        this.table = (PrinterFriendlyTable) table;
        this.cellElement = (QuoteGridCellElement) value;
        this.selected = isSelected;
        this.row = row;
        this.column = column;
        // Swing passes hasFocus only for the focused cell, so the renderer remembers that cell to
        // draw the focus border in paintComponent and to report it through getLastFocusedRow and
        // getLastFocusedColumn.
        if (hasFocus) {
            this.focusedRow = row;
            this.focusedColumn = column;
        } else if ( table.hasFocus() && (row == this.focusedRow) && (column == this.focusedColumn) ) {
            // The table owns focus but the remembered cell is being drawn without focus, so focus
            // has moved and the memory is dropped; when the table itself loses focus the memory is
            // kept and the border stays until clearFocus.
            this.focusedRow = -1;
            this.focusedColumn = -1;
        }

        // Print state is taken per cell because the same renderer serves both screen painting and
        // printing.
        this.printing = this.table.isPrinting();
        this.printFriendly = this.printing &&
                this.table.isUsePrintFriendlyColors();

        // A forced tooltip from the element wins and skips all the logic below; a null element
        // leaves the tooltip null, which removes any tooltip left over from the previous cell.
        String tooltip = null;
        if (this.cellElement != null && (tooltip = this.cellElement.getForcedTooltip()) == null) {

            final boolean triggered = this.cellElement.isAlertFired();

            // For a selected cell whose alert has fired, the alert message is rebuilt before
            // getAlertMessage is read further down.
            if (isSelected && triggered)
                this.cellElement.rebuildAlertMessage(true);
            
            final boolean h = this.cellElement.isHighAlert();
            final boolean l = this.cellElement.isLowAlert();
            final boolean n = this.cellElement.isNewsAlert();

            final SymbolRecord symbolRecord = this.cellElement.getSymbolRecord();
            // The status is checked before the description, so a downloading, failed or
            // disconnected record always shows its status text instead of the description.
            final int status = symbolRecord.getRecordStatus();
            // 1 = downloading, 2 = error, 3 = disconnected
            if (status == 1)
                tooltip = languageManager.getText("common.downloading") + " " +
                        symbolRecord + "...";
            else if (status == 2) {
                // The element's status description is preferred; without it a formatted common
                // error text naming the symbol is used.
                final OpinionInfoListener err = this.cellElement.getStatusDescription();
                tooltip = (err != null) ? err.toString() :
                        languageManager.formatCommon("errdlingsym", new Object[] {symbolRecord.toString()});
            } else if (status == 3)
                tooltip = languageManager.getCommonText("disconnected");
            else {
                // For a normal record the tooltip is the formatted description; it stays plain
                // text unless an alert glyph applies.
                tooltip = symbolRecord.getFormattedValueWithOptions(StandardActiveFields.DESCRIPTION, true, true);
                // Any high, low or news alert turns the tooltip into HTML, which Swing renders as
                // markup because it starts with <html>: the description in bold, followed by the
                // element's alert message.
                if (h || l || n)
                    tooltip = "<html><body style=\"padding:0px;background:#FFFFFF;\">" +
                            "<div style=\"padding:1px;\"><b>" + tooltip + "</b></div>" +
                            this.cellElement.getAlertMessage() + "</body></html>";
            }
        }

        // Setting null clears the tooltip for cells with no element.
        setToolTipText(tooltip);
        return this;
    }

    @Override
    public final void paintComponent(final Graphics graphics) {

        final int width = getWidth();
        final int height = getHeight();
        // Reset at the start so that only growth found during this paint triggers updateCellSize
        // at the end.
        this.sizeChanged = false;

        final Graphics2D g2 = (Graphics2D) graphics;

        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);

        final QuoteGridProperties quoteGridProperties = this.quoteGrid.getQuoteGridProperties();

        // The multi-select tint applies only to a selected cell in a selection spanning more than
        // one row or column; a single selected cell is not tinted.
        final boolean multiSelect = (this.table.getSelectedColumnCount() > 1 ||
                this.table.getSelectedRowCount() > 1) && this.selected;

        // The background is built in layers: base color, then the fired-alert color, then the
        // whole-cell up or down flash, then the multi-select tint. Each blend takes the previous
        // result, so reordering these steps changes the final color. Print-friendly output skips
        // every layer and stays white.
        Color defaultColor = this.printFriendly ?
                PrintUtils.white : quoteGridProperties.background;

        if (!this.printFriendly) {

            if (this.cellElement != null && this.cellElement.isAlertFired())
                defaultColor = GuiUtil.blendColors(defaultColor,
                        PriceAlert.getAlertColor(this.cellElement.getTriggeredCondition()));

            if ((this.cellElement != null) && (quoteGridProperties.altHighlightPolicy != null) &&
                    quoteGridProperties.altHighlightPolicy.isWholeCellFlashing()) {

                // 1 = up tick, -1 = down tick
                final int rollState = this.cellElement.getFlashing();
                // Flashing values other than 1 or -1 leave the color as it is.
                if (rollState == 1)
                    defaultColor = GuiUtil.blendColors(defaultColor, quoteGridProperties.upHighlight);
                else if (rollState == -1)
                    defaultColor = GuiUtil.blendColors(defaultColor, quoteGridProperties.downHighlight);
            }

            if (multiSelect)
                defaultColor = GuiUtil.blendColors(defaultColor,
                        quoteGridProperties.headerBackground);
        }

        g2.setBackground(defaultColor);
        // Filling the whole cell is needed because the shared component still holds the previous
        // cell's drawing.
        g2.clearRect(0, 0, width, height);

        if (this.cellElement != null) {

            final SymbolRecord symbolRecord = this.cellElement.getSymbolRecord();
            // Cleared before painting so that the element holds only status-flag data set by
            // paintFields during this pass; if no STATUS_FLAGS field is painted, it stays cleared.
            this.cellElement.clearStatusFlags();

            // Start at the left margin.
            this.cursorX = quoteGridProperties.flashDuration;

            // These flags make each section paint at most once even if its letter repeats in
            // viewSection, and letters other than F, H and B are ignored. The letter order is the
            // left-to-right section order because each painter moves cursorX; for example "BHF"
            // gives candle, then header, then fields.
            boolean barPainted = false;
            boolean textPainted = false;
            boolean fieldPainted = false;

            for (int i = 0; i < quoteGridProperties.viewSection.length(); i++) {

                final char c = quoteGridProperties.viewSection.charAt(i);

                switch (c) {
                    case 'F':
                        if (!fieldPainted) {
                            paintFields(g2, symbolRecord);
                            fieldPainted = true;
                        }
                        break;

                    case 'H':
                        if (!textPainted) {
                            paintHeader(g2, symbolRecord);
                            textPainted = true;
                        }
                        break;

                    case 'B':
                        if (!barPainted) {
                            paintCandle(g2, symbolRecord);
                            barPainted = true;
                        }
                        break;

                    default: break;
                }
            }

            // In compact mode the element paints itself into a fixed externalPanelWidth (160) wide
            // strip at the current cursor, inset by flashDuration at top and bottom, and the
            // cursor skips past it plus one flashDuration gap.
            if (quoteGridProperties.compactMode) {
                this.cellElement.paint(g2, this.cursorX, quoteGridProperties.flashDuration,
                        this.externalPanelWidth,
                        height - 2 * quoteGridProperties.flashDuration,
                        this.printFriendly);
                this.cursorX += this.externalPanelWidth + quoteGridProperties.flashDuration;
            }

            // With autoResize the external data panel is painted at its own current width, or at
            // zero width when the element has none.
            if (quoteGridProperties.autoResize) {
                final int maxWidth = !quoteGridProperties.autoResize ||
                        this.cellElement.getExternalDataPanel() == null ?
                        0 : this.cellElement.getExternalDataPanel().getPanel().getSize().width;

                this.cellElement.paintExternalData(table, g2, this.cursorX,
                        quoteGridProperties.flashDuration,
                        maxWidth, height - 2 * quoteGridProperties.flashDuration,
                        this.printing, this.printFriendly);

                // The cached external width only grows. For example, a 120-pixel panel with the
                // cache at -1 sets the cache to 120 and flags a size change, and a later 100-pixel
                // panel changes nothing.
                if (maxWidth > this.cachedExternalWidth && !this.printing) {
                    this.sizeChanged = true;
                    this.cachedExternalWidth = maxWidth;
                }

                this.cursorX += maxWidth + quoteGridProperties.flashDuration;
            }
        }

        // Focus border.
        if ( !this.printing && (this.row == this.focusedRow) && (this.column == this.focusedColumn) ) {
            // The border is drawn at width-1 and height-1 so that its right and bottom edges fall
            // inside the cell and are not clipped.
            g2.setColor(quoteGridProperties.linkColor);
            g2.drawRect(0, 0, width-1, height-1);
        }

        // Runs after all drawing so the grid can resize cells once the new widths are cached;
        // while printing, it is skipped.
        if (this.sizeChanged && !this.printing)
            this.quoteGrid.updateCellSize();
    }

    /**
     * Draws the symbol line (symbol plus optional description), the alert glyphs and the status
     * icon at cursorX, lays out the symbol action panel below them, and returns the width and
     * height all of these use. It does not move cursorX. paintHeader calls it, and paintFields
     * calls it when there is no header section.
     */
    private Dimension measureContent(final Graphics2D graphics, final SymbolRecord symbolRecord) {

        final QuoteGridProperties quoteGridProperties = this.quoteGrid.getQuoteGridProperties();
        boolean updateFlashing = false;
        Color flashColor = this.printFriendly ?
                PrintUtils.white : quoteGridProperties.background;

        // The highlight behind the symbol text is used only on screen and only when the highlight
        // policy targets the SYMBOL field; a flashing value of 0 cancels it.
        if ((this.cellElement != null) && (quoteGridProperties.altHighlightPolicy != null)) {

            final ActiveField field = quoteGridProperties.altHighlightPolicy.getAffectedActiveField();
            if (!this.printing) {

                if (field == StandardActiveFields.SYMBOL)
                    updateFlashing = true;

                if (updateFlashing) {
                    final int rollState = this.cellElement.getFlashing();
                    if (rollState == 1)
                        flashColor = GuiUtil.blendColors(flashColor, quoteGridProperties.upHighlight);
                    else if (rollState == -1)
                        flashColor = GuiUtil.blendColors(flashColor, quoteGridProperties.downHighlight);
                    else
                        updateFlashing = false;

                    // A multi-selected cell also tints the highlight, matching the background tint
                    // in paintComponent.
                    if (((this.table.getSelectedColumnCount() > 1) ||
                            (this.table.getSelectedRowCount() > 1)) && this.selected)
                        flashColor = GuiUtil.blendColors(flashColor, quoteGridProperties.headerBackground);
                }
            }
        }

        // Header
        final String symbolName = symbolRecord.formatValue(StandardActiveFields.SYMBOL,
                true, true, quoteGridProperties.showGridLines);
        final String symbolDesc = symbolRecord.getFormattedValueWithOptions(StandardActiveFields.DESCRIPTION,
                true, true);
        // A null symbol becomes an empty string. The description is appended in parentheses only
        // when showSummaryRow is on and both parts are non-empty; for example "ABC" and "Alpha
        // Corp" give "ABC (Alpha Corp)".
        String header = CommonUtils.stringOrDefault((Object) symbolName, "");
        if (quoteGridProperties.showSummaryRow &&
                (!CommonUtils.isEmpty((Object) header) && !CommonUtils.isEmpty((Object) symbolDesc)) )
            header += " (" + symbolDesc + ")";

        graphics.setFont(quoteGridProperties.font);
        final FontMetrics fm = graphics.getFontMetrics();
        final int headerHeight = fm.getHeight();
        final int headerWidth = fm.stringWidth(header);
        int totalWidth = headerWidth;
        int totalHeight = headerHeight;

        if (updateFlashing) {
            graphics.setColor(flashColor);
            // The highlight extends 3 pixels to each side of the text, and its height adds the
            // font descent so that descenders sit inside it.
            graphics.fillRect(this.cursorX-3, quoteGridProperties.flashDuration, headerWidth+6,
                    headerHeight + fm.getDescent());
        }

        GuiUtil.setActiveTextAntialiasing(graphics);
        graphics.setColor(this.printFriendly ?
                PrintUtils.black : quoteGridProperties.foreground);

        // The baseline sits one font height below the top margin, so the top of the text lines up
        // with flashDuration.
        graphics.drawString(header, this.cursorX, quoteGridProperties.flashDuration + headerHeight);

        // alerts
        final LCProperties properties = LCProperties.getInstance();

        // Each alert glyph is 12 by 12 pixels, with its top 9 pixels above the text baseline.
        // Glyphs are placed one after another past the header text, and each placement grows
        // totalWidth by 12. For example, with cursorX 4 and header width 80, the high glyph sits
        // at x 84 and the low glyph at x 96. Each rectangle is stored on the element.
        final int alertY = quoteGridProperties.flashDuration + headerHeight - 9;
        final Color borderActive = this.printFriendly ?
                PrintUtils.black : GuiUtil.toGrayscale(quoteGridProperties.foreground);

        if (this.cellElement.isHighAlert()) {
            Color activeColor = this.printFriendly ?
                PrintUtils.white : properties.getColor("ALERT_COLOR_ABOVE");
            GuiUtil.drawTriStateGlyph(graphics, this.cursorX + totalWidth, alertY, activeColor,
                    borderActive, borderActive);
            this.cellElement.setHAlertRect(new Rectangle(this.cursorX + totalWidth, alertY, 12, 12));
            totalWidth += 12;
        }

        if (this.cellElement.isLowAlert()) {
            final Color activeColor = this.printFriendly ?
                PrintUtils.black : properties.getColor("ALERT_COLOR_BELOW");
            GuiUtil.drawTriStateGlyph(graphics, this.cursorX + totalWidth, alertY, activeColor,
                    borderActive, borderActive);
            this.cellElement.setLAlertRect(new Rectangle(this.cursorX + totalWidth, alertY, 12, 12));
            totalWidth += 12;
        }

        if (this.cellElement.isNewsAlert()) {
            final Color activeColor = this.printFriendly ?
                PrintUtils.lightGray235 : properties.getColor("ALERT_COLOR_NEWS");
            GuiUtil.drawTriStateGlyph(graphics, this.cursorX + totalWidth, alertY, activeColor,
                    borderActive, borderActive);
            this.cellElement.setNAlertRect(new Rectangle(this.cursorX + totalWidth, alertY, 12, 12));
            totalWidth += 12;
        }

        // status indicator
        if (!this.printing) {

            // Animated status images call imageUpdate as frames arrive. Refreshing the element
            // makes the cell repaint, and returning false once ALLBITS or ABORT is set tells the
            // image to stop sending updates.
            final ImageObserver observer = new ImageObserver() {

                public final boolean imageUpdate(final Image img, final int infoflags,
                                         final int x, final int y, final int w, final int h) {

                    if (QuoteGridCellRenderer.this.cellElement != null)
                        QuoteGridCellRenderer.this.cellElement.refresh();
                    return (infoflags & (ALLBITS | ABORT)) == 0;
                }
            };

            // The status icon is placed 2 pixels after the last glyph at y 3 and reserves 9 pixels
            // of width; it is left out when printing.
            GuiUtil.drawStatusIcon(graphics, this.cursorX + totalWidth + 2, 3,
                    symbolRecord.getRecordStatus(), observer);
            totalWidth += 9;
        }

        // symbol action panel
        if (this.cellElement.isSymbolActionPanelDefined()) {

            // The symbol action panel goes below the symbol line, one gridPadding lower. Its width
            // can only widen the result, and its height plus one flashDuration is added to the
            // returned height, which paintFields then uses to push field rows down.
            final int elementX = this.cursorX;
            final int elementY = quoteGridProperties.gridPadding + quoteGridProperties.flashDuration + totalHeight;
            final Color elementColor = this.printFriendly ?
                    PrintUtils.black : quoteGridProperties.foreground;

            final Font elementFont = quoteGridProperties.font;
            final Rectangle parentRectangle = this.table.getCellRect(this.row, this.column, true);
            final Dimension symbolActionPanelSize =
                    this.cellElement.layoutSymbolActionPanel(this.table, elementColor,
                            elementFont, elementX, elementY, parentRectangle);

            if (symbolActionPanelSize != null) {
                totalWidth = Math.max(totalWidth, symbolActionPanelSize.width);
                totalHeight += symbolActionPanelSize.height + quoteGridProperties.flashDuration;
            }
        }

        return new Dimension(totalWidth, totalHeight);
    }

    /**
     * Picks a color from the sign of NET_CHANGE: negative gives downHighlight, positive gives
     * upHighlight, and zero, NaN, infinity, a null symbol record or a missing active record give
     * closeColor. For example, -0.5 gives downHighlight.
     */
    private Color getChangeColor(final SymbolRecord symbolRecord) {

        final QuoteGridProperties quoteGridProperties = this.quoteGrid.getQuoteGridProperties();

        ActiveRecord ar = null;
        if (symbolRecord != null)
            ar = symbolRecord.getActiveRecord();
        if (ar == null)
            return quoteGridProperties.closeColor;

        final double oldValue = ar.readDoubleField(StandardActiveFields.NET_CHANGE);
        if (Double.isNaN(oldValue) || Double.isNaN(oldValue))
            return quoteGridProperties.closeColor;
        if (Double.isInfinite(oldValue))
            return quoteGridProperties.closeColor;

        if (oldValue < 0d)
            return quoteGridProperties.downHighlight;
        if (oldValue > 0d)
            return quoteGridProperties.upHighlight;
        if (oldValue == 0d)
            return quoteGridProperties.closeColor;
        return quoteGridProperties.closeColor;
    }

	/**
	 * Draws the header section: measureContent draws the symbol line at the top, then the last
	 * price is drawn in a 2.5x font near the bottom, with the net and percent change on the bottom
	 * line. Its cached width is the widest of these three.
	 */
	private void paintHeader(final Graphics2D g, final SymbolRecord symbolRecord) {

		final QuoteGridProperties quoteGridProperties = this.quoteGrid.getQuoteGridProperties();

        final Dimension headerSize = measureContent(g, symbolRecord);
        final int headerWidth = headerSize.width;

		final FontMetrics fontMetrics = g.getFontMetrics(quoteGridProperties.font);
		final int lineHeight = fontMetrics.getHeight();

        boolean updateFlash = false;
        Color activeColor =
                this.printFriendly ?
                PrintUtils.white : quoteGridProperties.background;
	
		// Update background if the policy is to flash
		// background for the last traded value.
		if (this.cellElement != null && quoteGridProperties.altHighlightPolicy != null) {

            final ActiveField field = quoteGridProperties.altHighlightPolicy.getAffectedActiveField();
            if (!this.printing) {

                // Only a highlight policy that targets LAST flashes the big last-price text here;
                // a flashing value of 0 turns it off again.
                if ( field == StandardActiveFields.LAST)
                    updateFlash = true;

                // check if need to update flash
                if (updateFlash) {

                    final int rollState = this.cellElement.getFlashing();
                    if (rollState == 1)
                        activeColor = GuiUtil.blendColors(activeColor, quoteGridProperties.upHighlight);
                    else if (rollState == -1)
                        activeColor = GuiUtil.blendColors(activeColor, quoteGridProperties.downHighlight);
                    else
                        updateFlash = false;

                    if (((this.table.getSelectedColumnCount() > 1) ||
                            (this.table.getSelectedRowCount() > 1)) && this.selected)
                        activeColor = GuiUtil.blendColors(activeColor, quoteGridProperties.headerBackground);
                }
            }
        }

        final int graphicsHeight = this.getHeight();
		final String lastValue = symbolRecord.getFormattedValueWithOptions(
                StandardActiveFields.LAST, true, true);
		// The font size is scaled by 2.5, so a 12-point grid font draws the last price at 30
		// points.
		g.setFont(quoteGridProperties.font.deriveFont(quoteGridProperties.font.getSize() * 2.5f));
		final FontMetrics fontMetrics2 = g.getFontMetrics();
		final int lastValueWidth = fontMetrics2.stringWidth(lastValue);
		
		if (updateFlash) {
			g.setColor(activeColor);
			final Rectangle2D stringBounds = fontMetrics2.getStringBounds(lastValue, g);
			// getStringBounds returns a rectangle relative to the baseline with a negative Y, so
			// its absolute value is the height of the text above the baseline. The fill starts
			// that far above the baseline and extends 6 pixels below it.
			final int stringHeight = (int) Math.abs(stringBounds.getY());
			g.fillRect(this.cursorX-3, graphicsHeight - quoteGridProperties.flashDuration - quoteGridProperties.gridPadding - lineHeight - stringHeight,
					lastValueWidth, stringHeight + 6);
		}

        g.setColor(this.printFriendly ?
                PrintUtils.black : quoteGridProperties.headerForeground);
		// The last-price baseline sits one line plus one gridPadding above the change line, whose
		// baseline is flashDuration above the cell's bottom edge.
		g.drawString(lastValue, this.cursorX, graphicsHeight - quoteGridProperties.flashDuration - quoteGridProperties.gridPadding - lineHeight);
		
		int textWidth = Math.max(headerWidth, lastValueWidth);
		final String change = symbolRecord.getFormattedValueWithOptions(StandardActiveFields.NET_CHANGE, true, true);
		// The change line appears only when NET_CHANGE is non-empty; the percent change is added
		// in parentheses when present, so "+1.25" and "0.80%" give "+1.25 (0.80%)".
		if (!CommonUtils.isEmpty((Object) change)) {
			String changeText = change.trim();
			g.setFont(quoteGridProperties.font);

			final String changepct = symbolRecord.getFormattedValueWithOptions(StandardActiveFields.PERCENT_CHANGE,true, true);
			if (!CommonUtils.isEmpty((Object) changepct))
				changeText += " (" + changepct.trim() + ")";
			g.setColor(this.printFriendly ?
                    PrintUtils.black : getChangeColor(symbolRecord));
			g.drawString(changeText, this.cursorX, graphicsHeight - quoteGridProperties.flashDuration);
			textWidth = Math.max(textWidth, g.getFontMetrics().stringWidth(changeText));
		}

		// The cached text width only grows, and the cursor advances by the cached width rather
		// than this cell's own width, so sections line up across cells. For example, with the
		// cache at 90 and this cell's text at 70, the cursor still moves 90 plus two flashDuration
		// gaps.
		if (this.cachedTextWidth < textWidth && !this.printing) {
            this.sizeChanged = true;
            this.cachedTextWidth = textWidth;
        }

		this.cursorX += this.cachedTextWidth + 2 * quoteGridProperties.flashDuration;
	}

	/**
	 * Maps a price linearly onto a vertical pixel position, with low at barHeight (bottom) and
	 * high at 0 (top), because screen y grows downward. For example, low 10, high 20, barHeight
	 * 100 and value 15 give 50.
	 */
	private static double mapValueToY(final double value, final double low, final double high, final double barHeight) {
		return barHeight - barHeight * (value - low) / (high - low);
	}

	/**
	 * Draws a one-bar candle whose width equals the font size in points: a body from open to last,
	 * a wick from the body up to high and another down to low, all offset by the flashDuration top
	 * margin. A last below open uses the down colors; otherwise the up colors are used.
	 */
	private void paintCandle(final Graphics2D g, final SymbolRecord symbolRecord) {

		final QuoteGridProperties properties = this.quoteGrid.getQuoteGridProperties();

		final double open = symbolRecord.getDoubleValue(StandardActiveFields.OPEN);
		final double high = symbolRecord.getDoubleValue(StandardActiveFields.HIGH);
		final double low = symbolRecord.getDoubleValue(StandardActiveFields.LOW);
		final double last = symbolRecord.getDoubleValue(StandardActiveFields.LAST);
		final int textWidth = properties.font.getSize();

		if (!Double.isNaN(open) || !Double.isNaN(high) || !Double.isNaN(low) || !Double.isNaN(last)) {

            // The bar height leaves one flashDuration margin at the top and one at the bottom of
            // the cell.
            final int barHeight = getHeight() - 2 * properties.flashDuration;

            final int hyHigh = (int) mapValueToY(high, low, high, barHeight);
			final int hyLow = (int) mapValueToY(low, low, high, barHeight);
			final int hyOpen = (int) mapValueToY(open, low, high, barHeight);
			final int hy1 = (int) mapValueToY(last, low, high, barHeight);
			// hyClose is the body's top (the smaller y) and hy2 its bottom. For example, open 12,
			// last 18, low 10, high 20 and barHeight 100 give hyOpen 80 and hy1 20, so the body
			// runs from 20 to 80 with height 60.
			final int hyClose = Math.min(hyOpen, hy1);
			final int hy2 = Math.max(hyOpen, hy1);
			final int eyBottom = hy2 - hyClose;

            final Color dnf = this.printFriendly ?
                PrintUtils.black : properties.downColor;
            final Color upf = this.printFriendly ?
                    PrintUtils.white : properties.upColor;
            final Color dne = this.printFriendly ?
                    PrintUtils.black : properties.lastColor;
            final Color upe = this.printFriendly ?
                    PrintUtils.black : properties.unchangedColor;

            final Color fillColor = (open > last) ? dnf : upf;
			if (!this.printing) {

                // On screen the body gets a cyclic horizontal gradient, from a color 50 steps
                // brighter at x 0 to the fill color at x flashDuration, repeating across the body;
                // printing uses a flat fill.
                final Color brighterColor = GuiUtil.brighten(fillColor, 50);

                // paint the bar body with a gradient
                g.setPaint(new GradientPaint(0.0f, 0.0f, brighterColor, properties.flashDuration,
                        0.0f, fillColor, true));
            } else
                g.setColor(fillColor);

            g.fillRect(cursorX, hyClose + properties.flashDuration,
                                textWidth, eyBottom);

            g.setPaint(null);
            // The outline and wick color follows the same direction test as the fill.
            g.setColor((open > last) ? dne : upe);
            g.drawRect(cursorX, hyClose + properties.flashDuration,
                                textWidth, eyBottom);

            final int midx = cursorX + textWidth / 2;
            // Both wicks run at the body's horizontal center: the lower one from low to the body's
            // bottom, the upper one from high to the body's top.
            g.drawLine(midx, hyLow + properties.flashDuration, midx, hy2 + properties.flashDuration);
            g.drawLine(midx, hyHigh + properties.flashDuration, midx, hyClose + properties.flashDuration);
		}

		// This cache follows the font size whenever it differs, in either direction, unlike the
		// other caches, which only grow.
		if (textWidth != this.cachedBarWidth && !this.printing) {
            this.sizeChanged = true;
            this.cachedBarWidth = textWidth;
        }

		this.cursorX += this.cachedBarWidth + 2 * properties.flashDuration;
	}
	
	/**
	 * Draws the fields section: activeFields is an array of columns, and each column is an array
	 * of fields drawn top to bottom as label then bold value. A first pass per column measures the
	 * widest label and value, and a second pass paints, with each value 5 pixels right of the
	 * widest label.
	 */
	private void paintFields(final Graphics2D g, final SymbolRecord symbolRecord) {

		final QuoteGridProperties properties = this.quoteGrid.getQuoteGridProperties();

        // Without a header section, the symbol line is drawn here through measureContent; its
        // height pushes the field rows down and its width is a lower bound for the block width.
        final Dimension minDimension = !properties.hasHeaderSection() ?
                measureContent(g, symbolRecord) : new Dimension();
        final int minWidth = minDimension.width;
        final int minHeight = minDimension.height;

		int totalWidth = 0;
        if (properties.activeFields != null) {

            // Left edge of the current column.
            int startLeft = this.cursorX;

            // set the font for the field
            final Font labelFont = properties.font;
            final FontMetrics labelFontMetrics = g.getFontMetrics(labelFont);
            final Font valueFont = labelFont.deriveFont(Font.BOLD);
            final FontMetrics valueFontMetrics = g.getFontMetrics(valueFont);
            final int fontHeight = valueFontMetrics.getHeight();
            StatusFlags sf = null;

            // For each column
            for (int i = 0; i < properties.activeFields.length; i++) {

                // For each row
                final ActiveField[] rows = properties.activeFields[i];

                // skip empty columns
                if (rows == null)
                    continue;

                // Widest label and widest value in the current column; they set the value offset
                // and the column's width.
                int keyw = 0;
                int valw = 0;

                // A collection of all the information needed to paint the column
                // for this group.
                final Collection col = new ArrayList();

                // Loop through all the rows and cells and get the label, value
                // and geometry attributes.
                for (int j = 0; j < rows.length; j++) {

                    String label = null;
                    String value = null;

                    if (rows[j] != null) {

                        // With showTooltips on, the shorter abbreviated names are used as labels;
                        // otherwise the display names are used.
                        label = properties.showTooltips ?
                                rows[j].getAbbreviatedName() : rows[j].getDisplayName();

                        value = symbolRecord.getFormattedValueWithOptions(rows[j],
                                true, true);
                        keyw = Math.max(keyw, labelFontMetrics.stringWidth(label));

                        // The width of a status-flags value comes from the flag renderer for the
                        // flagged indexes, not from text, and sf keeps the record's StatusFlags
                        // for painting in the second pass. The renderer is created lazily on first
                        // use and kept for later paints.
                        if (rows[j] == StandardActiveFields.STATUS_FLAGS) {
                            if (this.statusFlagsRenderer == null)
                                this.statusFlagsRenderer = new StatusFlagsRenderer();
                            final ActiveRecord r = symbolRecord.getActiveRecord();
                            if (r != null) {
                                final Object sfO = r.readField(StandardActiveFields.STATUS_FLAGS);
                                if (sfO instanceof StatusFlags)
                                    sf = (StatusFlags) sfO;
                                valw = Math.max(valw, this.statusFlagsRenderer.
                                    totalFlagsWidth(properties.flaggedIndexes));
                            }
                        } else
                            valw = Math.max(valw, valueFontMetrics.stringWidth(value));
                    }

                    // Add the info to a collection for lookup later.
                    col.add(new FieldPaintInfo(rows[j], label, value));
                }

				// A column is painted only when it has a non-empty label width and value width;
				// otherwise it is still measured and its width still moves the next column over.
				if (keyw > 0 && valw > 0) {

                    int posX = startLeft + keyw + 5;
                    // The first baseline sits one font height below the top margin plus the height
                    // of any symbol line drawn above.
                    int posY = properties.flashDuration + fontHeight + minHeight;

                    // For each row paint the cell.
                    for (final Iterator r = col.iterator(); r.hasNext();) {

                        final FieldPaintInfo fieldPaintInfo = (FieldPaintInfo) r.next();

                        // Null row slots keep their place: posY still advances for them, so gaps
                        // line up across cells.
                        if (fieldPaintInfo.label != null && fieldPaintInfo.value != null) {

                            // paint field title
                            g.setFont(labelFont);
                            g.setColor(this.printFriendly ?
                                    PrintUtils.black : properties.candleForeground);

                            g.drawString(fieldPaintInfo.label, startLeft, posY);

                            // draw the value beside the label.
                            g.setFont(valueFont);
                            if (fieldPaintInfo.field == StandardActiveFields.COMPOSITE_VALUE) {

                                final CompositeValueRenderer cvr = new CompositeValueRenderer();
                                // The composite value is drawn in two colors, the field foreground
                                // and the sign-based change color, from a baseline computed back
                                // from posY using the font height and descent.
                                final int baseline = posY - (fontHeight - valueFontMetrics.getDescent());

                                final Color[] colors = this.printFriendly ? new Color[] {
                                    PrintUtils.black, PrintUtils.black } :
                                    new Color[] { properties.fieldForeground, getChangeColor(symbolRecord) };

                                cvr.drawColoredText(g, fieldPaintInfo.value, colors, posX, baseline);
                            } else if (fieldPaintInfo.field == StandardActiveFields.STATUS_FLAGS) {

                                final int desc = valueFontMetrics.getDescent();
                                // The element records where the status flags were painted and how
                                // large they are, using the same width that was measured for the
                                // column.
                                final int baseline = posY - fontHeight + desc;

                                final Color[] boolInColrs;
                                if (this.printFriendly) {
                                    boolInColrs = new Color[properties.indicatorColors.length];
                                    for (int n = 0; n < boolInColrs.length; n++)
                                        boolInColrs[n] = PrintUtils.black;
                                } else
                                    boolInColrs = properties.indicatorColors;

                                this.statusFlagsRenderer.paintFlags(g, sf, properties.flaggedIndexes,
                                        boolInColrs, posX, baseline);
                                this.cellElement.setStatusFlags(sf, posX, baseline-desc, valw, fontHeight);
                            } else {

                                final Color forgroundColor;
                                if (this.printFriendly)
                                    forgroundColor = PrintUtils.black;
                                else {
                                    // flash the background of the last traded value
                                    if (fieldPaintInfo.field == StandardActiveFields.LAST &&
                                            properties.altHighlightPolicy != null &&
                                            properties.altHighlightPolicy.getAffectedActiveField() ==
                                            StandardActiveFields.LAST) {

                                        final int rollState = this.cellElement.getFlashing();
                                        Color flashColor = properties.background;
                                        boolean flashing = false;
                                        if (rollState == 1) {
                                            flashColor = GuiUtil.blendColors(flashColor, properties.upHighlight);
                                            flashing = true;
                                        } else if (rollState == -1) {
                                            flashColor = GuiUtil.blendColors(flashColor, properties.downHighlight);
                                            flashing = true;
                                        }

                                        if (flashing) {
                                            if (((this.table.getSelectedColumnCount() > 1) ||
                                                    (this.table.getSelectedRowCount() > 1)) && this.selected)
                                                flashColor = GuiUtil.blendColors(flashColor,
                                                        properties.headerBackground);
                                            g.setColor(flashColor);
                                            g.fillRect(posX - 3, posY - fontHeight, valw + 6,
                                                    fontHeight + valueFontMetrics.getDescent());
                                        }
                                    }

                                    // NET_CHANGE values take the sign-based change color; all
                                    // other values use fieldForeground.
                                    forgroundColor = fieldPaintInfo.field == StandardActiveFields.NET_CHANGE ?
                                            getChangeColor(symbolRecord) : properties.fieldForeground;
                                }

                                g.setColor(forgroundColor);
                                g.drawString(fieldPaintInfo.value, posX, posY);
                            }
                        }

                        // Each row, painted or not, moves down by one font height plus
                        // gridPadding.
                        posY += properties.gridPadding + fontHeight;
                    }
                }

                // advance to the next column
                startLeft += keyw + 5 + valw + 2 * properties.flashDuration;
                // The running width counts the gap only between columns, while startLeft also adds
                // it after the last column. For example, two columns of 100 and 80 pixels with
                // flashDuration 4 total 100 + 80 + 8 = 188. Null columns add nothing.
                totalWidth += keyw + 5 + valw;
                if (i > 0)
                    totalWidth += 2 * properties.flashDuration;
            }

			// remember the widest field block
			totalWidth = Math.max(totalWidth, minWidth);
			// The field block cache only grows, and it is used for the cursor advance below, so
			// field sections line up across cells.
			if (totalWidth > this.cachedFieldBlockWidth && !this.printing) {
                this.sizeChanged = true;
                this.cachedFieldBlockWidth = totalWidth;
            }
		}

		this.cursorX += this.cachedFieldBlockWidth + 2 * properties.flashDuration;
	}

    /**
     * Holds one row slot's field, label and value between the measuring pass and the painting
     * pass; label and value are null for empty slots.
     */
    final class FieldPaintInfo {

        private FieldPaintInfo(final ActiveField field, final String label, final String value) {
            this.field = field;
            this.label = label;
            this.value = value;
        }

        ActiveField field;
        String label;
        String value;
    }

	/**
	 * Sets every cached width back to -1, which getPrefCellWidth treats as unknown, so the next
	 * paint measures again. This is the only way for the caches that only grow to shrink, for
	 * example after fewer fields or a smaller font.
	 */
	public final void resetCache() {
        this.cachedBarWidth = -1;
		this.cachedTextWidth = -1;
		this.cachedFieldBlockWidth = -1;
        this.cachedExternalWidth = -1;
	}


	/**
	 * Returns the tallest section height plus a flashDuration margin at the top and at the bottom.
	 * The fields section counts one line plus gridPadding per row, plus a line for the symbol line
	 * when there is no header section and another when symbol actions exist. The header counts two
	 * lines, one 2.5x-font line and four paddings. The candle counts four lines plus one padding;
	 * with a line height of 15 and padding of 2 that is 62.
	 */
	public final int getPrefCellHeight() {

		final QuoteGridProperties properties = this.quoteGrid.getQuoteGridProperties();
        final Font f = properties.font;
        final int lineHeight = this.quoteGrid.getFontMetrics(f).getHeight();

		int fieldsHeight = 0;
		if (properties.hasFieldsSection()) {

            fieldsHeight = properties.getActiveFieldRowCount() *
					(lineHeight + properties.gridPadding);

            if (!properties.hasHeaderSection()) {
                fieldsHeight += lineHeight + properties.gridPadding;
                if (QuoteGridCellElement.hasSymbolActions())
                    fieldsHeight += lineHeight + properties.gridPadding;
            }
		}

		int headerHeight = 0;
		if (properties.hasHeaderSection()) {

            final FontMetrics fontMetrics2 = this.quoteGrid.getFontMetrics(f.deriveFont(
						properties.font.getSize() * 2.5f));
			// The header height covers the symbol line, the large last price and the change line,
			// with padding between them.
			headerHeight = lineHeight * 2 + fontMetrics2.getHeight() + 4 * properties.gridPadding;
		}

		int barHeight = 0;
		if (properties.hasCandleSection())
			barHeight = lineHeight * 4 + properties.gridPadding;

		int symbolActionsHeight = 0;
		// With autoResize, the external data panel's current height also competes for the tallest
		// section.
		if (properties.autoResize && this.cellElement != null &&
				this.cellElement.getExternalDataPanel() != null)
			symbolActionsHeight = this.cellElement.getExternalDataPanel().getPanel().getSize().height;
		
		final int contentHeight = Math.max(Math.max(fieldsHeight, symbolActionsHeight),
			Math.max(headerHeight, barHeight));
		return contentHeight + 2 * properties.flashDuration;
	}

    /**
     * Adds up the sections' widths, each surrounded by flashDuration gaps, starting from a left
     * margin of flashDuration. Cached widths from earlier paints are preferred, and sample strings
     * measured in the grid font stand in while a cache is still unknown (zero or less).
     */
    public final int getPrefCellWidth() {

        final QuoteGridProperties properties = this.quoteGrid.getQuoteGridProperties();
        final Font f = properties.font;
        final FontMetrics fontMetrics = this.quoteGrid.getFontMetrics(f);

        int width = properties.flashDuration;

        if (properties.hasCandleSection()) {

            int barWidth = this.cachedBarWidth;
            if (barWidth <= 0) {
                barWidth = f.getSize();
            }

            width += barWidth + properties.flashDuration;
        }

        if (properties.hasHeaderSection()) {

            int headerWidth = this.cachedTextWidth;
            if (headerWidth <= 0) {
                // The header sample matches the change line, or the symbol with a description when
                // showSummaryRow adds one.
                String sample = "+0000.00 (+0000.00)";
                if (properties.showSummaryRow)
                    sample = "XXXXXX (XXXXXXXXXXXXXXXXXXXX)";
                headerWidth = SwingUtilities.computeStringWidth(fontMetrics, sample);
            }

            width += properties.flashDuration + headerWidth + properties.flashDuration;
        }

        if (properties.hasFieldsSection()) {

            int fieldsSectionWidth = this.cachedFieldBlockWidth;
            if (fieldsSectionWidth <= 0) {

                // The field sample is shorter when abbreviated labels are used. For example, 2
                // columns with a 100-pixel sample and flashDuration 4 give 2 × 100 + 1 × 4 = 204
                // before the outer gaps are added.
                String fieldRowWidthSample = "XXX: XXXXXXXXXX";
                if (!properties.showTooltips)
                    fieldRowWidthSample = "XXXXXXXXXXXX: XXXXXXXXXX";

                final int fieldColCount = properties.getActiveFieldColumnCount();
                fieldsSectionWidth = fieldColCount * SwingUtilities.computeStringWidth(fontMetrics, fieldRowWidthSample)
                        + (fieldColCount - 1) * properties.flashDuration;
            }

            width += properties.flashDuration + fieldsSectionWidth + properties.flashDuration;
        }

        // Compact mode reserves the fixed externalPanelWidth strip with a gap on each side,
        // matching what paintComponent advances.
        if (properties.compactMode)
            width += properties.flashDuration + this.externalPanelWidth + properties.flashDuration;

        if (properties.autoResize) {

            // The cached external width is preferred; only a negative cache falls back to the
            // panel's current width.
            int extraDataWidth = this.cachedExternalWidth;
            if (extraDataWidth < 0 && this.cellElement != null
                    && this.cellElement.getExternalDataPanel() != null)
                extraDataWidth = this.cellElement.getExternalDataPanel().getPanel().getSize().width;

            width += extraDataWidth;
        }

		return width;
	}

    /**
     * Forgets the remembered focus cell and then fires an update for the old cell, so it repaints
     * without its border. It needs a table from an earlier render, whose model must be a
     * QuoteGridModel.
     */
    public final void clearFocus() {

        final int r = this.focusedRow;
        final int c = this.focusedColumn;
        this.focusedRow = -1;
        this.focusedColumn = -1;
        ((QuoteGridModel) this.table.getModel()).fireTableCellUpdated(r, c);
    }

    /**
     * Returns -1 when no focused cell is remembered.
     */
    public final int getLastFocusedRow() {
        return this.focusedRow;
    }

    /**
     * Returns -1 when no focused cell is remembered.
     */
    public final int getLastFocusedColumn() {
        return this.focusedColumn;
    }

    /**
     * Stays null until a STATUS_FLAGS field has been measured in paintFields.
     */
    public final StatusFlagsRenderer getStatusFlagsRenderer() {
        return this.statusFlagsRenderer;
    }

    /**
     * Because the renderer is shared, this is the element of whichever cell was prepared most
     * recently, not of a particular row.
     */
    public final QuoteGridCellElement getCurrentCellElement() {
        return this.cellElement;
    }
}
