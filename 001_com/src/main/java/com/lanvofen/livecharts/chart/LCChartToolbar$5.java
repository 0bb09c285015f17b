package com.lanvofen.livecharts.chart;

import com.lanvofen.jmaf.charts.MainObject;
import com.lanvofen.livecharts.common.LCMultiButton;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Multi-button whose extra options are built from the chart's main objects. Its actions run
 * through outer.dispatcher.
 */
final class LCChartToolbar$5 extends LCMultiButton {
    final LCChartToolbar outer;

    LCChartToolbar$5(LCChartToolbar outer, String text) {
        super(text);
        this.outer = outer;
    }

    @Override
    public final void init() {
        // The reload is dispatched as a command rather than called here.
        outer.dispatcher.dispatch(new LCChartToolbar$5$1(this));
    }

    @Override
    public final Collection getAdditionalOptions() {
        // Rebuilt on each call, so it reflects the main objects present now. No main objects gives
        // an empty list.
        ArrayList options = new ArrayList();
        List list = outer.chartPanel.getChartSpace().getAllMainObjects();
        for (Iterator i = list.iterator(); i.hasNext(); ) {
            MainObject m = (MainObject) i.next();
            options.add(outer.new ReplaceObjectOption(m));
        }

        return options;
    }

    @Override
    public final void onOptionSelected(Object option) {
        // Passes the selected option unchanged to the dispatched replace command.
        outer.dispatcher.dispatch(new LCChartToolbar$5$2(this, option));
    }
}
