/*
 * Builds the filter dialog for futures options, with an expiration column and a strike column.
 * Expirations are offered as mutually exclusive radio buttons, so the filter holds one expiration
 * at a time. The initial-selection radios choose between the first expiration and all expirations.
 */
package com.lanvofen.livecharts.futopt;

import com.lanvofen.jmaf.options.OptionPair;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.livecharts.common.LCRadioButton;
import com.lanvofen.livecharts.dialogs.GridPanel;
import com.lanvofen.livecharts.newoptions.OptionFilter;
import com.lanvofen.livecharts.newoptions.OptionFilterDialog;

import java.awt.Component;
import java.util.Set;

import javax.swing.ButtonGroup;

public final class FutureOptionFilterDialog extends OptionFilterDialog
{
     public FutureOptionFilterDialog(OptionFilter optionFilter, DateTime[] maturities, OptionPair[] pairs)
    {
        super(optionFilter, maturities, pairs);
    }

    @Override
    protected final void addHeaderLabels(GridPanel panel)
    {
        panel.addTitledPanel("dates", languageManager.getText("comp.newoptions.expiration"), 0, 0, 1, 1);
        panel.addTitledPanel("strike", languageManager.getText("comp.newoptions.strike"), 0, 1, 1, 1);
    }

    @Override
    protected final void addExpirationControls(GridPanel panel)
    {
        Set expirations = optionFilter.getExpirations();
        int count = 0;

        // A single button group means selecting one expiration deselects the others, which matches
        // a futures underlier having one maturity.
        ButtonGroup group = new ButtonGroup();
        // With no maturities loaded, the dialog shows an empty expiration panel.
        if (expirationDates == null)
            return;

        DateTime[] maturities = expirationDates;
        // Radio i goes to column i / 20 and row i % 20; for example, index 23 is placed in column
        // 1, row 3.
        for (int i = 0, length = maturities.length; i < length; i++)
        {
            DateTime maturity = maturities[i];
            LCRadioButton radio = new LCRadioButton(expirationFormat.format(maturity));
            radio.setSelected(expirations.contains(maturity));
            group.add(radio);

            // 20 radio buttons per column
            panel.addComponentRowAligned("dates", new Component[] { radio }, count / 20, count - (count / 20)*20, 1, 1, 0);
            // Each radio is registered under "dates" plus its index, in the same order as the
            // maturities array.
            addComponent("dates"+count, radio);
            ++count;
        }
    }

    @Override
    protected final void addInitRadios(GridPanel panel, OptionFilter optionFilter)
    {
        // "First expiration" starts selected, and grouping makes the two choices exclusive.
        ButtonGroup btnGroup = new ButtonGroup();

        // first expiration radio button
        LCRadioButton optionFirstExp = new LCRadioButton(languageManager.getText("comp.newoptions.initfirstexp"), true);
        addComponent("initfirst", optionFirstExp);
        btnGroup.add(optionFirstExp);

        // ALL expiration radio button
        LCRadioButton optionAllExp = new LCRadioButton(languageManager.getText("comp.newoptions.initallexp"), false);
        addComponent("initall", optionAllExp);
        btnGroup.add(optionAllExp);
    }
}
