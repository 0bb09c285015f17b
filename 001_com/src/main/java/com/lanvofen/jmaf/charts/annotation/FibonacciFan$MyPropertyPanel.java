package com.lanvofen.jmaf.charts.annotation;

import com.lanvofen.jmaf.charts.ChartObjectPropertiesParser;
import com.lanvofen.livecharts.chart.ChartObjectPropertiesPanel;
import com.lanvofen.livecharts.common.ColorPicker;
import com.lanvofen.livecharts.common.LCCheckBox;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCSpinner;
import com.lanvofen.livecharts.common.LCTextField;
import com.lanvofen.util.StringToColor;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Color;
import java.awt.Component;

import javax.swing.SpinnerNumberModel;

/**
 * Editor panel for a FibonacciFan. It has one row per fan line, each with a percent field and a
 * color picker, followed by control line visibility, width and color.
 */
final class FibonacciFan$MyPropertyPanel
	extends TwoPointAnnotation.TwoPointAnnotationPropertyPanel
{
	private LCTextField[] percentFields = new LCTextField[3];
	private ColorPicker[] colorPickers = new ColorPicker[3];
	private LCSpinner widthSpinner;
	private LCCheckBox controlLineCheck;
	private ColorPicker lineColorPicker;
	private FibonacciFan fan;

	FibonacciFan$MyPropertyPanel(FibonacciFan fan)
	{
		// The superclass is an inner class of TwoPointAnnotation, so the fan supplies the
		// enclosing instance.
		fan.super();
		this.fan = fan;

		for (int index = 0; index < 3; index++) {
			percentFields[index] = new LCTextField(CommonUtils.formatDouble(fan.percents[index], true), 8);
			colorPickers[index] = new ColorPicker(fan.lines[index].getColor());
		}

		// Width ranges from 1 to 10 in steps of 1. SpinnerNumberModel throws
		// IllegalArgumentException if the current width lies outside that range.
		widthSpinner = new LCSpinner(new SpinnerNumberModel(fan.controlLine.getWidth(), 1, 10, 1));
		controlLineCheck = new LCCheckBox(languageManager.getString("comp.chart.pd.dispcline"), fan.getControlLineVisible());
		lineColorPicker = new ColorPicker(fan.controlLine.getColor());

		// One header row whose first cell is empty, then one row per fan line.
		Object rows[][] = new Object[4][3];
		rows[0] = new Object[]{
			null,
			new LCLabel(languageManager.getCommonString("percent")),
			new LCLabel(languageManager.getCommonString("color"))
		};
		for (int index = 0; index < 3; index++) {
			rows[index + 1] = new Object[]{
				new LCLabel(languageManager.getFormattedString("comp.chart.pd.linetmpl", index + 1)),
				new Component[]{percentFields[index], new LCLabel("%")},
				colorPickers[index]
			};
		}

		addRow("lines", languageManager.getString("comp.chart.pd.lines"));
		addGrid("lines", rows, 0, 0, 1, 1, 0);
		addLineRows(controlLineCheck, lineColorPicker, widthSpinner);
	}

	@Override
	public final void applyChanges()
	{
		super.applyChanges();

		double percents[] = new double[3];
		Color colors[] = new Color[3];
		for (int index = 0; index < 3; index++) {
			// Unparsable text falls back to the fan's current percent.
			percents[index] = CommonUtils.toDouble(percentFields[index].getText(), fan.percents[index], true);
			colors[index] = colorPickers[index].getColor();
		}
		// Percents are applied before the other properties, in the same order as
		// FibonacciFan.setProperties.
		fan.setPercents(percents);

		fan.applyProperties(
			controlLineCheck.isSelected(),
			((Integer) widthSpinner.getValue()),
			lineColorPicker.getColor(),
			colors);
	}

	@Override
	protected final ChartObjectPropertiesPanel.InvalideInputDetails onAction()
	{
		for (int index = 0; index < 3; index++) {
			// The fallback of -1000000 makes unparsable text fail the range check. Values from
			// -1000 to 1000 inclusive pass, and a null return means all fields are accepted.
			double value = CommonUtils.toDouble(percentFields[index].getText(), -1000000, true);
			if (value < -1000 || value > 1000) {
				return new ChartObjectPropertiesPanel.InvalideInputDetails(languageManager.getString("comp.chart.pd.invlval"), percentFields[index]);
			}
		}
		return null;
	}

	@Override
	protected final String getPropertiesFromInput()
	{
		// Must follow the order of FibonacciFan.PROPERTY_TYPES. Unparsable percent fields write
		// the fan's current value.
		return new StringBuilder()
			.append(controlLineCheck.isSelected()).append(',')
			.append((Integer) widthSpinner.getValue()).append(',')
			.append(StringToColor.formatColor(lineColorPicker.getColor(), ';')).append(',')
			.append(CommonUtils.toDouble(percentFields[0].getText(), fan.percents[0], true)).append(',')
			.append(CommonUtils.toDouble(percentFields[1].getText(), fan.percents[1], true)).append(',')
			.append(CommonUtils.toDouble(percentFields[2].getText(), fan.percents[2], true)).append(',')
			.append(StringToColor.formatColor(colorPickers[0].getColor(), ';')).append(',')
			.append(StringToColor.formatColor(colorPickers[1].getColor(), ';')).append(',')
			.append(StringToColor.formatColor(colorPickers[2].getColor(), ';'))
			.toString();

	}

	@Override
	protected final void setPropertiesToInput(String properties)
	{
		if (CommonUtils.isEmpty(properties))
			return;
		// The current inputs go to the parser index for index with PROPERTY_TYPES.
		Object values[] = new Object[FibonacciFan.PROPERTY_TYPES.length];
		values[0] = controlLineCheck.isSelected();
		values[1] = (Integer) widthSpinner.getValue();
		values[2] = lineColorPicker.getColor();
		values[3] = CommonUtils.toDouble(percentFields[0].getText(), fan.percents[0], true);
		values[4] = CommonUtils.toDouble(percentFields[1].getText(), fan.percents[1], true);
		values[5] = CommonUtils.toDouble(percentFields[2].getText(), fan.percents[2], true);
		values[6] = colorPickers[0].getColor();
		values[7] = colorPickers[1].getColor();
		values[8] = colorPickers[2].getColor();
		Object result[] = ChartObjectPropertiesParser.parse(FibonacciFan.PROPERTY_TYPES, properties, values);
		controlLineCheck.setSelected((Boolean) result[0]);
		widthSpinner.getModel().setValue((Integer)result[1]);
		lineColorPicker.setColor((Color)result[2]);
		for (int index = 0; index < 3; index++) {
			percentFields[index].setText(CommonUtils.formatDouble((Double)result[3 + index], true));
			colorPickers[index].setColor((Color)result[index + 6]);
		}
	}
}
