/*
 * Draws a Fibonacci retracement between the two anchor points inherited from TwoPointAnnotation: a
 * control line joining the anchors, a vertical line, and eight horizontal level lines, one for
 * each entry of percents. Each level line has its own MyLineVisualObjectDataSource, which maps
 * both anchors to pixels on every computeData call, orders them left to right and places the line
 * at that percentage of the vertical span. A line is shown exactly when it is in the annotation's
 * visual object set, and the setters change that set or the fields, call refreshChart where drawn
 * values change, and fire property change events. Settings round-trip through a 42-field
 * comma-separated string whose order is fixed by propertyTypes and shared by getProperties,
 * setProperties and the property panel.
 */
package com.lanvofen.jmaf.charts.annotation;

import com.lanvofen.jmaf.charts.BarWidthSupplier2;
import com.lanvofen.jmaf.charts.ChartObjectPropertiesParser;
import com.lanvofen.jmaf.charts.MinMaxFinder;
import com.lanvofen.jmaf.charts.XCoordinateMapper;
import com.lanvofen.jmaf.charts.YCoordinateMapper;
import com.lanvofen.jmaf.property.PropertyEditor;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.livecharts.applets.BarWidthCalculator;
import com.lanvofen.livecharts.chart.ChartObjectPropertiesPanel;
import com.lanvofen.livecharts.common.ColorPicker;
import com.lanvofen.livecharts.common.LCCheckBox;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCRadioButton;
import com.lanvofen.livecharts.common.LCSpinner;
import com.lanvofen.livecharts.common.LCTextField;
import com.lanvofen.util.Debug;
import com.lanvofen.util.StringToColor;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Color;
import java.awt.Component;

import javax.swing.ButtonGroup;
import javax.swing.SpinnerNumberModel;

public final class FibonacciRetracement extends TwoPointAnnotation {
	/**
	 * Supplies the geometry and label of one level line; lineIndex selects the entry of percents
	 * it draws, so the eight instances differ only in that index.
	 */
	final class MyLineVisualObjectDataSource implements
			LineVisualObjectDataSource {

		/**
		 * Both anchors map to the horizontal middle of their bars (half the bar width, rounded
		 * down by integer division) and to the y of their values. After ordering, i/j/d belong to
		 * the left anchor and k/l/d1 to the right one.
		 */
		public void computeData(XCoordinateMapper xMapper,
				YCoordinateMapper yMapper,
				BarWidthSupplier2 barWidths,
				FormatDefinition format, LineVisualObjectData data) {
			double d = startPoint.getValue();
			int i = xMapper.dateToX(startPoint.getDateTime())
					+ (barWidths.barWidthFor(startPoint.getDateTime()) / 2);
			int j = yMapper.valueToY(d);
			double d1 = endPoint.getValue();
			int k = xMapper.dateToX(endPoint.getDateTime())
					+ (barWidths.barWidthFor(endPoint.getDateTime()) / 2);
			int l = yMapper.valueToY(d1);
			// order the two points from left to right
			if (i > k) {
				int j1 = i;
				i = k;
				k = j1;
				j1 = j;
				j = l;
				l = j1;
				double d2 = d;
				d = d1;
				d1 = d2;
			}
			double d3 = percents[lineIndex];
			// At 0% the line sits at the right anchor's y (l), and at 100% at the left anchor's y
			// (j). Example: j=100, l=300, 38.2% gives 300 + (int)(-200*0.382) = 300 - 76 = 224.
			int i1 = l + (int) ((double) (j - l) * d3 / 100D);
			// The label price is interpolated the same way in value space. With a left value of
			// 100 and a right value of 200, 38.2% gives 200 + (100-200)*38.2/100 = 161.8,
			// formatted by the chart's FormatDefinition.
			String s = format.format(d1 + ((d - d1) * d3) / 100D);
			String s1 = Double.toString(d3) + '%';
			// When neither prices nor percents are displayed, the text stays null and the line is
			// drawn without a label.
			String s2 = null;
			if (displayPrices && displayPercents)
				s2 = s + "  (" + s1 + ')';
			else if (displayPrices)
				s2 = s;
			else if (displayPercents)
				s2 = s1;
			// The horizontal line starts at the right anchor and, by default, reaches past it by
			// the anchor span times extendRetracementsFactor, plus one pixel per factor. Example:
			// i=100, k=200, factor 1 gives an end x of 200 + 101 = 301. The forever flag is passed
			// through unchanged.
			data.setCoordinatesWithText(k, i1, k
					+ ((k - i) + 1) * extendRetracementsFactor, i1, false,
					extendRetracementsForever, s2, null);
		}

		/**
		 * Both min-max variants delegate to the annotation's extendMinMax and ignore the extra
		 * value d, so a level line never widens the value range beyond what the annotation itself
		 * reports.
		 */
		public void findMinMax(MinMaxFinder finder, DateTime from,
				DateTime to) {
			extendMinMax(finder, from, to);
		}

		public void findMinMaxWithValue(MinMaxFinder finder,
				DateTime from, DateTime to, double d) {
			extendMinMax(finder, from, to);
		}

		/**
		 * Reports visible for any x mapping; whether the line is drawn at all is decided by its
		 * membership in the visual object set.
		 */
		public boolean isVisible(XCoordinateMapper xMapper) {
			return true;
		}

		private int lineIndex;
		private FibonacciRetracement owner;

		public MyLineVisualObjectDataSource(int i) {
			owner = FibonacciRetracement.this;
			lineIndex = i;
		}
	}

