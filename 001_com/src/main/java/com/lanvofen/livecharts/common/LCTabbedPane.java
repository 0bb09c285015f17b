/*
 * Tabbed pane whose three constructors all finish in init, which applies the control font, the
 * LCTabbedPaneUI delegate, a zero-width border and non-opaque painting, so each construction path
 * looks the same.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.utils.GuiUtil;

import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

public final class LCTabbedPane extends JTabbedPane
{
    public LCTabbedPane()
    {
        init();
    }

    public LCTabbedPane(int tabPlacement)
    {
        super(tabPlacement);
        init();
    }

    public LCTabbedPane(int tabPlacement, int tabLayoutPolicy)
    {
        super(tabPlacement, tabLayoutPolicy);
        init();
    }

    private void init()
    {
        setFont(GuiUtil.getControlFont());
        LCTabbedPane self = this;
        setUI(new LCTabbedPaneUI());
        setBorder(new EmptyBorder(0, 0, 0, 0));
        setOpaque(false);
    }
}
