/*
 * Supplies the Market-Q variant of the applet's parts to a MonsoonFactory caller: its name and
 * logo, the top and toolbar panels, the market clock, the local file naming rules and a font size
 * control. The tabbed workspace pane it builds forwards each tab change to the workspace manager.
 * The font size control is built on first request and the same object is returned from then on.
 */
package com.lanvofen.livecharts.applets;

import javax.swing.SwingUtilities;

import com.lanvofen.livecharts.LCWorkspaceManager;
import com.lanvofen.livecharts.common.AdvancedTabbedPane;
import com.lanvofen.livecharts.common.MQToolbarPanel;
import com.lanvofen.livecharts.common.MarketClock;
import com.lanvofen.livecharts.common.MonsoonPanel;
import com.lanvofen.livecharts.common.MonsoonToolbarPanel;

public class MarketQFactory extends MonsoonFactory
{

    /**
     * One file-naming instance is created per factory and returned by every getLocalFileInfo call.
     */
    private LocalFileInfo localFileInfo = new MarketQLocalFileInfo();
    protected FontSizeComponent fontSizeComponent;

    public MarketQFactory()
    {
    }

    @Override
    public String getApplicationName()
    {
        return "Market-Q";
    }

    @Override
    public String getAboutLogoURL()
    {
        return "mqlogo.gif";
    }

    @Override
    public MonsoonPanel createMonsoonTopPanel(MonsoonApplet monsoonapplet)
    {
        return new MQTopMonsoonPanel(monsoonapplet);
    }

    @Override
    public MonsoonToolbarPanel createMonsoonToolbarPanel(MonsoonApplet monsoonapplet)
    {
        return new MQToolbarPanel(monsoonapplet);
    }

    @Override
    public AdvancedTabbedPane createWorkspaceTabbedPanel(final LCWorkspaceManager manager)
    {
        // The pane is built with 1 as its second constructor argument; subclasses can call
        // createWorkspacePane with another value.
        return createWorkspacePane(manager, 1);
    }

    protected final AdvancedTabbedPane createWorkspacePane(final LCWorkspaceManager manager, int i)
    {
        return new AdvancedTabbedPane(-1, i) {

            @Override
            protected final void onSelectionChanged(final int oldIndex, final int newIndex)
            {
                // Start a worker thread that hands the page switch back to the event dispatch thread
                (new Thread(new Runnable() {

                    public final void run()
                    {
                        SwingUtilities.invokeLater(new Runnable() {

                            public final void run()
                            {
                                // The manager is checked when the queued task runs, not when the
                                // tab changed, so the result follows the manager's state at that
                                // later moment.
                                if(manager.isMultiPage())
                                    manager.selectWorkspace(newIndex);
                            }

                        }
);
                    }

                }
)).start();
            }

        }
;
    }

    @Override
    public MarketClock createMarketClock()
    {
        return new MarketClock();
    }

    @Override
    public LCPadLayoutAdjuster getLCPadLayoutAdjuster()
    {
        // Callers of this factory get no layout adjuster from this variant.
        return null;
    }

    @Override
    public LocalFileInfo getLocalFileInfo()
    {
        return localFileInfo;
    }

    @Override
    public boolean isAddSymbolsOK()
    {
        return true;
    }

    @Override
    public void showToolbar(MonsoonApplet monsoonapplet, boolean flag)
    {
        MonsoonToolbarPanel toolbarPanel;
        // Without a toolbar panel nothing is changed, including the top panel.
        if((toolbarPanel = monsoonapplet.getToolbarPanel()) != null)
        {
            toolbarPanel.setShown(flag);
            ((MQTopMonsoonPanel)monsoonapplet.getMonsoonTopPanel()).setCustomizeVisible(!flag);
        }
    }

    @Override
    public FontSizeComponent getFontSizeComponent(MonsoonApplet monsoonapplet)
    {
        // The slider is bound to the applet passed on the first call; later calls with another
        // applet still get that first slider.
        if(fontSizeComponent == null)
            fontSizeComponent = new FontSizeSlider(monsoonapplet);
        return fontSizeComponent;
    }

}
