/*
 * Presents every StripCalculatorProperties setting as a widget in titled groups and copies values
 * between the two in both directions. The constructor only builds and lays out widgets; show loads
 * the current values from the shared properties object, refreshes which widgets are enabled,
 * positions the dialog relative to the parent and makes it visible. onConfirm writes each widget
 * back into that same object and then calls pad.applyProperties, while the check boxes and the
 * flash combo call updateEnabledState so dependent widgets turn on or off as the user edits.
 */
package com.lanvofen.livecharts.stripcalculator;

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
import com.lanvofen.util.common.StringNameValuePair;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Serves as the ChangeListener for the alternate-rows check box and both grid-line check boxes;
 * one instance handles all three.
 */
public final class StripCalculatorPropertiesDialog extends CommonDialog implements ChangeListener {
    /**
     * Receives applyProperties after a confirmed edit.
     */
    private StripCalculatorPad pad;
    /**
     * The object being edited; it is shared rather than copied, so writes in onConfirm reach every
     * other holder of the same instance.
     */
    private StripCalculatorProperties properties;

    private FontChooser fontChooser;
    private ColorPicker textColorPicker;
    private ColorPicker backgroundColorPicker;
    private ColorPicker selectionColorPicker;
    private LCCheckBox alternateRowsBox;
    private LCSpinner alternateStepSpinner;

    private ColorPicker dataCellColorPicker;
    private ColorPicker dataCellColorPicker2;

    private ColorPicker stripCellColorPicker;
    private ColorPicker stripCellColorPicker2;
    private ColorPicker indicatorColorPicker;

    private FontChooser messageFontChooser;
    private ColorPicker messageColorPicker;
    private ColorPicker messageErrorColorPicker;

    private LCComboBox changeHighlightBox;
    private LCComboBox lastHighlightBox;
    private LCSpinner transparencySpinner;

    private ColorPicker zeroColorPicker;
    private ColorPicker upColorPicker;
    private ColorPicker downColorPicker;

    private LCCheckBox horizontalGridBox;
    private LCCheckBox verticalGridBox;
    private ColorPicker gridColorPicker;

    private LCCheckBox fitToWidthBox;
    private LCCheckBox drawUnusedBox;
    private LCCheckBox drawIndicatorBox;
    private LCCheckBox stripNumberBox;

