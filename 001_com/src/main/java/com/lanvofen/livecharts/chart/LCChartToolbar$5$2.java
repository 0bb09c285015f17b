package com.lanvofen.livecharts.chart;

import com.lanvofen.util.Command;

/**
 * Command that replaces with the option chosen in the multi-button.
 */
final class LCChartToolbar$5$2 implements Command {
    private Object option;
    private LCChartToolbar$5 owner;

    LCChartToolbar$5$2(LCChartToolbar$5 owner, Object option) {
        this.owner = owner;
        this.option = option;
    }

    public final void execute() {
        owner.outer.replaceWithObject(option);
    }
}
