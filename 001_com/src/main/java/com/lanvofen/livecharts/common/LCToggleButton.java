/*
 * Abstract toggle button that reports user clicks to a subclass through onSelectionChanged and,
 * when placed in an LCToggleButtonGroup, clears the other selected members whenever it becomes
 * selected, whether by a click or by setSelected. Every constructor ends in initButton, which
 * installs the click listener, the button's own LCToggleButtonUI and a 16 by 16 preferred size.
 * Buttons built from a StateIconInfo also fetch their icon again at paint time after the dark-mode
 * flag changes.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.ui.LCToggleButtonUI;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JToggleButton;

public abstract class LCToggleButton extends JToggleButton
{
    public LCToggleButton()
    {
        initButton();
    }

    /**
     * Constructs a LCToggleButton from an Icon.
     */
    public LCToggleButton(Icon icon)
    {
        super(icon);
        initButton();
    }

    /**
     * Constructs a LCToggleButton from an Icon and a boolean variable indicating whether or not it's selected by default.
     */

    public LCToggleButton(Icon icon,boolean flag)
    {
        super(icon,flag);
        initButton();
    }

    /**
     * Constructs a LCToggleButton given a String.
     */

    public LCToggleButton(String s)
    {
        super(s);
        initButton();
    }

    public LCToggleButton(String s,boolean flag)
    {
        super(s,flag);
        initButton();
    }

    public LCToggleButton(Action action)
    {
        super(action);
        initButton();
    }

    /**
     * Constructs a LCToggleButton with text and icon.
     */

    public LCToggleButton(String s, Icon icon)
    {
        super(s, icon);
        initButton();
    }

    public LCToggleButton(String s, Icon icon, boolean flag)
    {
        super(s, icon, flag);
        initButton();
    }

    public LCToggleButton(ResourceManager.StateIconInfo icon)
    {
        // The icon info is kept so paintComponent can fetch the icon again after a theme switch;
        // the other constructors leave it null, and those buttons never refresh their icon.
        super(icon.getIcon());
        stateIconInfo = icon;
        initButton();
    }

    private void initButton()
    {
        final LCToggleButton button = this;
        addActionListener(new ActionListener()
        {
            public final void actionPerformed(ActionEvent actionevent)
            {
                boolean selected = button.isSelected();
                // a group that disallows empty selection ignores the notification
                if(selected && button.group != null && !button.group.isAllowEmptySelection())
                    return;
                onSelectionChanged(selected);
                if(selected && button.group != null)
                    button.group.deselectOthers(button);
            }

        });
        // toggleUI is a field initializer, so it is already set by the time each constructor
        // reaches this call after super().
        setUI(toggleUI);
        setPreferredSize(new Dimension(16, 16));
    }

    /**
     * Sets the selected value for the button.
     **/
    @Override
    public void setSelected(boolean flag)
    {
        // Deselecting also clears the UI's hover flag. Selecting clears the rest of the group
        // before the state changes, and the setSelected(false) calls made there take the first
        // branch, so they do not recurse into the group.
        if(!flag)
            toggleUI.setMouseEntered(false);
        else
        if(group != null)
            group.deselectOthers(this);
        super.setSelected(flag);
    }

    /**
     * Called by LCToggleButtonGroup.addButtons; it only repoints the field and does not take the
     * button out of any earlier group's set.
     */
    void setGroup(LCToggleButtonGroup newGroup)
    {
        group = newGroup;
    }

    public Color getOriginalForeground()
    {
        return originalForeground;
    }

    public void setOriginalForeground(Color originalForeground)
    {
        this.originalForeground = originalForeground;
    }

    public abstract void onSelectionChanged(boolean selected);

    @Override
    protected void paintComponent(Graphics g)
    {
        if(this.stateIconInfo != null)
        {
            LCProperties props = LCProperties.getInstance();
            boolean dark = props.isDark();
            if(dark != lastDarkMode)
            {
                setIcon(this.stateIconInfo.getIcon());
                lastDarkMode = dark;
            }
        }
        super.paintComponent(g);
    }

    private final LCToggleButtonUI toggleUI = new LCToggleButtonUI();
    LCToggleButtonGroup group;
    private Color originalForeground;
    private ResourceManager.StateIconInfo stateIconInfo;
    private boolean lastDarkMode;

    {
        // Runs after the superclass constructor and before each constructor body, so
        // originalForeground holds the foreground the button starts with and lastDarkMode the
        // theme at creation.
        originalForeground = getForeground();
        lastDarkMode = LCProperties.getInstance().isDark();
    }
}
