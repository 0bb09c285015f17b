/*
 * Edits an option chain filter through a dialog. The constructor builds expiration checkboxes, six
 * strike-type radios with their value controls, and two initial-expiration radios, registering
 * each under a string key that later code reads back through getComponent and getBooleanValue.
 * updateStrikeControls is the shared refresh step: it enables only the control for the chosen
 * strike type and rebuilds the strike price list from the option pairs whose expiration is
 * checked, and the radio, checkbox and button handlers call it. onConfirm validates and writes
 * every control back into the working filter, and showDialog returns that filter once applied is
 * set, otherwise null.
 */
package com.lanvofen.livecharts.newoptions;

import com.lanvofen.jmaf.options.OptionPair;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.DateTimeFormat;
import com.lanvofen.livecharts.common.FixedSizeButton;
import com.lanvofen.livecharts.common.LCCheckBox;
import com.lanvofen.livecharts.common.LCComboBox;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.common.LCRadioButton;
import com.lanvofen.livecharts.common.LCSpinner;
import com.lanvofen.livecharts.common.LCTextField;
import com.lanvofen.livecharts.dialogs.CommonDialog;
import com.lanvofen.livecharts.dialogs.GridPanel;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.common.CommonUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * A dialog for editing option filtering criteria.
 */
public class OptionFilterDialog extends CommonDialog {

    /**
     * Shared by every instance; formats each expiration date into its checkbox label.
     */
    protected static final DateTimeFormat expirationFormat = new DateTimeFormat("MM/DD/YYYY", "HH:MM:SS");
    protected OptionFilter optionFilter;
    /**
     * Set only once onConfirm gets past validation; showDialog reads it to choose between the
     * filter and null.
     */
    private boolean applied = false;
    /**
     * Index i of this array matches the component key "dates" + i, which every loop over the
     * expiration controls relies on.
     */
    protected DateTime[] expirationDates;
    /**
     * Source of the strike price list, and of the fallback strike used when no expiration is
     * checked on confirm.
     */
    private OptionPair[] optionPairs;