	/**
	 * Starts with eight default levels. createLineObjects shows the first five (0 to 100%) and
	 * leaves 161.8, 33.3 and 66.6 hidden. The array of eight LineVisualObjects must be allocated
	 * before createLineObjects fills it.
	 */
	public FibonacciRetracement() {
		percents = (new double[]{0.0D, 38.200000000000003D, 50D, 61.799999999999997D,
				100D, 161.80000000000001D, 33.299999999999997D, 66.599999999999994D});
		displayPercents = false;
		displayPrices = true;
		extendRetracementsForever = true;
		extendRetracementsFactor = 1;
		controlLineVisible = false;
		lineObjects = new LineVisualObject[8];
		createLineObjects(null);
		// Runs last, after every line object exists, so the defaults are applied to a fully built
		// annotation.
		defaultProperties.applyDefaults(this);
	}

	/**
	 * Fills the fields with the same defaults as the plain constructor and then overwrites each of
	 * them from source. The percents are copied element by element, so the two annotations never
	 * share the array. No defaults are reapplied, so the copy keeps the source's styling.
	 */
	public FibonacciRetracement(FibonacciRetracement source) {
		super(source);
		percents = (new double[]{0.0D, 38.200000000000003D, 50D, 61.799999999999997D,
				100D, 161.80000000000001D, 33.299999999999997D, 66.599999999999994D});
		displayPercents = false;
		displayPrices = true;
		extendRetracementsForever = true;
		extendRetracementsFactor = 1;
		controlLineVisible = false;
		lineObjects = new LineVisualObject[8];
		System.arraycopy(source.percents, 0, percents, 0, 8);
		displayPercents = source.displayPercents;
		displayPrices = source.displayPrices;
		extendRetracementsForever = source.extendRetracementsForever;
		extendRetracementsFactor = source.extendRetracementsFactor;
		controlLineVisible = source.controlLineVisible;
		// Passing source makes each new line object take the source's matching line and
		// visibility, instead of the defaults for a new annotation.
		createLineObjects(source);
	}

	/**
	 * Does nothing when the value is unchanged, so no refresh or event happens. Otherwise the
	 * chart is redrawn before listeners hear of the change, and the old value is reported as the
	 * negation of the new one.
	 */
	public void setDisplayPercents(boolean flag) {
		if (displayPercents == flag) {
			return;
		} else {
			displayPercents = flag;
			refreshChart();
			firePropertyChange("displayPercents", !displayPercents,
					displayPercents);
			return;
		}
	}

