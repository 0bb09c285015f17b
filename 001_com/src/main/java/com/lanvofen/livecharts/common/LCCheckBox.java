/*
 * Check box styled for the application: it uses LCRadioButtonUI, the control font, the UI_FG
 * colour and theme-specific icons, and has no opaque background. It records whether the dark theme
 * was active and compares that with the current theme each time it paints. When they differ it
 * swaps icons and foreground, so an existing box follows a theme switch on its next repaint. When
 * it has highlighted focus it draws its own focus square in place of the default focus paint.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.ui.LCRadioButtonUI;
import com.lanvofen.livecharts.utils.GuiUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JCheckBox;
import javax.swing.SwingConstants;

//
// Common checkbox displayed consistently with the app.
//
public final class LCCheckBox
    extends JCheckBox
{
    /**
     * Theme seen at the last paint; paintComponent compares it with the current theme to detect a
     * switch.
     */
    private boolean dark; // True if dark mode is on.

    public LCCheckBox()
    {
        this.dark = LCProperties.getInstance().isDark();
        initComponent();
    }

    public LCCheckBox(String name)
    {
        super(name);
        this.dark = LCProperties.getInstance().isDark();
        initComponent();
    }

    public LCCheckBox(String name, boolean selected)
    {
        super(name, selected);
        this.dark = LCProperties.getInstance().isDark();
        initComponent();
    }

    private void initComponent()
    {
        setUI(new LCRadioButtonUI());
        setForeground(LCProperties.getInstance().getColor("UI_FG"));
        setFont(GuiUtil.getControlFont());
        setOpaque(false);

        // Sets all four icon states so selected and disabled boxes also match the theme.
        updateIcons(LCProperties.getInstance().isDark());

        setFocusPainted(false);
        setHorizontalAlignment(SwingConstants.LEFT);

        // Repaint the checkbox on focus change so the focus mark is updated.
        addFocusListener(new FocusAdapter()
        {
            public void focusGained(FocusEvent focusEvent)
            {
                repaint();
            }

            public void focusLost(FocusEvent focusEvent)
            {
                repaint();
            }
        });
    }

    private void updateIcons(boolean dark)
    {
        if (dark) {
            setIcon(ResourceManager.CHECKBOX_DARK);
            setSelectedIcon(ResourceManager.CHECKBOX_DARK_SELECTED);
            setDisabledIcon(ResourceManager.CHECKBOX_DARK_DISABLED);
            setDisabledSelectedIcon(ResourceManager.CHECKBOX_DARK_DISABLED_SELECTED);
        } else {
            setIcon(ResourceManager.CHECKBOX);
            setSelectedIcon(ResourceManager.CHECKBOX_SELECTED);
            setDisabledIcon(ResourceManager.CHECKBOX_DISABLED);
            setDisabledSelectedIcon(ResourceManager.CHECKBOX_DISABLED_SELECTED);
        }
    }

    public Dimension getPreferredSize()
    {
        Dimension d = super.getPreferredSize();
        // Height is fixed at 16 px whatever the font, which keeps rows of boxes even.
        return new Dimension(d.width, 16);
    }

    protected void paintComponent(Graphics graphics)
    {
        LCProperties props = LCProperties.getInstance();

        boolean b = props.isDark();
        // The theme changed since the last paint, so colour and icons are refreshed before
        // painting.
        if (b != dark) {
            setForeground(props.getColor("UI_FG"));
            updateIcons(b);
        }

        dark = b;
        super.paintComponent(graphics);

        if (GuiUtil.hasHighlightedFocus(this)) {
            Color c = dark ? GuiUtil.brighten(
                props.getColor("UI_DIALOG_BG"), 60) :
                GuiUtil.darken(props.getColor("UI_DIALOG_BG"), 60);

            graphics.setColor(c);

            // The focus square is 14 by 14 px, starting 1 px left of the left inset and 1 px from
            // the top. Its colour is the dialog background brightened by 60 on dark themes or
            // darkened by 60 on light ones.
            graphics.drawRect(this.getInsets().left - 1, 1, 14, 14);
        }
    }
}
