package com.lanvofen.jmaf.charts.annotation;

import com.lanvofen.jmaf.charts.BarWidthSupplier2;
import com.lanvofen.jmaf.charts.ChartObjectPropertiesParser;
import com.lanvofen.jmaf.charts.MinMaxFinder;
import com.lanvofen.jmaf.charts.XCoordinateMapper;
import com.lanvofen.jmaf.charts.YCoordinateMapper;
import com.lanvofen.jmaf.property.PropertyEditor;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.util.Debug;
import com.lanvofen.util.StringToColor;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Color;

/**
 * Two-point annotation with eight retracement levels. Each level is a horizontal line at a percent
 * of the value span between the anchors. The annotation also has a control line joining the
 * anchors and a vertical line spanning the visible levels. The arrays are fixed at 8, and that 8
 * is hard-coded in the property string and the editor panel.
 */
public final class FibonacciRetracement extends TwoPointAnnotation {
	final class MyLineVisualObjectDataSource implements
			LineVisualObjectDataSource {

		/**
		 * Positions a single level. After the anchors are ordered left to right, percent 0 sits at
		 * the right anchor's value and 100 at the left one's. Example: left 200, right 100, 38.2%
		 * gives 100 + 100 * 38.2 / 100 = 138.2.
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
			// The cast truncates toward zero, so the level's y can be up to one pixel off the
			// exact interpolated position.
			double d3 = percents[lineIndex];
			int i1 = l + (int) ((double) (j - l) * d3 / 100D);
			String s = format.format(d1 + ((d - d1) * d3) / 100D);
			// Double.toString gives labels such as "38.2%" or "50.0%".
			String s1 = Double.toString(d3) + '%';
			// Stays null when both display flags are off, so the level is drawn without text.
			String s2 = null;
			if (displayPrices && displayPercents)
				s2 = s + "  (" + s1 + ')';
			else if (displayPrices)
				s2 = s;
			else if (displayPercents)
				s2 = s1;
			// The line starts at the right anchor and reaches (k - i + 1) * factor pixels past it.
			// Example: i = 100, k = 300, factor 1 gives an end x of 501.
			data.setCoordinatesWithText(k, i1, k
					+ ((k - i) + 1) * extendRetracementsFactor, i1, false,
					extendRetracementsForever, s2, null);
		}

		/**
		 * Both min/max hooks ignore the extra value and defer to the annotation's own range.
		 */
		public void findMinMax(MinMaxFinder finder, DateTime from,
				DateTime to) {
			extendMinMax(finder, from, to);
		}

		public void findMinMaxWithValue(MinMaxFinder finder,
				DateTime from, DateTime to, double d) {
			extendMinMax(finder, from, to);
		}

		public boolean isVisible(XCoordinateMapper xMapper) {
			return true;
		}

		private int lineIndex;
		private FibonacciRetracement owner;

		/**
		 * i indexes percents and lineObjects, so it must be in 0..7.
		 */
		public MyLineVisualObjectDataSource(int i) {
			owner = FibonacciRetracement.this;
			lineIndex = i;
		}
	}

	/**
	 * Default levels are 0, 38.2, 50, 61.8, 100, 161.8, 33.3 and 66.6. createLineObjects shows
	 * only the first five. chartDefaults is applied last, when the line objects already exist.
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
		defaultProperties.applyDefaults(this);
	}

	/**
	 * Fields are first set to the same defaults as the no-arg constructor and then overwritten
	 * from source. Percents are copied into this instance's own array, so the two annotations
	 * never share it. Line visibility comes from source through createLineObjects.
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
		createLineObjects(source);
	}

	/**
	 * The old value sent with the event is !new, which holds because the event fires only on an
	 * actual change.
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
	 * Length and range are checked only when Debug.parametersChecked is set. The range is -1000
	 * inclusive to 1000 exclusive. Values are copied into the existing array, so the caller's
	 * array is not kept. The event carries the live internal array.
	 */
	public void setPercents(double newPercents[]) {
		if (Debug.parametersChecked) {
			Debug.requireTrue(newPercents.length == percents.length);
			for (int i = 0; i < newPercents.length; i++)
				Debug.requireTrue(-1000D <= newPercents[i] && newPercents[i] < 1000D);

		}
		boolean flag = true;
		for (int j = 0; j < newPercents.length; j++)
			if (percents[j] != newPercents[j]) {
				flag = false;
				break;
			}

		if (flag)
			return;
		System.arraycopy(newPercents, 0, percents, 0, percents.length);
		refreshChart();
		firePropertyChange("percents", null,
				percents);
	}