	public boolean getDisplayPercents() {
		return displayPercents;
	}

	public void setDisplayPrices(boolean flag) {
		if (displayPrices == flag) {
			return;
		} else {
			displayPrices = flag;
			refreshChart();
			firePropertyChange("displayPrices", !displayPrices,
					displayPrices);
			return;
		}
	}

	public boolean getDisplayPrices() {
		return displayPrices;
	}

	/**
	 * Replaces every level at once and fires at most one event. Under Debug.parametersChecked the
	 * array must have exactly eight entries, each in [-1000, 1000).
	 */
	public void setPercents(double newPercents[]) {
		if (Debug.parametersChecked) {
			Debug.requireTrue(newPercents.length == percents.length);
			for (int i = 0; i < newPercents.length; i++)
				Debug.requireTrue(-1000D <= newPercents[i] && newPercents[i] < 1000D);

		}
		// An array equal to the current one, element by element, leaves the chart untouched and
		// fires no event.
		boolean flag = true;
		for (int j = 0; j < newPercents.length; j++)
			if (percents[j] != newPercents[j]) {
				flag = false;
				break;
			}

		if (flag)
			return;
		// The values are copied into the existing array, so later edits to the caller's array do
		// not affect the levels. The event reports a null old value and the internal array itself
		// as the new value.
		System.arraycopy(newPercents, 0, percents, 0, percents.length);
		refreshChart();
		firePropertyChange("percents", null,
				percents);
	}

	/**
	 * Returns a copy, so callers cannot change the levels without going through setPercents.
	 */
	public double[] getPercents() {
		double copy[] = new double[percents.length];
		System.arraycopy(percents, 0, copy, 0, percents.length);
		return copy;
	}

	/**
	 * Changes one level. The debug range check here is exclusive at both ends: -1000 itself is
	 * rejected, unlike in the array version.
	 */
	public void setPercents(int i, double d) {
		if (Debug.parametersChecked)
			Debug.requireTrue(-1000D < d && d < 1000D);
		if (d == percents[i])
			return;
		percents[i] = d;
		refreshChart();
		firePropertyChange("percents", null,
				percents);
	}

	public double getPercents(int i) {
		return percents[i];
	}

	/**
	 * Applies eight show/hide flags and touches only the lines whose state differs. One event is
	 * fired at the end, and only if something changed, with the caller's array as the new value.
	 */
	public void setLineVisibilities(boolean visibilities[]) {
		if (Debug.parametersChecked)
			Debug.requireTrue(visibilities.length == lineObjects.length);
		boolean flag = false;
		for (int i = 0; i < visibilities.length; i++) {
			boolean flag1 = visibilities[i];
			if (flag1 == containsVisualObject(lineObjects[i]))
				continue;
			if (flag1)
				addVisualObject(lineObjects[i]);
			else
				removeVisualObject(lineObjects[i]);
			flag = true;
		}

		if (flag)
			firePropertyChange("lineVisibilities", null,
					visibilities);
	}

	/**
	 * Built fresh from visual object membership on each call, because no separate visibility array
	 * is kept.
	 */
	public boolean[] getLineVisibilities() {
		boolean visibilities[] = new boolean[lineObjects.length];
		for (int i = 0; i < visibilities.length; i++)
			visibilities[i] = containsVisualObject(lineObjects[i]);

		return visibilities;
	}

	/**
	 * Single-line variant; its event carries null for both old and new value, so listeners must
	 * query getLineVisibilities for the state.
	 */
	public void setLineVisibilities(int i, boolean flag) {
		boolean flag1;
		if ((flag1 = containsVisualObject(lineObjects[i])) == flag)
			return;
		if (flag)
			addVisualObject(lineObjects[i]);
		else
			removeVisualObject(lineObjects[i]);
		firePropertyChange("lineVisibilities", null, null);
	}

