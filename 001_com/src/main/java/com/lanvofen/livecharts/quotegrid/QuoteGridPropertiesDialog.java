/*
 * Builds a modal-style properties dialog for a QuoteGrid and writes the user's choices back into
 * the grid's QuoteGridProperties. The constructor reads the current properties and creates one
 * control per setting. It lays the controls out in titled sections of a GridPanel and registers
 * each control under a string key with addComponent. When the user confirms, onConfirm looks each
 * control up by the same key and copies its value into the properties, then notifies the grid. The
 * field table and the status-flag grid are kept in fields because onConfirm reads them directly
 * rather than by key.
 */
package com.lanvofen.livecharts.quotegrid;

import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.livecharts.common.ColorPicker;
import com.lanvofen.livecharts.common.DefineActiveFieldsTable;
import com.lanvofen.livecharts.common.FontChooser;
import com.lanvofen.livecharts.common.LCCheckBox;
import com.lanvofen.livecharts.common.LCComboBox;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.common.LCSpinner;
import com.lanvofen.livecharts.dialogs.CommonDialog;
import com.lanvofen.livecharts.dialogs.GridPanel;
import com.lanvofen.livecharts.newquotes.ChooseStatusFlagsGrid;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.utils.GuiUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public final class QuoteGridPropertiesDialog extends CommonDialog    {
	/**
	 * The grid being edited: its properties seed the controls, receive the confirmed values, and
	 * it is notified through propertiesChanged after confirm.
	 */
	private QuoteGrid grid;
	/**
	 * Working copy of the active fields, indexed [column][row] as a 5x2 array; the constructor
	 * fills it and hands it to the table, and onConfirm transposes it back into the properties.
	 */
	private ActiveField[][] activeFields;
	/**
	 * Kept as a field so onConfirm can read the checked flags and their colors back from the same
	 * grid the constructor built.
	 */
	private ChooseStatusFlagsGrid statusFlagsGrid;

	public QuoteGridPropertiesDialog(QuoteGrid lcQuoteGrid)    {
		super();

		grid = lcQuoteGrid;
		setTitle(ResourceStrings.getString("comp.quotegrid.dtitle"));

		QuoteGridProperties properties = grid.getQuoteGridProperties();

		// Sections take consecutive indices 0 to 5 in the panel, so the external data section
		// added below is given index 6, the next free slot.
		GridPanel propertiesPanel = new GridPanel(1);
        propertiesPanel.setBorder(new EmptyBorder(2, 2, 2, 2));
        propertiesPanel.addSection("general", ResourceStrings.getString("common.general"), 0, 0, 1, 1);
        propertiesPanel.addSection("header", ResourceStrings.getString("comp.quotegrid.header"), 0, 1, 1, 1);
        propertiesPanel.addSection("candle", ResourceStrings.getString("comp.quotegrid.candle"), 0, 2, 1, 1);
        propertiesPanel.addSection("fields", ResourceStrings.getString("comp.quotegrid.fields"), 0, 3, 1, 1);
        propertiesPanel.addSection("chart", ResourceStrings.getString("comp.quotegrid.chart"), 0, 4, 1, 1);
        propertiesPanel.addSection("flags", ResourceStrings.getString("common.flags"), 0, 5, 1, 1);
        // Paired with applyExternalDataSection in onConfirm: the factory adds its own section here
        // from externalDataProperties and later writes that section's values back.
        LiveChartState.getInstance().getLcPadContainer().getMonsoonFactory().getExternalDataPanelFactory().addExternalDataSection(this, propertiesPanel, 6, properties.externalDataProperties);

        // The combo holds the ViewSectionInfo entries from viewSections; onConfirm casts the
        // selected item back to ViewSectionInfo and stores its getParts() result.
        LCComboBox parts = new LCComboBox(properties.viewSections);
        parts.setMaximumRowCount(12);
        parts.setSelectedItem(properties.getActiveSectionInfo());
        LCCheckBox showChart = new LCCheckBox(ResourceStrings.getString("comp.quotegrid.schart"), properties.compactMode);
        new ActionListener()    {
        	private QuoteGridPropertiesDialog dialog;

        	{
        		this.dialog = QuoteGridPropertiesDialog.this;
        	}

			public void actionPerformed(ActionEvent e)
			{
			}
        };
        // Each control below is seeded from one property, and onConfirm writes that same property
        // back from the control registered under the matching key; the control names and the
        // property names differ, so follow the keys when changing either side.
        LCCheckBox showSymMonth = new LCCheckBox(ResourceStrings.getString("common.showmonthname"), properties.showGridLines);
        LCCheckBox showSymDesc = new LCCheckBox(ResourceStrings.getString("comp.quotegrid.sheadersymdesc"), properties.showSummaryRow);
        ColorPicker symCol = new ColorPicker(properties.foreground);
        ColorPicker lastCol = new ColorPicker(properties.headerForeground);
        FontChooser font = new FontChooser();
        font.setFontValue(properties.font);

        ColorPicker bg = new ColorPicker();
        bg.setColor(properties.background);
        ColorPicker sbg = new ColorPicker();
        sbg.setColor(properties.headerBackground);
        ColorPicker sfg = new ColorPicker();
        sfg.setColor(properties.altBackground);
        
        ColorPicker selborder = new ColorPicker();
	    selborder.setColor(properties.linkColor);

        ColorPicker poscolil = new ColorPicker();
        poscolil.setColor(properties.upColor);
        ColorPicker negcolil = new ColorPicker();
        negcolil.setColor(properties.downColor);
        ColorPicker poscolol = new ColorPicker();
        poscolol.setColor(properties.unchangedColor);
        ColorPicker negcolol = new ColorPicker();
        negcolol.setColor(properties.lastColor);

        LCCheckBox showShortFieldName = new LCCheckBox(ResourceStrings.getString("comp.quotegrid.sshortfieldname"), properties.showTooltips);

        ColorPicker labelCol = new ColorPicker(properties.candleForeground);
        ColorPicker valueCol = new ColorPicker(properties.fieldForeground);

        ColorPicker chartColor1 = new ColorPicker(properties.chartProperties.textColor);
        ColorPicker chartColor2 = new ColorPicker(properties.chartProperties.gridBackgroundColor);
        LCCheckBox chartGradient = new LCCheckBox(ResourceStrings.getString("comp.quotegrid.chartgradient"), properties.chartProperties.gridVisible);
        // SpinnerNumberModel limits the value to 0..100 in steps of 1; its constructor throws
        // IllegalArgumentException if gridSpacing starts outside that range, and onConfirm reads
        // the value back as an Integer.
        LCSpinner transparency = new LCSpinner(new SpinnerNumberModel(properties.chartProperties.gridSpacing, 0, 100, 1));
        ColorPicker chartBorderColor = new ColorPicker(properties.chartProperties.upColor);
        ColorPicker chartLineColor = new ColorPicker(properties.chartProperties.downColor);

        LCComboBox flashing = new LCComboBox();
        // The four options are not declared here and come from the superclass, as do
        // selectHighlightOption and buildHighlightPolicy, which map between the stored
        // altHighlightPolicy and the selected option.
        flashing.addItems(new Object[] { noneOption, wholeCellOption, symbolOption, lastOption });
        selectHighlightOption(flashing, properties.altHighlightPolicy);
        ColorPicker zeroCol = new ColorPicker();
        zeroCol.setColor(properties.closeColor);
        ColorPicker upCol = new ColorPicker();
        upCol.setColor(properties.upHighlight);
        ColorPicker dnCol = new ColorPicker();
        dnCol.setColor(properties.downHighlight);
        ColorPicker dFore = new ColorPicker();
        dFore.setColor(properties.disabledText);

        // Seeded from flaggedIndexes and indicatorColors; onConfirm replaces both from
        // getCheckedFlags and getColors.
        statusFlagsGrid = new ChooseStatusFlagsGrid(properties.flaggedIndexes, properties.indicatorColors);

        // The extra check box is created and registered under "extdatavisible" only when the
        // factory reports an external data panel, and the first general row gets a fourth
        // component in that case.
        if (LiveChartState.getInstance().getLcPadContainer().getMonsoonFactory().getExternalDataPanelFactory().isExternalDataPanelAvailable())
        {
        	LCCheckBox extDataVisible = new LCCheckBox(ResourceStrings.getString("comp.detquote.extdatavisible"), properties.autoResize);
        	addComponent("extdatavisible", extDataVisible);
        	propertiesPanel.addRow("general", new Component[] {new LCLabel(ResourceStrings.getString("common.show").concat(":")), parts, showChart, extDataVisible}, 0, 0, 1, 1, 0);
        } else
        { 
        	propertiesPanel.addRow("general", new Component[] {new LCLabel(ResourceStrings.getString("common.show").concat(":")), parts, showChart}, 0, 0, 1, 1, 0);
        }
        propertiesPanel.addRow("general", new Component[] {Box.createRigidArea(new Dimension(5, 5))}, 0, 4, 1, 1, 0);
        propertiesPanel.addRow("general", new Component[] {new LCLabel(ResourceStrings.getLabel("font").concat(":")), font}, 0, 5, 1, 1, 0);
        propertiesPanel.addRow("general", new Component[] {Box.createRigidArea(new Dimension(5, 5))}, 0, 6, 1, 1, 0);
        LCLabel fgLabel = new LCLabel(ResourceStrings.getLabel("textcolor").concat(":"));
        LCLabel bgLabel = new LCLabel(ResourceStrings.getString("common.background").concat(":"));
        LCLabel sbgLabel = new LCLabel(ResourceStrings.getString("common.selection").concat(":"));
        LCLabel gridLinesLabel = new LCLabel(ResourceStrings.getLabel("gridcol").concat(":"));
        // Equalizing the label widths makes the color pickers in the following rows start at the
        // same horizontal position.
        GuiUtil.equalizeWidths(new Component[] {fgLabel, bgLabel, sbgLabel, gridLinesLabel});
        propertiesPanel.addRow("general", new Component[] {bgLabel, bg}, 0, 7, 1, 1, 0);
        propertiesPanel.addRow("general", new Component[] {sbgLabel, sbg}, 0, 8, 1, 1, 0);
        propertiesPanel.addRow("general", new Component[] {gridLinesLabel, dFore}, 0, 9, 1, 1, 0);

        propertiesPanel.addRow("header", new Component[] {showSymMonth}, 0, 0, 1, 1, 0);
        propertiesPanel.addRow("header", new Component[] {showSymDesc}, 0, 1, 1, 1, 0);
        LCLabel symbolLabel = new LCLabel(ResourceStrings.getString("comp.quotegrid.symcol"));
        LCLabel netchLabel = new LCLabel(ResourceStrings.getString("comp.quotegrid.lastcol"));
        // Same width equalizing as above, done per group so each block of label and picker rows
        // lines up on its own.
        GuiUtil.equalizeWidths(new Component[] {symbolLabel, netchLabel});
        propertiesPanel.addRow("header", new Component[] {symbolLabel, symCol}, 0, 2, 1, 1, 0);
        propertiesPanel.addRow("header", new Component[] {netchLabel, lastCol}, 0, 3, 1, 1, 0);
        propertiesPanel.addRow("header", new Component[] {Box.createRigidArea(new Dimension(5, 5))}, 0, 4, 1, 1, 0);
        propertiesPanel.addRow("header", new Component[] {new LCLabel(ResourceStrings.getString("comp.quotegrid.netchcol").concat(":"))}, 0, 5, 1, 1, 0);
        LCLabel zeroLabel = new LCLabel(ResourceStrings.getLabel("zero").concat(":"));
        LCLabel upLabel = new LCLabel(ResourceStrings.getLabel("up").concat(":"));
        LCLabel dnLabel = new LCLabel(ResourceStrings.getLabel("down").concat(":"));
        GuiUtil.equalizeWidths(new Component[] {zeroLabel, upLabel, dnLabel});
        propertiesPanel.addRow("header", new Component[] {zeroLabel, zeroCol}, 0, 6, 1, 1, 0);
        propertiesPanel.addRow("header", new Component[] {upLabel, upCol}, 0, 7, 1, 1, 0);
        propertiesPanel.addRow("header", new Component[] {dnLabel, dnCol}, 0, 8, 1, 1, 0);
        propertiesPanel.addRow("header", new Component[] {Box.createRigidArea(new Dimension(5, 5))}, 0, 9, 1, 1, 0);
        propertiesPanel.addRow("header", new Component[] {new LCLabel(ResourceStrings.getLabel("flash").concat(":")), flashing, new LCLabel(" " + ResourceStrings.getString("comp.quotegrid.bolc"))}, 0, 10, 1, 1, 0);

        LCLabel poscolilLabel = new LCLabel(ResourceStrings.getString("comp.quotegrid.lgto").concat(":"));
        LCLabel poscololLabel = new LCLabel(ResourceStrings.getString("comp.quotegrid.lgtoo").concat(":"));
        LCLabel negcolilLabel = new LCLabel(ResourceStrings.getString("comp.quotegrid.llto").concat(":"));
        LCLabel negcololLabel = new LCLabel(ResourceStrings.getString("comp.quotegrid.lltoo").concat(":"));
        GuiUtil.equalizeWidths(new Component[] {poscolilLabel, poscololLabel, negcolilLabel, negcololLabel});
        propertiesPanel.addRow("candle", new Component[] {poscolilLabel, poscolil}, 0, 0, 1, 1, 0);
        propertiesPanel.addRow("candle", new Component[] {poscololLabel, poscolol}, 0, 1, 1, 1, 0);
        propertiesPanel.addRow("candle", new Component[] {Box.createRigidArea(new Dimension(5, 5))}, 0, 2, 1, 1, 0);
        propertiesPanel.addRow("candle", new Component[] {negcolilLabel, negcolil}, 0, 3, 1, 1, 0);
        propertiesPanel.addRow("candle", new Component[] {negcololLabel, negcolol}, 0, 4, 1, 1, 0);

        LCLabel labelColLabel = new LCLabel(ResourceStrings.getString("comp.quotegrid.labelcolor").concat(":"));
        LCLabel valueColLabel = new LCLabel(ResourceStrings.getString("comp.quotegrid.valuecolor").concat(":"));
        GuiUtil.equalizeWidths(new Component[] {labelColLabel, valueColLabel});
        propertiesPanel.addRow("fields", new Component[] {showShortFieldName}, 0, 0, 1, 1, 0);
        propertiesPanel.addRow("fields", new Component[] {labelColLabel, labelCol}, 0, 1, 1, 1, 0);
        propertiesPanel.addRow("fields", new Component[] {valueColLabel, valueCol}, 0, 2, 1, 1, 0);
        propertiesPanel.addRow("fields", new Component[] {Box.createRigidArea(new Dimension(5, 5))}, 0, 3, 1, 1, 0);
        propertiesPanel.addRow("fields", new Component[] {new LCLabel(ResourceStrings.getString("common.fields").concat(":"))}, 0, 4, 1, 1, 0);

        // the table edits the fields transposed: [column][row] here, [row][column] in the properties
        activeFields = new ActiveField[5][2];
        // The guards copy only cells that exist in the stored array: if properties.activeFields is
        // null, missing a row, or has a short row, those cells stay null. For example a stored 1x3
        // array fills activeFields[0][0], [1][0] and [2][0] and leaves the other seven cells null.
        for (int col = 0; col < activeFields.length; col++)
        	for (int r = 0; r < activeFields[col].length; r++)
        		if ((properties.activeFields != null) && (properties.activeFields.length > r) && (properties.activeFields[r] != null) && (properties.activeFields[r].length > col))
        			activeFields[col][r] = properties.activeFields[r][col];
		// onConfirm takes the edited fields from the activeFields array, not from this table, so
		// the table is built on that same array instance.
		DefineActiveFieldsTable activeFieldsTable = new DefineActiveFieldsTable(activeFields);
		activeFieldsTable.setPreferedColumnWidth(150);
        activeFieldsTable.setBorder(new LineBorder(LCProperties.getInstance().getColor("CONTROLS_BORDER_COLOR")));
		propertiesPanel.addRow("fields", new Component[] {activeFieldsTable}, 0, 5, 1, 1, 0);

        LCLabel colLabel = new LCLabel(ResourceStrings.getString("common.color").concat(":"));
        LCLabel transparencyLabel = new LCLabel(ResourceStrings.getString("common.transparency").concat(":"));
        LCLabel chartLineColorLabel = new LCLabel(ResourceStrings.getString("comp.quotegrid.chartlinecol").concat(":"));
        LCLabel chartBorderColorLabel = new LCLabel(ResourceStrings.getString("comp.quotegrid.chartbordercol").concat(":"));
        GuiUtil.equalizeWidths(new Component[] {colLabel, transparencyLabel, chartLineColorLabel, chartBorderColorLabel});
        propertiesPanel.addRow("chart", new Component[] {colLabel, chartColor1, chartGradient, chartColor2}, 0, 0, 1, 1, 0);
        propertiesPanel.addRow("chart", new Component[] {transparencyLabel, transparency}, 0, 1, 1, 1, 0);
        propertiesPanel.addRow("chart", new Component[] {chartLineColorLabel, chartLineColor}, 0, 2, 1, 1, 0);
        propertiesPanel.addRow("chart", new Component[] {chartBorderColorLabel, chartBorderColor}, 0, 3, 1, 1, 0);

        propertiesPanel.addRow("flags", new Component[] {statusFlagsGrid}, 0, 0, 1, 1);

        // Every key registered here is the one onConfirm and the intercept methods look up;
        // renaming a key on only one side breaks the lookup.
        addComponent("parts", parts);
        addComponent("showchart", showChart);
        addComponent("font", font);
        addComponent("bg", bg);
        addComponent("selfg", sfg);
        addComponent("selbg", sbg);
        addComponent("selborder", selborder);
        addComponent("showsymmonth", showSymMonth);
        addComponent("showsymdesc", showSymDesc);
        addComponent("symcol", symCol);
        addComponent("lastcol", lastCol);
        addComponent("candlepos", poscolil);
        addComponent("candleposout", poscolol);
        addComponent("candleneg", negcolil);
        addComponent("candlenegout", negcolol);
        addComponent("shortfnames", showShortFieldName);
        addComponent("labelcol", labelCol);
        addComponent("valuecol", valueCol);
        addComponent("chartcol1", chartColor1);
        addComponent("chartcol2", chartColor2);
        addComponent("chartgrad", chartGradient);
        addComponent("charttrans", transparency);
        addComponent("chartlinecol", chartLineColor);
        addComponent("chartbordercol", chartBorderColor);
        addComponent("flashing", flashing);
        addComponent("zero", zeroCol);
        addComponent("up", upCol);
        addComponent("down", dnCol);
        addComponent("gridcol", dFore);
        addComponent("fieldtable", activeFieldsTable);

        Container con = getContentPane();
        con.setLayout(new BorderLayout());
        con.add(propertiesPanel, BorderLayout.CENTER);

        JPanel buttonpanel = new LCPanel(new FlowLayout(FlowLayout.CENTER, 3, 4));
        buttonpanel.add(createOkButton());
        buttonpanel.add(createCancelButton());
        con.add(buttonpanel, BorderLayout.SOUTH);

        // pack runs after every row and the button panel are added, so the dialog is sized to the
        // preferred size of the finished layout.
        pack();
    }

	@Override
	protected final void onConfirm()    {
		// Each value is written into the object returned by getQuoteGridProperties, in the same
		// property-to-key pairing the constructor used to seed the controls.
		QuoteGridProperties quoteGridProperties = grid.getQuoteGridProperties();

		QuoteGridProperties.ViewSectionInfo selectedSection = (QuoteGridProperties.ViewSectionInfo)getComboBox("parts").getSelectedItem();
		quoteGridProperties.viewSection = selectedSection.getParts();
		quoteGridProperties.compactMode = getBooleanValue("showchart");
		quoteGridProperties.font = getFontChooser("font").getFontValue();
		quoteGridProperties.background = getColorPicker("bg").getColor();
		quoteGridProperties.altBackground = getColorPicker("selfg").getColor();
		quoteGridProperties.headerBackground = getColorPicker("selbg").getColor();
        quoteGridProperties.linkColor = getColorPicker("selborder").getColor();
		quoteGridProperties.showGridLines = getBooleanValue("showsymmonth");
		quoteGridProperties.showSummaryRow = getBooleanValue("showsymdesc");
		quoteGridProperties.foreground = getColorPicker("symcol").getColor();
		quoteGridProperties.headerForeground = getColorPicker("lastcol").getColor();
		quoteGridProperties.upColor = getColorPicker("candlepos").getColor();
		quoteGridProperties.unchangedColor = getColorPicker("candleposout").getColor();
		quoteGridProperties.downColor = getColorPicker("candleneg").getColor();
		quoteGridProperties.lastColor = getColorPicker("candlenegout").getColor();
		quoteGridProperties.showTooltips = getBooleanValue("shortfnames");
		quoteGridProperties.candleForeground = getColorPicker("labelcol").getColor();
		quoteGridProperties.fieldForeground = getColorPicker("valuecol").getColor();

		// The chart background has no control of its own; it always follows the grid background
		// chosen under "bg".
		quoteGridProperties.chartProperties.backgroundColor = quoteGridProperties.background;
		quoteGridProperties.chartProperties.textColor = getColorPicker("chartcol1").getColor();
		quoteGridProperties.chartProperties.gridBackgroundColor = getColorPicker("chartcol2").getColor();
		quoteGridProperties.chartProperties.gridVisible = getBooleanValue("chartgrad");
		quoteGridProperties.chartProperties.gridSpacing = ((Integer) getSpinner("charttrans").getValue()).intValue();
		quoteGridProperties.chartProperties.downColor = getColorPicker("chartlinecol").getColor();
		quoteGridProperties.chartProperties.upColor = getColorPicker("chartbordercol").getColor();

		quoteGridProperties.altHighlightPolicy = buildHighlightPolicy(getComboBox("flashing"), "LAST");
		quoteGridProperties.closeColor = getColorPicker("zero").getColor();
		quoteGridProperties.upHighlight = getColorPicker("up").getColor();
		quoteGridProperties.downHighlight = getColorPicker("down").getColor();
		quoteGridProperties.disabledText = getColorPicker("gridcol").getColor();
        // A fresh 2x5 array replaces the stored one, undoing the transposition made in the
        // constructor; for example activeFields[3][1] becomes activeFields[1][3] in the
        // properties. Cells the user never filled are copied as null.
        quoteGridProperties.activeFields = new ActiveField[2][5];
        for (int col = 0; col < 5; col++)
        	for (int r = 0; r < 2; r++)
        		quoteGridProperties.activeFields[r][col] = activeFields[col][r];
		quoteGridProperties.flaggedIndexes = statusFlagsGrid.getCheckedFlags();
		quoteGridProperties.indicatorColors = statusFlagsGrid.getColors();
		// Read by the "extdatavisible" key, which the constructor registers only when the external
		// data panel is available.
		quoteGridProperties.autoResize = getBooleanValue("extdatavisible");
		LiveChartState.getInstance().getLcPadContainer().getMonsoonFactory().getExternalDataPanelFactory().applyExternalDataSection(this, quoteGridProperties.externalDataProperties);

		// The dialog is hidden before the grid is told its properties changed, so the grid reacts
		// to the new values with the dialog already closed.
		setVisible(false);
		grid.propertiesChanged();
	}

	/**
	 * Centers the dialog on the visible window that contains parent, then shows it.
	 */
	public final void showCentered(Component parent)    {
		GuiUtil.centerComponentOn(this, GuiUtil.getVisibleAncestorWindow(parent));
		setVisible(true);
	}

	/**
	 * Returns true only while no cell of the field table is being edited; during a cell edit it
	 * returns false, so Escape is not claimed by the dialog.
	 */
	@Override
	public final boolean interceptEscape()    {
		return !((JTable) getComponent("fieldtable")).isEditing();
	}

	/**
	 * Same rule as for Escape: Enter is claimed by the dialog only when the field table is not in
	 * the middle of a cell edit.
	 */
	@Override
	public final boolean interceptEnter()    {
		return !((JTable) getComponent("fieldtable")).isEditing();
	}
}
