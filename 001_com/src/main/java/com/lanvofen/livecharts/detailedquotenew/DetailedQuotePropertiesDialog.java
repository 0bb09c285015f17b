/*
 * Builds and runs a Swing dialog that edits a detailed quote panel's DetailedQuoteProperties, plus
 * its header chart, status flags, Black Scholes and external data settings where enabled. The
 * constructor seeds every control from the current properties, lays the controls out in a
 * GridPanel and registers each one under a string key. showRelativeTo selects the combo values
 * that need lookups, sets enabled states and shows the dialog. onConfirm reads the controls back
 * by the same keys, writes them into the properties and refreshes the panel. Check box and header
 * combo events all go to updateEnabledStates, which keeps dependent controls enabled only while
 * their controlling option allows them.
 */
package com.lanvofen.livecharts.detailedquotenew;

import com.lanvofen.jmaf.blackscholes.BlackScholesEditPanel;
import com.lanvofen.jmaf.genericchart.ChartProperties;
import com.lanvofen.livecharts.common.ColorPicker;
import com.lanvofen.livecharts.common.FontChooser;
import com.lanvofen.livecharts.common.LCCheckBox;
import com.lanvofen.livecharts.common.LCComboBox;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.common.LCSpinner;
import com.lanvofen.livecharts.dialogs.CommonDialog;
import com.lanvofen.livecharts.dialogs.GridPanel;
import com.lanvofen.livecharts.newquotes.ChooseStatusFlagsGrid;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.common.NameValuePair;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Properties dialog for the detailed quote.
 */
public final class DetailedQuotePropertiesDialog extends CommonDialog implements ActionListener, ChangeListener {

    // Options for the header
    private final NameValuePair[] headerOptions = new NameValuePair[] {
            new NameValuePair("(" + languageManager.getCommonString("none") + ")", 0),
            new NameValuePair(languageManager.getString("comp.detquote.headersimple"), 1),
            new NameValuePair(languageManager.getString("comp.detquote.headerdetail"), 2),
            new NameValuePair(languageManager.getString("comp.detquote.headerver"), 4),
            new NameValuePair(languageManager.getString("comp.detquote.headerhor"), 3)
    };

    /**
     * Panel whose properties are read when the dialog is built and shown, and written on confirm.
     * The header chart flag is read from it in the constructor, showRelativeTo,
     * updateEnabledStates and onConfirm, so it must not change while the dialog exists.
     */
    private DetailedQuotePanel quotePanel;
    /**
     * Created only when PERMISSION_ALLOW_FLAGS is held, so it stays null otherwise. onConfirm
     * reads it only under the same permission check.
     */
    private ChooseStatusFlagsGrid statusFlagsGrid;
    /**
     * Created only when PERMISSION_ALLOW_BLACK_SCHOLES is held, otherwise null. onConfirm uses it
     * only under that same check.
     */
    private BlackScholesEditPanel blackScholesPanel;

