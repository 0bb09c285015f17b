/*
 * Builds a settings dialog for a waterfall panel and copies the user's choices back into that
 * panel's shared WaterfallProperties object. The constructor reads every current value from the
 * properties to initialise the font chooser, the colour pickers, the check boxes and the combos,
 * then lays them out in named sections of a GridPanel. Nothing is written to the properties until
 * onConfirm runs. It stores every control value, rebuilds the date/time format, asks the panel to
 * apply the settings and hides the dialog. showRelativeTo places the dialog near a component
 * before showing it.
 */
package com.lanvofen.livecharts.waterfall;

import com.lanvofen.livecharts.applets.PadUtils;
import com.lanvofen.livecharts.applets.PadUtils.ActionInfo;
import com.lanvofen.livecharts.common.ColorPicker;
import com.lanvofen.livecharts.common.FontChooser;
import com.lanvofen.livecharts.common.LCCheckBox;
import com.lanvofen.livecharts.common.LCComboBox;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.dialogs.CommonDialog;
import com.lanvofen.livecharts.dialogs.GridPanel;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public final class WaterfallPropertiesDialog extends CommonDialog {
     /** the language manager */
    private static final LanguageManager languageManager = LanguageManager.getInstance();

    /**
     * The panel being configured; onConfirm calls its applyProperties once all edited values are
     * stored.
     */
    private WaterfallPanel waterfallPanel;
    /**
     * The panel's own properties object, taken from the panel in the constructor; onConfirm writes
     * into it in place.
     */
    private WaterfallProperties properties;

    private FontChooser fontChooser;
    private ColorPicker backgroundPicker;
    private ColorPicker zeroChangePicker;
    private ColorPicker selectionPicker;
    private ColorPicker positiveChangePicker;
    private ColorPicker negativeChangePicker;

    private LCCheckBox showHorizontalGrid;
    private LCCheckBox showVerticalGrid;
    private ColorPicker gridColorPicker;

    /**
     * Initialised from properties.showDate and showTime respectively, and written back to those
     * same two fields in onConfirm.
     */
    private LCCheckBox showFullPrecision;
    private LCCheckBox showFullPricePrecision;
    private LCComboBox dateFormatCombo;
    private LCComboBox timeFormatCombo;
    private LCComboBox trendCombo;

    private LCCheckBox clickActionCheck;
    private LCComboBox clickActionCombo;

    private LCCheckBox doubleClickActionCheck;
    private LCComboBox doubleClickActionCombo;

    /**
     * Combo item that pairs an integer trend display code with its localised label; the combo
     * shows the label through toString, and onConfirm reads the code back from value.
     */
    final class TrendInfo {
        /** the value */
        int value = 0;
        /** the label */
        private String label;

        /**
         * Creates a trend display option with the given code and label.
         *
         * @param value   the code
         * @param label   the label
         */
        private TrendInfo(int value, String label) {
            this.value = value;
            this.label = label;
        }

        /**
         * Returns the label of this trend display option.
         *
         * @return the label
         */
        @Override
        public final String toString() {
            return label;
        }

        /**
         * Returns whether the specified Object is equal to this option.
         * This method behaves as follows:
         * <br>- if the Object is an Integer, returns true only if this option's
         *       code has the same value
         * <br>- otherwise, does the default equals test
         *
         * @return true if the objects are equal
         */
        @Override
        public final boolean equals(Object other) {
            // Comparing against an Integer lets an option be matched to a raw mode code: the
            // option with value 2 equals Integer 2 but not Integer 1.
            if (other instanceof Integer) {
                if (value == ((Integer) other).intValue()) {
                    return true;
                } else {
                    return false;
                }
            } else {
                // For any non-Integer argument, the inherited identity comparison applies.
                return super.equals(other);
            }
        }
    } // end class TrendInfo

    /**
     * All controls start from the current property values. The constructor itself never writes to
     * properties; changes are stored only by onConfirm.
     */
    public WaterfallPropertiesDialog(WaterfallPanel panel) {
        setTitle(languageManager.getText("comp.waterfall.pd.title"));
        waterfallPanel = panel;
        properties = panel.getProperties();
        // One-column grid; the string keys given here ("textandcolors", "symbolfield", "grid",
        // "format") are the same keys the add*Row calls below use to place controls, so they must
        // stay in step.
        GridPanel gridPanel = new GridPanel(1);
        gridPanel.addSubpanel("textandcolors", languageManager.getText("common.txtandcolors"), 0, 0, 1, 1);
        gridPanel.addTitledPanel("symbolfield", languageManager.getText("common.symfld"), 0, 1, 1, 1);
        gridPanel.addTitledPanel("grid", languageManager.getText("common.gridlines"), 0, 1, 1, 1);
        gridPanel.addTitledPanel("format", languageManager.getText("common.formatting"), 0, 2, 1, 1);

        fontChooser = new FontChooser(properties.font);
        backgroundPicker = new ColorPicker(properties.background);
        // The "zero change" picker edits properties.foreground, and onConfirm writes it back to
        // foreground.
        zeroChangePicker = new ColorPicker(properties.foreground);
        selectionPicker = new ColorPicker(properties.selectionColor);
        positiveChangePicker = new ColorPicker(properties.upColor);
        negativeChangePicker = new ColorPicker(properties.downColor);

        showHorizontalGrid = new LCCheckBox(languageManager.getText("common.shg"), properties.showHorizontalLines);
        showVerticalGrid = new LCCheckBox(languageManager.getText("common.svg"), properties.showVerticalLines);
        gridColorPicker = new ColorPicker(properties.gridColor);

        showFullPrecision = new LCCheckBox(languageManager.getText("common.showfullprec"), properties.showDate);
        showFullPricePrecision = new LCCheckBox(languageManager.getText("common.showfullpriceprec"), properties.showTime);
        dateFormatCombo = createDateFormatCombo(properties.dateFormatPattern);
        timeFormatCombo = createTimeFormatCombo(properties.timeFormatPattern);

        // Trend options carry the codes 0, 1 and 2, matched against properties.trendIndicatorMode
        // below and stored back into it on confirm.
        trendCombo = new LCComboBox(new Object[] { new TrendInfo(0,
                languageManager.getText("comp.timesales.trendnone")), new TrendInfo(1,
                languageManager.getText("comp.timesales.trendsign")), new TrendInfo(2,
                languageManager.getText("comp.timesales.trendarrow")) });
        // Selects the option whose code equals the stored mode; if no code matches, the combo
        // keeps its default selection.
        for (int i = 0; i < trendCombo.getItemCount(); i++) {
            TrendInfo t = (TrendInfo) trendCombo.getItemAt(i);
            if (t.value == properties.trendIndicatorMode) {
                trendCombo.setSelectedIndex(i);
                break;
            }
        }

        // One array of symbol actions is used as the item list for both the click and the
        // double-click combos, so an index found here is valid for either combo.
        PadUtils.ActionInfo[] actionInfos = PadUtils.getSymbolActionInfos();

        ActionInfo info;
        int selectedIndex = 0;
        String id;
        int counter = -1;
        ActionInfo[] infos = actionInfos;
        int length = actionInfos.length;
        // counter always equals index, so selectedIndex ends as the position of the last action
        // whose id equals linkStyle, or stays 0 when none match. For example, with ids [null,
        // "link", "chart"] and linkStyle "link", selectedIndex becomes 1. Null ids are skipped.
        for (int index = 0; index < length; index++) {
            info = infos[index];
            id = info.getId();
            counter++;
            if ((id != null) && id.equals(properties.linkStyle)) {
                selectedIndex = counter;
            }
        }

        clickActionCheck = new LCCheckBox(languageManager.getCommonText("clickaction") + ":", properties.showLinks);
        // The listener looks up the clickActionCombo field only when it fires. It keeps the combo
        // enabled exactly while the check box is ticked.
        clickActionCheck.addChangeListener(new ChangeListener() {

            public final void stateChanged(ChangeEvent event) {
                clickActionCombo.setEnabled(clickActionCheck.isSelected());
            }
        });

        clickActionCombo = new LCComboBox(actionInfos);
        clickActionCombo.setExpectIcons(true);
        clickActionCombo.setSelectedIndex(selectedIndex);
        // The listener reacts only to later changes, so the combo's starting enabled state is set
        // here to match the initial check box state.
        clickActionCombo.setEnabled(clickActionCheck.isSelected());

        int selectedIndexDC = 0;
        counter = -1;
        infos = actionInfos;
        length = actionInfos.length;
        // The same search as above, but matched against properties.filterText to find the
        // double-click action to preselect.
        for (int index = 0; index < length; index++) {
            info = infos[index];
            id = info.getId();
            counter++;
            if ((id != null) && id.equals(properties.filterText)) {
                selectedIndexDC = counter;
            }
        }

        // The double-click check box is initialised from properties.blockTradesOnly.
        // WaterfallTable reads that flag on a double click to choose between the single-click
        // action and the action stored in filterText.
        doubleClickActionCheck = new LCCheckBox(languageManager.getCommonText("doubleclickaction") + ":",
                properties.blockTradesOnly);
        doubleClickActionCheck.addChangeListener(new ChangeListener() {

            public final void stateChanged(ChangeEvent event) {
                doubleClickActionCombo.setEnabled(doubleClickActionCheck.isSelected());
            }
        });
        doubleClickActionCombo = new LCComboBox(actionInfos);
        doubleClickActionCombo.setExpectIcons(true);
        doubleClickActionCombo.setSelectedIndex(selectedIndexDC);
        doubleClickActionCombo.setEnabled(doubleClickActionCheck.isSelected());

        // Gives both check boxes the same preferred width so the two action combos beside them
        // line up.
        GuiUtil.matchPreferredWidths(new Component[] { clickActionCheck, doubleClickActionCheck });

        // Three sub-panels are stacked in rows 0 to 2 of the "textandcolors" section; the flow
        // rows below refer to them by the keys "default", "netchange" and "selection".
        gridPanel.addTitledPanelIn("textandcolors", "default", null, 0, 0, 1, 1);
        gridPanel.addTitledPanelIn("textandcolors", "netchange", languageManager.getText("comp.waterfall.pd.netchange"),
                0, 1, 1, 1);
        gridPanel.addTitledPanelIn("textandcolors", "selection", languageManager.getText("common.selection"), 0, 2, 1,
                1);
        // Each flow row puts a label and its control together in one section at the given row.
        gridPanel.addFlowRow("default", new Component[] { new com.lanvofen.livecharts.common.LCLabel(
                languageManager.getText("common.font") + ":"), fontChooser}, 0, 0, 1, 1, 0, true);
        gridPanel.addFlowRow("default", new Component[] { new com.lanvofen.livecharts.common.LCLabel(
                languageManager.getText("common.background") + ":"), backgroundPicker}, 0, 1, 1, 1, 0, true);
        gridPanel.addFlowRow("netchange", new Component[] { new com.lanvofen.livecharts.common.LCLabel(languageManager.getText("comp.waterfall.pd.zerochange") + ":"), zeroChangePicker}, 0, 0, 1, 1, 0, true);
        gridPanel.addFlowRow("netchange", new Component[] { new com.lanvofen.livecharts.common.LCLabel(languageManager.getText("comp.waterfall.pd.positivechange") + ":"), positiveChangePicker}, 0, 1, 1, 1, 0, true);
        gridPanel.addFlowRow("netchange", new Component[] { new com.lanvofen.livecharts.common.LCLabel(languageManager.getText("comp.waterfall.pd.negativechange") + ":"), negativeChangePicker}, 0, 2, 1, 1, 0, true);
        gridPanel.addFlowRow("selection", new Component[] { new com.lanvofen.livecharts.common.LCLabel(languageManager.getText("common.selectionbg") + ":"), selectionPicker}, 0, 1, 1, 1,
                0, true);
        gridPanel.addComponentRowAligned("symbolfield", new Component[] { clickActionCheck, clickActionCombo}, 0, 0, 1,
                1, 0);
        gridPanel.addComponentRowAligned("symbolfield", new Component[] { doubleClickActionCheck, doubleClickActionCombo}, 0, 1, 1,
                1, 0);

        gridPanel.addComponentRowAligned("grid", new Component[] {showHorizontalGrid}, 0, 0, 1, 1, 0);
        gridPanel.addComponentRowAligned("grid", new Component[] {showVerticalGrid}, 0, 1, 1, 1, 0);
        gridPanel.addComponentRowAligned("grid", new Component[] {new LCLabel(languageManager.getCommonText("gridcol").concat(":")), gridColorPicker}, 0, 2, 1, 1, 0);

        gridPanel.addComponentRowAligned("format", new Component[] {showFullPrecision}, 0, 0, 1, 1, 0);
        gridPanel.addComponentRowAligned("format", new Component[] {showFullPricePrecision}, 0, 1, 1, 1, 0);
        gridPanel.addFlowRow("format", new Component[] { new com.lanvofen.livecharts.common.LCLabel(languageManager.getText("common.dateformat") + ":"), dateFormatCombo}, 0, 2, 1, 1, 0, true);
        gridPanel.addFlowRow("format", new Component[] { new com.lanvofen.livecharts.common.LCLabel(languageManager.getText("common.timeformat") + ":"), timeFormatCombo}, 0, 3, 1, 1, 0, true);
        gridPanel.addFlowRow("format", new Component[] { new com.lanvofen.livecharts.common.LCLabel(languageManager.getText("comp.timesales.tickdisp") + ":"), trendCombo}, 0, 4, 1, 1, 0, true);

        // The grid fills the centre, and the OK/Cancel bar below sits in the south.
        Container pane = getContentPane();
        pane.setLayout(new BorderLayout());
        pane.add(gridPanel, BorderLayout.CENTER);

        JPanel bottomPanel = new LCPanel(new FlowLayout(FlowLayout.CENTER, 3, 4));
        bottomPanel.add(createOkButton());
        bottomPanel.add(createCancelButton());
        pane.add(bottomPanel, BorderLayout.SOUTH);

        // Sizes the dialog to the preferred sizes of all the rows added above.
        pack();
    }

    @Override
    protected final void onConfirm() {
        // Each control's value is copied back into the property it was initialised from.
        properties.font = fontChooser.getFontValue();
        properties.background = backgroundPicker.getColor();
        properties.foreground = zeroChangePicker.getColor();
        properties.selectionColor = selectionPicker.getColor();
        properties.upColor = positiveChangePicker.getColor();
        properties.downColor = negativeChangePicker.getColor();

        properties.showHorizontalLines = showHorizontalGrid.isSelected();
        properties.showVerticalLines = showVerticalGrid.isSelected();
        properties.gridColor = gridColorPicker.getColor();

        properties.showDate = showFullPrecision.isSelected();
        properties.showTime = showFullPricePrecision.isSelected();
        properties.dateFormatPattern = getPairValue(dateFormatCombo.getSelectedItem());
        properties.timeFormatPattern = getOptionValue(timeFormatCombo.getSelectedItem());
        // Called only after both pattern fields have been assigned, so the rebuilt date/time
        // format uses the new patterns.
        properties.updateDateTimeFormat();

        // Every item in trendCombo is a TrendInfo, so this cast holds for any selected item.
        properties.trendIndicatorMode = ((TrendInfo) trendCombo.getSelectedItem()).value;

        properties.showLinks = clickActionCheck.isSelected();
        ActionInfo clickActionInfo = (ActionInfo) clickActionCombo.getSelectedItem();
        // The selected action's id is stored as is; WaterfallTable later passes linkStyle to
        // executeAction on a click.
        properties.linkStyle = clickActionInfo.getId();

        properties.blockTradesOnly = doubleClickActionCheck.isSelected();
        ActionInfo doubleClickActionInfo = (ActionInfo) doubleClickActionCombo.getSelectedItem();
        properties.filterText = doubleClickActionInfo.getId();

        // Runs after every field has been written, so the panel applies one complete set of
        // values; then the dialog is hidden.
        waterfallPanel.applyProperties();
        setVisible(false);
    }

    /**
     * Places the dialog near the given component's screen bounds before making it visible.
     */
    public final void showRelativeTo(Component component) {
        GuiUtil.positionNear(this, GuiUtil.getScreenBounds(component));
        setVisible(true);
    }
}