	/**
	 * Returns a copy, so callers cannot change levels without going through setPercents.
	 */
	public double[] getPercents() {
		double copy[] = new double[percents.length];
		System.arraycopy(percents, 0, copy, 0, percents.length);
		return copy;
	}

	/**
	 * Any index outside 0..7 throws ArrayIndexOutOfBoundsException.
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
	 * A level's visibility is whether its line object is among the visual objects. It is not a
	 * separate flag. The event fires only if at least one level changed.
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

	public boolean[] getLineVisibilities() {
		boolean visibilities[] = new boolean[lineObjects.length];
		for (int i = 0; i < visibilities.length; i++)
			visibilities[i] = containsVisualObject(lineObjects[i]);

		return visibilities;
	}

	public void setLineVisibilities(int i, boolean flag) {
		boolean flag1;
		if ((flag1 = containsVisualObject(lineObjects[i])) == flag)
			return;
		if (flag)
			addVisualObject(lineObjects[i]);
		else
			removeVisualObject(lineObjects[i]);
		// This event carries null values, unlike the array form, which sends the new visibilities.
		firePropertyChange("lineVisibilities", null, null);
	}

	private boolean getLineVisibilities(int i) {
		return containsVisualObject(lineObjects[i]);
	}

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
	 * Turning the control line off does not hide it at once. activate() adds it back, and only
	 * deactivate() removes it while controlLineVisible is false.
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
	 * The control line is always shown while the annotation is active.
	 */
	@Override
	public void activate() {
		if (!containsVisualObject(controlLine))
			addVisualObject(controlLine);
	}

	@Override
	public void deactivate() {
		if (containsVisualObject(controlLine) && !getControlLineVisible())
			removeVisualObject(controlLine);
	}

	public boolean getControlLineVisible() {
		return controlLineVisible;
	}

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
	 * Must stay within 1..10, or the editor panel's SpinnerNumberModel throws when it is built.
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
	 * Writes 42 comma-separated fields in propertyTypes order: 10 scalars, then 8 visibilities, 8
	 * percents, 8 widths and 8 colors. Colors are formatted with ';' so their components never add
	 * commas.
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
	 * An empty string leaves everything unchanged. Current values are handed to the parser, one
	 * per propertyTypes slot.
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
		// After the 10 scalars, the blocks sit at fixed offsets: visibilities 10, percents 18,
		// widths 26, colors 34. Widths and colors are set directly, with no refresh or event.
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
	 * The chart default string holds 10 colors: control line, vertical line, then the eight
	 * levels.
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
	 * The control line is always added. The vertical line and the levels copy source's visibility.
	 * Without a source, the vertical line and levels 0..4 start visible.
	 */
	private void createLineObjects(FibonacciRetracement source) {
		if (source != null)
			controlLine = new LineVisualObject(this,
					new FibonacciRetracement$MyControlLineVisualObjectDataSource(this),
					source.controlLine);
		else
			controlLine = new LineVisualObject(this,
					new FibonacciRetracement$MyControlLineVisualObjectDataSource(this));
		addVisualObject(controlLine);
		if (source != null) {
			verticalLine = new LineVisualObject(this,
					new FibonacciRetracement$MyVerticalLineVisualObjectDataSource(this),
					source.verticalLine);
			if (source.getVerticalLineVisible())
				addVisualObject(verticalLine);
		} else {
			verticalLine = new LineVisualObject(this,
					new FibonacciRetracement$MyVerticalLineVisualObjectDataSource(this));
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
		return new FibonacciRetracement$MyPropertyPanel(this);
	}

	/**
	 * The 42 slots are shared with the editor panel. The order must match getProperties,
	 * setProperties and the panel's own read and write code.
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
	private static final Class colorPropertyTypes[] = {
			java.awt.Color.class, java.awt.Color.class, java.awt.Color.class,
			java.awt.Color.class, java.awt.Color.class, java.awt.Color.class,
			java.awt.Color.class, java.awt.Color.class, java.awt.Color.class,
			java.awt.Color.class
	};
	/**
	 * Holds percent values such as 38.2, not fractions. The length is always 8.
	 */
	double percents[];
	boolean displayPercents;
	boolean displayPrices;
	private boolean extendRetracementsForever;
	int extendRetracementsFactor;
	private boolean controlLineVisible;
	LineVisualObject lineObjects[];
	LineVisualObject controlLine;
	LineVisualObject verticalLine;

}