    /**
     * Construct the detailed quote properties.
     * @param quotePanel the detailed quote panel to access
     */
    public DetailedQuotePropertiesDialog(DetailedQuotePanel quotePanel) {

        // Title is set before any layout work, so pack() at the end sizes the dialog with the
        // title already in place.
        setTitle(languageManager.getString("comp.detquote.propsdtitle"));
        this.quotePanel = quotePanel;
        // Current properties, used only to seed the initial control values. Nothing is written
        // back until onConfirm.
        DetailedQuoteProperties props = quotePanel.getDetailedQuoteProperties();

        // Next free grid row for top-level sections. Each section added takes row++, so optional
        // sections shift the ones after them. With the header chart, flags and Black Scholes all
        // enabled, the rows are textandcolors 0, direction 1, header 2, grid 3, formatting 4,
        // flags 5, blackscholes 6, and external data gets 7. With none of them, grid is 2,
        // formatting 3, and external data gets 4.
        int row = 0;

        // Build the settings grid
        GridPanel gridPanel = new GridPanel(1);
        // Two-pixel empty margin around the whole settings grid.
        gridPanel.setBorder(new EmptyBorder(2, 2, 2, 2));

        // text and colors
        gridPanel.addGroup("textandcolors", languageManager.getCommonString("txtandcolors"), 0, row++, 1, 1);
        // The first subsection is given a null title, so the font and base colors sit under the
        // group heading alone. Its key "text" is what the addComponents calls below refer to.
        gridPanel.addSubSection("textandcolors", "text", null, 0, 0, 1, 1);
        // Subsections are placed by their own x/y inside the group (0,0 then 0,1 then 0,2). This
        // is independent of the outer row counter.
        gridPanel.addSubSection("textandcolors", "symbol", languageManager.getCommonString("sym"), 0, 1, 1, 1);
        // Holds the background and text color pickers used for the selected item.
        gridPanel.addSubSection("textandcolors", "selection", languageManager.getCommonString("selection"), 0, 2, 1, 1);

        // Direction
        gridPanel.addSection("direction", languageManager.getCommonString("direction"), 0, row++, 1, 1);
        
        // header
        if (quotePanel.isHeaderChartEnabled()) {
            // Added only when the header chart is enabled. The header controls are built and added
            // under the same condition further down.
            gridPanel.addSection("header", languageManager.getString("comp.detquote.header"), 0, row++, 1, 1);
        }

        // grid
        gridPanel.addSection("grid", languageManager.getCommonString("gridlines"), 0, row++, 1, 1);
        
        // formatting
        gridPanel.addGroup("formatting", languageManager.getCommonString("formatting"), 0, row++, 1, 1);
        // "format" holds the display check boxes in a two-column grid. "other" holds the cell
        // padding spinner.
        gridPanel.addSubSection("formatting", "format", null, 0, 0, 1, 1);
        // Second subsection of the formatting group, placed on the next y row.
        gridPanel.addSubSection("formatting", "other", languageManager.getCommonString("other"), 0, 1, 1, 1);

        // status flags
        boolean hasFlags = LiveChartState.getInstance().hasPermission("PERMISSION_ALLOW_FLAGS");
        // The flags section is added only with the flags permission. The grid component for it is
        // created and added under the same hasFlags value.
        if (hasFlags) {
            gridPanel.addSection("flags", languageManager.getCommonString("flags"), 0, row++, 1, 1);
        }

        // Font picker seeded with the panel's current font. onConfirm compares the new value
        // against the old one to decide whether the header font needs updating.
        FontChooser fontChooser = new FontChooser();
        // Initial font comes straight from the current properties.
        fontChooser.setFontValue(props.font);

        // Coloring options
        ColorPicker bgPicker = new ColorPicker(props.background);
        // Each picker starts at its current color and is later read back by its registered key.
        ColorPicker fgPicker = new ColorPicker(props.foreground);
        // Color for the field labels.
        ColorPicker labelColorPicker = new ColorPicker(props.labelColor);
        // Color for the symbol text.
        ColorPicker symbolColorPicker = new ColorPicker(props.symbolColor);
        // Color picker paired with the "comp.detquote.aicol" label.
        ColorPicker aiColorPicker = new ColorPicker(props.aiColor);
        // Background for selected items.
        ColorPicker selectBgPicker = new ColorPicker(props.selectBg);
        // Text color for selected items.
        ColorPicker selectFgPicker = new ColorPicker(props.selectFg);

        // Highlighting options
        LCComboBox coloringCombo = new LCComboBox(new Object[] {
                noneOption,
                allCellsOption,
                symbolOption,
                lastOption,
                changeOption,
                lastWithChangeOption,
                lastOrSettleOption
        });
        // These three pickers supply the colors for zero, up and down change. Each is read back by
        // the keys "zero", "up" and "down".
        ColorPicker noChangePicker = new ColorPicker(props.zeroChangeColor);
        // Color used for positive change.
        ColorPicker posChangePicker = new ColorPicker(props.posChangeColor);
        // Color used for negative change.
        ColorPicker negChangePicker = new ColorPicker(props.negChangeColor);

        // Grid options
        LCCheckBox gridVisibleCheckBox = new LCCheckBox(languageManager.getString("comp.detquote.sglines"),
                props.showGrid);
        // Grid line color. It is stored even when the grid lines are switched off.
        ColorPicker gridColorPicker = new ColorPicker(props.gridColor);

        // Format options
        LCCheckBox labelsCheckBox = new LCCheckBox(languageManager.getString("comp.detquote.showl"),
                props.showLabels);
        // Toggling labels re-runs updateEnabledStates, which enables the short field name option
        // only while labels are shown.
        labelsCheckBox.addChangeListener(this);
        // Always registered and written back in onConfirm. When enableShowMonth is false it is
        // never placed in the grid, so its value stays as loaded.
        LCCheckBox monthCheckBox = new LCCheckBox(languageManager.getString("common.showmonthname"),
                props.showMonthName);
        // Full precision option.
        LCCheckBox fullPrecCheckBox = new LCCheckBox(languageManager.getString("common.showfullprec"),
                props.showFullPrec);
        // Full price precision option.
        LCCheckBox fullPricePrecCheckBox = new LCCheckBox(languageManager.getString("common.showfullpriceprec"),
                props.showFullPricePrec);
        // Short field name option. Its enabled state follows the labels check box.
        LCCheckBox shortFieldCheckBox = new LCCheckBox(languageManager.getString("comp.detquote.ssfn"),
                props.showShortField);
        // Instrument fields option.
        LCCheckBox showInstrumentFieldsCheckBox = new LCCheckBox(languageManager.getString("comp.detquote.itsf"),
                props.showInstrumentFields);
        // Keep field positions option.
        LCCheckBox keepPositionsCheckBox = new LCCheckBox(languageManager.getString("comp.detquote.kfp"),
                props.keepFieldPos);
        // Right-align values option. It is disabled while the table look option is on.
        LCCheckBox rightAlignCheckBox = new LCCheckBox(languageManager.getString("comp.detquote.rav"),
                props.rightAlignVal);
        LCCheckBox tableLookCheckBox = new LCCheckBox(languageManager.getString("comp.detquote.tablelook"),
                props.tableLook);
        // Toggling table look re-runs updateEnabledStates, which disables the right-align option
        // while table look is on.
        tableLookCheckBox.addChangeListener(this);
        // Padding is limited to 0..10 in steps of 1. SpinnerNumberModel throws
        // IllegalArgumentException if the stored cellPadding is outside that range, so a saved
        // value above 10 would fail here.
        LCSpinner cellPaddingSpinner = new LCSpinner(new SpinnerNumberModel(props.cellPadding, 0, 10, 1));

        // Status Flags
        if (hasFlags) {
            // The grid is seeded with the current flag field indexes and their indicator colors,
            // and these are read back as a pair in onConfirm.
            statusFlagsGrid = new ChooseStatusFlagsGrid(props.fieldIndexes, props.indicatorColors);
        }

        // Add the text/coloring panel
        gridPanel.addComponents("text", new Component[] {
                new LCLabel(languageManager.getCommonString("font") + ":"),
                fontChooser,
        }, 0, 0, 1, 1, true);
        // Label and picker pairs go down the "text" subsection at y = 0..3: font, background,
        // value color, label color.
        gridPanel.addComponents("text", new Component[] {
                new LCLabel(languageManager.getCommonString("background") + ":"),
                bgPicker,
        }, 0, 1, 1, 1, true);
        // Value color row.
        gridPanel.addComponents("text", new Component[] {
                new LCLabel(languageManager.getString("comp.detquote.vcolor") + ":"),
                fgPicker,
        }, 0, 2, 1, 1, true);
        // Label color row.
        gridPanel.addComponents("text", new Component[] {
                new LCLabel(languageManager.getString("comp.detquote.lcolor") + ":"),
                labelColorPicker,
        }, 0, 3, 1, 1, true);

        // Add the symbol panel
        gridPanel.addComponents("symbol", new Component[] {
                new LCLabel(languageManager.getString("comp.detquote.scolor") + ":"),
                symbolColorPicker,
        }, 0, 0, 1, 1, true);
        // Second row of the symbol subsection.
        gridPanel.addComponents("symbol", new Component[] {
                new LCLabel(languageManager.getString("comp.detquote.aicol") + ":"),
                aiColorPicker,
        }, 0, 1, 1, 1, true);

        // Add the selection panel
        gridPanel.addComponents("selection", new Component[] {
                new LCLabel(languageManager.getCommonString("background") + ":"),
                selectBgPicker,
        }, 0, 0, 1, 1, true);

        // Selected-item text color. It reuses the label color string as its caption.
        gridPanel.addComponents("selection", new Component[] {
                new LCLabel(languageManager.getString("comp.detquote.lcolor") + ":"),
                selectFgPicker,
        }, 0, 1, 1, 1, true);

        // Add the coloring panel
        gridPanel.addComponents("direction", new Component[] {
                new LCLabel(languageManager.getCommonString("color") + ":"),
                coloringCombo,
                new LCLabel(" " + languageManager.getString("comp.detquote.bonch"))
        }, 0, 0, 1, 1, true);
        // Rows 1..3 of the direction section hold the zero, up and down change colors under the
        // coloring mode combo.
        gridPanel.addComponents("direction", new Component[] {
                new LCLabel(languageManager.getCommonString("zero") + ":"),
                noChangePicker,
        }, 0, 1, 1, 1, true);
        // Up color row.
        gridPanel.addComponents("direction", new Component[] {
                new LCLabel(languageManager.getCommonString("up") + ":"),
                posChangePicker,
        }, 0, 2, 1, 1, true);
        // Down color row.
        gridPanel.addComponents("direction", new Component[] {
                new LCLabel(languageManager.getCommonString("down") + ":"),
                negChangePicker,
        }, 0, 3, 1, 1, true);

        // Grid visibility on row 0, grid color on row 1.
        gridPanel.addComponents("grid", new Component[] {
                gridVisibleCheckBox
        }, 0, 0, 1, 1, 0);
        // Grid color row.
        gridPanel.addComponents("grid", new Component[] {
                new LCLabel(languageManager.getCommonString("gridcol") + ":"),
                gridColorPicker,
        }, 0, 1, 1, 1, 0);

        // Add the format panel
        if (props.enableShowMonth) {
            // With the month option, eight check boxes fill two columns over rows 0..3 and table
            // look spans both columns on row 4.
            gridPanel.addComponents("format", new Component[] { labelsCheckBox }, 0, 0, 1, 1, 0);
            // Right column of row 0.
            gridPanel.addComponents("format", new Component[] { shortFieldCheckBox }, 1, 0, 1, 1, 0);
            // Month name check box, placed only in this branch.
            gridPanel.addComponents("format", new Component[] { monthCheckBox }, 0, 1, 1, 1, 0);
            // Right column of row 1.
            gridPanel.addComponents("format", new Component[] { fullPrecCheckBox }, 1, 1, 1, 1, 0);
            // Instrument fields move to row 2 in this branch.
            gridPanel.addComponents("format", new Component[] { showInstrumentFieldsCheckBox }, 0, 2, 1, 1, 0);
            // Right column of row 2.
            gridPanel.addComponents("format", new Component[] { fullPricePrecCheckBox }, 1, 2, 1, 1, 0);
            // Left column of row 3.
            gridPanel.addComponents("format", new Component[] { rightAlignCheckBox }, 0, 3, 1, 1, 0);
            // Right column of row 3.
            gridPanel.addComponents("format", new Component[] { keepPositionsCheckBox }, 1, 3, 1, 1, 0);
            // Width 2 makes table look span both columns.
            gridPanel.addComponents("format", new Component[]{tableLookCheckBox}, 0, 4, 2, 1, 0);
        } else {
            // Without the month option only seven check boxes are placed. Keep field positions
            // spans both columns on row 3, so the two-column grid has no gap.
            gridPanel.addComponents("format", new Component[] { labelsCheckBox }, 0, 0, 1, 1, 0);
            // Right column of row 0.
            gridPanel.addComponents("format", new Component[] { shortFieldCheckBox }, 1, 0, 1, 1, 0);
            // Instrument fields take row 1 here, since there is no month row.
            gridPanel.addComponents("format", new Component[] { showInstrumentFieldsCheckBox }, 0, 1, 1, 1, 0);
            // Right column of row 1.
            gridPanel.addComponents("format", new Component[] { fullPrecCheckBox }, 1, 1, 1, 1, 0);
            // Left column of row 2.
            gridPanel.addComponents("format", new Component[] { rightAlignCheckBox }, 0, 2, 1, 1, 0);
            // Right column of row 2.
            gridPanel.addComponents("format", new Component[] { fullPricePrecCheckBox }, 1, 2, 1, 1, 0);
            // Width 2 fills row 3 alone.
            gridPanel.addComponents("format", new Component[] { keepPositionsCheckBox }, 0, 3, 2, 1, 0);
            // Table look again spans row 4.
            gridPanel.addComponents("format", new Component[]{tableLookCheckBox}, 0, 4, 2, 1, 0);
        }

        // Add the other panel
        gridPanel.addComponents("other", new Component[] { 
            new LCLabel(languageManager.getString("comp.detquote.cellpadding") + ":"),
            cellPaddingSpinner,
        }, 0, 0, 1, 1, 0);

        // Add status flags
        if (hasFlags) {
            // The status flags grid fills the flags section as one row.
            gridPanel.addRow("flags", new Component[]{statusFlagsGrid}, 0, 0, 1, 1);
        }
        
        // Black Scholes
        if (LiveChartState.getInstance().hasPermission("PERMISSION_ALLOW_BLACK_SCHOLES")) {
            // Takes the next free row after any flags section, so the external data options passed
            // row afterwards start below it.
            gridPanel.addSection("blackscholes", languageManager.getString("comp.prefs.bsch"), 0, row++, 1, 1);
            // The editor is seeded with the panel's Black Scholes settings, and onConfirm hands
            // control to it through onAction.
            blackScholesPanel = new BlackScholesEditPanel(quotePanel.getBlackScholesSettings());
            // Edit panel fills the section row.
            gridPanel.addRow("blackscholes", new Component[]{blackScholesPanel}, 0, 0, 1, 1);
        }

        // add the provision for external data panels
        LiveChartState.getInstance().getLcPadContainer().getMonsoonFactory().getExternalDataPanelFactory()
                .addGridOptions(this, gridPanel, row, props.externalDataProperties);

        // register the components
        addComponent("font", fontChooser);
        // Keys registered here are the only link between the controls and onConfirm and
        // updateEnabledStates, which look them up by string. Renaming a key means changing every
        // lookup of it.
        addComponent("bg", bgPicker);
        // Value color key.
        addComponent("fg", fgPicker);
        // Label color key.
        addComponent("labelcol", labelColorPicker);
        // Symbol color key.
        addComponent("symbolcol", symbolColorPicker);
        // Key for the aiColor picker.
        addComponent("aicolor", aiColorPicker);
        // Selection background key.
        addComponent("selbg", selectBgPicker);
        // Selection text color key.
        addComponent("selfg", selectFgPicker);
        // Read back by buildHighlightPolicy in onConfirm and set by selectHighlightOption in
        // showRelativeTo.
        addComponent("coloring", coloringCombo);
        // Zero change color key.
        addComponent("zero", noChangePicker);
        // Up color key.
        addComponent("up", posChangePicker);
        // Down color key.
        addComponent("down", negChangePicker);
        // Grid visibility key.
        addComponent("showgrid", gridVisibleCheckBox);
        // Grid color key.
        addComponent("gridcol", gridColorPicker);
        // Also read by updateEnabledStates to enable or disable "showshortfield".
        addComponent("showlabels", labelsCheckBox);
        // Registered whether or not the month check box is shown.
        addComponent("showmonth", monthCheckBox);
        // Full precision key.
        addComponent("showfullprec", fullPrecCheckBox);
        // Full price precision key.
        addComponent("showfullpriceprec", fullPricePrecCheckBox);
        // Enabled only while "showlabels" is checked.
        addComponent("showshortfield", shortFieldCheckBox);
        // Instrument fields key.
        addComponent("showinstrumentfields", showInstrumentFieldsCheckBox);
        // Keep field positions key.
        addComponent("keepfieldpos", keepPositionsCheckBox);
        // onConfirm casts this component back to LCSpinner.
        addComponent("cellpadding", cellPaddingSpinner);
        // Disabled while "tablelook" is checked.
        addComponent("rightalignval", rightAlignCheckBox);
        // Table look key.
        addComponent("tablelook", tableLookCheckBox);

        // Header panel
        if (quotePanel.isHeaderChartEnabled()) {
            // Header options
            LCComboBox headerCombo = new LCComboBox();
            // The items are the same NameValuePair objects as in headerOptions.
            // updateEnabledStates compares the selection to them by reference.
            headerCombo.addItems(this.headerOptions);
            // Changing the header type re-runs updateEnabledStates, which enables the chart
            // options only for the last two entries of headerOptions.
            headerCombo.addActionListener(this);
            // pointLimit is limited to 10..300. A stored value outside that range makes
            // SpinnerNumberModel throw.
            LCSpinner headerPointsSpinner = new LCSpinner(
                    new SpinnerNumberModel(props.pointLimit, 10, 300, 1));

            // Chart panel
            ChartProperties cprops = props.chartProperties;
            // Chart controls are stored in ChartProperties fields of other names: gradient in
            // gridVisible, gradient colors in textColor and gridBackgroundColor, transparency in
            // gridSpacing, border in axisVisible/upColor/upLineWidth, line in
            // volumeVisible/downColor/downLineWidth, and text in
            // legendVisible/labelFont/lineColor. onConfirm writes back to exactly the same fields,
            // so the pairing must be kept on both sides.
            LCCheckBox gradientCheckBox = new LCCheckBox(languageManager.getCommonString("usegradient"), cprops.gridVisible);
            // The gradient toggle enables or disables the second color picker "cfg2".
            gradientCheckBox.addChangeListener(this);
            ColorPicker cfg1Picker = new ColorPicker(cprops.textColor);
            ColorPicker cfg2Picker = new ColorPicker(cprops.gridBackgroundColor);
            // Transparency spinner, limited to 0..100.
            LCSpinner gradTransSpinner = new LCSpinner(new SpinnerNumberModel(cprops.gridSpacing, 0, 100, 1));
            LCCheckBox borderCheckBox = new LCCheckBox(languageManager.getString("comp.detquote.chartborder"), cprops.axisVisible);
            // The border toggle enables the border color and width controls.
            borderCheckBox.addChangeListener(this);
            ColorPicker borderColorPicker = new ColorPicker(cprops.upColor);
            // Border width is limited to 1..5. A stored 0 would make the model throw.
            LCSpinner borderWidthSpinner = new LCSpinner(new SpinnerNumberModel(cprops.upLineWidth, 1, 5, 1));
            LCCheckBox lineCheckBox = new LCCheckBox(languageManager.getString("comp.detquote.chartline"), cprops.volumeVisible);
            // The line toggle enables the line color and width controls.
            lineCheckBox.addChangeListener(this);
            ColorPicker lineColorPicker = new ColorPicker(cprops.downColor);
            // Line width is limited to 1..5, like the border.
            LCSpinner lineWidthSpinner = new LCSpinner(new SpinnerNumberModel(cprops.downLineWidth, 1, 5, 1));
            LCCheckBox textCheckBox = new LCCheckBox(languageManager.getString("comp.detquote.charttext"), cprops.legendVisible);
            // The text toggle enables the text font and color controls.
            textCheckBox.addChangeListener(this);
            FontChooser textFontChooser = new FontChooser(cprops.labelFont, false, false);
            ColorPicker textColorPicker = new ColorPicker(cprops.lineColor);
            // Both captions start and end with a space so they line up once alignLabels evens
            // their sizes.
            LCLabel lbl1 = new LCLabel(" " + languageManager.getCommonString("color") + ": "),
                    lbl2 = new LCLabel(" " + languageManager.getCommonString("transparency") + ": ");
            // Gives both labels the same width, so the pickers on rows 0 and 1 of the chart
            // section start in the same column.
            alignLabels(new LCLabel[]{lbl1, lbl2});
            // Gives the three toggle check boxes the same size, so the color and width controls
            // after them line up.
            GuiUtil.alignComponents(new Component[]{borderCheckBox, lineCheckBox, textCheckBox});

            // Separate nested grid for the chart options, placed in the header section as one
            // component.
            GridPanel chartPanel = new GridPanel(2);
            // The chart section sits at 0,0 of the nested grid. The optional external data section
            // goes at 0,1 below it.
            chartPanel.addSection("chart", languageManager.getString("comp.detquote.chart"), 0, 0, 1, 1);
            // Row 0 holds the first color, then the gradient toggle and its second color.
            chartPanel.addComponents("chart", new Component[]{
                lbl1, cfg1Picker, gradientCheckBox, cfg2Picker
            }, 0, 0, 1, 1, 0);
            // Row 1 holds the transparency spinner.
            chartPanel.addComponents("chart", new Component[]{
                lbl2, gradTransSpinner
            }, 0, 1, 1, 1, 0);
            // Rows 2..4 each put a toggle before its color and size controls.
            chartPanel.addComponents("chart", new Component[]{
                borderCheckBox, borderColorPicker, borderWidthSpinner
            }, 0, 2, 1, 1, 0);
            // Line toggle row.
            chartPanel.addComponents("chart", new Component[]{
                lineCheckBox, lineColorPicker, lineWidthSpinner
            }, 0, 3, 1, 1, 0);
            // Text toggle row.
            chartPanel.addComponents("chart", new Component[]{
                textCheckBox, textColorPicker, textFontChooser
            }, 0, 4, 1, 1, 0);

            // The ExternalDataPanel ------- expand the layout panel further
            if (LiveChartState.getInstance().getLcPadContainer().getMonsoonFactory().getExternalDataPanelFactory()
                    .isExternalDataPanelAvailable()) {
                // Registered only here, so "extdatavisible" exists only when the header chart is
                // enabled and an external data panel is available. Later lookups check for null
                // for that reason.
                LCCheckBox extDataPanelVisible =
                        new LCCheckBox(languageManager.getString("comp.detquote.extdatavisible"), props.extDataPanel);
                // Placed under the chart section in the nested grid.
                chartPanel.addSection("extdata", languageManager.getString("comp.detquote.extdata"), 0, 1, 1, 1);
                // Single check box row.
                chartPanel.addComponents("extdata", new Component[]{extDataPanelVisible}, 0, 0, 1, 1, 0);
                // Registered only in this branch.
                addComponent("extdatavisible", extDataPanelVisible);
            }

            // Build the main panel
            gridPanel.addComponents("header", new Component[] {
                new LCLabel(languageManager.getString("comp.detquote.headersym") + ":"),
                headerCombo
            }, 0, 0, 1, 1, 0);
            // Header bars spinner on row 1.
            gridPanel.addComponents("header", new Component[] {
                new LCLabel(languageManager.getString("comp.detquote.headerbars") + ":"),
                headerPointsSpinner
            }, 0, 1, 1, 1, 0);
            // The nested chart grid sits on row 2 of the header section.
            gridPanel.addComponents("header", new Component[] {
                chartPanel
            }, 0, 2, 1, 1, 0);

            // register the header components
            addComponent("header", headerCombo);
            // Read back as pointLimit.
            addComponent("bars", headerPointsSpinner);
            // Read by updateEnabledStates to gate "cfg2".
            addComponent("cgradient", gradientCheckBox);
            // First chart color key.
            addComponent("cfg1", cfg1Picker);
            // Second chart color key.
            addComponent("cfg2", cfg2Picker);
            // Transparency key.
            addComponent("ctransparency", gradTransSpinner);
            // Gates the border color and width.
            addComponent("cbordervisible", borderCheckBox);
            // Border color key.
            addComponent("cbordercolor", borderColorPicker);
            // Border width key.
            addComponent("cborderthick", borderWidthSpinner);
            // Gates the line color and width.
            addComponent("clinevisible", lineCheckBox);
            // Line color key.
            addComponent("clinecolor", lineColorPicker);
            // Line width key.
            addComponent("clinethick", lineWidthSpinner);
            // Gates the text font and color.
            addComponent("ctitlevisible", textCheckBox);
            // Text font key.
            addComponent("ctitlefont", textFontChooser);
            // Text color key.
            addComponent("ctitlecolor", textColorPicker);
        }

        // Ok and cancel buttons
        JPanel buttonPanel = new LCPanel(new FlowLayout(FlowLayout.CENTER, 3, 4));
        // OK and Cancel are centered with gaps of 3 pixels horizontally and 4 vertically.
        buttonPanel.add(createOkButton());
        // Cancel button.
        buttonPanel.add(createCancelButton());

        // Build the dialog
        Container container = getContentPane();
        // BorderLayout puts the settings grid in the center and the buttons along the bottom.
        container.setLayout(new BorderLayout());
        // Settings grid takes the center.
        container.add(gridPanel, BorderLayout.CENTER);
        // Buttons along the bottom.
        container.add(buttonPanel, BorderLayout.SOUTH);
        // Sizes the dialog to the finished layout. It must run after all components are added.
        pack();

    }

