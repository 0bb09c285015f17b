/*
 * Renders a quote table cell that shows the last price with its change. It paints that text itself
 * in two colors, and an attached border draws the alert and warning markers.
 * getTableCellRendererComponent must run before paint. It stores the table and cell, picks the
 * background from the color provider, row banding, the triggered alert, flashing and selection,
 * and sets the primary and secondary text colors from the change direction. paint then draws the
 * drop indicator and the text and clears the stored cell and table, while AlertBorder reads the
 * renderer's alert flags and color as it paints.
 */
package com.lanvofen.livecharts.newquotes;

import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.livecharts.newquotes.alerts.BaseAlert;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public final class LastWithChangeQuoteCellRenderer extends QuoteCommonCellRenderer {
    /**
     * Set on each render call; it stays null when the value is not a QuoteCell, and then paint
     * draws no text.
     */
    private QuoteTableModel.QuoteCell cell = null;
    protected QuoteTable table = null;
    /**
     * True when this cell's model row is the table's current drag-over row; paint then draws a
     * three-pixel line along the top edge.
     */
    private boolean draggingOver = false;
    private CompositeValueRenderer valueRenderer;
    /**
     * Primary and secondary text colors, passed together to drawColoredText in paint.
     */
    private Color foreground;
    private Color secondaryForeground;
    private Border alertBorder;
    /**
     * Color that AlertBorder uses for both markers; it equals the foreground unless the cell is
     * triggered.
     */
    protected Color alertColor;
    protected boolean hasAlert;
    protected boolean hasWarning;

    public LastWithChangeQuoteCellRenderer() {
        this.valueRenderer = new CompositeValueRenderer();
        // The border keeps a reference to this renderer and reads its alert fields and table while
        // painting, so the two share state.
        this.alertBorder = new AlertBorder(this);
        this.hasAlert = false;
        this.hasWarning = false;
        // Opaque so that super.paint fills the background chosen in getTableCellRendererComponent.
        this.setOpaque(true);
    }

    @Override
    public final Component getTableCellRendererComponent(final JTable jTable, final Object o, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
        this.table = (QuoteTable)jTable;
        // One renderer instance serves every cell, so all per-cell state is reset here to keep
        // values from the previous cell from leaking.
        this.draggingOver = false;
        this.hasAlert = false;
        this.hasWarning = false;
        this.setToolTipText(null);
        // The label's own text stays empty, so super.paint draws only the background and border,
        // and paint draws the value itself.
        this.setText(null);
        if (this.table != null) {
            final QuoteTableModel quotesModel = this.table.getQuotesModel();
            this.draggingOver = (this.table.getDraggingOverRow() == quotesModel.getQuoteCoords(row, column).row);
            // In unwrapped summary mode, row 0 keeps the indicator only when the table does not
            // report the drag as over the last row, and the model's last row keeps it only when
            // the table does.
            if (this.draggingOver && this.table.isSummaryUnwrappedMode()) {
                if (row == 0) {
                    this.draggingOver = !this.table.isDraggingOverRowLastInUnwrappedSummaryMode();
                }
                else if (quotesModel.isLastRowInSummaryUnwrappedMode(row)) {
                    this.draggingOver = this.table.isDraggingOverRowLastInUnwrappedSummaryMode();
                }
            }
        }
        this.cell = ((o instanceof QuoteTableModel.QuoteCell) ? ((QuoteTableModel.QuoteCell)o) : null);
        final QuoteTableProperties quoteTableProperties = this.table.getQuoteTableProperties();
        this.setHorizontalAlignment(QuoteUtils.getFieldAlignment((ActiveField)StandardActiveFields.LAST_WITH_CHANGE));
        // Installed on every call so that AlertBorder paints the markers for this cell.
        this.setBorder(this.alertBorder);
        this.foreground = quoteTableProperties.textColor;
        this.alertColor = this.foreground;
        this.secondaryForeground = this.foreground;
        // Background precedence: cell color provider, else row banding, then the triggered alert,
        // a flash blend, the selection blend, and finally print white.
        Color color = quoteTableProperties.background;
        final CellColorProvider cellColorProvider;
        if ((cellColorProvider = this.table.getCellColorProvider()) != null) {
            color = cellColorProvider.getBackground(row);
        }
        else if (quoteTableProperties.showGridLines && row / ((quoteTableProperties.columnBorderWidth > 0) ? quoteTableProperties.columnBorderWidth : 1) % 2 == 1) {
            color = quoteTableProperties.headerBackground;
        }
        if (this.cell != null) {
            final boolean triggered = this.cell.triggered;
            if (triggered) {
                // A triggered cell takes its background from the triggered condition and switches
                // all text and marker colors to totalsBackground.
                color = BaseAlert.getAlertColor(this.cell.getTriggeredCondition());
                this.alertColor = quoteTableProperties.totalsBackground;
                this.foreground = quoteTableProperties.totalsBackground;
                this.secondaryForeground = quoteTableProperties.totalsBackground;
            }
            final int flashing = this.cell.getFlashing();
            // A flash is applied once per flagged update: flashTime is stamped and needFlashing is
            // cleared, so later repaints show the base color. A value of 1 blends in positiveColor
            // and -1 blends in alertColor, by fadeRatio.
            if (this.cell.isNeedFlashing() && (flashing == 1 || flashing == -1)) {
                this.cell.flashTime = System.currentTimeMillis();
                this.cell.setNeedFlashing(false);
                switch (flashing) {
                    default: {
                        break;
                    }
                    case 1: {
                        color = GuiUtil.blendColors(color, quoteTableProperties.positiveColor, quoteTableProperties.fadeRatio);
                        break;
                    }
                    case -1: {
                        color = GuiUtil.blendColors(color, quoteTableProperties.alertColor, quoteTableProperties.fadeRatio);
                        break;
                    }
                }
            }
            else if (!triggered) {
                // When there is no policy or no changed field, direction stays at its sentinel and
                // the text keeps the table's colors.
                final String changedFieldName = (quoteTableProperties.changeHighlightPolicy != null) ? quoteTableProperties.changeHighlightPolicy.getChangedFieldName() : null;
                final String affectedFieldName = (quoteTableProperties.changeHighlightPolicy != null) ? quoteTableProperties.changeHighlightPolicy.getAffectedFieldName() : null;
                // -2 means no change field is configured; otherwise -1, 0 or 1 for down, unchanged or up
                int direction = -2;
                boolean colorPrimary = false;
                boolean colorSecondary = false;
                if (changedFieldName != null) {
                    final QuotesRowDataProvider dataProvider = this.cell.getDataProvider();
                    // The provider's value for the changed field serves as the direction; any
                    // value other than -1, 0 or 1 leaves the colors unchanged.
                    direction = dataProvider.getFieldPrecision(quoteTableProperties.changeHighlightPolicy.getChangedActiveField());
                    // An empty affected field colors both parts. For example, an affected field of
                    // CHANGE colors only the secondary part, and LAST_WITH_CHANGE colors both.
                    if (CommonUtils.isEmpty((Object)affectedFieldName)) {
                        colorPrimary = true;
                        colorSecondary = true;
                    }
                    else {
                        final ActiveField affectedActiveField = quoteTableProperties.changeHighlightPolicy.getAffectedActiveField();
                        colorPrimary = (affectedActiveField == StandardActiveFields.LAST || affectedActiveField == StandardActiveFields.LAST_WITH_CHANGE);
                        colorSecondary = (affectedActiveField == StandardActiveFields.CHANGE || affectedActiveField == StandardActiveFields.LAST_WITH_CHANGE);
                    }
                }
                if (direction != -2) {
                    switch (direction) {
                        case -1: {
                            if (colorPrimary) {
                                this.foreground = quoteTableProperties.alertColor;
                            }
                            if (colorSecondary) {
                                this.secondaryForeground = quoteTableProperties.alertColor;
                                break;
                            }
                            break;
                        }
                        case 1: {
                            if (colorPrimary) {
                                this.foreground = quoteTableProperties.positiveColor;
                            }
                            if (colorSecondary) {
                                this.secondaryForeground = quoteTableProperties.positiveColor;
                                break;
                            }
                            break;
                        }
                        case 0: {
                            if (colorPrimary) {
                                this.foreground = quoteTableProperties.cursorColor;
                            }
                            if (colorSecondary) {
                                this.secondaryForeground = quoteTableProperties.cursorColor;
                                break;
                            }
                            break;
                        }
                    }
                }
            }
            // Selecting a triggered cell marks its alert on the cell itself; hasAlert is read
            // afterwards, so the marker already shows in this paint.
            if (isSelected && triggered) {
                this.cell.setAlertMarked(true);
            }
            this.hasAlert = this.cell.isAlertMarked();
            this.hasWarning = this.cell.isWarningMarked();
            if (this.hasAlert || this.hasWarning) {
                this.setToolTipText(this.cell.getAlertMessage());
            }
        }
        final boolean printFriendly = this.table.isPrinting() && this.table.isUsePrintFriendlyColors();
        this.setFont(quoteTableProperties.plainFont);
        if (isSelected) {
            // Selection is blended in after every other background choice, so it also tints alert
            // and flash colors by half.
            color = GuiUtil.blendColors(color, quoteTableProperties.totalsTextColor, 0.5f);
        }
        this.setBackground(printFriendly ? PrintUtils.white : color);
        return this;
    }

    @Override
    public final void paint(final Graphics graphics) {
        // Fills the background and paints AlertBorder; the label text was cleared, so no text is
        // drawn here.
        super.paint(graphics);
        final int width = this.getWidth();
        if (this.draggingOver) {
            graphics.setColor(this.table.getGridColor());
            graphics.drawLine(0, 0, width - 1, 0);
            graphics.drawLine(0, 1, width - 1, 1);
            graphics.drawLine(0, 2, width - 1, 2);
        }
        if (this.cell != null) {
            // The cell's string form is drawn, falling back to an empty string.
            final String text = CommonUtils.stringOrDefault(this.cell, "");
            final int textWidth = CompositeValueRenderer.measureTextWidth(graphics, text);
            if (this.table.isPrinting() && this.table.isUsePrintFriendlyColors()) {
                this.foreground = PrintUtils.black;
                this.secondaryForeground = PrintUtils.black;
            }
            // Right-aligned: with width 80 and text 40 wide, drawing starts at x = 34, which
            // leaves the 6-pixel right inset free for the markers.
            CompositeValueRenderer.drawColoredText(graphics, text, new Color[] { this.foreground, this.secondaryForeground }, width - textWidth - 6, 0);
            // The measured width plus 10 pixels is stored back on the cell.
            this.cell.setCellWidth(textWidth + 10);
        }
        // Released after each paint so the shared renderer holds no cell or table between uses;
        // the next paint therefore needs a fresh getTableCellRendererComponent call.
        this.cell = null;
        this.table = null;
    }

    /**
     * Empty border with a 2-pixel left inset and a 6-pixel right inset; the markers are drawn
     * inside the right inset, using only width and height and not x and y.
     */
    static final class AlertBorder extends EmptyBorder
    {
        private LastWithChangeQuoteCellRenderer renderer;

        AlertBorder(final LastWithChangeQuoteCellRenderer renderer) {
            super(0, 2, 0, 6);
            this.renderer = renderer;
        }

        @Override
        public final void paintBorder(final Component component, final Graphics graphics, final int x, final int y, final int width, final int height) {
            // Alert marker in the top-right corner
            if (this.renderer.hasAlert) {
                // Black when printing with print-friendly colors, otherwise the renderer's alert
                // color.
                graphics.setColor((this.renderer.table.isPrinting() && (this.renderer.table.isUsePrintFriendlyColors() ? 1 : 0) != 0) ? PrintUtils.black : this.renderer.alertColor);
                // The alert mark is two vertical strokes joined by a short bar. For a height of 20
                // the strokes run from y 1 to 5; at a height of 12 or less they run from 0 to 4.
                final int markerBottom = (height > 12) ? 5 : 4;
                graphics.drawLine(width - 5, markerBottom - 4, width - 5, markerBottom);
                graphics.drawLine(width - 2, markerBottom - 4, width - 2, markerBottom);
                graphics.drawLine(width - 4, markerBottom - 2, width - 3, markerBottom - 2);
            }
            // Warning marker in the bottom-right corner
            if (this.renderer.hasWarning) {
                graphics.setColor((this.renderer.table.isPrinting() && (this.renderer.table.isUsePrintFriendlyColors() ? 1 : 0) != 0) ? PrintUtils.black : this.renderer.alertColor);
                // The warning mark is an L shape. For a height of 20, markerTop is 14 and the
                // stroke runs down to y 18; at a height of 10 or less it ends one pixel lower
                // relative to the height.
                final int markerTop = (height > 10) ? (height - 6) : (height - 5);
                graphics.drawLine(width - 5, markerTop + 4, width - 5, markerTop);
                graphics.drawLine(width - 4, markerTop + 4, width - 2, markerTop + 4);
            }
        }
    }
}
