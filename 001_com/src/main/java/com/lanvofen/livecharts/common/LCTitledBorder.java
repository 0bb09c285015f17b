/*
 * Titled line border whose line and title colours come from LCProperties and are rebuilt from them
 * whenever the dark-mode flag changes between paints, so a border already on screen follows a
 * theme switch without being recreated.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.runtime.LCProperties;

import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

public final class LCTitledBorder extends TitledBorder
{
    public LCTitledBorder()
    {
        this("");
    }

    public LCTitledBorder(String title)
    {
        super(new LineBorder(LCProperties.getInstance().getColor("CONTROLS_BORDER_COLOR")), title);
        setTitleColor(LCProperties.getInstance().getColor("UI_FG"));
        setTitleFont(new Font("Tahoma", Font.PLAIN, 11));
    }

    @Override
    public final void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
    {
        final LCProperties props = LCProperties.getInstance();
        final boolean dark = props.isDark();
        // Comparing against the flag seen at the last paint limits the border and colour lookups
        // to theme switches; the flag is stored after every paint either way.
        if(dark != lastDarkMode)
        {
            border = new LineBorder(LCProperties.getInstance().getColor("CONTROLS_BORDER_COLOR"));
            setTitleColor(props.getColor("UI_FG"));
        }
        lastDarkMode = dark;
        super.paintBorder(c, g, x, y, width, height);
    }

    private boolean lastDarkMode = LCProperties.getInstance().isDark();
}