    /**
     * Do things when the ok button is clicked.
     */
    @Override
    protected final void onConfirm() {
        // Writes go into the object returned by getDetailedQuoteProperties. The refresh calls at
        // the end make the panel pick them up.
        DetailedQuoteProperties props = quotePanel.getDetailedQuoteProperties();
        // Captured before props.font is overwritten, so the header font is updated only when the
        // font really changed.
        Font oldFont = props.font;
        // Font from the chooser.
        props.font = getFontChooser("font").getFontValue();
        // Each color is read from the picker registered under its key.
        props.background = getColorPicker("bg").getColor();
        // Value color.
        props.foreground = getColorPicker("fg").getColor();
        // Label color.
        props.labelColor = getColorPicker("labelcol").getColor();
        // Symbol color.
        props.symbolColor = getColorPicker("symbolcol").getColor();
        // aiColor.
        props.aiColor = getColorPicker("aicolor").getColor();
        // Right-align flag.
        props.rightAlignVal = getBooleanValue("rightalignval");
        // Selection background.
        props.selectBg = getColorPicker("selbg").getColor();
        // Selection text color.
        props.selectFg = getColorPicker("selfg").getColor();
        // Zero change color.
        props.zeroChangeColor = getColorPicker("zero").getColor();
        // Up color.
        props.posChangeColor = getColorPicker("up").getColor();
        // Down color.
        props.negChangeColor = getColorPicker("down").getColor();
        // Grid visibility.
        props.showGrid = getBooleanValue("showgrid");
        // Grid color.
        props.gridColor = getColorPicker("gridcol").getColor();
        // Labels flag.
        props.showLabels = getBooleanValue("showlabels");
        // Month name flag.
        props.showMonthName = getBooleanValue("showmonth");
        // Full precision flag.
        props.showFullPrec = getBooleanValue("showfullprec");
        // Full price precision flag.
        props.showFullPricePrec = getBooleanValue("showfullpriceprec");
        // Short field name flag.
        props.showShortField = getBooleanValue("showshortfield");
        // Instrument fields flag.
        props.showInstrumentFields = getBooleanValue("showinstrumentfields");
        // Keep field positions flag.
        props.keepFieldPos = getBooleanValue("keepfieldpos");
        // Table look flag.
        props.tableLook = getBooleanValue("tablelook");

        // flags
        if (LiveChartState.getInstance().hasPermission("PERMISSION_ALLOW_FLAGS")) {
            // Indexes and colors are replaced together, so the two stay paired.
            props.fieldIndexes = statusFlagsGrid.getCheckedFlags();
            // Indicator colors from the flags grid.
            props.indicatorColors = statusFlagsGrid.getColors();
        }

        // Cell padding
        LCSpinner cellPaddingSpinner = (LCSpinner)getComponent("cellpadding");
        // Spinner values come back as Number, so intValue() converts them. The model's 0..10 range
        // keeps this value inside it.
        props.cellPadding = ((Number)cellPaddingSpinner.getValue()).intValue();

        // Coloring settings
        props.coloring = buildHighlightPolicy(getComboBox("coloring"), "CHANGE");

        // Header settings
        if (quotePanel.isHeaderChartEnabled()) {
            // The selected item is one of the headerOptions pairs, whose values are Integer, so
            // the cast holds. For example, the fourth entry yields headerType 4.
            props.headerType = (Integer)((NameValuePair)getComponentValue("header")).getValue();
            // pointLimit from the bars spinner, within 10..300.
            LCSpinner headerSpinner = (LCSpinner)getComponent("bars");
            props.pointLimit = ((Number)headerSpinner.getValue()).intValue();

            // Edits the chart properties held by props in place.
            ChartProperties cprops = props.chartProperties;
            // The chart background has no control of its own. It always follows the quote
            // background chosen above.
            cprops.backgroundColor = props.background;
            // First chart color.
            cprops.textColor = getColorPicker("cfg1").getColor();
            // Second chart color.
            cprops.gridBackgroundColor = getColorPicker("cfg2").getColor();
            // Gradient flag.
            cprops.gridVisible = getBooleanValue("cgradient");
            // Transparency spinner.
            LCSpinner transSpinner = (LCSpinner)getComponent("ctransparency");
            // Transparency, 0..100.
            cprops.gridSpacing = ((Number)transSpinner.getValue()).intValue();
            // Border visibility.
            cprops.axisVisible = getBooleanValue("cbordervisible");
            // Border color.
            cprops.upColor = getColorPicker("cbordercolor").getColor();
            // Border width spinner.
            LCSpinner borderSpinner = (LCSpinner)getComponent("cborderthick");
            // Border width, 1..5.
            cprops.upLineWidth = ((Number)borderSpinner.getValue()).intValue();
            // Line visibility.
            cprops.volumeVisible = getBooleanValue("clinevisible");
            // Line color.
            cprops.downColor = getColorPicker("clinecolor").getColor();
            // Line width spinner.
            LCSpinner lineSpinner = (LCSpinner)getComponent("clinethick");
            // Line width, 1..5.
            cprops.downLineWidth = ((Number)lineSpinner.getValue()).intValue();
            // Text visibility.
            cprops.legendVisible = getBooleanValue("ctitlevisible");
            // Text color.
            cprops.lineColor = getColorPicker("ctitlecolor").getColor();
            // Text font.
            cprops.labelFont = getFontChooser("ctitlefont").getFontValue();
        }

        // get the settings for external data panel
        if (getComponent("extdatavisible") != null) {
            // External data visibility flag.
            props.extDataPanel = getBooleanValue("extdatavisible");
        }

        // Highlighting settings
        props.coloring = buildHighlightPolicy(getComboBox("coloring"), "CHANGE");

        // Also update the black scholes
        if (LiveChartState.getInstance().hasPermission("PERMISSION_ALLOW_BLACK_SCHOLES")) {
            // blackScholesPanel is non-null here, because it was created in the constructor under
            // the same permission.
            blackScholesPanel.onAction();
        }

        // get additional data, if any
        LiveChartState.getInstance().getLcPadContainer().getMonsoonFactory().getExternalDataPanelFactory()
                .applyExternalDataSection(this, props.externalDataProperties);

        // close the dialog
        setVisible(false);
        // Uses equals rather than reference comparison, so picking an identical font does not
        // trigger a header font update.
        if (!props.font.equals(oldFont)) {
            quotePanel.updateHeaderFont();
        }
        // The layout and fields are refreshed after every confirm, whatever changed.
        quotePanel.refreshLayout();
        quotePanel.refreshFields();

    }

