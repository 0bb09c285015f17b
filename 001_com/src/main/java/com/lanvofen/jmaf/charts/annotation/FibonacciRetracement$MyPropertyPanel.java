package com.lanvofen.jmaf.charts.annotation;

import com.lanvofen.jmaf.charts.ChartObjectPropertiesParser;
import com.lanvofen.livecharts.chart.ChartObjectPropertiesPanel;
import com.lanvofen.livecharts.common.ColorPicker;
import com.lanvofen.livecharts.common.LCCheckBox;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCRadioButton;
import com.lanvofen.livecharts.common.LCSpinner;
import com.lanvofen.livecharts.common.LCTextField;
import com.lanvofen.util.StringToColor;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Color;
import java.awt.Component;

import javax.swing.ButtonGroup;
import javax.swing.SpinnerNumberModel;

/**
 * Editor with one row per level (visibility, percent, color, width), plus sections for the control
 * and vertical lines, labels and extension.
 */
final class FibonacciRetracement$MyPropertyPanel extends
		TwoPointAnnotation.TwoPointAnnotationPropertyPanel {

	/**
	 * Widgets start from the retracement's current state. Every SpinnerNumberModel is 1..10 step 1
	 * and throws IllegalArgumentException if the current width or factor is outside that range.
	 */
	FibonacciRetracement$MyPropertyPanel(FibonacciRetracement fibonacci) {
		// The base panel is an inner class of TwoPointAnnotation, so it needs the annotation as
		// its enclosing instance.
		fibonacci.super();
		lineVisibilityBoxes = new LCCheckBox[8];
		percentFields = new LCTextField[8];
		lineColorPickers = new ColorPicker[8];
		lineWidthSpinners = new LCSpinner[8];
		retracement = fibonacci;
		for (int i = 0; i < 8; i++) {
			lineVisibilityBoxes[i] = new LCCheckBox(null,
					fibonacci.containsVisualObject(fibonacci.lineObjects[i]));
			percentFields[i] = new LCTextField(
					CommonUtils.formatDouble(
							Double.valueOf(fibonacci.percents[i]), true), 8);
			lineColorPickers[i] = new ColorPicker(
					fibonacci.lineObjects[i].getColor());
			lineWidthSpinners[i] = new LCSpinner(new SpinnerNumberModel(
					fibonacci.lineObjects[i].getWidth(), 1, 10, 1));
		}

		controlLineBox = new LCCheckBox(
				languageManager.getText("comp.chart.pd.dispcline"),
				fibonacci.getControlLineVisible());
		controlLineColor = new ColorPicker(fibonacci.controlLine.getColor());
		controlLineWidth = new LCSpinner(new SpinnerNumberModel(
				fibonacci.controlLine.getWidth(), 1, 10, 1));
		verticalLineBox = new LCCheckBox(
				languageManager.getText("comp.chart.pd.dispvline"),
				fibonacci.getVerticalLineVisible());
		verticalLineColor = new ColorPicker(fibonacci.verticalLine.getColor());
		verticalLineWidth = new LCSpinner(new SpinnerNumberModel(
				fibonacci.verticalLine.getWidth(), 1, 10, 1));
		percentsBox = new LCCheckBox(
				languageManager.getText("comp.chart.pd.dispper"),
				fibonacci.displayPercents);
		pricesBox = new LCCheckBox(
				languageManager.getText("comp.chart.pd.dispprices"),
				fibonacci.displayPrices);
		// The group keeps the two radio buttons exclusive. The factor button starts as the
		// opposite of "forever".
		ButtonGroup group = new ButtonGroup();
		foreverButton = new LCRadioButton(languageManager.getCommonText("forever"),
				fibonacci.getExtendRetracementsForever());
		factorButton = new LCRadioButton("", !fibonacci
				.getExtendRetracementsForever());
		group.add(foreverButton);
		group.add(factorButton);
		factorSpinner = new LCSpinner(new SpinnerNumberModel(
				fibonacci.extendRetracementsFactor, 1, 10, 1));
		// header row followed by one row per retracement level
		Object rows[][] = new Object[fibonacci.percents.length + 1][4];
		rows[0] = new Component[]{
				new LCLabel(languageManager.getCommonText("display")),
				new LCLabel(languageManager.getCommonText("percent")),
				new LCLabel(languageManager.getCommonText("color")),
				new LCLabel(languageManager.getCommonText("width"))
		};
		for (int j = 0; j < fibonacci.percents.length; j++)
			rows[j + 1] = new Object[]{
					lineVisibilityBoxes[j], new Component[]{
							percentFields[j], new LCLabel("%")
					}, lineColorPickers[j], lineWidthSpinners[j]
			};

		addRow("lines", languageManager.getText("comp.chart.pd.lines"));
		addGrid("lines", rows, 0, 0, 1, 1, 0);
		addRow("contlines", languageManager.getText("comp.chart.pd.cline"));
		addComponentRowAligned("contlines", new Component[]{
				controlLineBox, new LCLabel("  "
						+ languageManager.getCommonText("color") + ':'),
				controlLineColor, new LCLabel("  "
						+ languageManager.getCommonText("width") + ':'),
				controlLineWidth
		}, 0, 0, 1, 1, 0);
		addComponentRowAligned("contlines", new Component[]{
				verticalLineBox, new LCLabel("  "
						+ languageManager.getCommonText("color") + ':'),
				verticalLineColor, new LCLabel("  "
						+ languageManager.getCommonText("width") + ':'),
				verticalLineWidth
		}, 0, 1, 1, 1, 0);
		addRow("percent", languageManager.getText("comp.chart.pd.perandpri"));
		addComponentRowAligned("percent", new Component[]{percentsBox}, 0,
				0, 1, 1, 0);
		addComponentRowAligned("percent", new Component[]{pricesBox}, 0, 1,
				1, 1, 0);
		addRow("extend", languageManager.getText("comp.chart.pd.extret"));
		addComponentRowAligned("extend", new Component[]{foreverButton}, 0,
				0, 1, 1, 0);
		addComponentRowAligned("extend", new Component[]{
				factorButton, factorSpinner,
				new LCLabel("  "
						+ languageManager.getText("comp.chart.pd.ttcll"))
		}, 0, 1, 1, 1, 0);
	}

	/**
	 * Visibilities are set before percents. Percent text that does not parse keeps the level's
	 * current value. Colors and widths are written straight to the line objects.
	 */
	@Override
	public void applyChanges() {
		super.applyChanges();
		boolean visibilities[] = new boolean[8];
		double newPercents[] = new double[8];
		for (int i = 0; i < 8; i++) {
			visibilities[i] = lineVisibilityBoxes[i].isSelected();
			newPercents[i] = CommonUtils.toDouble(percentFields[i].getText(),
					retracement.percents[i], true);
		}

		retracement.setLineVisibilities(visibilities);
		retracement.setPercents(newPercents);
		for (int j = 0; j < 8; j++) {
			retracement.lineObjects[j].setColor(lineColorPickers[j].getColor());
			retracement.lineObjects[j].setWidth((Integer) lineWidthSpinners[j]
					.getValue());
		}

		retracement.setControlLineVisible(controlLineBox.isSelected());
		retracement.controlLine.setColor(controlLineColor.getColor());
		retracement.controlLine.setWidth((Integer) controlLineWidth
				.getValue());
		retracement.setVerticalLineVisible(verticalLineBox.isSelected());
		retracement.verticalLine.setColor(verticalLineColor.getColor());
		retracement.verticalLine.setWidth((Integer) verticalLineWidth
				.getValue());
		retracement.setDisplayPercents(percentsBox.isSelected());
		retracement.setDisplayPrices(pricesBox.isSelected());
		// The factor is applied even when "forever" is chosen, so it is kept for later.
		retracement.setExtendRetracementsForever(foreverButton.isSelected());
		retracement.setExtendRetracementsFactor((Integer) factorSpinner
				.getValue());
	}

	/**
	 * Validates before changes are applied. Unparsable text maps to -1000000, which falls outside
	 * -1000..1000 and is flagged on its field. Returns null when all eight fields pass.
	 */
	@Override
	protected final ChartObjectPropertiesPanel.InvalideInputDetails onAction() {
		for (int i = 0; i < 8; i++) {
			double d = CommonUtils.toDouble(percentFields[i].getText(),
					-1000000D, true);
			if (d < -1000D || d > 1000D)
				return new ChartObjectPropertiesPanel.InvalideInputDetails(
						languageManager.getText("comp.chart.pd.invper"),
						percentFields[i]);
		}

		return null;
	}

	/**
	 * Builds the same 42-field string as getProperties, but from the widgets. Unparsable percent
	 * text falls back to the retracement's stored value.
	 */
	@Override
	protected final String getPropertiesFromInput() {
		StringBuilder builder = new StringBuilder();
		builder.append(controlLineBox.isSelected()).append(',').append(
				(Integer) controlLineWidth.getValue()).append(',')
				.append(StringToColor.format(
						controlLineColor.getColor(), ';')).append(',').append(
						verticalLineBox.isSelected()).append(',').append(
						(Integer) verticalLineWidth.getValue())
				.append(',').append(
						StringToColor.format(
								verticalLineColor.getColor(), ';')).append(',')
				.append(percentsBox.isSelected()).append(',').append(
						pricesBox.isSelected()).append(',').append(
						foreverButton.isSelected()).append(',').append(
						(Integer) factorSpinner.getValue());
		for (int i = 0; i < 8; i++)
			builder.append(',').append(lineVisibilityBoxes[i].isSelected());

		for (int j = 0; j < 8; j++)
			builder.append(',').append(
					CommonUtils.toDouble(percentFields[j].getText(),
							retracement.percents[j], true));

		for (int k = 0; k < 8; k++)
			builder.append(',').append((Integer) lineWidthSpinners[k]
					.getValue());

		for (int l = 0; l < 8; l++)
			builder.append(',').append(
					StringToColor.format(
							lineColorPickers[l].getColor(), ';'));

		return builder.toString();
	}

	/**
	 * Fills only the widgets. The retracement is untouched until applyChanges. Fields are read in
	 * the same 42-slot order used to build the string.
	 */
	@Override
	public final void setPropertiesToInput(String s) {
		if (CommonUtils.isEmpty((Object) s))
			return;
		Object values[] = new Object[FibonacciRetracement.propertyTypes.length];
		int i = 0;
		values[i++] = controlLineBox.isSelected();
		values[i++] = (Integer) controlLineWidth.getValue();
		values[i++] = controlLineColor.getColor();
		values[i++] = verticalLineBox.isSelected();
		values[i++] = (Integer) verticalLineWidth.getValue();
		values[i++] = verticalLineColor.getColor();
		values[i++] = percentsBox.isSelected();
		values[i++] = pricesBox.isSelected();
		values[i++] = foreverButton.isSelected();
		values[i++] = (Integer) factorSpinner.getValue();
		for (int j = 0; j < 8; j++)
			values[i++] = lineVisibilityBoxes[j].isSelected();

		for (int k = 0; k < 8; k++)
			values[i++] = CommonUtils.toDouble(percentFields[k].getText(),
					retracement.percents[k], true);

		for (int l = 0; l < 8; l++)
			values[i++] = (Integer) lineWidthSpinners[l].getValue();

		for (int i1 = 0; i1 < 8; i1++)
			values[i++] = lineColorPickers[i1].getColor();

		Object parsed[] = ChartObjectPropertiesParser.parse(
				FibonacciRetracement.propertyTypes, s, values);
		i = 0;
		controlLineBox.setSelected(((Boolean) parsed[i++]).booleanValue());
		controlLineWidth.getModel().setValue((Integer) parsed[i++]);
		controlLineColor.setColor(((Color) parsed[i++]));
		verticalLineBox.setSelected(((Boolean) parsed[i++]).booleanValue());
		verticalLineWidth.getModel().setValue((Integer) parsed[i++]);
		verticalLineColor.setColor(((Color) parsed[i++]));
		percentsBox.setSelected(((Boolean) parsed[i++]).booleanValue());
		pricesBox.setSelected(((Boolean) parsed[i++]).booleanValue());
		foreverButton.setSelected(((Boolean) parsed[i++]).booleanValue());
		factorSpinner.getModel().setValue((Integer) parsed[i++]);
		for (int j1 = 0; j1 < 8; j1++)
			lineVisibilityBoxes[j1].setSelected(((Boolean) parsed[i++])
					.booleanValue());

		for (int k1 = 0; k1 < 8; k1++)
			percentFields[k1].setText(CommonUtils.formatDouble((Double) parsed[i++],
					true));

		for (int l1 = 0; l1 < 8; l1++)
			lineWidthSpinners[l1].getModel().setValue((Integer) parsed[i++]);

		for (int i2 = 0; i2 < 8; i2++)
			lineColorPickers[i2].setColor(((Color) parsed[i++]));

	}

	private LCCheckBox lineVisibilityBoxes[];
	private LCTextField percentFields[];
	private ColorPicker lineColorPickers[];
	private LCSpinner lineWidthSpinners[];
	private LCCheckBox controlLineBox;
	private ColorPicker controlLineColor;
	private LCSpinner controlLineWidth;
	private LCCheckBox verticalLineBox;
	private ColorPicker verticalLineColor;
	private LCSpinner verticalLineWidth;
	private LCCheckBox percentsBox;
	private LCCheckBox pricesBox;
	private LCRadioButton foreverButton;
	private LCRadioButton factorButton;
	private LCSpinner factorSpinner;
	private FibonacciRetracement retracement;

}
