/*
 * Builds the Black-Scholes settings form and edits a private copy of the settings' model, so
 * nothing reaches the settings until onAction runs. The "use global" check box switches the form
 * between showing the shared default model's values, with every input disabled, and showing the
 * local copy for editing. updateControls pushes a model's values into the inputs and applyControls
 * reads the inputs back into the local copy. For future options the yield row is left out and the
 * rates table gets a smaller viewport.
 */
package com.lanvofen.jmaf.blackscholes;

import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.livecharts.common.CommonButton;
import com.lanvofen.livecharts.common.FixedSizeButton;
import com.lanvofen.livecharts.common.LCCheckBox;
import com.lanvofen.livecharts.common.LCComboBox;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCScrollPane;
import com.lanvofen.livecharts.common.LCTextField;
import com.lanvofen.livecharts.dialogs.GridPanel;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public final class BlackScholesEditPanel extends GridPanel {
    // ----------------------------------------------------------------------
    // Static Fields
    // ----------------------------------------------------------------------

    private static final LanguageManager languageManager = LanguageManager.getInstance();

    // ----------------------------------------------------------------------
    // Fields
    // ----------------------------------------------------------------------

    private BlackScholesSettings settings;
    /**
     * Copy of settings.getModel() made in the constructor; every edit lands here, and onAction
     * copies it back into the settings' model.
     */
    private BlackScholesModel localModel;

    /**
     * Starts from settings.isUseGlobalValues(), and its state is written back to the settings by
     * onAction.
     */
    private LCCheckBox useGlobalCheckBox;
    private CommonButton resetButton;
    private LCTextField yieldField;
    private LCComboBox optionPriceFieldCombo;
    private LCComboBox underlyingPriceFieldCombo;
    private InterestRatesTable ratesTable;
    private LCCheckBox overrideRatesCheckBox;
    private LCLabel optionRateLabel;
    private LCLabel underlyingRateLabel;
    private LCLabel yieldLabel;
    private LCLabel interestRatesLabel;
    private LCCheckBox volPercentCheckBox;
    private LCCheckBox greeksTicsCheckBox;


    // ----------------------------------------------------------------------
    // Constructors
    // ----------------------------------------------------------------------

    public BlackScholesEditPanel(BlackScholesSettings settings) {
        this.settings = settings;

        useGlobalCheckBox = new LCCheckBox(languageManager.getText("comp.prefs.bsch.useglobal"), settings.isUseGlobalValues());
        // When the box becomes ticked, applyControls first saves the current inputs into
        // localModel before updateControls overwrites the inputs with the global values, so
        // unticking later shows those edits again.
        useGlobalCheckBox.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
                if (useGlobalCheckBox.isSelected()) {
                    applyControls();
                }
                updateControls();
            }
        });

        resetButton = new FixedSizeButton(languageManager.getText("comp.prefs.bsch.reset"), 140, 20);
        resetButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
                // Copies the default values into the local model only; updateControls refreshes
                // the simple inputs, and initAppearance is needed separately because
                // updateControls never reloads the rates table.
                localModel.copyFrom(BlackScholesModel.getDefaultModel());
                updateControls();
                ratesTable.initAppearance();
            }
        });

        // Must be assigned before userRates is read from it below; the listeners created above
        // read it only when they fire, which is after construction.
        localModel = new BlackScholesModel(settings.getModel());

        yieldField = new LCTextField(10);
        yieldField.setHorizontalAlignment(SwingConstants.RIGHT);

        optionPriceFieldCombo = new LCComboBox(BlackScholesModel.getAllowedPriceFields());
        underlyingPriceFieldCombo = new LCComboBox(BlackScholesModel.getAllowedPriceFields());

        // The table's reference column shows the default model's rates when those override,
        // otherwise the static default interest rates.
        InterestRates defaultRates = BlackScholesModel.getDefaultModel().getOptionInterestRates();
        defaultRates = defaultRates.getOverrideRates() ? defaultRates : InterestRates.getDefaultInterestRates();
        boolean fo = settings.isFutureOptions();
        // The local model's own rates object is handed to the table as the editable user column.
        InterestRates userRates = localModel.getOptionInterestRates();

        ratesTable = new InterestRatesTable(defaultRates, userRates,
                languageManager.getText("comp.prefs.bsch.globalrate"),
                languageManager.getText("comp.prefs.bsch.userrate"),
                fo);

        JScrollPane scroll = new LCScrollPane(ratesTable);
        Color bg = LCProperties.getInstance().getColor("UI_DIALOG_BG");
        scroll.setBackground(bg);
        scroll.getViewport().setBackground(bg);
        // Future options get a 200x60 viewport, other options 300x100.
        scroll.setPreferredSize(fo ? new Dimension(200, 60) : new Dimension(300, 100));

        // Initial state follows the local rates' override flag; every state change is forwarded to
        // the table.
        overrideRatesCheckBox = new LCCheckBox(languageManager.getText("comp.prefs.bsch.ogv"), userRates.getOverrideRates());
        overrideRatesCheckBox.addChangeListener(new ChangeListener() {
            public final void stateChanged(ChangeEvent e) {
                ratesTable.setOverrideDefaultRates(overrideRatesCheckBox.isSelected());
            }
        });

        volPercentCheckBox = new LCCheckBox(languageManager.getText("comp.prefs.bsch.volpercent"));
        greeksTicsCheckBox = new LCCheckBox(languageManager.getText("comp.prefs.bsch.greeksintics"));

        optionRateLabel = new LCLabel(languageManager.getText("comp.prefs.bsch.opr") + ":");
        underlyingRateLabel = new LCLabel(languageManager.getText("comp.prefs.bsch.upr") + ":");
        yieldLabel = new LCLabel(languageManager.getText("comp.prefs.bsch.yield") + ":");
        interestRatesLabel = new LCLabel(languageManager.getText("comp.prefs.bsch.intrates") + ":");

        // The row index grows after each row; row 0 holds the check box in column 0 and the reset
        // button in column 1, so only the second call increments it, and the last row needs no
        // increment.
        int row = 0;

        addComponentRowAligned(null, new Component[]{useGlobalCheckBox}, 0, row, 1, 1, 0);
        addComponentRowAligned(null, new Component[]{resetButton}, 1, row++, 1, 1, 2);

        addComponentRow(null, new Component[]{Box.createRigidArea(new Dimension(1, 5))}, 0, row++, 2, 1);

        addLabelRow(null, new Component[]{optionRateLabel, optionPriceFieldCombo}, 0, row++, 2, 1, true);
        addLabelRow(null, new Component[]{underlyingRateLabel, underlyingPriceFieldCombo}, 0, row++, 2, 1, true);

        // The yield input is only laid out for non-future options, though updateControls and
        // applyControls still read and write it.
        if (!fo) {
            addLabelRow(null, new Component[]{yieldLabel, yieldField}, 0, row++, 2, 1, true);
        }

        addComponentRow(null, new Component[]{Box.createRigidArea(new Dimension(1, 5))}, 0, row++, 2, 1);

        addLabelRow(null, new Component[]{interestRatesLabel}, 0, row++, 2, 1, true);
        addComponentRow(null, new Component[]{scroll}, 0, row++, 2, 1);
        addComponentRow(null, new Component[]{overrideRatesCheckBox}, 0, row++, 2, 1);
        addComponentRow(null, new Component[]{Box.createRigidArea(new Dimension(1, 5))}, 0, row++, 2, 1);
        addComponentRow(null, new Component[]{volPercentCheckBox}, 0, row++, 2, 1);
        addComponentRow(null, new Component[]{greeksTicsCheckBox}, 0, row, 2, 1);

        // Runs last so the inputs show the right model and enabled state for the initial check box
        // value.
        updateControls();
    }

    // ----------------------------------------------------------------------
    // BlackScholesEditPanel Interface
    // ----------------------------------------------------------------------

    private void updateControls() {
        // With the box ticked the global default is shown read-only; otherwise the local copy is
        // shown.
        BlackScholesModel model = useGlobalCheckBox.isSelected() ? BlackScholesModel.getDefaultModel() : localModel;
        // The yield is shown as Java's double text, e.g. 0.035 becomes "0.035".
        yieldField.setText(model.getYield() + "");
        optionPriceFieldCombo.setSelectedItem(model.getOptionImpVolPriceField());
        underlyingPriceFieldCombo.setSelectedItem(model.getUnderlyingImpVolPriceField());
        volPercentCheckBox.setSelected(model.isVolatilityInPercent());
        greeksTicsCheckBox.setSelected(model.isGreeksDisplayedInTics());

        // Every input and label is disabled while global values are in use, which also keeps reset
        // and applyControls from touching localModel in that mode.
        boolean enabled = !useGlobalCheckBox.isSelected();

        resetButton.setEnabled(enabled);
        yieldField.setEnabled(enabled);
        optionPriceFieldCombo.setEnabled(enabled);
        underlyingPriceFieldCombo.setEnabled(enabled);
        ratesTable.setEnabled(enabled);
        overrideRatesCheckBox.setEnabled(enabled);
        volPercentCheckBox.setEnabled(enabled);
        greeksTicsCheckBox.setEnabled(enabled);

        optionRateLabel.setEnabled(enabled);
        underlyingRateLabel.setEnabled(enabled);
        yieldLabel.setEnabled(enabled);
        interestRatesLabel.setEnabled(enabled);
    }

    private void applyControls() {
        localModel.setYield(CommonUtils.toDouble(yieldField.getText(), localModel.getYield()));
        // The model setters ignore a selection that is unchanged or whose type is not Price,
        // keeping the previous field.
        localModel.setOptionImpVolPriceField((ActiveField) optionPriceFieldCombo.getSelectedItem());
        localModel.setUnderlyingImpVolPriceField((ActiveField) underlyingPriceFieldCombo.getSelectedItem());
        // The table's user rates replace the local rates only when they are not equal to them,
        // since setOptionInterestRates compares first.
        InterestRates ir = ratesTable.getUserRates();

        localModel.setOptionInterestRates(ir);
        // The two display flags are set directly; they are not part of the model key and trigger
        // no key rebuild.
        localModel.setVolatilityInPercent(volPercentCheckBox.isSelected());
        localModel.setGreeksDisplayedInTics(greeksTicsCheckBox.isSelected());
    }

    /**
     * Called to commit the form; inputs are read into localModel only when local values are in
     * use.
     */
    public final void onAction() {
        if (!useGlobalCheckBox.isSelected()) {
            applyControls();
        }

        // Runs in both modes: with global ticked, localModel still holds the values loaded or
        // saved before ticking, and those are copied into the settings together with the flag.
        settings.getModel().copyFrom(localModel);
        settings.setUseGlobalValues(useGlobalCheckBox.isSelected());
    }
}
