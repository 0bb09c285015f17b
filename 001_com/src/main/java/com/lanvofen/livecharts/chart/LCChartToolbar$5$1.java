package com.lanvofen.livecharts.chart;

import com.lanvofen.util.Command;

/**
 * Command that reloads the toolbar's owner.
 */
final class LCChartToolbar$5$1 implements Command {
    private LCChartToolbar$5 owner;

    LCChartToolbar$5$1(LCChartToolbar$5 owner) {
        this.owner = owner;
    }

    public final void execute() {
        owner.outer.reload();
    }
}
