/*
 * Column of the chart data table holding a name, returned by toString.
 */
package com.lanvofen.livecharts.chart;

final class ChartDataTableColumn {
    private final String name;

    public ChartDataTableColumn(String name) {
        this.name = name;
    }

    @Override
    public final String toString() {
        return name;
    }
}