    /**
     * Show the dialog relative to another component.
     * @param relComponent the relative component
     */
    public final void showRelativeTo(Component relComponent) {
        // The dialog is centered on the top-level window that holds the given component, not on
        // the component itself.
        Container relCont = GuiUtil.getTopLevelContainer(relComponent);
        GuiUtil.centerComponentOn(this, relCont);
        // Fresh properties at show time, so reopening the dialog reflects changes made since it
        // was built.
        DetailedQuoteProperties props = quotePanel.getDetailedQuoteProperties();

        // Select coloring options
        selectHighlightOption(getComboBox("coloring"), props.coloring);

        // Select header option
        if (quotePanel.isHeaderChartEnabled()) {
            // Looks up the option by its value, not its position, because headerOptions is not in
            // value order. For example, headerType 3 matches the fifth entry. Any unmatched value
            // falls back to the first entry.
            NameValuePair option = headerOptions[0];
            for (int i = 0; i < headerOptions.length; i++) {
                if (((Integer)headerOptions[i].getValue()).intValue() == props.headerType) {
                    option = headerOptions[i];
                    break;
                }
            }
            // Selecting the combo item also fires its action listener.
            getComboBox("header").setSelectedItem(option);
        }

        // Run before showing, so the enabled states match the values just selected.
        updateEnabledStates();
        setVisible(true);
    }