    /**
     * Constructs a new OptionFilterDialog object.
     *
     * @param optionFilter The option filter to edit.
     * @param dates        Available dates.
     * @param optionPairs  The option pairs.
     */
    public OptionFilterDialog(OptionFilter optionFilter, final DateTime[] dates, OptionPair[] optionPairs) {
        super(languageManager.getText("comp.newoptions.optfilter"));
        this.optionPairs = optionPairs;
        // All later edits go to the object returned by copy(), and that object is what showDialog
        // hands back.
        this.optionFilter = optionFilter.copy();
        expirationDates = dates;
        // Strike filter type codes 0 to 5 map in order to the six radios below (all, range, equal
        // to, percent from last, price from last, number of strikes);
        // getStrikeTypeCurrentlySelected decodes them the same way.
        int type = this.optionFilter.getStrikeFilterType();
        JPanel panel = new GridPanel();
        // header labels
        addHeaderLabels((GridPanel) panel);
        // expiration controls
        addExpirationControls((GridPanel) panel);
        // add radio group
        ButtonGroup bg = new ButtonGroup();
        // Sharing one ButtonGroup keeps at most one strike type selected, which
        // getStrikeTypeCurrentlySelected depends on.
        LCRadioButton rb = new LCRadioButton(languageManager.getText("comp.newoptions.allstrikes"), type == 0);
        bg.add(rb);
        addComponent("typeall", rb);
        rb = new LCRadioButton(languageManager.getText("comp.newoptions.srange"), type == 1);
        bg.add(rb);
        addComponent("typerange", rb);
        rb = new LCRadioButton(languageManager.getText("comp.newoptions.peqt"), type == 2);
        bg.add(rb);
        addComponent("typepriceeqal", rb);
        rb = new LCRadioButton(languageManager.getText("comp.newoptions.prangefrl"), type == 3);
        bg.add(rb);
        addComponent("typepercent", rb);
        rb = new LCRadioButton(languageManager.getText("comp.newoptions.prange"), type == 4);
        bg.add(rb);
        addComponent("typeprice", rb);
        rb = new LCRadioButton(languageManager.getText("comp.newoptions.strikesc"), type == 5);
        bg.add(rb);
        addComponent("typenumber", rb);
        // add combos
        final LCComboBox rangesCombo = new LCComboBox(languageManager.getTexts("comp.newoptions.", new String[]{"itm", "ntm", "ootm"}));
        // The stored strike range is used directly as the combo index, so it must lie within the
        // three items; onConfirm stores the selected index back.
        rangesCombo.setSelectedIndex(this.optionFilter.getStrikeRange());
        addComponent("strikeranges", rangesCombo);
        // add spinners
        SpinnerNumberModel nearMoneyModel = new SpinnerNumberModel(this.optionFilter.getNearMoneyCount(), 0, 100, 1);
        final LCSpinner nearMoneySpinner = new LCSpinner(nearMoneyModel);
        addComponent("neardef", nearMoneySpinner);
        SpinnerNumberModel percentModel = new SpinnerNumberModel(this.optionFilter.getStrikePercentFromLast(), 0, 1000, 1);
        final LCSpinner percentSpinner = new LCSpinner(percentModel);
        addComponent("percent", percentSpinner);
        SpinnerNumberModel numberModel = new SpinnerNumberModel(this.optionFilter.getNumberOfStrikes(), 5, 1000, 1);
        final LCSpinner numberSpinner = new LCSpinner(numberModel);
        addComponent("numstrikes", numberSpinner);
        // Free text field, 4 columns wide; its content is checked as a number in onConfirm only
        // when type 4 is selected.
        final LCTextField fromLastPriceField = new LCTextField(String.valueOf(this.optionFilter.getStrikePriceFromLast()), 4);
        addComponent("pricefromlast", fromLastPriceField);
        // Starts empty; updateStrikeControls fills it with the strikes of the checked expirations.
        final LCComboBox strikePricesCombo = new LCComboBox();

        addComponent("strikepricevalues", strikePricesCombo);

        // add components to the panel
        ((GridPanel) panel).addComponentRowAligned("strike", new Component[]{getRadioButton("typeall")}, 0, 0, 1, 1, 0);
        ((GridPanel) panel).addComponentRowAligned("strike", new Component[]{getRadioButton("typerange"), rangesCombo}, 0, 1, 1, 1, 0);
        ((GridPanel) panel).addComponentRowAligned("strike", new Component[]{getRadioButton("typepriceeqal"), strikePricesCombo}, 0, 2, 1, 1, 0);
        ((GridPanel) panel).addComponentRowAligned("strike", new Component[]{getRadioButton("typepercent"), percentSpinner}, 0, 3, 1, 1, 0);
        ((GridPanel) panel).addComponentRowAligned("strike", new Component[]{getRadioButton("typeprice"), fromLastPriceField}, 0, 4, 1, 1, 0);
        ((GridPanel) panel).addComponentRowAligned("strike", new Component[]{getRadioButton("typenumber"), numberSpinner}, 0, 5, 1, 1, 0);
        ((GridPanel) panel).addComponentRowAligned("strike", new Component[]{new LCLabel(" ")}, 0, 6, 1, 1, 0);
        ((GridPanel) panel).addComponentRowAligned("strike", new Component[]{new LCLabel(languageManager.getText("comp.newoptions.defnmas") + " "), nearMoneySpinner, new LCLabel(" " + languageManager.getText("comp.newoptions.connear"))}, 0, 7, 1, 1, 0);
        // other radio buttons
        addInitRadios((GridPanel) panel, optionFilter);

        Container contentPane = this.getContentPane();
        contentPane.setLayout(new BorderLayout());
        contentPane.add(panel, BorderLayout.CENTER);

        JPanel buttonPanel = new LCPanel(new BorderLayout());

        JPanel okCancelPanel = new LCPanel(new FlowLayout(FlowLayout.RIGHT, 3, 4));
        okCancelPanel.add(createOkButton());
        okCancelPanel.add(createCancelButton());

        JPanel defaultPanel = new LCPanel(new FlowLayout(FlowLayout.LEFT, 3, 4));
        FixedSizeButton defaultButton = new FixedSizeButton(languageManager.getCommonText("default"), 60, 20);
        // Default restores the reset filter into every control. Expirations are narrowed to the
        // offered dates, and the first date is checked (all of them when "initall" is selected).
        // Radios and spinners are read from the reset filter, both combos move to their first
        // item, and then the strike controls are refreshed.
        defaultButton.addActionListener(new ActionListener() {

            public final void actionPerformed(ActionEvent e) {
                OptionFilterDialog.this.resetFilter();
                OptionFilterDialog.this.optionFilter.retainExpirations(dates);
                for (int i = 0; i < dates.length; i++) {
                    if (getComponent("dates" + i) instanceof LCCheckBox) {
                        ((LCCheckBox) getComponent("dates" + i)).setSelected(i == 0 || getBooleanValue("initall"));
                    } else
                        ((LCRadioButton) getComponent("dates" + i)).setSelected(i == 0 || getBooleanValue("initall"));
                }
                getRadioButton("typeall").setSelected(OptionFilterDialog.this.optionFilter.getStrikeFilterType() == 0);
                getRadioButton("typerange").setSelected(OptionFilterDialog.this.optionFilter.getStrikeFilterType() == 1);
                getRadioButton("typepriceeqal").setSelected(OptionFilterDialog.this.optionFilter.getStrikeFilterType() == 2);
                getRadioButton("typepercent").setSelected(OptionFilterDialog.this.optionFilter.getStrikeFilterType() == 3);
                getRadioButton("typeprice").setSelected(OptionFilterDialog.this.optionFilter.getStrikeFilterType() == 4);
                getRadioButton("typenumber").setSelected(OptionFilterDialog.this.optionFilter.getStrikeFilterType() == 5);
                if (rangesCombo.getItemCount() > 0)
                    rangesCombo.setSelectedIndex(0);
                if (strikePricesCombo.getItemCount() > 0)
                    strikePricesCombo.setSelectedIndex(0);
                percentSpinner.setValue(OptionFilterDialog.this.optionFilter.getStrikePercentFromLast());
                fromLastPriceField.setText(String.valueOf(OptionFilterDialog.this.optionFilter.getStrikePriceFromLast()));
                nearMoneySpinner.setValue(OptionFilterDialog.this.optionFilter.getNearMoneyCount());
                numberSpinner.setValue(OptionFilterDialog.this.optionFilter.getNumberOfStrikes());
                updateStrikeControls();
            }
        });
        defaultPanel.add(defaultButton);

        buttonPanel.add(defaultPanel, BorderLayout.WEST);
        buttonPanel.add(okCancelPanel, BorderLayout.EAST);

        contentPane.add(buttonPanel, BorderLayout.SOUTH);

        // The strike price combo is populated only by updateStrikeControls, so the stored equal-to
        // price can be selected only after that call; selecting before it would search an empty
        // list.
        pack();
        updateStrikeControls();
        strikePricesCombo.setSelectedItem(this.optionFilter.getStrikePriceEqualTo());
        ActionListener listener = new ActionListener() {

            public final void actionPerformed(ActionEvent e) {
                updateStrikeControls();
            }
        };
        // Listeners are added after the initial refresh; from then on, clicking any strike radio
        // or expiration checkbox refreshes the enabled states and the strike list.
        for (AbstractButton ab : new AbstractButton[]{getRadioButton("typeall"), getRadioButton("typerange"), getRadioButton("typepriceeqal"), getRadioButton("typepercent"), getRadioButton("typeprice"), getRadioButton("typenumber")}) {
            ab.addActionListener(listener);
        }
        for (int i = 0; i < dates.length; i++) {
            if (getComponent("dates" + i) instanceof LCCheckBox) {
                ((LCCheckBox) getComponent("dates" + i)).addActionListener(listener);
            } else {
                ((LCRadioButton) getComponent("dates" + i)).addActionListener(listener);
            }
        }
    }

