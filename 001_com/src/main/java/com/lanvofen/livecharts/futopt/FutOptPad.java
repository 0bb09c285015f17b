/*
 * Adapts the generic option pad to futures options by supplying the futures chain factory and
 * panel. It keeps the underlier quote panel in step with the symbol and with the chosen
 * expirations.
 */
package com.lanvofen.livecharts.futopt;

import com.lanvofen.livecharts.newoptions.OptionFactory;
import com.lanvofen.livecharts.newoptions.OptionPad;
import com.lanvofen.livecharts.newoptions.OptionPanel;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.Image;
import java.util.Set;

public class FutOptPad extends OptionPad
{
    public FutOptPad(LiveChartState liveChartState, LCSessionProperties sessionProps)
    {
        super(liveChartState, sessionProps);
    }

    @Override
    protected final OptionFactory createOptionFactory()
    {
        return new FutureOptionFactory();
    }

    @Override
    protected final OptionPanel createOptionPanel()
    {
        return new FutureOptionPanel(optionFactory, underlierPanel);
    }

    /**
     * The panel switches its underlier to match the first chosen expiration before the base class
     * applies the filter.
     */
    @Override
    public void setFilterExpirations(Set expirations)
    {
        ((FutureOptionPanel)optionPanel).updateUnderlierFromExpirations(expirations);

        super.setFilterExpirations(expirations);
    }

    @Override
    protected final void propagateSymbol(String symbol)
    {
        // When the symbol actually changes, the underlier panel is cleared; the option panel sets
        // it again once the new chains report the first underlier.
        if (underlierPanel != null &&
            (optionPanel.getSymbol() == null || !optionPanel.getSymbol().equalsIgnoreCase(symbol)))
            underlierPanel.setSymbol(null);

        optionPanel.setSymbol(symbol);
    }

    @Override
    public final boolean activate()
    {
        boolean active = superIsActive();

        if (!active)
            return false;
        
        // Re-applying the stored symbol restarts the download when the pad becomes active again,
        // and both tables are then repainted with current data.
        if (!CommonUtils.isEmpty((Object)symbol))
            setSymbol(symbol);

        optionPanel.getCallTable().refresh();
        optionPanel.getPutTable().refresh();

        return true;
    }

    @Override
    public Image getImage()
    {
        return ResourceManager.futOptPadImage;
    }
}
