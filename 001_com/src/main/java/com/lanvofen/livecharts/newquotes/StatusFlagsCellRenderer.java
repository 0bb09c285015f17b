package com.lanvofen.livecharts.newquotes;

import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.jmaf.tuple.StatusFlags;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.PrintUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JTable;

/**
 * One renderer instance is reused for every cell. getTableCellRendererComponent stores the cell,
 * flags, table and drag state, and paint consumes them and then drops the cell and table
 * references. A repaint with no fresh configure call therefore draws only the background.
 */
public final class StatusFlagsCellRenderer extends QuoteCommonCellRenderer
{
    /**
     * Table that being rendered.
     */
    private QuoteTable quoteTable = null;

    /**
     * Currently rendered cell.
     */
    private QuoteTableModel.QuoteCell cell = null;

    /**
     * Indicates that OS drag'n'drop operation is now over this cel from GUI.
     */
    private boolean draggingOver = false;

    private StatusFlags flags = null;

    private StatusFlagsRenderer flagsRenderer = null;

    /**
     * Constructor.
     */
    public StatusFlagsCellRenderer()
    {
        setOpaque(true);

        flagsRenderer = new StatusFlagsRenderer();
    }

    /**
     * Returns cell renderer for a cell.
     *
     * @param table      - the <code>JTable</code>.
     * @param value      - The value assigned to cell.
     * @param isSelected - True if cell is selected.
     * @param hasFocus   - True if cell has focus.
     * @param row        - The row of the cell to render.
     * @param column     - The column of the cell to render.
     *
     * @return this renderer with updated settings to render cell correctly.
     */
    @Override
    public final Component getTableCellRendererComponent(JTable table, Object value,
                                                         boolean isSelected, boolean hasFocus, int row, int column)
    {
        // save current table
        quoteTable = (QuoteTable) table;

        // reset flag that indicates drag'n'drop operation on cell
        draggingOver = false;

        // get table properties
        QuoteTableProperties tableProperties = quoteTable.getQuoteTableProperties();

        // --- cell ---

        // reset cell
        cell = (value instanceof QuoteTableModel.QuoteCell) ? (QuoteTableModel.QuoteCell) value : null;

        // reset flags
        flags = null;

        // get data provider
        QuotesRowDataProvider provider = null;

        // A value that is not a QuoteCell leaves flags null, so paint draws no indicators.
        if (cell != null)
        {
            // get provider
            provider = cell.getDataProvider();

            // get field value
            Object fieldValue = provider.getFieldValue(StandardActiveFields.statusFlags, tableProperties);

            // check field type, we can display only flags
            if (fieldValue instanceof StatusFlags)
                flags = (StatusFlags) fieldValue;
        }

        // get qutoes model
        QuoteTableModel quotesModel = quoteTable.getQuotesModel();

        // check if move operation is currently over the row of this cell
        draggingOver = quoteTable.getDraggingOverRow() == quotesModel.getQuoteCoords(row, column).row;

        /* In summary unwrapped mode the first and the last rows are highlighted
         * depending on whether the drag is over the last row.
         */
        if (draggingOver && quoteTable.isSummaryUnwrappedMode())
        {
            // In summary unwrapped mode, the first row and the last row both match the
            // dragged-over row. Only one of them is marked, chosen by whether the drag is over the
            // last row.
            if (row == 0)
                draggingOver = !quoteTable.isDraggingOverRowLastInUnwrappedSummaryMode();
            else if (quotesModel.isLastRowInSummaryUnwrappedMode(row))
                draggingOver = quoteTable.isDraggingOverRowLastInUnwrappedSummaryMode();
        }

        Color currentBackground = tableProperties.background;

        // retrieve provider for current cell if available
        CellColorProvider currentColorProvider = quoteTable.getCellColorProvider();

        // A color provider overrides striping. Otherwise rows alternate in bands of
        // columnBorderWidth, with 0 or less treated as 1. For example, a width of 3 puts rows 3 to
        // 5 on headerBackground.
        if (currentColorProvider != null)
        {
            // we must retrieve specific row color
            currentBackground = currentColorProvider.getBackground(row);
        } else if (tableProperties.showGridLines)
        {
            // compute the stripe group of this row
            int dataBordersInFocus = row / (tableProperties.columnBorderWidth <= 0 ? 1 : tableProperties.columnBorderWidth);

            // we must draw alternate rows
            if (dataBordersInFocus % 2 == 1)
                // we have alternate row
                currentBackground = tableProperties.headerBackground;
        }
        int flashTender = 0;
        if (cell != null)
        {
            flashTender = cell.getFlashing();
            // The tint is applied once per request: clearing needFlashing means the next render of
            // this cell shows the plain color. Flashing values other than 1 and -1 leave the
            // background unchanged.
            if (cell.isNeedFlashing() &&
                    (flashTender == 1 || flashTender == -1))
            {
                cell.flashTime = System.currentTimeMillis();
                // change flashing switch to normal
                cell.setNeedFlashing(false);
                switch (flashTender)
                {
                    case -1:
                        currentBackground = GuiUtil.blendColors(currentBackground,
                                tableProperties.alertColor,
                                tableProperties.fadeRatio);
                        break;

                    case 1:
                        currentBackground = GuiUtil.blendColors(currentBackground,
                                tableProperties.positiveColor,
                                tableProperties.fadeRatio);
                        break;
                }
            }
        }
        // Selection is blended after the flash tint, so a flashing selected cell shows both.
        if (isSelected)
        {
            currentBackground = GuiUtil.blendColors(currentBackground, tableProperties.totalsTextColor, 0.5f);
        }

        // Print-friendly printing replaces every computed background with white.
        setBackground((quoteTable.isPrinting() && quoteTable.isUsePrintFriendlyColors()) ?
                PrintUtils.white : currentBackground);
        // clear any text value
        setText("");
        return this;
    }