    /**
     * Reset the filter
     */
    protected final void resetFilter() {
        // The Default button relies on this to put the working filter back to its defaults before
        // reading values out of it.
        optionFilter.reset();
    }

    /**
     * Add header labels
     *
     * @param panel The panel.
     */
    protected void addHeaderLabels(GridPanel panel) {
        // Creates the three titled sections whose keys "dates", "strike" and "default" are the
        // first argument of every addComponentRowAligned call.
        panel.addTitledPanel("dates", languageManager.getText("comp.newoptions.expiration"), 0, 0, 1, 1);
        panel.addTitledPanel("strike", languageManager.getText("comp.newoptions.strike"), 0, 1, 1, 1);
        panel.addTitledPanel("default", languageManager.getText("comp.newoptions.default"), 0, 2, 1, 1);
    }

    /**
     * Add expiration controls.
     *
     * @param panel The panel.
     */
    protected void addExpirationControls(GridPanel panel) {
        // Each checkbox starts checked when its date is already in the filter's expirations.
        Set<DateTime> expirations = optionFilter.getExpirations();
        int i = 0;
        // expiration checkboxes
        LCCheckBox cb;
        for (DateTime d : expirationDates) {
            cb = new LCCheckBox(expirationFormat.formatDate(d));
            boolean selected = expirations.contains(d);
            cb.setSelected(selected);
            // Checkboxes fill columns of 20 rows: index i goes to column i / 20 and row i % 20, so
            // i = 27 lands in column 1, row 7.
            panel.addComponentRowAligned("dates", new Component[]{cb}, i / 20, i - (i / 20) * 20, 1, 1, 0);
            addComponent("dates" + i, cb);
            i++;
        }

        // Select All and Unselect All set every checkbox and then refresh the strike list, since
        // that list depends on which dates are checked.
        FixedSizeButton selectAll = new FixedSizeButton(languageManager.getText("common.selectall"), -1, 16, 80, 16);
        selectAll.addActionListener(new ActionListener() {

            public final void actionPerformed(ActionEvent e) {
                for (int i = 0; i < expirationDates.length; i++) {
                    ((LCCheckBox) getComponent("dates" + i)).setSelected(true);
                }
                updateStrikeControls();
            }
        });

        FixedSizeButton deselectAll = new FixedSizeButton(languageManager.getText("common.unselectall"), -1, 16, 80, 16);
        deselectAll.addActionListener(new ActionListener() {

            public final void actionPerformed(ActionEvent e) {
                for (int i = 0; i < expirationDates.length; i++) {
                    ((LCCheckBox) getComponent("dates" + i)).setSelected(false);
                }
                updateStrikeControls();
            }
        });

        // index of the last checkbox, so the buttons go into the column after it
        i--;
        // After the decrement, i is the last checkbox index, so the buttons sit one column past
        // the last used one. With 25 dates, i = 24 and the column is 24 / 20 + 1 = 2. With no
        // dates, i = -1, and Java's truncating division gives column 0 + 1 = 1.
        panel.addComponentRowAligned("dates", new Component[]{selectAll}, i / 20 + 1, 0, 1, 1, 2);
        panel.addComponentRowAligned("dates", new Component[]{deselectAll}, i / 20 + 1, 1, 1, 1, 2);
    }

