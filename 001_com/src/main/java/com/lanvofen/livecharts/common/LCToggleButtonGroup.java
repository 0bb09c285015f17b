/*
 * Holds a set of LCToggleButtons so that selecting one deselects the others, plus a flag that the
 * buttons' click listener checks. addButtons both stores each button and points that button's
 * group field here, and the buttons call deselectOthers back when they become selected.
 */
package com.lanvofen.livecharts.common;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public final class LCToggleButtonGroup
{
    public LCToggleButtonGroup()
    {
        buttons = new HashSet();
        allowEmptySelection = false;
    }

    public LCToggleButtonGroup(boolean allowEmptySelection)
    {
        buttons = new HashSet();
        this.allowEmptySelection = false;
        this.allowEmptySelection = allowEmptySelection;
    }

    public LCToggleButtonGroup(LCToggleButton... button)
    {
        buttons = new HashSet();
        allowEmptySelection = false;
        addButtons(button);
    }

    public final void addButtons(LCToggleButton... button)
    {
        LCToggleButton array[] = button;
        int length = array.length;
        for(int i = 0; i < length; i++)
        {
            LCToggleButton button2 = array[i];
            // The backing HashSet ignores a button added twice and keeps no fixed order, so
            // deselectOthers visits members in an unspecified order.
            buttons.add(button2);
            button2.setGroup(this);
        }

    }

    /**
     * Returns the live backing set, not a copy.
     */
    public final Set getToggleButtons()
    {
        return buttons;
    }

    public final boolean isAllowEmptySelection()
    {
        return allowEmptySelection;
    }

    public final void setAllowEmptySelection(boolean allowEmptySelection)
    {
        this.allowEmptySelection = allowEmptySelection;
    }

    final void deselectOthers(LCToggleButton button)
    {
        Iterator iterator = buttons.iterator();
        do
        {
            if(!iterator.hasNext())
                break;
            LCToggleButton button2 = (LCToggleButton)iterator.next();
            // Only buttons that are currently selected are touched, so the caller itself and
            // buttons already off receive no setSelected call.
            if(button2.isSelected() && button2 != button)
                button2.setSelected(false);
        } while(true);
    }

    private Set buttons;
    private boolean allowEmptySelection;
}
