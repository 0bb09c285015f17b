/*
 * Fixes up a freshly initialized layout. Every NotAllowedPanel pad is closed. When the layout has
 * a news pad but no options pad, and the options pad type is registered, an options pad is created
 * next to the news pad with position code 3.
 */
package com.lanvofen.livecharts.applets;

import com.lanvofen.livecharts.newnews.NewsPad;
import com.lanvofen.livecharts.newoptions.OptionPad;
import com.lanvofen.livecharts.runtime.LiveChartState;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LCPadLayoutAdjuster {
    LCPadLayoutAdjuster(LiveChartsFactory factory) {
    }

    public void adjustLayout(LCPadLayout layout) {
        LCPad options = null;
        LCPad news = null;
        List stuff = new ArrayList();
        layout.collectPads(stuff);
        Iterator itertor = stuff.iterator();

        while (itertor.hasNext()) {
            LCPad next = (LCPad)itertor.next();
            if (next instanceof NotAllowedPanel) {
                // The loop walks a list collected beforehand, so closing a pad does not change the
                // list being iterated.
                layout.closePad(next);
            } else if (next instanceof OptionPad) {
                options = next;
            } else if (next instanceof NewsPad) {
                news = next;
            }
        }

        LCPadContainer padContainer = LiveChartState.getInstance().getLcPadContainer();
        LCPadInfo opt = padContainer.getPadInfo(LCPadType.options.getType());
        if (opt != null && options == null && news != null) {
            padContainer.createPad(LCPadType.options.getType(), null, 3, news);
        }

    }
}