    /**
     * Initialization radios.
     *
     * @param panel The panel.
     * @param op    The current filter options.
     */
    protected void addInitRadios(GridPanel panel, OptionFilter op) {
        // initfirst is selected when the filter does not start with all expirations, initall when
        // it does; the two share one group.
        boolean all = op.isAllExpirationsInitially();
        ButtonGroup bg = new ButtonGroup();
        LCRadioButton rb = new LCRadioButton(languageManager.getText("comp.newoptions.initfirstexp"), !all);
        addComponent("initfirst", rb);
        bg.add(rb);
        rb = new LCRadioButton(languageManager.getText("comp.newoptions.initallexp"), all);
        addComponent("initall", rb);
        bg.add(rb);
        panel.addComponentRowAligned("default", new Component[]{getComponent("initfirst")}, 0, 0, 1, 1, 0);
        panel.addComponentRowAligned("default", new Component[]{getComponent("initall")}, 1, 0, 1, 1, 0);
    }

    /**
     * Returns currently selected strike type.
     */
    private int getStrikeTypeCurrentlySelected() {
        // Checks the radios in type order and falls back to 0, so the result is 0 when "typeall"
        // or no radio is selected.
        return getBooleanValue("typerange") ? 1 :
                getBooleanValue("typepriceeqal") ? 2 :
                        getBooleanValue("typepercent") ? 3 :
                                getBooleanValue("typeprice") ? 4 :
                                        getBooleanValue("typenumber") ? 5 : 0;
    }

