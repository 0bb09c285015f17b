/*
 * Titlebar-style button that each constructor finishes by dropping the left border line and making
 * it non-focusable, so clicking it leaves keyboard focus where it was.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.print.component.PrinterFriendlyActiveComponent;
import com.lanvofen.livecharts.resources.ResourceManager;

//
// Titlebar-styled button without a left border line that does not take focus.
//
public class LCAppendedButton
    extends TitlebarButton
    implements PrinterFriendlyActiveComponent
{
    // \\// CONSTRUCTION ///////////////////////////////////////////////////

    public LCAppendedButton()
    {
        super();
        initialize();
    }

    public LCAppendedButton(String name)
    {
        super(name);
        initialize();
    }

    public LCAppendedButton(ResourceManager.StateIconInfo iconInfo)
    {
        super(iconInfo);
        initialize();
    }

    // \\// PRIVATE INTERFACE ///////////////////////////////////////////////

    private void initialize()
    {
        // Runs after the base constructor, so these settings override whatever it set up.
        setDrawLeftBorderLine(false);
        setFocusable(false);
    }
}