	private boolean getLineVisibilities(int i) {
		return containsVisualObject(lineObjects[i]);
	}

	/**
	 * Vertical line visibility has no field of its own; it is read and written purely through
	 * membership in the visual object set.
	 */
	public void setVerticalLineVisible(boolean flag) {
		if (containsVisualObject(verticalLine) == flag) {
			return;
		} else {
			if (flag)
				addVisualObject(verticalLine);
			else
				removeVisualObject(verticalLine);
			firePropertyChange("verticalLineVisible", !flag,
					flag);
			return;
		}
	}

	public boolean getVerticalLineVisible() {
		return containsVisualObject(verticalLine);
	}

	/**
	 * Records the user's choice in controlLineVisible and adds or removes the line to match.
	 * activate() then runs in both branches, so right after being switched off the control line is
	 * added back and stays until deactivate removes it.
	 */
	public void setControlLineVisible(boolean flag) {
		if (controlLineVisible == flag) {
			return;
		} else {
			if (flag) {
				if (!containsVisualObject(controlLine))
					addVisualObject(controlLine);
				controlLineVisible = true;
			} else {
				if (containsVisualObject(controlLine))
					removeVisualObject(controlLine);
				controlLineVisible = false;
			}
			activate();
			firePropertyChange("controlLineVisible", !flag,
					flag);
			return;
		}
	}

	/**
	 * While the annotation is active, the control line is always shown, whatever
	 * controlLineVisible says.
	 */
	@Override
	public void activate() {
		if (!containsVisualObject(controlLine))
			addVisualObject(controlLine);
	}

	/**
	 * On deactivation the control line is hidden unless the user has asked to keep it visible.
	 */
	@Override
	public void deactivate() {
		if (containsVisualObject(controlLine) && !getControlLineVisible())
			removeVisualObject(controlLine);
	}

	public boolean getControlLineVisible() {
		return controlLineVisible;
	}

	/**
	 * Switches level lines between the forever extension and the span-times-factor extension
	 * computed in computeData; refreshes and fires only on a real change.
	 */
	public void setExtendRetracementsForever(boolean flag) {
		if (extendRetracementsForever == flag) {
			return;
		} else {
			extendRetracementsForever = flag;
			refreshChart();
			firePropertyChange("extendRetracementsForever", !flag, flag);
			return;
		}
	}

	public boolean getExtendRetracementsForever() {
		return extendRetracementsForever;
	}

	/**
	 * The old factor is kept in j before overwriting, so the event reports the real previous value
	 * instead of a derived one.
	 */
	public void setExtendRetracementsFactor(int i) {
		if (extendRetracementsFactor == i) {
			return;
		} else {
			int j = extendRetracementsFactor;
			extendRetracementsFactor = i;
			refreshChart();
			firePropertyChange("extendRetracementsFactor", j, i);
			return;
		}
	}

	public int getExtendRetracementsFactor() {
		return extendRetracementsFactor;
	}

	@Override
	public Object clone() {
		return new FibonacciRetracement(this);
	}

	public String getName() {
		return "FibonacciRetracement";
	}

	public String getDescription() {
		return languageManager.getText("comp.chart.tool.fibretr");
	}

	/**
	 * Serializes the settings as 42 comma-separated fields in propertyTypes order: 10 scalar
	 * fields, then eight visibilities, eight percents, eight widths and eight colors. Colors are
	 * formatted with ';' as their inner separator so they do not break the comma split.
	 */
	public String getProperties() {
		StringBuilder builder = new StringBuilder();
		builder.append(getControlLineVisible()).append(',').append(
				controlLine.getWidth()).append(',').append(
				StringToColor.format(controlLine.getColor(), ';')).append(',')
				.append(getVerticalLineVisible()).append(',').append(
						verticalLine.getWidth()).append(',').append(
						StringToColor.format(verticalLine.getColor(), ';')).append(',')
				.append(getDisplayPercents()).append(',').append(
						getDisplayPrices()).append(',').append(
						getExtendRetracementsForever()).append(',').append(
						getExtendRetracementsFactor());
		for (int i = 0; i < 8; i++)
			builder.append(',').append(getLineVisibilities(i));

		for (int j = 0; j < 8; j++)
			builder.append(',').append(percents[j]);

		for (int k = 0; k < 8; k++)
			builder.append(',').append(lineObjects[k].getWidth());

		for (int l = 0; l < 8; l++)
			builder.append(',').append(
					StringToColor.format(lineObjects[l].getColor(), ';'));

		return builder.toString();
	}

