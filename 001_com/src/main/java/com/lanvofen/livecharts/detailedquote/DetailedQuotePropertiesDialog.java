/*
 * Builds a properties form for one DetailedQuotePanel, loads it from that panel's
 * DetailedQuoteProperties, and writes the edited values back into the same object on confirm. The
 * constructor lays out sections in a GridPanel and registers each input under a string key with
 * addComponent. onConfirm, show and updateEnabledStates reach the inputs only through those keys,
 * so the keys must match across all of them. show sets the colouring and header selections from
 * the current properties before making the dialog visible. The flag, header chart and
 * Black-Scholes parts are built only when the matching permission or panel capability holds.
 */
package com.lanvofen.livecharts.detailedquote;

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
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 *    Provides a dialog for setting DetailedQuote properties.
 */
public final class DetailedQuotePropertiesDialog extends CommonDialog
        implements ActionListener, ChangeListener {

    /**
     * Panel whose properties object is edited in place and which is refreshed after confirm.
     */
    private DetailedQuotePanel quotePanel;
    /**
     * Created only when the flags permission holds at construction; otherwise it stays null.
     */
    private ChooseStatusFlagsGrid flagsGrid;
    /**
     * Created only when the Black-Scholes permission holds at construction; otherwise it stays
     * null.
     */
    private BlackScholesEditPanel blackScholesPanel;

    public DetailedQuotePropertiesDialog(DetailedQuotePanel parent) {
        super();
        setTitle(languageManager.getText("comp.detquote.propsdtitle"));
        quotePanel = parent;

        // This is the panel's live object: the constructor only reads it, while onConfirm writes
        // into the same instance.
        DetailedQuoteProperties props = parent.getDetailedQuoteProperties();

        GridPanel dsPanel = new GridPanel(1);
        dsPanel.setBorder(new EmptyBorder(2, 2, 2, 2));
        // Row of the next section in the single column. Each section or group takes the current
        // value and then advances it, so optional sections push the rows below them down. With
        // header and flags enabled, the grid section lands on row 3 and flags on row 5.
        int currentRowTab1 = 0;

        // The group holds two titled panels, "text" at row 0 and "selection" at row 1, which the
        // later addRow calls address by name.
        dsPanel.addGroup("textandcolors", languageManager.getCommonText("txtandcolors"), 0, currentRowTab1++, 1, 1);
        dsPanel.addTitledPanelIn("textandcolors", "text", null, 0, 0, 1, 1);
        dsPanel.addTitledPanelIn("textandcolors", "selection", languageManager.getCommonText("selection"), 0, 1, 1, 1);
        dsPanel.addSection("direction", languageManager.getCommonText("direction"), 0, currentRowTab1++, 1, 1);
        // The header section is added only for panels that enable the header chart; its inputs are
        // built further down under the same check.
        if(parent.isHeaderChartEnabled())
        dsPanel.addSection("header", languageManager.getText("comp.detquote.header"), 0, currentRowTab1++, 1, 1);
        dsPanel.addSection("grid", languageManager.getCommonText("gridlines"), 0, currentRowTab1++, 1, 1);
        dsPanel.addGroup("formatting", languageManager.getCommonText("formatting"), 0, currentRowTab1++, 1, 1);
        dsPanel.addTitledPanelIn("formatting", "format", null, 0, 0, 1, 1);
        dsPanel.addTitledPanelIn("formatting", "other", languageManager.getCommonText("other"), 0, 1, 1, 1);

        boolean allowFlags;
        // The result is kept in allowFlags so that the section, the grid and its row are created
        // together or not at all.
        if((allowFlags = LiveChartState.getInstance().hasPermission("PERMISSION_ALLOW_FLAGS")))
            dsPanel.addSection("flags", languageManager.getCommonText("flags"), 0, currentRowTab1++, 1, 1);

        FontChooser textFontChooser = new FontChooser();
        textFontChooser.setFontValue(props.font);
        ColorPicker textBackgroundColorPicker = new ColorPicker(props.backgroundColor);
        ColorPicker textForegroundColorPicker = new ColorPicker(props.foregroundColor);
        ColorPicker labelForegroundColorPicker = new ColorPicker(props.labelColor);
        ColorPicker symbolForegroundColorPicker = new ColorPicker(props.symbolColor);
        ColorPicker selBackgroundColorPicker = new ColorPicker(props.selectionBackground);
        ColorPicker selForegroundColorPicker = new ColorPicker(props.selectionForeground);
        LCComboBox upDownComboBox = new LCComboBox();
        // Only the choices are set here; the selection matching props.highlightPolicy is made in
        // show.
        upDownComboBox.setItems(new Object[] {
                             noneOption,
                             allCellsOption,
                             symbolOption,
                             lastOption,
                             changeOption,
                             lastWithChangeOption,
                             lastOrSettleOption
                         });
        ColorPicker zeroColorPicker = new ColorPicker(props.zeroColor);
        ColorPicker upColorPicker = new ColorPicker(props.upColor);
        ColorPicker downColorPicker = new ColorPicker(props.downColor);
        LCCheckBox showGridCheckbox = new LCCheckBox(languageManager.getText("comp.detquote.sglines"));
        showGridCheckbox.setSelected(props.showGrid);
        ColorPicker gridColorPicker = new ColorPicker(props.gridColor);

        LCCheckBox showFieldLabelsCheckBox = new LCCheckBox(languageManager.getText("comp.detquote.showl"));
        showFieldLabelsCheckBox.setSelected(props.showLabels);
        // Toggling labels re-runs updateEnabledStates, which enables the short-field-name box only
        // while labels are shown.
        showFieldLabelsCheckBox.addChangeListener(this);
        LCCheckBox showMonthCheckBox = new LCCheckBox(languageManager.getText("common.showmonthname"));
        showMonthCheckBox.setSelected(props.showMonthName);
        LCCheckBox showFullPrecCheckBox = new LCCheckBox(languageManager.getText("common.showfullprec"));
        showFullPrecCheckBox.setSelected(props.showFullPrec);
        LCCheckBox showFullPricePrecCheckBox = new LCCheckBox(languageManager.getText("common.showfullpriceprec"));
        showFullPricePrecCheckBox.setSelected(props.showFullPricePrec);

        LCCheckBox showShortFieldNamecb = new LCCheckBox(languageManager.getText("comp.detquote.ssfn"), props.showShortField);
        LCCheckBox showInstrumentFieldsCb = new LCCheckBox(languageManager.getText("comp.detquote.itsf"), props.showInstrumentFields);
        LCCheckBox keepFieldPositionCb = new LCCheckBox(languageManager.getText("comp.detquote.kfp"), props.keepFieldPos);
        LCCheckBox rightAlignValueCb = new LCCheckBox(languageManager.getText("comp.detquote.rav"), props.rightAlignValue);

        // SpinnerNumberModel throws IllegalArgumentException when the start value lies outside its
        // bounds, so props.cellPadding must be within 0 to 10; the default of 2 is.
        SpinnerNumberModel cellPaddingModel = new SpinnerNumberModel(props.cellPadding, 0, 10, 1);
        LCSpinner cellPaddingSpinner = new LCSpinner(cellPaddingModel);

        if(allowFlags) {
            // The grid starts from the current flag set and colour array; onConfirm reads the
            // edited results back from it.
            flagsGrid = new ChooseStatusFlagsGrid(props.checkedFlags, props.flagColors);
        }

        // The trailing numbers give column, row and span inside the named panel; rows 0 to 4 stack
        // the font chooser and the four colour pickers.
        dsPanel.addRow("text", new Component[] {
                              new LCLabel(languageManager.getCommonText("font") + ":"), textFontChooser
                          }, 0, 0, 1, 1, true);
        dsPanel.addRow("text", new Component[] {
                              new LCLabel(languageManager.getCommonText("background") + ":"), textBackgroundColorPicker
                          }, 0, 1, 1, 1, true);
        dsPanel.addRow("text", new Component[] {
                              new LCLabel(languageManager.getText("comp.detquote.vcolor") + ":"), textForegroundColorPicker
                          }, 0, 2, 1, 1, true);
        dsPanel.addRow("text", new Component[] {
                              new LCLabel(languageManager.getText("comp.detquote.lcolor") + ":"), labelForegroundColorPicker
                          }, 0, 3, 1, 1, true);
        dsPanel.addRow("text", new Component[] {
                              new LCLabel(languageManager.getText("comp.detquote.scolor") + ":"), symbolForegroundColorPicker
                          }, 0, 4, 1, 1, true);

        // Selection colours occupy rows 0 and 1 of the "selection" panel, the second titled panel
        // of the same group.
        dsPanel.addRow("selection", new Component[] {
                              new LCLabel(languageManager.getCommonText("background") + ":"), selBackgroundColorPicker
                          }, 0, 0, 1, 1, true);
        dsPanel.addRow("selection", new Component[] {
                              new LCLabel(languageManager.getText("comp.detquote.lcolor") + ":"), selForegroundColorPicker
                          }, 0, 1, 1, 1, true);

        // The colouring combo and the up, down and zero colours together determine the highlight
        // policy built in onConfirm.
        dsPanel.addRow("direction", new Component[] {
                              new LCLabel(languageManager.getCommonText("color") + ":"), upDownComboBox,
                              new LCLabel(" " + languageManager.getText("comp.detquote.bonch"))
                          }, 0, 0, 1, 1, true);
        dsPanel.addRow("direction", new Component[] {
                              new LCLabel(languageManager.getCommonText("zero") + ":"), zeroColorPicker
                          }, 0, 1, 1, 1, true);
        dsPanel.addRow("direction", new Component[] {
                              new LCLabel(languageManager.getCommonText("up") + ":"), upColorPicker
                          }, 0, 2, 1, 1, true);
        dsPanel.addRow("direction", new Component[] {
                              new LCLabel(languageManager.getCommonText("down") + ":"), downColorPicker
                          }, 0, 3, 1, 1, true);

        dsPanel.addCells("grid", new Component[] {
                              showGridCheckbox
                          }, 0, 0, 1, 1, 0);
        dsPanel.addCells("grid", new Component[] {
                              new LCLabel(languageManager.getCommonText("gridcol") + ":"), gridColorPicker
                          }, 0, 1, 1, 1, 0);

        // The format panel is a two-column grid: columns 0 and 1 at rows 0 to 3 hold the eight
        // checkboxes in left and right pairs.
        dsPanel.addCells("format", new Component[] {
                              showFieldLabelsCheckBox
                          }, 0, 0, 1, 1, 0);
        dsPanel.addCells("format", new Component[] {
                              showShortFieldNamecb
                          }, 1, 0, 1, 1, 0);
        dsPanel.addCells("format", new Component[] {
                              showMonthCheckBox
                          }, 0, 1, 1, 1, 0);

        dsPanel.addCells("format", new Component[] {
                              showFullPrecCheckBox
                          }, 1, 1, 1, 1, 0);
        dsPanel.addCells("format", new Component[] {
                              showInstrumentFieldsCb
                          }, 0, 2, 1, 1, 0);
        dsPanel.addCells("format", new Component[]{
                              showFullPricePrecCheckBox
					  			}, 1, 2, 1, 1, 0);
		dsPanel.addCells("format", new Component[]{
								rightAlignValueCb
							}, 0, 3, 1, 1, 0);
        dsPanel.addCells("format", new Component[] {
                              keepFieldPositionCb
                          }, 1, 3, 1, 1, 0);

        dsPanel.addCells("other", new Component[] {
                              new LCLabel(languageManager.getText("comp.detquote.cellpadding") + ":"), cellPaddingSpinner
                          }, 0, 0, 1, 1, 0);

        if(allowFlags) {
            dsPanel.addRow("flags", new Component[] {
                                  flagsGrid
            }, 0, 0, 1, 1);
        }

        if(LiveChartState.getInstance().hasPermission("PERMISSION_ALLOW_BLACK_SCHOLES")) {
            // Uses currentRowTab1 without advancing it, so this section takes the row after the
            // last one added: row 6 with header and flags, row 4 with neither.
            dsPanel.addSection("blackscholes", languageManager.getText("comp.prefs.bsch"), 0, currentRowTab1, 1, 1);
            blackScholesPanel = new BlackScholesEditPanel(parent.getBlackScholesSettings());
            dsPanel.addRow("blackscholes", new Component[]{ blackScholesPanel }, 0, 0, 1, 1);
        }

        // Registers each input under the key that onConfirm and updateEnabledStates use to fetch
        // it; each key maps to the same object placed in the layout above.
        addComponent("font", textFontChooser);
        addComponent("bg", textBackgroundColorPicker);
        addComponent("fg", textForegroundColorPicker);
        addComponent("labelcol", labelForegroundColorPicker);
        addComponent("symbolcol", symbolForegroundColorPicker);
        addComponent("selbg", selBackgroundColorPicker);
        addComponent("selfg", selForegroundColorPicker);
        addComponent("coloring", upDownComboBox);
        addComponent("zero", zeroColorPicker);
        addComponent("up", upColorPicker);
        addComponent("down", downColorPicker);
        addComponent("showgrid", showGridCheckbox);
        addComponent("gridcol", gridColorPicker);
        addComponent("showlabels", showFieldLabelsCheckBox);
        addComponent("showmonth", showMonthCheckBox);
        addComponent("showfullprec", showFullPrecCheckBox);
        addComponent("showfullpriceprec", showFullPricePrecCheckBox);
        addComponent("showshortfield", showShortFieldNamecb);
        addComponent("showinstrumentfields", showInstrumentFieldsCb);
        addComponent("keepfieldpos", keepFieldPositionCb);
        addComponent("cellpadding", cellPaddingSpinner);
		addComponent("rightalignval", rightAlignValueCb);

        if(parent.isHeaderChartEnabled()) {
            LCComboBox headerTypeComboBox = new LCComboBox();
            headerTypeComboBox.setItems(headerOptions);
            headerTypeComboBox.addActionListener(this);
            // The bar count spinner allows 10 to 300, so props.barCount must already lie in that
            // range or the model constructor throws; the default of 100 does.
            LCSpinner headerBarCount = new LCSpinner(new SpinnerNumberModel(props.barCount, 10, 300, 1));
            // Dereferenced at once below, so chartProperties must be non-null whenever the header
            // chart is enabled.
            ChartProperties chartProps = props.chartProperties;

            // The chart inputs reuse ChartProperties fields: gridVisible holds the gradient
            // toggle, textColor and gridBackgroundColor the two fill colours, and gridSpacing the
            // transparency (0 to 100).
            LCCheckBox cbUseGradient = new LCCheckBox(languageManager.getCommonText("usegradient"), chartProps.gridVisible);
            // Each visibility checkbox in this block re-runs updateEnabledStates, so the colour,
            // thickness or font inputs beside it follow its state.
            cbUseGradient.addChangeListener(this);
            ColorPicker cp1 = new ColorPicker(chartProps.textColor);
            ColorPicker cp2 = new ColorPicker(chartProps.gridBackgroundColor);
            LCSpinner opacityModel = new LCSpinner(new SpinnerNumberModel(chartProps.gridSpacing, 0, 100, 1));

            LCCheckBox cbBorderVisible = new LCCheckBox(languageManager.getText("comp.detquote.chartborder"), chartProps.axisVisible);
            cbBorderVisible.addChangeListener(this);
            // Border settings live in axisVisible, upColor and upLineWidth; line settings live in
            // volumeVisible, downColor and downLineWidth; thickness ranges from 1 to 5.
            ColorPicker borderColor = new ColorPicker(chartProps.upColor);
            LCSpinner borderThickness = new LCSpinner(new SpinnerNumberModel(chartProps.upLineWidth, 1, 5, 1));

            LCCheckBox cbLineVisible = new LCCheckBox(languageManager.getText("comp.detquote.chartline"), chartProps.volumeVisible);
            cbLineVisible.addChangeListener(this);
            ColorPicker lineColor = new ColorPicker(chartProps.downColor);
            LCSpinner lineThickness = new LCSpinner(new SpinnerNumberModel(chartProps.downLineWidth, 1, 5, 1));

            // Title settings live in legendVisible, lineColor and labelFont.
            LCCheckBox cbTitleVisible = new LCCheckBox(languageManager.getText("comp.detquote.charttext"), chartProps.legendVisible);
            cbTitleVisible.addChangeListener(this);
            FontChooser fc = new FontChooser(chartProps.labelFont, false, false);
            ColorPicker cp3 = new ColorPicker(chartProps.lineColor);

            LCLabel lbl3 = new LCLabel(" " + languageManager.getCommonText("color") + ": ");
            LCLabel lblTr = new LCLabel(" " + languageManager.getCommonText("transparency") + ": ");
            alignLabels(new LCLabel[]{lbl3,lblTr});

            GuiUtil.alignComponents(new Component[]{cbBorderVisible,cbLineVisible,cbTitleVisible});

            // The chart options sit in their own GridPanel, which is then placed as one cell at
            // row 2 of the header section.
            GridPanel chartPanel = new GridPanel(2);
            chartPanel.addSection("chart", languageManager.getText("comp.detquote.chart"), 0, 0, 1, 1);
            chartPanel.addCells("chart", new Component[]{ lbl3, cp1, cbUseGradient, cp2 }, 0, 0, 1, 1, 0);
            chartPanel.addCells("chart", new Component[]{ lblTr, opacityModel }, 0, 1, 1, 1, 0);

            chartPanel.addCells("chart", new Component[]{ cbBorderVisible, borderColor, borderThickness }, 0, 2, 1, 1, 0);
            chartPanel.addCells("chart", new Component[]{ cbLineVisible, lineColor, lineThickness }, 0, 3, 1, 1, 0);
            chartPanel.addCells("chart", new Component[]{ cbTitleVisible, cp3, fc }, 0, 4, 1, 1, 0);



            dsPanel.addCells("header", new Component[] {
                                  new LCLabel(languageManager.getText("comp.detquote.headersym") + ":"), headerTypeComboBox
                              }, 0, 0, 1, 1, 0);
            dsPanel.addCells("header", new Component[] {
                                  new LCLabel(languageManager.getText("comp.detquote.headerbars") + ":"), headerBarCount
                              }, 0, 1, 1, 1, 0);
            dsPanel.addCells("header", new Component[]{
                chartPanel
            }, 0, 2, 1, 1, 0);

            // These keys are registered only with the header chart enabled, so every lookup of
            // them is guarded by the same isHeaderChartEnabled check.
            addComponent("header", headerTypeComboBox);
            addComponent("bars", headerBarCount);

            addComponent("cgradient", cbUseGradient);
            addComponent("cfg1", cp1);
            addComponent("cfg2", cp2);
            addComponent("ctransparency", opacityModel);

            addComponent("cbordervisible", cbBorderVisible);
            addComponent("cbordercolor", borderColor);
            addComponent("cborderthick", borderThickness);

            addComponent("clinevisible", cbLineVisible);
            addComponent("clinecolor", lineColor);
            addComponent("clinethick", lineThickness);

            addComponent("ctitlevisible", cbTitleVisible);
            addComponent("ctitlefont", fc);
            addComponent("ctitlecolor", cp3);
        }

        JPanel buttonsPanel;
        (buttonsPanel = new LCPanel(new FlowLayout(FlowLayout.CENTER, 3, 4))).add(createOkButton());
        buttonsPanel.add(createCancelButton());
        Container contentPane;
        (contentPane = getContentPane()).setLayout(new BorderLayout());
        // "Center" and "South" are the string values of BorderLayout.CENTER and
        // BorderLayout.SOUTH.
        contentPane.add(dsPanel, "Center");
        contentPane.add(buttonsPanel, "South");
        // pack sizes the dialog from the sections actually built, so the optional sections change
        // its size.
        pack();
    }

    /**
     * Copies every registered input back into the panel's live properties object, then hides the
     * dialog and refreshes the panel only after all fields have been written.
     */
    @Override
    protected final void onConfirm() {
        DetailedQuoteProperties props = quotePanel.getDetailedQuoteProperties();

        props.font              = getFontChooser("font").getFontValue();
        props.backgroundColor   = getColorPicker("bg").getColor();
        props.foregroundColor   = getColorPicker("fg").getColor();
        props.labelColor        = getColorPicker("labelcol").getColor();
        props.symbolColor       = getColorPicker("symbolcol").getColor();
        props.rightAlignValue	= getBooleanValue("rightalignval");
        props.selectionBackground = getColorPicker("selbg").getColor();
        props.selectionForeground = getColorPicker("selfg").getColor();
        props.zeroColor         = getColorPicker("zero").getColor();
        props.upColor           = getColorPicker("up").getColor();
        props.downColor         = getColorPicker("down").getColor();
        props.showGrid          = getBooleanValue("showgrid");
        props.gridColor         = getColorPicker("gridcol").getColor();
        props.showLabels        = getBooleanValue("showlabels");
        props.showMonthName     = getBooleanValue("showmonth");
        props.showFullPrec      = getBooleanValue("showfullprec");
        props.showFullPricePrec = getBooleanValue("showfullpriceprec");
        props.showShortField    = getBooleanValue("showshortfield");
        props.showInstrumentFields = getBooleanValue("showinstrumentfields");
		props.keepFieldPos      = getBooleanValue("keepfieldpos");
        // The permission is checked again here, while flagsGrid exists only if it held when the
        // dialog was built, so both checks must agree.
        if(LiveChartState.getInstance().hasPermission("PERMISSION_ALLOW_FLAGS")) {
            props.checkedFlags 	= flagsGrid.getCheckedFlags();
            props.flagColors	= flagsGrid.getColors();
        }
        // Spinner values come back as Number and are narrowed with intValue; the model keeps them
        // within 0 to 10.
        props.cellPadding       = ((Number)((LCSpinner)getComponent("cellpadding")).getValue()).intValue();
        // The policy is rebuilt as a new object from the chosen colouring option rather than
        // edited in place.
        props.highlightPolicy   = buildHighlightPolicy(getComboBox("coloring"), "CHANGE");

        if(quotePanel.isHeaderChartEnabled()) {
            Object nvp = getComponentValue("header");
            // The selected NameValuePair carries the numeric header type: the horizontal option
            // yields 3 and the vertical one yields 4.
            props.headerType = ((Integer)((NameValuePair)nvp).getValue()).intValue();
            props.barCount = ((Number)((LCSpinner)getComponent("bars")).getValue()).intValue();

            ChartProperties chartProps = props.chartProperties;
            // The chart background always follows the quote's text background, since it has no
            // input of its own.
            chartProps.backgroundColor = props.backgroundColor;

            // Each chart field is written back to the same field it was read from in the
            // constructor, so the field reuse stays symmetric.
            chartProps.textColor = getColorPicker("cfg1").getColor();
            chartProps.gridBackgroundColor = getColorPicker("cfg2").getColor();
            chartProps.gridVisible = getBooleanValue("cgradient");
            chartProps.gridSpacing = ((Number)((LCSpinner)getComponent("ctransparency")).getValue()).intValue();

            chartProps.axisVisible = getBooleanValue("cbordervisible");
            chartProps.upColor = getColorPicker("cbordercolor").getColor();
            chartProps.upLineWidth = ((Number)((LCSpinner)getComponent("cborderthick")).getValue()).intValue();

            chartProps.volumeVisible = getBooleanValue("clinevisible");
            chartProps.downColor = getColorPicker("clinecolor").getColor();
            chartProps.downLineWidth = ((Number)((LCSpinner)getComponent("clinethick")).getValue()).intValue();

            chartProps.legendVisible = getBooleanValue("ctitlevisible");
            chartProps.lineColor = getColorPicker("ctitlecolor").getColor();
            chartProps.labelFont = getFontChooser("ctitlefont").getFontValue();
        }

        // blackScholesPanel exists only if this permission held at construction; its onAction is
        // called before the dialog hides.
        if(LiveChartState.getInstance().hasPermission("PERMISSION_ALLOW_BLACK_SCHOLES")) {
            blackScholesPanel.onAction();
        }

        // The dialog is hidden first; applyProperties, updateLayout and validate then run in that
        // order on the new values.
        setVisible(false);

        quotePanel.applyProperties();
        quotePanel.updateLayout();
        quotePanel.validate();
    }

    /**
     * Centres the dialog on the visible window containing w, then loads the selections that the
     * constructor left unset.
     */
    public final void show(Component w) {
        GuiUtil.centerComponentOn(this, GuiUtil.getVisibleAncestorWindow(w));
        DetailedQuoteProperties props = quotePanel.getDetailedQuoteProperties();
        javax.swing.JComboBox combo = getComboBox("coloring");
        selectHighlightOption(combo, props.highlightPolicy);
        if(quotePanel.isHeaderChartEnabled()) {
            // Falls back to the "none" option when props.headerType matches no option value, for
            // example a stored 7.
            NameValuePair nv = headerOptions[0];

            for(int i = 0; i < headerOptions.length; ++i) {
                // Matches by value, not by index, because values 3 and 4 sit at indexes 4 and 3.
                if(((Integer)headerOptions[i].getValue()).intValue() == props.headerType) {
                    nv = headerOptions[i];
                    break;
                }
            }
            getComboBox("header").setSelectedItem(nv);
        }
        // Runs before setVisible so that dependent inputs already have the right enabled state
        // when the dialog appears.
        updateEnabledStates();
        setVisible(true);
    }

    /**
     * Recomputes which inputs are enabled from the current checkbox and combo values; it is called
     * from show and from every registered listener.
     */
    private void updateEnabledStates() {
        getComponent("showshortfield").setEnabled(getBooleanValue("showlabels"));

        if(quotePanel.isHeaderChartEnabled()) {
            Object comp = getComponentValue("header");
            // Compares by identity with the array entries, which matches because the combo was
            // filled from this same array. Only the vertical and horizontal options enable the
            // chart inputs.
            boolean histPrices = comp == headerOptions[3] || comp == headerOptions[4];
            getComponent("bars").setEnabled(histPrices);


            getComponent("cgradient").setEnabled(histPrices);
            getComponent("cfg1").setEnabled(histPrices);
            // A dependent input needs both a chart option and its own checkbox; for example, the
            // second fill colour is enabled only while the gradient box is ticked.
            getComponent("cfg2").setEnabled(histPrices && getBooleanValue("cgradient"));
            getComponent("ctransparency").setEnabled(histPrices);

            getComponent("cbordervisible").setEnabled(histPrices);
            getComponent("cbordercolor").setEnabled(histPrices && getBooleanValue("cbordervisible"));
            getComponent("cborderthick").setEnabled(histPrices && getBooleanValue("cbordervisible"));

            getComponent("clinevisible").setEnabled(histPrices);
            getComponent("clinecolor").setEnabled(histPrices && getBooleanValue("clinevisible"));
            getComponent("clinethick").setEnabled(histPrices && getBooleanValue("clinevisible"));

            getComponent("ctitlevisible").setEnabled(histPrices);
            getComponent("ctitlefont").setEnabled(histPrices && getBooleanValue("ctitlevisible"));
            getComponent("ctitlecolor").setEnabled(histPrices && getBooleanValue("ctitlevisible"));
        }
    }

    /**
     * Both listener callbacks ignore the event and recompute all enabled states.
     */
    public final void stateChanged(ChangeEvent e) {
        updateEnabledStates();
    }

    public final void actionPerformed(ActionEvent e) {
        updateEnabledStates();
    }

    /**
     * Instance initializers run after super() and before the constructor body, so this array is
     * ready when the constructor fills the header combo. Indexes 3 and 4 hold the values 4
     * (vertical) and 3 (horizontal).
     */
    private final NameValuePair[] headerOptions = new NameValuePair[] {
                new NameValuePair("(" + languageManager.getCommonText("none") + ")", 0),
                new NameValuePair(languageManager.getText("comp.detquote.headersimple"), 1),
                new NameValuePair(languageManager.getText("comp.detquote.headerdetail"), 2),
                new NameValuePair(languageManager.getText("comp.detquote.headerver"), 4),
                new NameValuePair(languageManager.getText("comp.detquote.headerhor"), 3)
            };
}