    @Override
    protected final void onConfirm() {
        // check data validity
        int currentlySelected = getStrikeTypeCurrentlySelected();
        // Only the price-from-last type needs its text checked. On a bad value the dialog shows an
        // error, focuses and selects the field, and returns without applying anything or hiding.
        if (currentlySelected == 4 && !CommonUtils.isDouble(getComponentValue("pricefromlast"))) {
            GuiUtil.showErrorDialog(this,
                    languageManager.formatText("comp.newoptions.invprtmpl", getComponentValue("pricefromlast")));
            JTextField f = (JTextField) getComponent("pricefromlast");
            f.requestFocus();
            f.selectAll();
            return;
        }

        applied = true;
        // The set returned by getExpirations is cleared and refilled from the checked boxes in
        // array order.
        Set<DateTime> expirations = optionFilter.getExpirations();
        expirations.clear();
        double selectedStrike = 0;
        for (int i = 0; i < expirationDates.length; i++)
            if (getBooleanValue("dates" + i))
                expirations.add(expirationDates[i]);
        // make sure at least one expiration date is selected
        if (expirations.isEmpty() && expirationDates.length > 0) {
            expirations.add(expirationDates[0]);
            if (optionPairs.length > 0)
                selectedStrike = optionPairs[0].getStrikePrice();
        }

        optionFilter.setStrikeFilterType(currentlySelected);
        optionFilter.setStrikeRange(((LCComboBox) getComponent("strikeranges")).getSelectedIndex());
        optionFilter.setNearMoneyCount((Integer) ((LCSpinner) getComponent("neardef")).getValue());
        double strikeTypeValue = CommonUtils.toDouble(((LCComboBox) getComponent("strikepricevalues")).getSelectedItem(), selectedStrike);
        optionFilter.setStrikePriceEqualTo(strikeTypeValue);
        optionFilter.setStrikePercentFromLast((Integer) ((LCSpinner) getComponent("percent")).getValue());
        double fromLastPrice = Math.abs(CommonUtils.toDouble(getComponentValue("pricefromlast"), 0d));
        optionFilter.setStrikePriceFromLast(fromLastPrice);
        optionFilter.setNumberOfStrikes((Integer) ((LCSpinner) getComponent("numstrikes")).getValue());
        optionFilter.setAllExpirationsInitially(getBooleanValue("initall"));
        this.setVisible(false);
    }

    /**
     * applied is read right after setVisible(true) returns; the working filter is returned when it
     * is set, null otherwise.
     */
    public final OptionFilter showDialog(Component parent) {
        GuiUtil.centerComponentOn(this, GuiUtil.getVisibleAncestorWindow(parent));
        this.setVisible(true);
        return applied ? optionFilter : null;
    }

    /**
     * Enables only the value control of the selected strike type, then rebuilds the strike price
     * list.
     */
    public final void updateStrikeControls() {
        int selType = getStrikeTypeCurrentlySelected();
        getComponent("strikeranges").setEnabled(selType == 1);
        getComponent("strikepricevalues").setEnabled(selType == 2);
        getComponent("percent").setEnabled(selType == 3);
        getComponent("pricefromlast").setEnabled(selType == 4);
        getComponent("numstrikes").setEnabled(selType == 5);
        LCComboBox combo = (LCComboBox) getComponent("strikepricevalues");
        Set<DateTime> dts = new HashSet<DateTime>();
        for (int i = 0; i < expirationDates.length; i++)
            if (getBooleanValue("dates" + i))
                dts.add(expirationDates[i]);
        // TreeSet sorts the strikes ascending and drops duplicates, so pairs with strikes 50, 45
        // and 50 under checked dates give the list 45, 50.
        Set<Double> vals = new TreeSet<Double>();
        for (OptionPair p : optionPairs)
            if (dts.contains(p.getExpiration())) {
                vals.add(p.getStrikePrice());
            }
        // The previous selection is saved before the list is cleared and reselected afterwards.
        // Unchecking an unrelated date therefore keeps the chosen strike, as long as it is still
        // listed.
        Object item = combo.getSelectedItem();
        combo.removeAllItems();
        combo.addItems(vals.toArray(new Double[vals.size()]));
        if (item != null)
            combo.setSelectedItem(item);
    }
}