    /**
     * Builds all widgets and lays them out but loads no values; show must be called to fill them
     * from properties, otherwise they keep their construction defaults.
     */
    public StripCalculatorPropertiesDialog(final StripCalculatorPad pad, final StripCalculatorProperties properties) {
        setTitle(Messages2.getString("comp.stripcalc.dptitle"));

        this.pad = pad;
        this.properties = properties;

        // The string keys registered here (textandcolors, text, selection, datacell, stripcell,
        // message, direction, grid, format) are the names later rows are added under, so renaming
        // one means renaming its uses below.
        final GridPanel mainPanel = new GridPanel(1);
        mainPanel.setBorder(new EmptyBorder(2, 2, 2, 2));

        // The five inner titled panels are nested in the textandcolors subpanel, while direction,
        // grid and format sit directly on mainPanel beside it.
        mainPanel.addSubpanel("textandcolors", Messages2.getCommonString("txtandcolors"), 0, 0, 1, 1);
        mainPanel.addTitledPanelIn("textandcolors", "text", null, 0, 0, 1, 1);
        mainPanel.addTitledPanelIn("textandcolors", "selection", Messages2.getCommonString("selection"), 0, 1, 1, 1);
        mainPanel.addTitledPanelIn("textandcolors", "datacell", Messages2.getString("comp.stripcalc.datacell"), 0, 2, 1, 1);
        mainPanel.addTitledPanelIn("textandcolors", "stripcell", Messages2.getString("comp.stripcalc.stripcell"), 0, 3, 1, 1);
        mainPanel.addTitledPanelIn("textandcolors", "message", Messages2.getCommonString("message"), 0, 4, 1, 1);
        mainPanel.addTitledPanel("direction", Messages2.getCommonString("direction"), 0, 1, 1, 1);
        mainPanel.addTitledPanel("grid", Messages2.getCommonString("gridlines"), 0, 2, 1, 1);
        mainPanel.addTitledPanel("format", Messages2.getCommonString("formatting"), 0, 3, 1, 1);

        // text
        fontChooser = new FontChooser();
        fontChooser.setWidth(240);
        textColorPicker = new ColorPicker();
        backgroundColorPicker = new ColorPicker();
        alternateRowsBox = new LCCheckBox(Messages2.getCommonString("alte"));
        // Registering this dialog lets toggling alternate rows enable or disable the step spinner
        // and both second background pickers.
        alternateRowsBox.addChangeListener(this);
        // Starts at 1 with range 1 to 5 in steps of 1; show replaces the value with
        // properties.alternateStep.
        alternateStepSpinner = new LCSpinner(new SpinnerNumberModel(1, 1, 5, 1));

        // selection
        selectionColorPicker = new ColorPicker();

        // data cell
        dataCellColorPicker = new ColorPicker();
        dataCellColorPicker2 = new ColorPicker();

        // strip cell
        stripCellColorPicker = new ColorPicker();
        stripCellColorPicker2 = new ColorPicker();
        indicatorColorPicker = new ColorPicker();

        // message
        messageFontChooser = new FontChooser();
        messageColorPicker = new ColorPicker();
        messageErrorColorPicker = new ColorPicker();

        // direction
        changeHighlightBox = new LCComboBox(new Object[]{noneOption, allCellsOption, symbolOption, lastOption, changeOption});
        lastHighlightBox = new LCComboBox(new Object[]{noneOption, allCellsOption, symbolOption, lastOption, changeOption});
        // Only this combo needs a listener, because updateEnabledState reads lastHighlightBox and
        // not changeHighlightBox to decide whether transparency is editable.
        lastHighlightBox.addItemListener(new ItemListener() {
            public final void itemStateChanged(final ItemEvent e) {
                updateEnabledState();
            }
        });

        // Holds transparency as a whole percentage from 0 to 100; show and onConfirm convert to
        // and from the stored 0 to 1 fraction.
        transparencySpinner = new LCSpinner(new SpinnerNumberModel(1, 0, 100, 1));
        zeroColorPicker = new ColorPicker();
        upColorPicker = new ColorPicker();
        downColorPicker = new ColorPicker();

        // grid
        horizontalGridBox = new LCCheckBox(Messages2.getCommonString("shg"));
        // Both grid boxes report here so the grid color picker stays enabled only while at least
        // one kind of grid line is shown.
        horizontalGridBox.addChangeListener(this);
        verticalGridBox = new LCCheckBox(Messages2.getCommonString("svg"));
        verticalGridBox.addChangeListener(this);
        gridColorPicker = new ColorPicker();

        // format
        fitToWidthBox = new LCCheckBox(Messages2.getString("comp.stripcalc.fittow"));
        stripNumberBox = new LCCheckBox(Messages2.getString("comp.stripcalc.stripnumber"));
        drawUnusedBox = new LCCheckBox(Messages2.getString("comp.stripcalc.drawunused"));
        drawIndicatorBox = new LCCheckBox(Messages2.getString("comp.stripcalc.drawind"));

        final LCLabel textFontLabel = new LCLabel(Messages2.getCommonString("font").concat(":"));
        final LCLabel textColorLabel = new LCLabel(Messages2.getCommonString("textcolor").concat(":"));
        final LCLabel textBackgroundLabel = new LCLabel(Messages2.getCommonString("background").concat(":"));
        final LCLabel dataCellText1Label = new LCLabel(Messages2.getCommonString("background").concat(" #1:"));
        final LCLabel stripCellText1Label = new LCLabel(Messages2.getCommonString("background").concat(" #1:"));
        final LCLabel indicatorColorLabel = new LCLabel(Messages2.getString("comp.stripcalc.indicator"));

        final LCLabel messageFontLabel = new LCLabel(Messages2.getCommonString("font").concat(":"));
        final LCLabel messageColorLabel = new LCLabel(Messages2.getCommonString("textcolor").concat(":"));

        final LCLabel highlightColorLabel = new LCLabel(Messages2.getCommonString("color").concat(":"));
        final LCLabel highlightFlashLabel = new LCLabel(Messages2.getCommonString("flash").concat(":"));
        final LCLabel highlightZeroLabel = new LCLabel(Messages2.getCommonString("zero").concat(":"));
        final LCLabel highlightUpLabel = new LCLabel(Messages2.getCommonString("up").concat(":"));
        final LCLabel highlightDownLabel = new LCLabel(Messages2.getCommonString("down").concat(":"));

        // Labels created inline in the rows below, such as the second background and message error
        // labels, are left out of both alignment groups.
        alignLabels(new LCLabel[]{textFontLabel, textColorLabel, textBackgroundLabel, dataCellText1Label, stripCellText1Label, indicatorColorLabel, messageFontLabel, messageColorLabel});
        alignLabels(new LCLabel[]{highlightColorLabel, highlightFlashLabel, highlightZeroLabel, highlightUpLabel, highlightDownLabel});

        // text
        mainPanel.addComponentRowAligned("text", new Component[]{textFontLabel, fontChooser}, 0, 0, 2, 1, 0);
        mainPanel.addComponentRowAligned("text", new Component[]{textColorLabel, textColorPicker}, 0, 1, 1, 1, 0);
        mainPanel.addComponentRowAligned("text", new Component[]{new LCLabel(Messages2.getCommonString("background").concat(":")), backgroundColorPicker}, 1, 1, 1, 1, 2);
        mainPanel.addComponentRowAligned("text", new Component[]{alternateRowsBox, alternateStepSpinner, new LCLabel(" " + Messages2.getString("common.rowslwr"))}, 0, 2, 2, 1, 0);

        // selection
        mainPanel.addComponentRowAligned("selection", new Component[]{textBackgroundLabel, selectionColorPicker}, 0, 0, 1, 1, 0);

        // data cell
        mainPanel.addComponentRowAligned("datacell", new Component[]{dataCellText1Label, dataCellColorPicker}, 0, 0, 1, 1, 0);
        mainPanel.addComponentRowAligned("datacell", new Component[]{new LCLabel(Messages2.getCommonString("background").concat(" #2:")), dataCellColorPicker2}, 1, 0, 1, 1, 2);

        // strip cell
        mainPanel.addComponentRowAligned("stripcell", new Component[]{stripCellText1Label, stripCellColorPicker}, 0, 0, 1, 1, 0);
        mainPanel.addComponentRowAligned("stripcell", new Component[]{new LCLabel(Messages2.getCommonString("background").concat(" #2:")), stripCellColorPicker2}, 1, 0, 1, 1, 2);
        mainPanel.addComponentRowAligned("stripcell", new Component[]{indicatorColorLabel, indicatorColorPicker}, 0, 1, 2, 1, 0);

        // message
        mainPanel.addComponentRowAligned("message", new Component[]{messageFontLabel, messageFontChooser}, 0, 0, 2, 1, 0);
        mainPanel.addComponentRowAligned("message", new Component[]{messageColorLabel, messageColorPicker}, 0, 1, 1, 1, 0);
        mainPanel.addComponentRowAligned("message", new Component[]{new LCLabel(Messages2.getString("comp.stripcalc.msgerr").concat(":")), messageErrorColorPicker}, 1, 1, 1, 1, 2);

        // direction
        mainPanel.addLabelRow("direction", new Component[]{highlightColorLabel, changeHighlightBox, new LCLabel(" " + Messages2.getString("comp.quotegrid.bonc"))}, 0, 0, 1, 1, true);
        // The transparency spinner shares the flash row, next to the combo whose selection enables
        // it.
        mainPanel.addLabelRow("direction", new Component[]{highlightFlashLabel, lastHighlightBox, new LCLabel(" " + Messages2.getString("comp.quotegrid.bolc") + ", " + Messages2.getString("common.transparency").concat(":")), transparencySpinner}, 0, 1, 1, 1, true);
        mainPanel.addLabelRow("direction", new Component[]{highlightZeroLabel, zeroColorPicker}, 0, 2, 1, 1, true);
        mainPanel.addLabelRow("direction", new Component[]{highlightUpLabel, upColorPicker}, 0, 3, 1, 1, true);
        mainPanel.addLabelRow("direction", new Component[]{highlightDownLabel, downColorPicker}, 0, 4, 1, 1, true);

        // grid
        mainPanel.addComponentRowAligned("grid", new Component[]{horizontalGridBox}, 0, 0, 1, 1, 0);
        mainPanel.addComponentRowAligned("grid", new Component[]{verticalGridBox}, 0, 1, 1, 1, 0);
        mainPanel.addComponentRowAligned("grid", new Component[]{new LCLabel(Messages2.getCommonString("gridcol").concat(":")), gridColorPicker}, 0, 2, 1, 1, 0);

        // format
        mainPanel.addComponentRowAligned("format", new Component[]{fitToWidthBox}, 0, 0, 1, 1, 0);
        mainPanel.addComponentRowAligned("format", new Component[]{stripNumberBox}, 0, 1, 1, 1, 0);
        mainPanel.addComponentRowAligned("format", new Component[]{drawUnusedBox}, 0, 2, 1, 1, 0);
        mainPanel.addComponentRowAligned("format", new Component[]{drawIndicatorBox}, 0, 3, 1, 1, 0);

        // Closing without confirming leaves properties untouched, since in this dialog only
        // onConfirm assigns to its fields.
        final JPanel buttonsPanel = new LCPanel(new FlowLayout(FlowLayout.CENTER, 3, 4));
        buttonsPanel.add(createOkButton());
        buttonsPanel.add(createCancelButton());

        final Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());
        contentPane.add(mainPanel, BorderLayout.CENTER);
        contentPane.add(buttonsPanel, BorderLayout.SOUTH);