	/**
	 * An empty string leaves everything unchanged. Otherwise the current settings, listed in the
	 * same 42-field order, are passed to the parser with the text, and the parsed values are
	 * applied through the public setters so refreshes and events happen as for user edits.
	 */
	public void setProperties(String s) {
		if (CommonUtils.isEmpty((Object) s))
			return;
		Object values[] = new Object[propertyTypes.length];
		int i = 0;
		values[i++] = getControlLineVisible();
		values[i++] = controlLine.getWidth();
		values[i++] = controlLine.getColor();
		values[i++] = getVerticalLineVisible();
		values[i++] = verticalLine.getWidth();
		values[i++] = verticalLine.getColor();
		values[i++] = getDisplayPercents();
		values[i++] = getDisplayPrices();
		values[i++] = getExtendRetracementsForever();
		values[i++] = getExtendRetracementsFactor();
		for (int j = 0; j < 8; j++)
			values[i++] = getLineVisibilities(j);

		for (int k = 0; k < 8; k++)
			values[i++] = percents[k];

		for (int l = 0; l < 8; l++)
			values[i++] = lineObjects[l].getWidth();

		for (int i1 = 0; i1 < 8; i1++)
			values[i++] = lineObjects[i1].getColor();

		Object parsed[] = ChartObjectPropertiesParser.parse(propertyTypes, s,
				values);
		// The index restarts at zero to read the first ten scalar fields in order. The later
		// blocks use fixed offsets 10, 18, 26 and 34, which must stay in line with propertyTypes
		// if fields are added or reordered.
		i = 0;
		setControlLineVisible(((Boolean) parsed[i++]).booleanValue());
		controlLine.setWidth((Integer) parsed[i++]);
		controlLine.setColor(((Color) parsed[i++]));
		setVerticalLineVisible(((Boolean) parsed[i++]).booleanValue());
		verticalLine.setWidth((Integer) parsed[i++]);
		verticalLine.setColor(((Color) parsed[i++]));
		setDisplayPercents(((Boolean) parsed[i++]).booleanValue());
		setDisplayPrices(((Boolean) parsed[i++]).booleanValue());
		setExtendRetracementsForever(((Boolean) parsed[i++]).booleanValue());
		setExtendRetracementsFactor((Integer) parsed[i++]);
		// Visibilities and percents are collected first and applied through the array setters, so
		// each group fires at most one event instead of eight.
		boolean visibilities[] = new boolean[8];
		double newPercents[] = new double[8];
		for (int j1 = 0; j1 < 8; j1++) {
			visibilities[j1] = ((Boolean) parsed[j1 + 10]).booleanValue();
			newPercents[j1] = ((Double) parsed[j1 + 18]).doubleValue();
		}

		setLineVisibilities(visibilities);
		setPercents(newPercents);
		for (int k1 = 0; k1 < 8; k1++) {
			lineObjects[k1].setWidth((Integer) parsed[k1 + 26]);
			lineObjects[k1].setColor(((Color) parsed[k1 + 34]));
		}

	}

