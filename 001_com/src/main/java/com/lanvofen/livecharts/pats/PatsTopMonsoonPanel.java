/*
 * Top chart panel that uses a PatsMQMenuBar built on its applet as its menu bar; everything else
 * comes from MQTopMonsoonPanel.
 */
package com.lanvofen.livecharts.pats;

import com.lanvofen.livecharts.applets.MQTopMonsoonPanel;
import com.lanvofen.livecharts.applets.MonsoonApplet;
import com.lanvofen.livecharts.common.MQMenuBar;

public class PatsTopMonsoonPanel extends MQTopMonsoonPanel
{

    public PatsTopMonsoonPanel(MonsoonApplet monsoonapplet)
    {
        super(monsoonapplet);
    }

    @Override
    protected final MQMenuBar createMenuBar()
    {
        return new PatsMQMenuBar(applet);
    }
}
