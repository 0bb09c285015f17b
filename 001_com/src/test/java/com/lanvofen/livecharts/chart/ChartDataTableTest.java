/*
 * Fills a ChartDataTable's columns and rows directly, then checks that the search still finds and
 * selects the right cell after the set of visible columns grows.
 */
package com.lanvofen.livecharts.chart;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/**
 * Searching the chart data table while its visible columns change.
 */
public class ChartDataTableTest
{
    @Test
    public void showingMoreColumnsAfterASearchKeepsNextMatchWorking()
    {
        ChartDataTable table = new ChartDataTable(null);
        ChartDataTableColumn date = new ChartDataTableColumn("Date");
        ChartDataTableColumn close = new ChartDataTableColumn("Close");
        table.columns.addAll(Arrays.asList(date, close));
        table.rows.add(Arrays.asList("01/02/25", "10.5"));
        table.rows.add(Arrays.asList("01/03/25", "11.5"));
        table.setVisibleColumns(Arrays.asList(date));

        table.setSearchValue("0103");
        // With only the date column visible there is one match.
        assertEquals(1, table.highlightMatches());

        // Widening the visible columns after a search, then moving on, must not disturb the next
        // search. "11" matches only the second row's close value, so the selection lands on row 1,
        // column 1.
        table.setVisibleColumns(Arrays.asList(date, close));
        table.moveToNextMatch(true);
        table.setSearchValue("11");
        assertEquals(1, table.highlightMatches());
        assertEquals(1, table.getSelectedRow());
        assertEquals(1, table.getSelectedColumn());
    }
}
