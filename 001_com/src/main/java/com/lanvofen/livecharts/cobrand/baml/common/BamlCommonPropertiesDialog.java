/*
 * Builds a Swing dialog for a table pad's display settings: fonts and colours, alternating row
 * fill, grid lines, header mode, locked columns and, when the pad offers them, click and
 * double-click actions for accounts and securities. The constructor lays out every section once.
 * showDialog copies the current values from the shared properties object and the table into the
 * controls, and onConfirm writes them back and then asks the pad to apply its colours. Check boxes
 * route through updateEnabledState so dependent controls are usable only while their option is on.
 * Subclasses can drop action rows through the supports hooks and extend the dialog through
 * addExtraPanels, onShow, onSave and onStateUpdated.
 */
package com.lanvofen.livecharts.cobrand.baml.common;

import com.lanvofen.livecharts.cobrand.baml.applets.BamlPadUtils;
import com.lanvofen.livecharts.common.ColorPicker;
import com.lanvofen.livecharts.common.FontChooser;
import com.lanvofen.livecharts.common.LCCheckBox;
import com.lanvofen.livecharts.common.LCComboBox;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.common.LCSpinner;
import com.lanvofen.livecharts.dialogs.CommonDialog;
import com.lanvofen.livecharts.dialogs.GridPanel;
import com.lanvofen.livecharts.utils.GuiUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.util.Collection;