    // Update the enabled states
    private void updateEnabledStates() {
        // Format options
        getComponent("showshortfield").setEnabled(getBooleanValue("showlabels"));
        // Right-align is meaningful only without table look, so it is disabled whenever table look
        // is checked.
        getComponent("rightalignval").setEnabled(!getBooleanValue("tablelook"));

        // Update chart options
        if (quotePanel.isHeaderChartEnabled()) {
            // Compared by reference against headerOptions entries, which the combo was filled
            // with.
            Object option = getComponentValue("header");
            // Only the last two entries, with values 4 and 3, enable the chart controls. The first
            // three turn them all off.
            boolean enable = (option == this.headerOptions[3] || option == this.headerOptions[4]);
            getComponent("bars").setEnabled(enable);
            getComponent("cgradient").setEnabled(enable);
            getComponent("cfg1").setEnabled(enable);
            // Dependent controls need both the header option and their own toggle. For example,
            // the border color is enabled only if enable is true and the border check box is
            // checked.
            getComponent("cfg2").setEnabled(enable && getBooleanValue("cgradient"));
            getComponent("ctransparency").setEnabled(enable);
            getComponent("cbordervisible").setEnabled(enable);
            getComponent("cbordercolor").setEnabled(enable && getBooleanValue("cbordervisible"));
            getComponent("cborderthick").setEnabled(enable && getBooleanValue("cbordervisible"));
            getComponent("clinevisible").setEnabled(enable);
            getComponent("clinecolor").setEnabled(enable && getBooleanValue("clinevisible"));
            getComponent("clinethick").setEnabled(enable && getBooleanValue("clinevisible"));
            getComponent("ctitlevisible").setEnabled(enable);
            getComponent("ctitlefont").setEnabled(enable && getBooleanValue("ctitlevisible"));
            getComponent("ctitlecolor").setEnabled(enable && getBooleanValue("ctitlevisible"));
            // external data panel
            if (getComponent("extdatavisible") != null) {
                // The external data check box is enabled only for the last header entry, the one
                // whose value is 3.
                getComponent("extdatavisible").setEnabled(option == this.headerOptions[4]);
            }
        }
    }

    /**
     * Listen for change events.
     * @param e the change event
     */
    public final void stateChanged(ChangeEvent e) {
        // Fired by the labels, table look and chart toggle check boxes.
        updateEnabledStates();
    }

    /**
     * Listen for action events.
     * @param e An action event
     */
    public final void actionPerformed(ActionEvent e) {
        // Fired by the header combo.
        updateEnabledStates();
    }




}
