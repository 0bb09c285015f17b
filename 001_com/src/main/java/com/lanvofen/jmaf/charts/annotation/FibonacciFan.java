/*
 * Draws a Fibonacci fan. Three lines start at the start point and end at the end point's x, each
 * reaching a fraction of the vertical rise given by one of the three percentages. An optional
 * control line joins the two points directly. Each fan line has its own data source and data-view
 * provider, keyed by line index, and they read the owner's points and percentages whenever they
 * compute. Settings travel as a nine-field comma-separated string. getProperties writes it,
 * setProperties parses it against the current values, and the property panel reads and writes the
 * same layout for its inputs. Theme colors load separately through loadColors.
 */
package com.lanvofen.jmaf.charts.annotation;

import com.lanvofen.jmaf.charts.BarWidthSupplier2;
import com.lanvofen.jmaf.charts.ChartObjectPropertiesParser;
import com.lanvofen.jmaf.charts.DataViewLine;
import com.lanvofen.jmaf.charts.Layer;
import com.lanvofen.jmaf.charts.MinMaxFinder;
import com.lanvofen.jmaf.charts.XCoordinateMapper;
import com.lanvofen.jmaf.charts.YCoordinateMapper;
import com.lanvofen.jmaf.property.PropertyEditor;
import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.livecharts.applets.BarWidthCalculator;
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