	/**
	 * Applies only the colors from the FibonacciRetracement theme in defaultProperties, in the
	 * order control line, vertical line, then the eight level lines. Widths, visibility and
	 * percents are left as they are, and an empty theme changes nothing.
	 */
	public void restoreColors() {
		String s;
		if (CommonUtils.isEmpty((Object) (s = defaultProperties
				.getTheme("FibonacciRetracement"))))
			return;
		Object values[] = new Object[colorPropertyTypes.length];
		values[0] = controlLine.getColor();
		values[1] = verticalLine.getColor();
		for (int i = 0; i < 8; i++)
			values[i + 2] = lineObjects[i].getColor();

		Object parsed[] = ChartObjectPropertiesParser.parse(colorPropertyTypes, s,
				values);
		controlLine.setColor((Color) parsed[0]);
		verticalLine.setColor((Color) parsed[1]);
		for (int j = 0; j < 8; j++)
			lineObjects[j].setColor((Color) parsed[j + 2]);

	}

	/**
	 * The control line is always added here. The vertical line is added for a new annotation, or
	 * when the source had it visible. The level lines follow the source's visibility or, for a new
	 * annotation, the first five levels.
	 */
	private void createLineObjects(FibonacciRetracement source) {
		if (source != null)
			controlLine = new LineVisualObject(this,
					new MyControlLineVisualObjectDataSource(this),
					source.controlLine);
		else
			controlLine = new LineVisualObject(this,
					new MyControlLineVisualObjectDataSource(this));
		addVisualObject(controlLine);
		if (source != null) {
			verticalLine = new LineVisualObject(this,
					new MyVerticalLineVisualObjectDataSource(this),
					source.verticalLine);
			if (source.getVerticalLineVisible())
				addVisualObject(verticalLine);
		} else {
			verticalLine = new LineVisualObject(this,
					new MyVerticalLineVisualObjectDataSource(this));
			addVisualObject(verticalLine);
		}
		for (int i = 0; i < 8; i++) {
			if (source != null)
				lineObjects[i] = new LineVisualObject(this,
						new MyLineVisualObjectDataSource(i),
						source.lineObjects[i]);
			else
				lineObjects[i] = new LineVisualObject(this,
						new MyLineVisualObjectDataSource(i));
			// new retracements show the first five levels by default
			if (source != null
					&& source.getLineVisibilities(i)
					|| source == null && i < 5)
				addVisualObject(lineObjects[i]);
		}

	}

	public PropertyEditor getPropertyEditor() {
		return new MyPropertyPanel(this);
	}

	/**
	 * Types of the 42 serialized fields, in order: control line visible, width, color; vertical
	 * line visible, width, color; display percents; display prices; extend forever; extend factor;
	 * then eight visibilities, eight percents, eight widths and eight colors.
	 */
	static final Class propertyTypes[] = {
			java.lang.Boolean.class, java.lang.Integer.class,
			java.awt.Color.class, java.lang.Boolean.class,
			java.lang.Integer.class, java.awt.Color.class, java.lang.Boolean.class,
			java.lang.Boolean.class, java.lang.Boolean.class,
			java.lang.Integer.class, java.lang.Boolean.class,
			java.lang.Boolean.class, java.lang.Boolean.class,
			java.lang.Boolean.class, java.lang.Boolean.class,
			java.lang.Boolean.class, java.lang.Boolean.class,
			java.lang.Boolean.class, java.lang.Double.class, java.lang.Double.class,
			java.lang.Double.class, java.lang.Double.class, java.lang.Double.class,
			java.lang.Double.class, java.lang.Double.class, java.lang.Double.class,
			java.lang.Integer.class, java.lang.Integer.class,
			java.lang.Integer.class, java.lang.Integer.class,
			java.lang.Integer.class, java.lang.Integer.class,
			java.lang.Integer.class, java.lang.Integer.class, java.awt.Color.class,
			java.awt.Color.class, java.awt.Color.class, java.awt.Color.class,
			java.awt.Color.class, java.awt.Color.class, java.awt.Color.class,
			java.awt.Color.class
	};
	/**
	 * Ten colors read by restoreColors: control line, vertical line, then the eight level lines.
	 */
	private static final Class colorPropertyTypes[] = {
			java.awt.Color.class, java.awt.Color.class, java.awt.Color.class,
			java.awt.Color.class, java.awt.Color.class, java.awt.Color.class,
			java.awt.Color.class, java.awt.Color.class, java.awt.Color.class,
			java.awt.Color.class
	};
	/**
	 * Level percentages, indexed the same way as lineObjects and each data source's lineIndex.
	 */
	double percents[];
	boolean displayPercents;
	boolean displayPrices;
	private boolean extendRetracementsForever;
	int extendRetracementsFactor;
	/**
	 * The user's choice for the control line, kept separately because activate and deactivate also
	 * add and remove that line.
	 */
	private boolean controlLineVisible;
	LineVisualObject lineObjects[];
	LineVisualObject controlLine;
	LineVisualObject verticalLine;

