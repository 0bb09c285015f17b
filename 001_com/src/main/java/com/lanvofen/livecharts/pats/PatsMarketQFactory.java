/*
 * Makes the chart factory create a PatsTopMonsoonPanel for the given applet in place of the
 * inherited top panel.
 */
package com.lanvofen.livecharts.pats;

import com.lanvofen.livecharts.applets.MarketQFactory;
import com.lanvofen.livecharts.applets.MonsoonApplet;
import com.lanvofen.livecharts.common.MonsoonPanel;

public class PatsMarketQFactory extends MarketQFactory {
    @Override
    public MonsoonPanel createMonsoonTopPanel(MonsoonApplet monsoonApplet) {
        return new PatsTopMonsoonPanel(monsoonApplet);
    }
}