public final class FibonacciFan
	extends Fibonacci
{

	/**
	 * Field order of the properties string: 0 control line visible, 1 control line width, 2
	 * control line color, 3 to 5 the three percents, 6 to 8 the three fan line colors.
	 * getProperties, setProperties and the panel all index by this order.
	 */
	final static Class PROPERTY_TYPES[] = {
		Boolean.class,
		Integer.class,
		Color.class,
		Double.class,
		Double.class,
		Double.class,
		Color.class,
		Color.class,
		Color.class
	};

	private final static Class COLOR_TYPES[] = {
		Color.class,
		Color.class,
		Color.class,
		Color.class,
	};

	/**
	 * Fan line i is drawn with percents[i].
	 */
	LineVisualObject[] lines = new LineVisualObject[3];

	// creates a fan and applies the stored default properties
	public FibonacciFan() {
		super();
		// initLines has to come before the defaults are applied, because controlLine and lines
		// stay null until it runs.
		initLines(null);
		defaultProperties.applyDefaults(this);
	}

	/**
	 * The Fibonacci copy constructor copies the percents. initLines then copies each line's style
	 * from the source and restores its control line visibility.
	 */
	public FibonacciFan(FibonacciFan toClone) {
		super(toClone);
		initLines(toClone);
	}

	@Override
	public final Object clone() {
		return new FibonacciFan(this);
	}

	public final String getName() {
		return "FibonacciFan";
	}

	public final String getDescription() {
		return languageManager.getString("comp.chart.tool.fibfan");
	}

	/**
	 * Percents are written as doubles, so with the defaults fields 3 to 5 read 38.2,50.0,61.8.
	 */
	public final String getProperties() {
		return new StringBuilder()
			.append(getControlLineVisible()).append(',')
			.append(controlLine.getWidth()).append(',')
			.append(StringToColor.formatColor(controlLine.getColor(), ';')).append(',')
			.append(percents[0]).append(',')
			.append(percents[1]).append(',')
			.append(percents[2]).append(',')
			.append(StringToColor.formatColor(lines[0].getColor(), ';')).append(',')
			.append(StringToColor.formatColor(lines[1].getColor(), ';')).append(',')
			.append(StringToColor.formatColor(lines[2].getColor(), ';'))
			.toString();
	}

	/**
	 * An empty string leaves the fan unchanged. Otherwise the current state is collected in
	 * PROPERTY_TYPES order and handed to the parser together with the string.
	 */
	public final void setProperties(String properties) {
		if (CommonUtils.isEmpty(properties))
			return;
		Object values[] = new Object[PROPERTY_TYPES.length];
		values[0] = getControlLineVisible();
		values[1] = controlLine.getWidth();
		values[2] = controlLine.getColor();
		values[3] = percents[0];
		values[4] = percents[1];
		values[5] = percents[2];
		values[6] = lines[0].getColor();
		values[7] = lines[1].getColor();
		values[8] = lines[2].getColor();
		Object result[] = ChartObjectPropertiesParser.parse(PROPERTY_TYPES, properties, values);
		double newPercents[] = new double[3];
		Color colors[] = new Color[3];
		// Slots 3 to 5 of the result hold the percents and slots 6 to 8 the fan colors.
		for (int index = 0; index < newPercents.length; index++) {
			newPercents[index] = (Double)result[3 + index];
			colors[index] = (Color)result[index + 6];
		}

		// Percents are applied first, and they redraw only if they differ. Visibility, width and
		// colors follow through applyProperties.
		setPercents(newPercents);
		applyProperties(
			(Boolean)result[0],
			((Integer)result[1]).intValue(),
			(Color)result[2],
			colors);
	}

	/**
	 * Only colors change here. An empty theme string for "FibonacciFan" leaves the current colors
	 * in place.
	 */
	public final void loadColors() {
		String colors = defaultProperties.getTheme("FibonacciFan");
		if (CommonUtils.isEmpty(colors))
			return;
		Object result[] = ChartObjectPropertiesParser.parse(
			COLOR_TYPES, colors,
			new Object[]{
				controlLine.getColor(),
				lines[0].getColor(),
				lines[1].getColor(),
				lines[2].getColor()});
		controlLine.setColor((Color) result[0]);
		for (int index = 0; index < 3; index++) {
			lines[index].setColor((Color) result[1 + index]);
		}
	}

	/**
	 * The control line is added, and flagged visible, only when copying from a fan whose control
	 * line is visible. Otherwise controlLineVisible keeps its initial false. Each fan line is
	 * always added, with a data source and data-view provider for its index.
	 */
	private void initLines(FibonacciFan toClone) {
		MyControlLineVisualObjectDataSource controlLineVisualObjectDataSource = new MyControlLineVisualObjectDataSource(this);
		if (toClone != null) {
			controlLine = new LineVisualObject(this, controlLineVisualObjectDataSource, toClone.controlLine);
		} else {
			controlLine = new LineVisualObject(this, controlLineVisualObjectDataSource);
		}

		if (toClone != null && toClone.getControlLineVisible()) {
			addVisualObject(controlLine);
			// Setting the field directly, rather than through setControlLineVisible, fires no
			// property change and skips activate during construction.
			controlLineVisible = true;
		}

		for (int index = 0; index < 3; index++) {
			MyFanLineVisualObjectDataSource fanLineVisualObjectDataSource = new MyFanLineVisualObjectDataSource(index);
			if (toClone != null) {
				lines[index] = new LineVisualObject(this, fanLineVisualObjectDataSource, toClone.lines[index]);
			} else {
				lines[index] = new LineVisualObject(this, fanLineVisualObjectDataSource);
			}
			lines[index].setDataViewLinesProvider(new MyDataViewLinesProvider(index));
			addVisualObject(lines[index]);
		}
	}


	/**
	 * colors needs at least three entries. setControlLineVisible returns early when the flag is
	 * unchanged, so no event fires then.
	 */
	final void applyProperties(boolean controlLineVisible, int controlLineWidth, Color controlLineColor, Color[] colors) {
		setControlLineVisible(controlLineVisible);
		controlLine.setColor(controlLineColor);
		controlLine.setWidth(controlLineWidth);

		for (int index = 0; index < 3; index++) {
			lines[index].setColor(colors[index]);
		}
	}

	public final PropertyEditor getPropertyEditor() {
		return new MyPropertyPanel(this);
	}

	/**
	 * Computes fan line index from the owner's current points and percents[index] each time it is
	 * asked.
	 */
	final class MyFanLineVisualObjectDataSource
		implements LineVisualObjectDataSource
	{
		private int index;

		private FibonacciFan owner;

		public MyFanLineVisualObjectDataSource(int i) {
			owner = FibonacciFan.this;
			index = i;
		}

		public final boolean isVisible(XCoordinateMapper xCoordinateMapper) {
			return true;
		}

		public final void computeData(XCoordinateMapper xCoordinateMapper,
		                              YCoordinateMapper yCoordinateMapper,
		                              BarWidthSupplier2 barWidthSupplier,
		                              FormatDefinition formatDefinition,
		                              LineVisualObjectData newLineVisualObjectData) {
			// x sits at the middle of the start bar: its mapped x plus half the usable bar width.
			int startX = xCoordinateMapper.dateToX(owner.startPoint.getDateTime()) + BarWidthCalculator.getUsefulBarWidth(barWidthSupplier.barWidthFor(owner.startPoint.getDateTime())) / 2;
			int startY = yCoordinateMapper.valueToY(owner.startPoint.getValue());

			// The end y is startY plus the vertical span scaled by the percent and truncated
			// toward zero. For example, startY 200, end y 100 and 38.2 give 200 + (int)(-38.2) =
			// 162.
			newLineVisualObjectData.setCoordinates(
				startX,
				startY,
				xCoordinateMapper.dateToX(owner.endPoint.getDateTime()) + BarWidthCalculator.getUsefulBarWidth(barWidthSupplier.barWidthFor(owner.endPoint.getDateTime())) / 2,
				startY + (int) ((yCoordinateMapper.valueToY(owner.endPoint.getValue()) - startY) * owner.percents[index] / 100),
				false,
				true);
		}

		public final void findMinMax(MinMaxFinder minMaxFinder,
		                             DateTime leftBoundDate,
		                             DateTime rightBoundDate) {
			owner.extendMinMax(minMaxFinder, leftBoundDate, rightBoundDate);
		}

		/**
		 * The extra value is ignored, and the range comes from the owner's points as in
		 * findMinMax.
		 */
		public final void findMinMaxWithValue(MinMaxFinder minMaxFinder,
		                                      DateTime leftBoundDate,
		                                      DateTime rightBoundDate,
		                                      double i) {
			owner.extendMinMax(minMaxFinder, leftBoundDate, rightBoundDate);
		}
	}

	/**
	 * Builds the data-view row for one fan line. It reuses a single one-element array, so each
	 * call overwrites the row returned by the previous call.
	 */
	final class MyDataViewLinesProvider
		implements DataViewLinesProvider
	{
		private int index;
		private DataViewLine[] dataViewLines;
		private FibonacciFan owner;

		public MyDataViewLinesProvider(int i) {
			owner = FibonacciFan.this;
			dataViewLines = new DataViewLine[]{new DataViewLine()};
			index = i;
		}

		public final DataViewLine[] getDataViewLines(ConstDateTime time) {
			Layer layer = owner.getLayer();
			double value = owner.lines[index].getLineValueAt(time);

			// Label is the fan text, ".", the line text and the 1-based line number. The value is
			// the line's value at the given time, formatted with the layer's vertical scale
			// format.
			dataViewLines[0].setLine(
				languageManager.getString("comp.chart.tool.fibfan") +
					"." + languageManager.getString("comp.chart.tool.line") + " " + (index + 1),
				layer.getVerticalScale().getFormatDefinition().getFormatDefinition().format(value),
				layer.getBackground(),
				owner.lines[index].getColor());
			dataViewLines[0].setVisualObject(owner.lines[index]);
			return dataViewLines;
		}
	}

	/**
	 * Supplies the straight segment between the start and end points. Unlike the fan lines, each x
	 * is shifted by half of the raw barWidthFor result, not the usable width.
	 */
	static final class MyControlLineVisualObjectDataSource
		implements LineVisualObjectDataSource
	{
		private FibonacciFan owner;

		MyControlLineVisualObjectDataSource(FibonacciFan fan)
		{
			owner = fan;
		}

		public final boolean isVisible(XCoordinateMapper xCoordinateMapper)
		{
			return true;
		}

		public final void computeData(XCoordinateMapper xCoordinateMapper, YCoordinateMapper yCoordinateMapper2, BarWidthSupplier2 barWidthSupplier, FormatDefinition formatDefinition, LineVisualObjectData newLineVisualObjectData)
		{
			newLineVisualObjectData.setCoordinates(xCoordinateMapper.dateToX(owner.startPoint.getDateTime()) + barWidthSupplier.barWidthFor(owner.startPoint.getDateTime()) / 2, yCoordinateMapper2.valueToY(owner.startPoint.getValue()), xCoordinateMapper.dateToX(owner.endPoint.getDateTime()) + barWidthSupplier.barWidthFor(owner.endPoint.getDateTime()) / 2, yCoordinateMapper2.valueToY(owner.endPoint.getValue()), false, false);
		}

		public final void findMinMax(MinMaxFinder minMaxFinder, DateTime leftBoundDate, DateTime rightBoundDate)
		{
			owner.extendMinMax(minMaxFinder, leftBoundDate, rightBoundDate);
		}

		public final void findMinMaxWithValue(MinMaxFinder minMaxFinder, DateTime rightBoundDate, DateTime leftBoundDate, double value)
		{
			owner.extendMinMax(minMaxFinder, rightBoundDate, leftBoundDate);
		}
	}

	/**
	 * Editor for the fan. It offers a grid with a header row and one row per line (percent field
	 * and color picker), followed by the control line checkbox, color and width. The spinner runs
	 * 1 to 10 in steps of 1. SpinnerNumberModel throws IllegalArgumentException if the current
	 * control line width is outside that range when the panel opens.
	 */
	static final class MyPropertyPanel
		extends TwoPointAnnotation.TwoPointAnnotationPropertyPanel
	{
		private LCTextField[] percentFields = new LCTextField[3];
		private ColorPicker[] colorPickers = new ColorPicker[3];
		private LCSpinner widthSpinner;
		private LCCheckBox controlLineCheck;
		private ColorPicker lineColorPicker;
		private FibonacciFan fan;

		MyPropertyPanel(FibonacciFan fan)
		{
			// Qualified superclass constructor call: the inner TwoPointAnnotationPropertyPanel
			// takes fan as its enclosing instance.
			fan.super();
			this.fan = fan;

			for (int index = 0; index < 3; index++) {
				percentFields[index] = new LCTextField(CommonUtils.formatDouble(fan.percents[index], true), 8);
				colorPickers[index] = new ColorPicker(fan.lines[index].getColor());
			}

			widthSpinner = new LCSpinner(new SpinnerNumberModel(fan.controlLine.getWidth(), 1, 10, 1));
			controlLineCheck = new LCCheckBox(languageManager.getString("comp.chart.pd.dispcline"), fan.getControlLineVisible());
			lineColorPicker = new ColorPicker(fan.controlLine.getColor());

			// Row 0 is the header, with an empty first cell. Rows 1 to 3 each hold a label, the
			// percent field with a "%" label, and the color picker.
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

		/**
		 * Runs the base changes first. Each percent field is then read with the fan's current
		 * percent passed as the fallback, and the percents are applied before visibility, width
		 * and colors.
		 */
		@Override
		public final void applyChanges()
		{
			super.applyChanges();

			double percents[] = new double[3];
			Color colors[] = new Color[3];
			for (int index = 0; index < 3; index++) {
				percents[index] = CommonUtils.toDouble(percentFields[index].getText(), fan.percents[index], true);
				colors[index] = colorPickers[index].getColor();
			}
			fan.setPercents(percents);

			fan.applyProperties(
				controlLineCheck.isSelected(),
				((Integer) widthSpinner.getValue()),
				lineColorPicker.getColor(),
				colors);
		}

		/**
		 * A field read with the fallback -1000000 falls outside [-1000, 1000] and is reported. The
		 * check returns details for the first bad field, or null when all three pass.
		 */
		@Override
		protected final ChartObjectPropertiesPanel.InvalideInputDetails onAction()
		{
			for (int index = 0; index < 3; index++) {
				double value = CommonUtils.toDouble(percentFields[index].getText(), -1000000, true);
				if (value < -1000 || value > 1000) {
					return new ChartObjectPropertiesPanel.InvalideInputDetails(languageManager.getString("comp.chart.pd.invlval"), percentFields[index]);
				}
			}
			return null;
		}

		/**
		 * Produces the same nine-field layout as getProperties, taken from the inputs instead of
		 * the fan.
		 */
		@Override
		protected final String getPropertiesFromInput()
		{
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

		/**
		 * Parses the string against the inputs' current values and writes the results back into
		 * the widgets only. The fan itself is not changed until applyChanges.
		 */
		@Override
		protected final void setPropertiesToInput(String properties)
		{
			if (CommonUtils.isEmpty(properties))
				return;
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
}
