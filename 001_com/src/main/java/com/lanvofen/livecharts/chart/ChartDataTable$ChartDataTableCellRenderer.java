package com.lanvofen.livecharts.chart;

import com.lanvofen.livecharts.common.DialogTableCellRenderer;
import com.lanvofen.livecharts.print.table.PrinterFriendlyTable;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;

/**
 * Renderer for every cell: the first column is left-aligned and the rest right-aligned.
 */
final class ChartDataTable$ChartDataTableCellRenderer extends DialogTableCellRenderer {
    private ChartDataTable table;

    ChartDataTable$ChartDataTableCellRenderer(ChartDataTable table) {
        this.table = table;
    }

    @Override
    public final Component getTableCellRendererComponent(JTable jtable, Object obj, boolean isSel, boolean hasFocus, int rowNo, int colNo) {
        // Passes false for focus so no focus border is drawn.
        super.getTableCellRendererComponent(jtable, obj, isSel, false, rowNo, colNo);
        setHorizontalAlignment((colNo == 0) ? SwingConstants.LEFT : SwingConstants.RIGHT);
        LCProperties props = LCProperties.getInstance();

        PrinterFriendlyTable table = (PrinterFriendlyTable)jtable;
        // Print colours apply only when printing with print-friendly colours enabled.
        boolean forPrint = table.isPrinting() && table.isUsePrintFriendlyColors();
        Color bgClr = forPrint ? PrintUtils.white : getBackground();
        Color fgClr = forPrint ? PrintUtils.black : getForeground();

        //background for search results
        ChartDataTable chartDataTable = this.table;
        ChartDataTable chartDataTable1 = this.table;
        ChartDataTable chartDataTable2 = this.table;
        // Bounds checks are needed because the flags may not match the current model shape.
        // Highlights show only with highlightAll set and a non-empty search.
        if(chartDataTable.highlightAll && !CommonUtils.isEmpty((Object) chartDataTable1.searchValue) && obj != null && chartDataTable2.matchFlags != null && chartDataTable2.matchFlags.length > rowNo && chartDataTable2.matchFlags[rowNo].length > colNo && chartDataTable2.matchFlags[rowNo][colNo]) {
            bgClr = forPrint ? PrintUtils.lightGray235 : props.getColor("UI_HIGHLIGHT_ALL_BG");
        }
        
        // Selection colours override the search highlight, except when printing.
        if(!table.isPrinting() && isSel) {
            bgClr = props.getColor("UI_SELECT_BG");
            fgClr = props.getColor("UI_SELECT_FG");
        }

        setBackground(bgClr);
        setForeground(fgClr);
        return this;
    }
}