    @Override
    public final void paint(Graphics g)
    {
        // let super paint first
        super.paint(g);

        // check if we have flags to paint
        if ((flags != null) && quoteTable != null)
        {
            // get quotes properties
            QuoteTableProperties qtProps = quoteTable.getQuoteTableProperties();

            setFont(qtProps.plainFont);

            // paint all flags
            Color[] flgColors;
            boolean printing = quoteTable.isPrinting() && quoteTable.isUsePrintFriendlyColors();

            if (printing)
            {
                // When printing, all indicators are black. The array keeps the length of
                // statusColors so indices map the same way.
                flgColors = new Color[qtProps.statusColors.length];
                for (int i = 0; i < flgColors.length; i++)
                    flgColors[i] = PrintUtils.black;
            } else
                flgColors = qtProps.statusColors;

            flagsRenderer.paintFlags(g, flags, qtProps.statusIndexes, flgColors, 2, 0);
            if (cell != null)
            {
                // totalFlagsWidth depends on flagWidth, which paintFlags has just set. For
                // example, 3 indexes at width 10 give 30, plus 4 padding is 34.
                int flagsWidth = flagsRenderer.totalFlagsWidth(qtProps.statusIndexes);
                cell.setCellWidth(flagsWidth + 4);
            }
        }

        // check if drag operation is in this cell
        if (draggingOver)
        {
            // The drag marker is a 3-pixel line in the grid color across the top of the cell.
            int vscreenWidth = getWidth();

            g.setColor(quoteTable.getGridColor());

            g.drawLine(0, 0, vscreenWidth - 1, 0);
            g.drawLine(0, 1, vscreenWidth - 1, 1);

            g.drawLine(0, 2, vscreenWidth - 1, 2);
        }

        // release quote cell
        cell = null;

        // release table
        quoteTable = null;
    }

    /**
     * flagAt on this renderer relies on the flag width from the most recent paint.
     */
    public final StatusFlagsRenderer getStatusFlagsRenderer()
    {
        return flagsRenderer;
    }
}
