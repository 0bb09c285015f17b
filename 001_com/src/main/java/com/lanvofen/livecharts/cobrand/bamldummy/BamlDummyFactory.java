/*
 * Market-Q factory variant with its own application name and about-box logo. Its top panel is a
 * BamlTopMonsoonPanel with the account panel's icon hidden.
 */
package com.lanvofen.livecharts.cobrand.bamldummy;

import com.lanvofen.livecharts.applets.MarketQFactory;
import com.lanvofen.livecharts.applets.MonsoonApplet;
import com.lanvofen.livecharts.cobrand.baml.BamlTopMonsoonPanel;
import com.lanvofen.livecharts.common.MonsoonPanel;

public final class BamlDummyFactory extends MarketQFactory {
  public final String getApplicationName() {
    return "Market-Q";
  }

  public final String getAboutLogoURL() {
    return "mqlogo.gif";
  }

  public final MonsoonPanel createMonsoonTopPanel(MonsoonApplet applet) {
    BamlTopMonsoonPanel panel = new BamlTopMonsoonPanel(applet);
    panel.getAccountPanel().setIconVisible(false);
    return panel;
  }
}
