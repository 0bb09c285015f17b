package com.lanvofen.livecharts.chart;

import com.lanvofen.util.Command;
import com.lanvofen.util.struct.LCSessionProperties;

/**
 * Command that opens the name prompt for saving the given properties as a new view.
 */
final class LCChartToolbar$12$2 implements Command {
    final LCSessionProperties properties;
    final LCChartToolbar$12 outer;

    LCChartToolbar$12$2(LCChartToolbar$12 outer, LCSessionProperties properties) {
        this.outer = outer;
        this.properties = properties;
    }

    public final void execute() {
        // Starts with an empty name in a 20-column field.
        LCChartToolbar$12$2$1 dialog = new LCChartToolbar$12$2$1(this, LCChartToolbar.messages.getString("comp.chart.views.new"), LCChartToolbar.messages.getString("comp.chart.views.name"), "", 20);
        dialog.openDialog(outer.toolbar.chartPad);
    }
}