	/**
	 * Computes the control line straight from the two anchors, without reordering them. Unlike the
	 * level lines, it offsets x by half of the width returned by
	 * BarWidthCalculator.getUsefulBarWidth rather than half of the raw bar width.
	 */
	static final class MyControlLineVisualObjectDataSource implements
			LineVisualObjectDataSource {

		public void computeData(XCoordinateMapper xMapper,
				YCoordinateMapper yMapper,
				BarWidthSupplier2 barWidths,
				FormatDefinition format, LineVisualObjectData data) {
			int i = xMapper.dateToX(retracement.startPoint.getDateTime())
					+ (BarWidthCalculator.getUsefulBarWidth(barWidths
							.barWidthFor(retracement.startPoint.getDateTime())) / 2);
			int j = yMapper.valueToY(retracement.startPoint.getValue());
			int k = xMapper.dateToX(retracement.endPoint.getDateTime())
					+ (BarWidthCalculator.getUsefulBarWidth(barWidths
							.barWidthFor(retracement.endPoint.getDateTime())) / 2);
			int l = yMapper.valueToY(retracement.endPoint.getValue());
			data.setCoordinates(i, j, k, l, false, false);
		}

		public void findMinMax(MinMaxFinder finder, DateTime from,
				DateTime to) {
			retracement.extendMinMax(finder, from, to);
		}

		public void findMinMaxWithValue(MinMaxFinder finder,
				DateTime from, DateTime to, double d) {
			retracement.extendMinMax(finder, from, to);
		}

		public boolean isVisible(XCoordinateMapper xMapper) {
			return true;
		}

		private FibonacciRetracement retracement;

		MyControlLineVisualObjectDataSource(FibonacciRetracement retracement) {
			this.retracement = retracement;
		}
	}

	/**
	 * Property editor for a retracement. The widgets start from the annotation's current state,
	 * and edits reach the annotation only when applyChanges runs.
	 */
	static final class MyPropertyPanel extends
			TwoPointAnnotation.TwoPointAnnotationPropertyPanel {

		MyPropertyPanel(FibonacciRetracement fibonacci) {
			// A qualified superclass constructor call, needed because the base panel is an inner
			// class of TwoPointAnnotation and so requires an enclosing annotation instance.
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
				// Each width spinner, like the control, vertical and factor spinners below, allows
				// 1 to 10 in steps of 1, starting from the line's current width.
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
			// The group makes the forever and factor buttons mutually exclusive; the factor button
			// has no text, so the spinner and the label after it serve as its caption.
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
			// The percent cell holds a nested Component array, so the text field and its "%" label
			// share one grid column.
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
			retracement.setExtendRetracementsForever(foreverButton.isSelected());
			retracement.setExtendRetracementsFactor((Integer) factorSpinner
					.getValue());
		}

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
		 * Writes the widgets' state in the same 42-field order as getProperties. The factor
		 * spinner value is written even when the forever button is selected.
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
		 * Loads a settings string into the widgets only; the annotation itself changes when
		 * applyChanges runs. The widgets' current values, in the 42-field order, are passed to the
		 * parser with the text.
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
}
