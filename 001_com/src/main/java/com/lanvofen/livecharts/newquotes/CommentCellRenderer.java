/*
 * Renders comment-row cells in a QuoteTable: an expand or collapse icon when the row's provider is
 * expandable, the provider's status text as tooltip, the italic font, and a grid-colored
 * background. In summary mode with a positive maxFlashCount it sets a BufferColumnBorder, which
 * reads this renderer's quoteTable field while painting. paint clears that field only after
 * super.paint has drawn the border.
 */
package com.lanvofen.livecharts.newquotes;

import com.lanvofen.livecharts.newoptions.OptionPanel;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.PrintUtils;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;

public final class CommentCellRenderer extends DefaultTableCellRenderer {
    protected QuoteTable quoteTable = null;
    private CommentRowDataProvider dataProvider;
    private Border bufferBorder = null;
    private Border defaultBorder = new EmptyBorder(0, 2, 0, 2);
    /**
     * Caches the maxFlashCount the current bufferBorder was built for; -1 forces creation on first
     * use.
     */
    private int bufferWidth = -1;

    public CommentCellRenderer(CommentRowDataProvider inDataProvider) {
        dataProvider = inDataProvider;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table,
                                                   Object value,
                                                   boolean isSelected,
                                                   boolean isFocused,
                                                   int row,
                                                   int column) {
        // The cast is unconditional, so this renderer may only be installed on a QuoteTable;
        // getBufferBorder and the border both rely on this field.
        quoteTable = (QuoteTable) table;
        final QuoteTableProperties qtp = quoteTable.getQuoteTableProperties();
        Icon icon = null;
        if (dataProvider.isExpandable()) {
            icon = dataProvider.isExpanded() ? ResourceManager.collapseIcon : ResourceManager.expandIcon;
        }
        setIcon(icon);
        setToolTipText(dataProvider.getStatusText());
        // Focus is passed as false, so a focused cell is drawn without the focus highlight.
        Component comp = super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
        if (quoteTable.isSummaryMode() && qtp.maxFlashCount > 0) {
            setBorder(getBufferBorder());
        } else {
            setBorder(defaultBorder);
        }
        if (table instanceof QuoteTable) {
            final QuoteTableProperties props = ((QuoteTable) table).getQuoteTableProperties();
            comp.setFont(props.italicFont);
            boolean usePrintFriendlyColors = quoteTable.isPrinting() && quoteTable.isUsePrintFriendlyColors();
            if (usePrintFriendlyColors) {
                if (table instanceof OptionPanel.OptionTable) {
                    comp.setBackground(PrintUtils.white);
                } else {
                    comp.setBackground(PrintUtils.lightGray220);
                }
                comp.setForeground(PrintUtils.black);
            } else {
                // Selected rows blend the grid color half-and-half with the totals text color.
                comp.setBackground(isSelected ? GuiUtil.blendColors(props.gridColor, qtp.totalsTextColor, 0.5f) : props.gridColor);
                comp.setForeground(props.summaryTextColor);
            }
        }
        return comp;
    }

    @Override
    public void paint(Graphics g) {
        super.paint(g);
        // Drops the table reference after each paint so the renderer does not hold the table
        // between renders.
        quoteTable = null;
    }

    private Border getBufferBorder() {
        final int width = quoteTable.getQuoteTableProperties().maxFlashCount;
        // Rebuilt when the width changes because BufferColumnBorder fixes its left inset in its
        // constructor.
        if (bufferBorder == null || width != bufferWidth) {
            bufferBorder = new BufferColumnBorder(this);
            bufferWidth = width;
        }
        return bufferBorder;
    }
}