        // Sizing happens once here; each show reuses this layout.
        pack();
    }

    /**
     * Copies every property into its widget, then refreshes enablement, positions the dialog
     * relative to parent through GuiUtil and makes it visible.
     */
    public final void show(final Component parent) {
        fontChooser.setFontValue(properties.font);
        textColorPicker.setColor(properties.textColor);
        backgroundColorPicker.setColor(properties.backgroundColor);

        alternateRowsBox.setSelected(properties.alternateRows);
        alternateStepSpinner.setValue(properties.alternateStep);

        selectionColorPicker.setColor(properties.selectionColor);
        dataCellColorPicker.setColor(properties.dataCellBackground);
        dataCellColorPicker2.setColor(properties.dataCellBackground2);

        stripCellColorPicker.setColor(properties.stripCellBackground);
        stripCellColorPicker2.setColor(properties.stripCellBackground2);
        indicatorColorPicker.setColor(properties.indicatorColor);

        messageFontChooser.setFontValue(properties.messageFont);
        messageColorPicker.setColor(properties.messageTextColor);
        messageErrorColorPicker.setColor(properties.messageErrorColor);

        selectHighlightOption(changeHighlightBox, properties.changeHighlight);
        // lastHighlight is null by default in StripCalculatorProperties, so selectHighlightOption
        // can receive null here.
        selectHighlightOption(lastHighlightBox, properties.lastHighlight);
        // Converts the fraction to a whole percent by truncation: 0.5 gives 50, and 0.257 gives
        // about 25.7, cut to 25.
        transparencySpinner.setValue((int) (properties.transparency * 100));
        zeroColorPicker.setColor(properties.zeroColor);
        upColorPicker.setColor(properties.upColor);
        downColorPicker.setColor(properties.downColor);

        horizontalGridBox.setSelected(properties.showHorizontalGrid);
        verticalGridBox.setSelected(properties.showVerticalGrid);
        gridColorPicker.setColor(properties.gridColor);

        fitToWidthBox.setSelected(properties.fitToWidth);
        drawIndicatorBox.setSelected(properties.drawIndicator);
        stripNumberBox.setSelected(properties.stripNumber);
        drawUnusedBox.setSelected(properties.drawUnused);

        // Runs after every value is set, so the step spinner, second backgrounds, transparency and
        // grid color reflect the loaded state whether or not the setters above fired listeners.
        updateEnabledState();

        GuiUtil.centerComponentOn(this, GuiUtil.getVisibleAncestorWindow(parent));
        setVisible(true);
    }

    @Override
    protected final void onConfirm() {
        // Writes each widget's value into the shared properties object before hiding the dialog
        // and calling pad.applyProperties, so the pad is told only after every field, including
        // both highlight policies and transparency, has been updated.
        properties.font = fontChooser.getFontValue();
        properties.textColor = textColorPicker.getColor();
        properties.backgroundColor = backgroundColorPicker.getColor();
        properties.selectionColor = selectionColorPicker.getColor();
        properties.alternateRows = alternateRowsBox.isSelected();
        // Read through Number, so whatever numeric type the spinner value holds is accepted.
        properties.alternateStep = ((Number) alternateStepSpinner.getValue()).intValue();

        properties.dataCellBackground = dataCellColorPicker.getColor();
        properties.dataCellBackground2 = dataCellColorPicker2.getColor();

        properties.stripCellBackground = stripCellColorPicker.getColor();
        properties.stripCellBackground2 = stripCellColorPicker2.getColor();
        properties.indicatorColor = indicatorColorPicker.getColor();

        properties.messageFont = messageFontChooser.getFontValue();
        properties.messageTextColor = messageColorPicker.getColor();
        properties.messageErrorColor = messageErrorColorPicker.getColor();

        properties.changeHighlight = buildHighlightPolicy(changeHighlightBox, "CHANGE");
        properties.lastHighlight = buildHighlightPolicy(lastHighlightBox, "LAST");
        // Turns the whole percent back into a fraction by dividing by 100f: 50 becomes 0.5 and 33
        // becomes 0.33, so a value shown earlier as 33 from 0.333 comes back as 0.33.
        properties.transparency = ((Integer) transparencySpinner.getValue()).intValue() / 100f;
        properties.zeroColor = zeroColorPicker.getColor();
        properties.upColor = upColorPicker.getColor();
        properties.downColor = downColorPicker.getColor();

        properties.showHorizontalGrid = horizontalGridBox.isSelected();
        properties.showVerticalGrid = verticalGridBox.isSelected();
        properties.gridColor = gridColorPicker.getColor();

        properties.fitToWidth = fitToWidthBox.isSelected();
        properties.stripNumber = stripNumberBox.isSelected();
        properties.drawUnused = drawUnusedBox.isSelected();
        properties.drawIndicator = drawIndicatorBox.isSelected();

        // Hidden before applyProperties runs, so the pad's update happens with the dialog already
        // off screen.
        setVisible(false);
        pad.applyProperties();
    }

    /**
     * Called for every change of the registered check boxes' button model, which in Swing includes
     * rollover and press as well as selection; updateEnabledState only sets enabled flags from
     * current selections, so repeated calls change nothing extra.
     */
    public final void stateChanged(final ChangeEvent e) {
        updateEnabledState();
    }

    /**
     * Recomputes three dependencies from current widget state: alternate rows enables the step
     * spinner and both second background pickers, a flash option with a non-null value enables
     * transparency, and either grid box enables the grid color.
     */
    void updateEnabledState() {
        final boolean alternateEnabled = alternateRowsBox.isSelected();
        alternateStepSpinner.setEnabled(alternateEnabled);
        dataCellColorPicker2.setEnabled(alternateEnabled);
        stripCellColorPicker2.setEnabled(alternateEnabled);

        // Casts the selected item to StringNameValuePair, so every option in lastHighlightBox must
        // be one; an option whose value is null disables the transparency spinner.
        final StringNameValuePair lastHighlightOption = (StringNameValuePair) lastHighlightBox.getSelectedItem();
        transparencySpinner.setEnabled(lastHighlightOption.getValue() != null);

        // For example, horizontal off and vertical on still enables the picker; only both off
        // disables it.
        gridColorPicker.setEnabled(horizontalGridBox.isSelected() || verticalGridBox.isSelected());
    }
}