import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class BamlCommonPropertiesDialog extends CommonDialog implements ChangeListener {
    /**
     * Supplies the title label and the account and security action lists, and is told to apply
     * colours after a confirm.
     */
    private BamlCommonPad pad;
    /**
     * Read by showDialog to fill the controls and overwritten field by field in onConfirm.
     */
    private BamlCommonProperties properties;
    /**
     * Gives the column count that bounds the locked-column spinner, and holds the locked-column
     * count, which is stored here rather than in properties.
     */
    private BamlCommonTableComponent table;

    private FontChooser fontChooser;
    private ColorPicker textColorPicker;
    private ColorPicker backgroundColorPicker;
    private ColorPicker fixedBackgroundColorPicker;
    private ColorPicker selectionColorPicker;
    /**
     * The action check boxes and combos below stay null when their section or row is not built.
     * showDialog null-checks them, while onConfirm and updateEnabledState rely on the same pad and
     * supports tests that decided construction.
     */
    private LCCheckBox accountClickCheck;
    private LCComboBox accountClickCombo;
    private LCCheckBox accountDoubleClickCheck;
    private LCComboBox accountDoubleClickCombo;
    private LCCheckBox symbolClickCheck;
    private LCComboBox symbolClickCombo;
    private LCCheckBox symbolDoubleClickCheck;
    private LCComboBox symbolDoubleClickCombo;
    private LCCheckBox alternateRowsCheck;
    private LCSpinner alternateRowsSpinner;
    private ColorPicker scrollBackgroundColorPicker;
    private ColorPicker fixedColumnsColorPicker;
    private LCCheckBox horizontalGridCheck;
    private LCCheckBox verticalGridCheck;
    private ColorPicker gridColorPicker;
    private LCCheckBox fitToWidthCheck;
    private LCComboBox headerModeCombo;
    private LCSpinner lockedColumnsSpinner;

    public BamlCommonPropertiesDialog(BamlCommonPad pad, BamlCommonProperties properties, BamlCommonTableComponent table) {
        // The title is a localized pattern filled with the pad's own label.
        setTitle(languageManager.getFormattedString("disppropstitle", new Object[]{pad.getPadInfo().getLabel()}));

        this.pad = pad;
        this.properties = properties;
        this.table = table;

        GridPanel dialogPanel = new GridPanel(1);
        dialogPanel.setBorder(new EmptyBorder(2, 2, 2, 2));

        // Counts top-level sections, and each added section takes the next row. With both action
        // sections present the rows are text and colours 0, account 1, security 2, grid 3 and
        // format 4, so addExtraPanels receives 5 and can place its sections below.
        int rowIndex = 0;
        dialogPanel.addSubpanel("textandcolors", languageManager.getString("txtandcolors"), 0, rowIndex++, 1, 1);
        dialogPanel.addSubSection("textandcolors", "text", null, 0, 0, 1, 1);
        dialogPanel.addSubSection("textandcolors", "background", languageManager.getString("background"), 0, 1, 1, 1);
        dialogPanel.addSubSection("textandcolors", "selection", languageManager.getString("selection"), 0, 2, 1, 1);

        // Shared by the action check boxes so that ticking or clearing one enables or disables its
        // combo at once.
        ChangeListener enabledUpdater = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                BamlCommonPropertiesDialog.this.updateEnabledState();
            }
        };

        boolean supportsAccountSingleClick = supportsAccountActions();
        boolean supportsAccountDoubleClick = supportsAccountDoubleClick();

        // The account section is built only if the pad has account actions and at least one of the
        // two click kinds is supported, so an empty section never appears.
        if (pad.hasAccountContextActions() && (supportsAccountSingleClick || supportsAccountDoubleClick)) {
            dialogPanel.addSection("account", languageManager.getCommonString("common.account"), 0, rowIndex++, 1, 1);

            // Rows are numbered as they are added, so with single click unsupported the
            // double-click row moves up to row 0.
            int innerRowIndex = 0;

            if (supportsAccountSingleClick) {
                accountClickCheck = new LCCheckBox(languageManager.getCommonString("common.clickaction") + ":");
                accountClickCheck.addChangeListener(enabledUpdater);
                accountClickCombo = new LCComboBox();
                accountClickCombo.setExpectIcons(true);
                dialogPanel.addComponentRowAligned("account", new Component[]{accountClickCheck, accountClickCombo}, 0, innerRowIndex++, 1, 1, 0);
            }

            if (supportsAccountDoubleClick) {
                accountDoubleClickCheck = new LCCheckBox(languageManager.getCommonString("common.doubleclickaction") + ":");
                accountDoubleClickCheck.addChangeListener(enabledUpdater);
                accountDoubleClickCombo = new LCComboBox();
                accountDoubleClickCombo.setExpectIcons(true);
                dialogPanel.addComponentRowAligned("account", new Component[]{accountDoubleClickCheck, accountDoubleClickCombo}, 0, innerRowIndex++, 1, 1, 0);
            }

            // Aligning is only needed, and only possible, when both check boxes exist, so that
            // both combos start at the same horizontal position.
            if (supportsAccountSingleClick && supportsAccountDoubleClick)
                alignComponents(new Component[]{accountClickCheck, accountDoubleClickCheck});
        }

        boolean supportsSymbolDoubleClick = supportsSymbolDoubleClick();

        // The single-click row is always built with the security section; only the double-click
        // row depends on a hook.
        if (pad.hasSymbolContextActions()) {
            dialogPanel.addSection("symbol", languageManager.getCommonString("common.security"), 0, rowIndex++, 1, 1);

            symbolClickCheck = new LCCheckBox(languageManager.getCommonString("common.clickaction") + ":");
            symbolClickCheck.addChangeListener(enabledUpdater);
            symbolClickCombo = new LCComboBox();
            symbolClickCombo.setExpectIcons(true);
            dialogPanel.addComponentRowAligned("symbol", new Component[]{symbolClickCheck, symbolClickCombo}, 0, 0, 1, 1, 0);

            if (supportsSymbolDoubleClick) {
                symbolDoubleClickCheck = new LCCheckBox(languageManager.getCommonString("common.doubleclickaction") + ":");
                symbolDoubleClickCheck.addChangeListener(enabledUpdater);
                symbolDoubleClickCombo = new LCComboBox();
                symbolDoubleClickCombo.setExpectIcons(true);
                dialogPanel.addComponentRowAligned("symbol", new Component[]{symbolDoubleClickCheck, symbolDoubleClickCombo}, 0, 1, 1, 1, 0);
            }

            if (supportsSymbolDoubleClick)
                alignComponents(new Component[]{symbolClickCheck, symbolDoubleClickCheck});

        }

        dialogPanel.addSection("grid", languageManager.getCommonString("common.gridlines"), 0, rowIndex++, 1, 1);
        dialogPanel.addSection("format", languageManager.getCommonString("common.formatting"), 0, rowIndex++, 1, 1);

        fontChooser = new FontChooser();
        fontChooser.setWidth(240);
        textColorPicker = new ColorPicker();
        backgroundColorPicker = new ColorPicker();
        fixedBackgroundColorPicker = new ColorPicker();
        alternateRowsCheck = new LCCheckBox(languageManager.getString("alte"));
        // The alternate-row and grid check boxes use this dialog as listener, and stateChanged
        // forwards to the same updateEnabledState as the anonymous listener.
        alternateRowsCheck.addChangeListener(this);
        // Alternate fill runs from 1 to 5 rows in steps of 1 and starts at 1.
        alternateRowsSpinner = new LCSpinner(new SpinnerNumberModel(1, 1, 5, 1));
        scrollBackgroundColorPicker = new ColorPicker();
        fixedColumnsColorPicker = new ColorPicker();
        selectionColorPicker = new ColorPicker();
        horizontalGridCheck = new LCCheckBox(languageManager.getString("shg"));
        horizontalGridCheck.addChangeListener(this);
        verticalGridCheck = new LCCheckBox(languageManager.getString("svg"));
        verticalGridCheck.addChangeListener(this);
        gridColorPicker = new ColorPicker();
        headerModeCombo = new LCComboBox(new String[]{languageManager.getString("lnames"), languageManager.getString("snames"), languageManager.getString("auto")});
        fitToWidthCheck = new LCCheckBox(languageManager.getCommonString("comp.brokerhistory.fittow"));
        // The upper bound is fixed from the table's column count when the dialog is built, so
        // columns added later cannot be locked through this spinner.
        lockedColumnsSpinner = new LCSpinner(new SpinnerNumberModel(0, 0, table.getColumnCount(), 1));

        LCLabel fontLabel = new LCLabel(languageManager.getString("font") + ":");
        LCLabel colorLabel = new LCLabel(languageManager.getString("textcolor") + ":");
        LCLabel fixedLabel = new LCLabel(languageManager.getString("lockedcols") + ":");
        LCLabel scrollLabel = new LCLabel(languageManager.getString("scrollcols") + ":");
        LCLabel selectionLabel = new LCLabel(languageManager.getString("background") + ":");


        // Gives the labels of the three colour subsections a common width so their pickers line up
        // in one column.
        alignLabels(new LCLabel[]{fontLabel, colorLabel, fixedLabel, scrollLabel, selectionLabel});


        dialogPanel.addRow("text", new Component[]{fontLabel, fontChooser}, 0, 0, 2, 1);
        dialogPanel.addRow("text", new Component[]{colorLabel, textColorPicker}, 0, 1, 1, 1);
        dialogPanel.addRow("background", new Component[]{fixedLabel, fixedBackgroundColorPicker, new LCLabel("  "), fixedColumnsColorPicker}, 0, 1, 1, 1);
        dialogPanel.addRow("background", new Component[]{scrollLabel, backgroundColorPicker, new LCLabel("  "), scrollBackgroundColorPicker}, 0, 2, 1, 1);
        dialogPanel.addRow("background", new Component[]{alternateRowsCheck, alternateRowsSpinner, new LCLabel(" " + languageManager.getCommonString("common.rowslwr"))}, 0, 3, 2, 1);
        dialogPanel.addRow("selection", new Component[]{selectionLabel, selectionColorPicker}, 0, 1, 1, 1);
        dialogPanel.addRow("grid", new Component[]{horizontalGridCheck}, 0, 0, 1, 1);
        dialogPanel.addRow("grid", new Component[]{verticalGridCheck}, 0, 1, 1, 1);
        dialogPanel.addRow("grid", new Component[]{new LCLabel(languageManager.getString("gridcol") + ":"), gridColorPicker}, 0, 2, 1, 1);
        dialogPanel.addRow("format", new Component[]{fitToWidthCheck}, 0, 0, 1, 1);
        dialogPanel.addComponentRowAligned("format", new Component[]{new LCLabel(languageManager.getString("showhead")), headerModeCombo}, 0, 1, 1, 1, 0);
        dialogPanel.addRow("format", new Component[]{new LCLabel(languageManager.getString("lastlockcolumn") + ":"), lockedColumnsSpinner}, 0, 2, 1, 1);

        // Called after all standard sections exist, with the next free row index.
        addExtraPanels(dialogPanel, rowIndex);

        JPanel buttonPanel = new LCPanel(new FlowLayout(FlowLayout.CENTER, 3, 4));
        buttonPanel.add(createOkButton());
        buttonPanel.add(createCancelButton());

        Container dialogPane = getContentPane();
        dialogPane.setLayout(new BorderLayout());
        dialogPane.add(dialogPanel, BorderLayout.CENTER);
        dialogPane.add(buttonPanel, BorderLayout.SOUTH);

        // Sizes the window to the preferred size of the finished layout.
        pack();
    }

    /**
     * Returning false here drops the account single-click row, and if the double-click hook also
     * returns false the whole account section is omitted.
     */
    protected boolean supportsAccountActions() {
        return true;
    }

    protected boolean supportsAccountDoubleClick() {
        return true;
    }

    protected boolean supportsSymbolDoubleClick() {
        return true;
    }

    // Hook for subclasses to add further sections below the standard ones
    protected void addExtraPanels(GridPanel dialogPanel, int rowIndex) {
    }

    /**
     * Loads the controls from properties and the table each time before showing, so a cancelled
     * edit leaves nothing behind for the next opening.
     */
    public final void showDialog(Component parent) {
        fontChooser.setFontValue(properties.font);
        textColorPicker.setColor(properties.foreground);
        backgroundColorPicker.setColor(properties.background);
        fixedBackgroundColorPicker.setColor(properties.labelBackground);
        alternateRowsCheck.setSelected(properties.alternateRows);
        alternateRowsSpinner.setValue(properties.alternateFill);
        scrollBackgroundColorPicker.setColor(properties.alternateBackground);
        fixedColumnsColorPicker.setColor(properties.labelAlternateBackground);
        selectionColorPicker.setColor(properties.selectedBackground);
        horizontalGridCheck.setSelected(properties.gridHorizontal);
        verticalGridCheck.setSelected(properties.gridVertical);
        gridColorPicker.setColor(properties.gridColor);
        // The stored value is read as its absolute value minus one, floored at 0. So 2 or -2
        // selects index 1, while 0 or 1 selects index 0. onConfirm writes back index + 1, so the
        // saved value is always 1 to 3.
        headerModeCombo.setSelectedIndex(Math.max(Math.abs(properties.headerView) - 1, 0));
        fitToWidthCheck.setSelected(properties.fitToWindow);
        // Clamped to the column count so the value stays inside the spinner model's range.
        lockedColumnsSpinner.setValue(Math.min(table.getLockedColumnsCount(), table.getColumnCount()));

        if (pad.hasAccountContextActions()) {
            if (accountClickCheck != null)
                accountClickCheck.setSelected(properties.accountSingleClickEnabled);
            if (accountDoubleClickCheck != null)
                accountDoubleClickCheck.setSelected(properties.accountDoubleClickEnabled);

            // Each action from the pad is added to every combo that exists, and a combo's
            // selection is set to the action whose id equals the stored one. If no id matches, the
            // combo keeps its default selection.
            for (BamlPadUtils.ActionInfo action : (Collection<BamlPadUtils.ActionInfo>) pad.getAccountContextActions()) {
                if (accountClickCombo != null) {
                    accountClickCombo.addItem(action);
                    if (action.getId().equals(properties.accountSingleClickAction))
                        accountClickCombo.setSelectedItem(action);
                }
                if (accountDoubleClickCombo != null) {
                    accountDoubleClickCombo.addItem(action);
                    if (action.getId().equals(properties.accountDoubleClickAction))
                        accountDoubleClickCombo.setSelectedItem(action);
                }
            }
        }

        if (pad.hasSymbolContextActions()) {
            if (symbolClickCheck != null)
                symbolClickCheck.setSelected(properties.symbolSingleClickEnabled);
            if (symbolDoubleClickCheck != null)
                symbolDoubleClickCheck.setSelected(properties.symbolDoubleClickEnabled);

            for (BamlPadUtils.ActionInfo action : (Collection<BamlPadUtils.ActionInfo>) pad.getSymbolContextActions()) {
                if (symbolClickCombo != null) {
                    symbolClickCombo.addItem(action);
                    if (action.getId().equals(properties.symbolSingleClickAction))
                        symbolClickCombo.setSelectedItem(action);
                }
                if (symbolDoubleClickCombo != null) {
                    symbolDoubleClickCombo.addItem(action);
                    if (action.getId().equals(properties.symbolDoubleClickAction))
                        symbolDoubleClickCombo.setSelectedItem(action);
                }
            }
        }

        // Runs after the standard controls are filled so a subclass can load its extra panels from
        // the same state.
        onShow();

        // Runs after loading so the enabled state of the spinner, pickers and combos matches the
        // loaded check boxes, since setting them above may not have fired a change.
        updateEnabledState();
        GuiUtil.centerComponentOn(this, GuiUtil.getParentWindow(parent));
        setVisible(true);
    }

    protected void onShow() {
    }

    /**
     * Called by the base dialog on OK, and final so the write-back order cannot be altered;
     * subclasses add to it through onSave.
     */
    @Override
    protected final void onConfirm() {
        properties.font = fontChooser.getFontValue();
        properties.foreground = textColorPicker.getColor();
        properties.background = backgroundColorPicker.getColor();
        properties.labelBackground = fixedBackgroundColorPicker.getColor();
        properties.selectedBackground = selectionColorPicker.getColor();
        properties.alternateRows = alternateRowsCheck.isSelected();
        properties.alternateFill = ((Number) alternateRowsSpinner.getValue()).intValue();
        properties.alternateBackground = scrollBackgroundColorPicker.getColor();
        properties.labelAlternateBackground = fixedColumnsColorPicker.getColor();
        properties.gridHorizontal = horizontalGridCheck.isSelected();
        properties.gridVertical = verticalGridCheck.isSelected();
        properties.gridColor = gridColorPicker.getColor();
        // Converts the combo index back to the 1-based stored mode. For example, the third entry
        // at index 2 saves 3.
        properties.headerView = headerModeCombo.getSelectedIndex() + 1;
        properties.fitToWindow = fitToWidthCheck.isSelected();
        // The locked-column count goes straight to the table rather than into properties.
        table.setLockedColumnsCount(((Integer) lockedColumnsSpinner.getValue()).intValue());

        // These calls read the selected combo items, so they depend on the hooks and the pad
        // returning the same answers as when the rows were built.
        if (pad.hasAccountContextActions()) {
            if (supportsAccountActions())
                properties.setAccountSingleClickAction(accountClickCheck.isSelected(), ((BamlPadUtils.ActionInfo) accountClickCombo.getSelectedItem()).getId());
            if (supportsAccountDoubleClick())
                properties.setAccountDoubleClickAction(accountDoubleClickCheck.isSelected(), ((BamlPadUtils.ActionInfo) accountDoubleClickCombo.getSelectedItem()).getId());
        }

        if (pad.hasSymbolContextActions()) {
            properties.setSymbolSingleClickAction(symbolClickCheck.isSelected(), ((BamlPadUtils.ActionInfo) symbolClickCombo.getSelectedItem()).getId());
            if (supportsSymbolDoubleClick())
                properties.setSymbolDoubleClickAction(symbolDoubleClickCheck.isSelected(), ((BamlPadUtils.ActionInfo) symbolDoubleClickCombo.getSelectedItem()).getId());
        }

        // Runs after all standard fields are written so a subclass can save its extras alongside
        // them.
        onSave();

        setVisible(false);
        // Runs after the properties are updated and the dialog is hidden, so the pad repaints with
        // the new values.
        pad.applyColors();
    }

    protected void onSave() {
    }

    public final void stateChanged(ChangeEvent e) {
        updateEnabledState();
    }

    /**
     * Also called from showDialog and both listeners, and public, so the enabled state can be
     * refreshed from outside after properties change.
     */
    public final void updateEnabledState() {
        // The alternate-row check governs the fill spinner and both alternate colour pickers
        // together.
        boolean alternateEnabled = alternateRowsCheck.isSelected();
        alternateRowsSpinner.setEnabled(alternateEnabled);
        scrollBackgroundColorPicker.setEnabled(alternateEnabled);
        fixedColumnsColorPicker.setEnabled(alternateEnabled);
        // The grid colour matters only while at least one direction of grid lines is shown.
        gridColorPicker.setEnabled(horizontalGridCheck.isSelected() || verticalGridCheck.isSelected());

        // Unlike showDialog there is no null check here, so these branches must match the
        // conditions the constructor used to create the controls.
        if (pad.hasAccountContextActions()) {
            if (supportsAccountActions())
                accountClickCombo.setEnabled(accountClickCheck.isSelected());
            if (supportsAccountDoubleClick())
                accountDoubleClickCombo.setEnabled(accountDoubleClickCheck.isSelected());
        }

        if (pad.hasSymbolContextActions()) {
            symbolClickCombo.setEnabled(symbolClickCheck.isSelected());
            if (supportsSymbolDoubleClick())
                symbolDoubleClickCombo.setEnabled(symbolDoubleClickCheck.isSelected());
        }

        // Runs last so a subclass can enable or disable its own controls after the standard ones
        // are settled.
        onStateUpdated();
    }

    protected void onStateUpdated() {
    }
}
