package com.lanvofen.jmaf.charts;

import com.lanvofen.jmaf.LiveFormatDef;
import com.lanvofen.jmaf.TimeZoneOffset;
import com.lanvofen.jmaf.charts.background.BlankBackground;
import com.lanvofen.jmaf.charts.plot.AreaPlot;
import com.lanvofen.jmaf.charts.plot.CandlestickPlot;
import com.lanvofen.jmaf.charts.plot.HistogramPlot;
import com.lanvofen.jmaf.charts.plot.LevelPlot;
import com.lanvofen.jmaf.charts.plot.LinePlot;
import com.lanvofen.jmaf.charts.plot.Plot;
import com.lanvofen.jmaf.charts.plot.SimplePlotBase;
import com.lanvofen.jmaf.charts.plot.StandardBarPlot;
import com.lanvofen.jmaf.charts.plot.WithAdditionalSettings;
import com.lanvofen.jmaf.charts.plot.metadata.MetadataPlotBase;
import com.lanvofen.jmaf.charts.study.FunctionStudy;
import com.lanvofen.jmaf.charts.study.Study;
import com.lanvofen.jmaf.charts.tool.ChartTool;
import com.lanvofen.jmaf.charts.tool.ContextMenuCreator;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.livecharts.applets.BarWidthCalculator;
import com.lanvofen.livecharts.chart.morpheus.ChartPanel;
import com.lanvofen.livecharts.chart.morpheus.PlotStyleDescription;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.Debug;
import com.lanvofen.util.EmptyEnumeration;
import com.lanvofen.util.EventPoster;
import com.lanvofen.util.FastVector;
import com.lanvofen.util.awt.ChameleonPanel;
import com.lanvofen.util.beans.ColorPropertyOwner;
import com.lanvofen.util.beans.EventSource;
import com.lanvofen.util.beans.LiveProperty;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

/**
 * An object representing everything displayed by
 * a charting component.
 *
 */
public final class ChartSpace {
	private static final Logger logger = Logger.getLogger(ChartSpace.class);
    
    static final LanguageManager languageManager = LanguageManager.getInstance();

	private int savedCursorTracking = 0;
	
	static FormatDefinition formatDefinition = new FormatDefinition(0, 1, 1, true);

	boolean updatePending = false;

    private Selectable selectedObject = null;
	MainObject chartFooterSource = null;

	/**
	 * The offset in minutes of the local timezone from UTC (Coordinated Universal Time), also known as GMT (Greenwich Mean Time).
	 */
	private static final int localUTCOffsetMinutes;

	/**
	 * The array used to obtain default colors for series.
	 */
	public Color seriesColors[] = new Color[] {
		Color.BLACK,
		new Color(0xFF, 0x00, 0x00),
		new Color(0x00, 0x00, 0xFF),
		new Color(0x00, 0xAA, 0x00),
		new Color(0xA2, 0x6E, 0x07),
		new Color(0xFF, 0x80, 0x00),
		new Color(0x00, 0xC0, 0xC0),
		new Color(0x99, 0x00, 0x99)
	};

	public Color increaseColor = Color.GREEN;

	public Color decreaseColor = Color.RED;

	public Color increaseBorderColor = Color.GREEN;

	public Color decreaseBorderColor = Color.RED;

	/**
	 * The color used for level plots of raw data.
	 */
	public Color rawDataLevelColor = Color.BLACK;

	public Color studyLevelColor = Color.RED;

	public Color defaultLineColor = Color.GREEN;

    /**
	 * Whether ChartSpace should repaint the components after making changes.
	 */
	private boolean autoRepaintEnabled = true;

	/**
	 * The sequence of LayerGroup objects.
	 * @see #addLayerGroup
	 * @see #removeLayerGroup
	 */
	private FastVector layerGroups = new FastVector();

	/**
	 * The time scales in this chart space.
	 */
	private FastVector timeScales = new FastVector();

	/**
	 * The vertical scales in the chart space.
	 * @see #addVerticalScale
	 * @see #removeVerticalScale
	 * @see #getVerticalScales
	 */
	private FastVector verticalScales = new FastVector();

	/**
	 * The optional data view for displaying detailed information about the series
	 * being tracked by the cursor.
	 * @see #setDataView
	 * @see #getDataView
	 */
	DataView dataView;

	/**
	 * The optional footer for displaying brief information about the series
	 * being tracked by the cursor.
	 * @see #setChartFooter
	 * @see #getChartFooter
	 */
	ChartFooter footer;

	/**
	 * The time scale currently being tracked.
	 * Null indicates that nothing is being tracked.
	 */
	TimeScaleControl trackedTimeScale;

	/**
	 * The instant in time being tracked in the chart space.
	 */
	DateTime trackedDateTime = new DateTime();
	
	private VerticalScaleControl trackedVerticalScale;
	private double trackedValue = Double.NaN;

	private FastVector chartSpaceListeners = new FastVector();

	private ChartPanel chartPanel;
	MyChartProperties chartProperties;
	private ChartTool chartTool;

	/**
	 * The default chart tool, which is used when it isn't required to restore to some
	 * other tool once the currently activated tool has done what it was supposed to do.
	 */
	private ChartTool defaultChartTool;

	/**
	 * Determines how the cursor tracks the mouse:
	 * 0 shows no cursor, 2 also tracks the value on the vertical scale.
	 * @see #getCursorTracking
	 * @see #setCursorTracking
	 */
	private int cursorTracking = 2;

	/**
	 * Determines how times are shifted for display:
	 * 0 uses the local offset, 1 the offset of the source, 2 no offset.
	 * @see #getTimeZoneSetting
	 * @see #setTimeZoneSetting
	 */
	private int timeZoneSetting = 1;

	/**
	 * Determines how the background behind container component is painted.
	 * @see #getBackgroundPainter
	 * @see #setBackgroundPainter
	 */
	private BackgroundPainter backgroundPainter = new BlankBackground();

	/**
	 * Whether the mouse should snap to points within a bar.
	 */
	private boolean snapEnabled = true;

	/**
	 * Determines the points within a bar which mouse tools will snap to.
	 */
	private String snapPoints = "HL";

	/**
	 * Whether descriptive labels are to be shown atop charts.
	 */
	private boolean showDescriptionInHeader = false;
	
	/**
	 * Value passed to the "usespc" setting of newly created plots.
	 */
	private boolean usesPreviousClose = false;

	/**
	 * Used for creating the context menu for
	 * right-clicking on Selectable objects.
	 */
	private ContextMenuCreator contextMenuCreator;

	/**
	 * The lists of styles available for this chart space.
	 */
	private PlotStyleDescription symbolPlotStyles[] = new PlotStyleDescription[] {
		PlotStyleDescription.barPlot,
		PlotStyleDescription.candlestickPlot,
		PlotStyleDescription.linePlot,
		PlotStyleDescription.areaPlot
	};
	private PlotStyleDescription rawDataPlotStyles[] = new PlotStyleDescription[] {
		PlotStyleDescription.levelPlot
	};
	private PlotStyleDescription studyPlotStyles[] = new PlotStyleDescription[] {
		PlotStyleDescription.linePlot,
		PlotStyleDescription.histogramPlot,
		PlotStyleDescription.areaPlot,
		PlotStyleDescription.levelPlot
	};
	private PlotStyleDescription expressionPlotStyles[] = new PlotStyleDescription[] {
		PlotStyleDescription.linePlot,
		PlotStyleDescription.histogramPlot,
		PlotStyleDescription.areaPlot,
		PlotStyleDescription.levelPlot
	};

	/**
	 * Set by freeze(); stops painting of the tracking cursor.
	 */
	private boolean frozen = false;

	static {
		// The offset is computed once at class load for the current instant, so it includes the
		// daylight saving state of that moment only. Calendar.MONTH is 0-based, which is the form
		// TimeZone.getOffset expects.
		final int dayOfWeek, millisSinceDayStart, date, month, year, era;
		GregorianCalendar calendar = new GregorianCalendar();
		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH);
		date = calendar.get(Calendar.DATE);
		dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
		millisSinceDayStart =
			calendar.get(Calendar.SECOND) * 1000 +
			calendar.get(Calendar.MINUTE) * 60 * 1000 +
			calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000;
		era = calendar.get(Calendar.ERA);
		// getOffset returns milliseconds. For example, -18,000,000 ms / 60000 = -300 minutes.
		localUTCOffsetMinutes = calendar.getTimeZone().getOffset(era, year, month, date, dayOfWeek, millisSinceDayStart) / 60000;
	}


	/**
     * Constructs a ChartSpace for the given panel and chart properties.
	 *
	 * @param chartPanel the panel which holds the ChartSpace
     * @param aggregation the aggregation of the new chart properties
     * @param intradayAggregation the intraday aggregation of the new chart properties
     * @param showAllSessions whether all sessions are shown
     * @param gaplessIntraday whether intraday charts are gapless
     * @param tickFilterType the tick filter type of the new chart properties
	 */
	public ChartSpace(ChartPanel chartPanel, Aggregation aggregation, int intradayAggregation, boolean showAllSessions, boolean gaplessIntraday, int tickFilterType) {
		this.chartPanel = chartPanel;
		chartProperties = new MyChartProperties(aggregation, intradayAggregation, showAllSessions, gaplessIntraday, tickFilterType);
	}

	public final ChartPanel getChartPanel() {
		return chartPanel;
	}

	/**
	 * Returns the ChartTool which currently determines the behavior of the ChartSpace.
	 * @see #setChartTool
	 */
	public final ChartTool getChartTool() {
		return chartTool;
	}

	/**
	 * Sets the ChartTool which will determine the behavior of the ChartSpace.
	 * @param chartTool the new chart tool
	 * @see #getChartTool
	 */
	public final void setChartTool(ChartTool chartTool) {
		if (this.chartTool != null) {
			this.chartTool.detach(this);
		}

		this.chartTool = chartTool;
		// The new tool must not be null; attach is called on it unconditionally. The old tool is
		// detached first, so it is never attached at the same time as the new one.
		chartTool.attach(this);

		// Passing false keeps savedCursorTracking as the value last chosen through the public
		// setter, so an active tool gets that value back.
		if (!this.chartTool.isActive()) {
			setCursorTracking(0, false);
		} else {
			setCursorTracking(savedCursorTracking, false);
		}
		for (int i = 0, c = chartSpaceListeners.size(); i < c; i++) {
			ChartSpaceListener listener = (ChartSpaceListener)chartSpaceListeners.get(i);
			listener.onChartToolChanged();
		}
	}
	/**
	 * Returns the default ChartTool.
	 * The default tool can be used for restoring a specific chart tool
	 * once the one currently in use has finished its work.
	 * @see #restoreDefaultChartTool
	 * @see #setDefaultChartTool
	 * @see #getChartTool
	 * @see #setChartTool
	 */
	public final ChartTool getDefaultChartTool() {
		return defaultChartTool;
	}
	
	/**
	 * Sets the default ChartTool.
     * The default tool can be used for restoring a specific chart tool
     * once the one currently in use has finished its work.
	 * @param chartTool the new default chart tool
	 * @see #restoreDefaultChartTool
	 * @see #setChartTool
	 */
	public final void setDefaultChartTool(ChartTool chartTool) {
		// The default tool must not be null. This is checked only when parameter checking is on.
		if (Debug.parametersChecked) {
			Debug.requireTrue(chartTool != null);
		}
		defaultChartTool = chartTool;
	}

	/**
	 * Restores the default chart tool.
	 * @see #setChartTool
	 * @see #getDefaultChartTool
	 * @see #setDefaultChartTool
	 */
	public final void restoreDefaultChartTool() {
		// Skipping the call when the default tool is already current avoids a detach/attach cycle
		// and a round of onChartToolChanged notifications.
		if (chartTool != defaultChartTool) {
			setChartTool(defaultChartTool);
		}
	}

	/**
	 * Adds a listener which will be notified when various changes take place in the ChartSpace
	 * such as selection change etc.
	 * @param listener the listener to be notified
     * @invariant I1) (listener has not been added before)
     * @invariant I2) (listener != null)
	 * @see #clearChartSpaceListeners
	 */
	public final void addChartSpaceListener(ChartSpaceListener listener) {
		// A null or repeated listener is rejected only when parameter checking is on. Otherwise a
		// repeated listener is notified twice.
		if (Debug.parametersChecked) {
			Debug.requireTrue(listener != null);
			Debug.requireTrue(!chartSpaceListeners.contains(listener));
		}
		chartSpaceListeners.addElement(listener);
	}

	/**
	 * Cleans the list of listeners which are notified about various
	 * changes in the ChartSpace.
	 */
	public final void clearChartSpaceListeners() {
		if (chartSpaceListeners != null) {
			chartSpaceListeners.removeAllElements();
		}
	}

	public final ChartProperties getChartProperties() {
		return chartProperties;
	}

	/**
	 * Adds a LayerGroup to the chart space.
	 *
	 * @param layerGroup the LayerGroup to add
     * @invariant I1) (layerGroup.getChartSpace() == null)
     * @invariant I2) (layerGroup is not yet in the list defining layer groups in this chart space)
	 */
	public final void addLayerGroup(LayerGroup layerGroup) {
		// Ownership is checked only when asserts are on. The group is listed before setChartSpace,
		// and the tool learns of it last.
		if (Debug.assertsEnabled) {
			Debug.assertTrue(layerGroup.getChartSpace() == null);
			Debug.assertTrue(!layerGroups.contains(layerGroup));
		}

		layerGroups.addElement(layerGroup);
		layerGroup.setChartSpace(this);

		if (chartTool != null) {
			chartTool.addLayerGroup(layerGroup);
		}
	}

	/**
	 * Removes a LayerGroup from the chart space.
	 *
	 * @param layerGroup the LayerGroup to remove
     * @invariant I1) (layerGroup.getChartSpace() == this)
	 */
	public final void removeLayerGroup(LayerGroup layerGroup) {
		if (Debug.assertsEnabled) {
			Debug.assertTrue(layerGroup.getChartSpace() == this);
		}

		// The selection is cleared while the group is still attached, when the selected layer
		// object lives in it. This way deactivation and repaints reach live components.
		LayerObject layerObject = getSelectedLayerObject();
		if (layerObject != null && layerObject.getLayer().getLayerGroup() == layerGroup) {
			selectObject(null);
		}

		boolean success = layerGroups.removeElement(layerGroup);
		layerGroup.clearChartSpace();
		if (chartTool != null) {
			chartTool.removeLayerGroup(layerGroup);
		}

		// If the group itself was selected, selection moves to the first remaining group, or to
		// null when none is left.
		if (selectedObject == layerGroup) {
			selectObject(layerGroups.size() > 0 ? (LayerGroup)layerGroups.elementAt(0) : null);
		}

		// Success is checked only after cleanup, so clearChartSpace and the tool notification
		// happen even when the group was not in the list.
		if (Debug.assertsEnabled) {
			Debug.assertTrue(success);
		}
	}

	/**
	 * Adds a TimeScaleControl to the chart space.
	 *
	 * @param timeScale the TimeScaleControl to add
     * @invariant I1) (timeScale.getChartSpace() == null)
     * @invariant I2) (timeScale is not yet in the list of time scales in this chart space)
	 */
	public final void addTimeScale(TimeScaleControl timeScale) {
		if (Debug.assertsEnabled) {
			Debug.assertTrue(timeScale.getChartSpace() == null);
			Debug.assertTrue(!timeScales.contains(timeScale));
		}

		timeScales.addElement(timeScale);
		timeScale.setChartSpace(this);

		if (chartTool != null) {
			chartTool.addTimeScale(timeScale);
		}
	}

	/**
	 * Removes a TimeScaleControl from the chart space.
	 *
	 * @param timeScale the TimeScaleControl to remove
     * @invariant I1) (timeScale.getChartSpace() == this)
	 */
	public final void removeTimeScale(TimeScaleControl timeScale) {
		if (Debug.assertsEnabled) {
			Debug.assertTrue(timeScale != null);
			Debug.assertTrue(timeScale.getChartSpace() == this);
		}
		// The data view is emptied before the tracked scale leaves, because its lines were built
		// from that scale.
		if (timeScale == trackedTimeScale) {
			clearDataView();
		}
		boolean success = timeScales.removeElement(timeScale);
		timeScale.detachChartSpace();
		if (chartTool != null) {
			chartTool.removeTimeScale(timeScale);
		}
		if (Debug.assertsEnabled) {
			Debug.assertTrue(success);
		}
	}

	/**
	 * Adds a VerticalScaleControl to the chart space.
	 *
	 * @param verticalScale the VerticalScaleControl to add
     * @invariant I1) (verticalScale != null)
     * @invariant I2) (verticalScale.getChartSpace() == null)
     * @invariant I3) (verticalScale is not yet added to this chart space)
	 * @invariant I4) (verticalScale is added to this chart space)
	 * @see #removeVerticalScale
	 */
	public final void addVerticalScale(VerticalScaleControl verticalScale) {
		if (Debug.assertsEnabled) {
			Debug.assertTrue(verticalScale != null);
			Debug.assertTrue(verticalScale.getChartSpace() == null);
			Debug.assertTrue(!verticalScales.contains(verticalScale));
		}

		verticalScales.addElement(verticalScale);
		verticalScale.setChartSpace(this);

		if (chartTool != null) {
			chartTool.addVerticalScale(verticalScale);
		}

		if (Debug.assertsEnabled) {
			Debug.assertTrue(verticalScale.getChartSpace() == this);
		}

		// The first vertical scale added becomes the tracked one. Its value is NaN until the mouse
		// supplies one.
		if (verticalScales.size() == 1) {
			trackedVerticalScale = verticalScale;
			trackedValue = Double.NaN;
			postFooterUpdate();
		}
	}

	/**
	 * Removes a VerticalScaleControl from the chart space.
	 *
	 * @param verticalScale the VerticalScaleControl to remove
     * @invariant I1) (verticalScale != null)
	 * @invariant I2) (verticalScale.getChartSpace() == this)
     * @invariant I3) (verticalScale is added to this chart space)
	 * @see #addVerticalScale
	 */
	public final void removeVerticalScale(VerticalScaleControl verticalScale) {
		if (Debug.assertsEnabled) {
			Debug.assertTrue(verticalScale != null);
			Debug.assertTrue(verticalScale.getChartSpace() == this);
			Debug.assertTrue(verticalScales.contains(verticalScale));
		}
		// The data view is emptied before the tracked vertical scale leaves.
		if (verticalScale == trackedVerticalScale) {
			clearDataView();
		}
		verticalScales.removeElement(verticalScale);
		verticalScale.clearChartSpace();
		if (chartTool != null) {
			chartTool.removeVerticalScale(verticalScale);
		}
		if (Debug.assertsEnabled) {
			Debug.assertTrue(verticalScale.getChartSpace() == null);
		}
	}

	/**
	 * Returns the layer groups in this ChartSpace.
	 */
	public final Enumeration getLayerGroups() {
		return layerGroups.elements();
	}

	/**
	 * Returns the layer group with the specified index.
	 * @param index the 0-based index of the layer group to return
	 * @return the layer group at the specified position
	 */
	public final LayerGroup getLayerGroup(int index) {
		return (LayerGroup)layerGroups.elementAt(index);
	}

	/**
	 * Returns the time scales in the chart space.
	 * @see #addTimeScale
	 * @see #removeTimeScale
	 */
	public final Enumeration getTimeScales() {
		return timeScales.elements();
	}

	/**
	 * Returns the vertical scales in the chart space.
	 * @see #addVerticalScale
	 * @see #removeVerticalScale
	 */
	public final Enumeration getVerticalScales() {
		return verticalScales.elements();
	}

	public final void notifyListenersUpdated() {
		for (int i = 0, c = chartSpaceListeners.size(); i < c; i++) {
			ChartSpaceListener listener = (ChartSpaceListener)chartSpaceListeners.get(i);
			listener.onChartSpaceUpdated();
		}
	}

	public final void notifyMainObjectChanged(MainObject mainObject) {
		for (int i = 0, c = chartSpaceListeners.size(); i < c; i++) {
			ChartSpaceListener listener = (ChartSpaceListener)chartSpaceListeners.get(i);
			listener.onMainObjectChanged(mainObject);
		}
	}

	/**
	 * Notifies interested listeners that some aspect of the specified Selectable
	 * has changed in appearance or status.
	 */
	public final void notifySelectableChanged(Selectable selectable) {
		for (int i = 0, c = chartSpaceListeners.size(); i < c; i++) {
			ChartSpaceListener listener = (ChartSpaceListener)chartSpaceListeners.get(i);
			listener.onSelectableChanged(selectable);
		}
	}

	/**
	 * Tells whether interested listeners have no objection to the currently selected item
	 * being deselected and a new item being selected.
	 */
	public final boolean allowSelectionChange(Selectable newSelectable) {
		for (int i = 0, c = chartSpaceListeners.size(); i < c; i++) {
			ChartSpaceListener listener = (ChartSpaceListener)chartSpaceListeners.get(i);
			// The first listener that objects stops the loop, so later listeners are not asked.
			if (!listener.allowSelectionChange(newSelectable)) {
				return false;
			}
		}
		return true;
	}

	public final void setDataView(DataView dataView) {
		this.dataView = dataView;
		if (trackedTimeScale != null) {
			postFooterUpdate();
		}
	}

	public final DataView getDataView() {
		return dataView;
	}

	public final void setChartFooter(ChartFooter chartFooter) {
		footer = chartFooter;
		if (trackedTimeScale != null) {
			postFooterUpdate();
		}
	}

	public final ChartFooter getChartFooter() {
		return footer;
	}

	/**
	 * Sets the MainObject which the footer will display info about.
	 */
	public final void setChartFooterSource(Object chartFooterSourceObject) {
		// Passing the current source again does nothing. A Selectable is narrowed to its unique
		// main object; when there is none, the stored source is left as it was.
		if (chartFooterSource == chartFooterSourceObject) {
			return;
		}

		if (chartFooterSourceObject == null) {
			chartFooterSource = null;
		}

		Object mainObject = chartFooterSourceObject;

		if (chartFooterSourceObject instanceof Selectable) {
			mainObject = findMainObject((Selectable)chartFooterSourceObject);
		}
		if (mainObject instanceof MainObject) {
			chartFooterSource = (MainObject)mainObject;
			notifyMainObjectChanged(chartFooterSource);
			postFooterUpdate();
		}
	}

	/**
	 * Returns the MainObject which the footer will display info about.
	 */
	public final MainObject getChartFooterSource() {
		return chartFooterSource;
	}

	/**
	 * Keeps track of the passed in instant in time and value in this chart space.
     *
	 * @param timeScale the time scale to be tracked
	 * @param dateTime the instant in time which will be tracked
	 * @param valueScale the VerticalScaleControl scoping the value to be tracked
	 * @param value the value to be tracked
     * @invariant (timeScale and valueScale are not null and belong to this chart space)
	 */
	public final void updateTrackedPosition(
		TimeScaleControl timeScale, DateTime dateTime, VerticalScaleControl valueScale, double value) {

		if (Debug.assertsEnabled) {
			Debug.assertTrue(timeScale != null);
			Debug.assertTrue(dateTime != null);
			Debug.assertTrue(timeScales.contains(timeScale));

			Debug.assertTrue(valueScale!= null);
			Debug.assertTrue(verticalScales.contains(valueScale));

		}

		boolean rectChanged =
			timeScale != trackedTimeScale ||
			dateTime.getTotalMilliseconds() != trackedDateTime.getTotalMilliseconds();

		boolean valueScaleChanged = valueScale != trackedVerticalScale || value != trackedValue;

		// The && binds before ||, so this returns when nothing changed at all, or whenever the
		// data view is being dragged, whatever changed. A NaN value never equals the stored one
		// (NaN != NaN is true), so tracking NaN always counts as a change.
		if (!rectChanged && !valueScaleChanged || (dataView != null && dataView.isDragging())) {
			return;
		}

		// This paints the cursor for the old tracked position before any field changes. The call
		// at the end paints for the new one, so the order of the two calls must stay.
		if (trackedTimeScale != null) {
			updateCursorDisplay(rectChanged, valueScaleChanged);
		}

		if (rectChanged) {
			trackedTimeScale = timeScale;
			trackedDateTime.setTo(dateTime);
			postFooterUpdate();
			if (cursorTracking != 0) {
				trackedTimeScale.setCursorTime(trackedDateTime);
			}
		}

		// When the value moves to another scale, the old scale gets Double.MIN_VALUE. This is the
		// same marker setCursorTracking passes when values are not tracked. It is the smallest
		// positive double (about 4.9e-324), not a negative number.
		if (cursorTracking == 2 && trackedVerticalScale != null && trackedVerticalScale != valueScale) {
			trackedVerticalScale.setTrackedValue(Double.MIN_VALUE);
		}

		trackedVerticalScale = valueScale;
		trackedValue = value;

		if (cursorTracking == 2 && trackedVerticalScale != null) {
			trackedVerticalScale.setTrackedValue(trackedValue);
		}

		updateCursorDisplay(rectChanged, valueScaleChanged);
	}

    /**
     * Tells whether a time scale is being tracked.
     *
     * @return whether a time scale is being tracked
     */
    public final boolean isCursorBeingTracked() {
		return trackedTimeScale != null;
    }

    /**
     * Returns the TimeScaleControl being tracked by this ChartSpace.
	 * Don't modify the object returned.
     *
     * @return the tracked TimeScaleControl
     */
    public final TimeScaleControl getTrackedTimeScale() {
		return trackedTimeScale;
    }

	/**
	 * Returns the instant in time being tracked by this ChartSpace.
	 */
    public final ConstDateTime getTrackedDateTime() {
		return trackedDateTime;
    }

	/**
	 * The vertical scale object containing the y-value currently tracked in the chart space.
	 */
    public final VerticalScaleControl getTrackedVerticalScale() {
		return trackedVerticalScale;
    }

	/**
	 * Returns the value being tracked by this ChartSpace.
	 */
    public final double getTrackedValue() {
		return trackedValue;
    }

	/**
	 * Passes the tracked value to the tracked vertical scale again.
	 */
    public final void refreshTrackedValue() {
		if (cursorTracking == 2 && trackedVerticalScale != null) {
			trackedVerticalScale.setTrackedValue(trackedValue);
		}
	}

	/**
	 * Schedules an update of the data view and the footer on the event queue.
	 */
	public final void postFooterUpdate() {
		// Only one Runnable is queued at a time. updatePending is cleared at the start of run(),
		// so a request made while a run is in progress queues one more update rather than being
		// lost.
		if ((dataView != null || footer != null) && !updatePending) {
			updatePending = true;
			EventPoster.postToEventQueue(new Runnable() {
				public final void run() {
					try {
					updatePending = false;

					if (trackedTimeScale == null) {
						return;
					}

					// These two steps clamp trackedDateTime itself, not a copy, into the visible
					// range: no earlier than the first visible time and, when there is no right
					// margin, no later than the reference time.
					if (trackedDateTime.getTotalMilliseconds() < trackedTimeScale.getFirstVisibleTime().getTotalMilliseconds()) {
						trackedDateTime.setTo(trackedTimeScale.getFirstVisibleTime());
					}

					if (trackedTimeScale.getRightMargin() == 0 && trackedDateTime.getTotalMilliseconds() > trackedTimeScale.getReferenceTime().getTotalMilliseconds()) {
						trackedDateTime.setTo(trackedTimeScale.getReferenceTime());
					}

					if (dataView != null) {
						dataView.setData(new DataViewLinesEnumeration(trackedTimeScale, trackedDateTime));
					}

					if (footer != null) {
						ChartFooter footer = ChartSpace.this.footer;

						ArrayList data = new ArrayList();

						data.add(languageManager.getCommonText("sym"));

						if (chartFooterSource != null && chartFooterSource.getProxy() != null) {
							data.add(chartFooterSource.getProxy().getProxiableName().getString());

							data.add(StandardActiveFields.date.getDisplayName().concat(":"));

							DateTime displayTime = new DateTime(trackedDateTime);
							// getUTCOffset is in minutes. For example, -300 shifts the displayed
							// time by -300 * 60000 = -18,000,000 ms.
							displayTime.addMillis2(60000L * trackedTimeScale.getUTCOffset());

							data.add(formatDate(displayTime));

							if (chartProperties.getAggregation() == Aggregation.tick || chartProperties.getAggregation() == Aggregation.intraday) {
								data.add(StandardActiveFields.time.getDisplayName().concat(":"));
								data.add(formatTime(displayTime));
							}

							Plot plot;
							ChartDataSource chartDataSource;

							if ((plot = chartFooterSource.getMainPlot()) != null && (chartDataSource = plot.getDataSource()) != null) {
								TimeSeries chartTimeSeries = chartDataSource.getTimeSeries();

								TimeSeriesIterator timeIt = chartTimeSeries.getSmallerOrEqualIterator(trackedDateTime);

								DateTime foundTime = new DateTime();
								timeIt.seekTo(foundTime);

								// No value is shown when there is no sample at or before the
								// tracked time, or when the nearest earlier sample has a different
								// time. Each field is then formatted from NaN.
								boolean noData = timeIt.isAtHead() || foundTime.getTotalMilliseconds() != trackedDateTime.getTotalMilliseconds();

								LiveFormatDef liveFormatDef = chartFooterSource.getMainPlot().getDataSource().getFormatDef();
								FormatDefinition formatDef = liveFormatDef.getFormatDefinition();

								if (chartProperties.getAggregation() == Aggregation.tick) {
									if (chartProperties.getAggregation() == Aggregation.tick) {
										data.add(languageManager.getText("timeseries.trade.abbr").concat(":"));
										data.add(formatDef.format(noData ? Double.NaN : timeIt.getDoubleValue(StandardFields.defaultValue)));

										data.add(languageManager.getText("timeseries.bid.abbr").concat(":"));
										data.add(formatDef.format(noData ? Double.NaN : timeIt.getDoubleValue(StandardFields.bid)));

										data.add(languageManager.getText("timeseries.ask.abbr").concat(":"));
										data.add(formatDef.format(noData ? Double.NaN : timeIt.getDoubleValue(StandardFields.ask)));
									}
								} else {
									if (chartDataSource instanceof FunctionStudy) {
										data.add(languageManager.getText("timeseries.last.abbr").concat(":"));
										data.add(formatDef.format(noData ? Double.NaN : timeIt.getDoubleValue(StandardFields.defaultValue)));
									} else {
										data.add(languageManager.getText("timeseries.open.abbr").concat(":"));
										data.add(formatDef.format(noData ? Double.NaN : timeIt.getDoubleValue(StandardFields.open)));

										data.add(languageManager.getText("timeseries.high.abbr").concat(":"));
										data.add(formatDef.format(noData ? Double.NaN : timeIt.getDoubleValue(StandardFields.high)));

										data.add(languageManager.getText("timeseries.low.abbr").concat(":"));
										data.add(formatDef.format(noData ? Double.NaN : timeIt.getDoubleValue(StandardFields.low)));

										data.add(languageManager.getText("timeseries.close.abbr").concat(":"));
										data.add(formatDef.format(noData ? Double.NaN : timeIt.getDoubleValue(StandardFields.close)));

										// The static formatDefinition is shared by every
										// ChartSpace. Its precision is reset from the footer
										// source's vertical scale just before volume is formatted.
										ChartSpace.formatDefinition.setFullPrecision(chartFooterSource.getLayer().getVerticalScale().getFullPrecision());

										data.add(languageManager.getText("timeseries.volume.abbr").concat(":"));
										data.add(ChartSpace.formatDefinition.format(noData ? Double.NaN : timeIt.getDoubleValue(StandardFields.volume)));
									}
								}
								
								// The format definition and the time series fetched for this pass
								// are released here. The next update fetches them again.
								liveFormatDef.dispose();
								chartTimeSeries.dispose();
							}
						}

						footer.setData(data);
					}
					} catch (Exception e) {
					}
				}
			});
		}
	}

	/**
	 * Sets whether and how cursor should actually track the mouse.
     * Listeners will be notified.
     *
	 * @param cursorTracking the new value for what the cursor should track
     * @invariant (cursorTracking is between 0 and 2)
	 * @see #getCursorTracking
	 */
	public final void setCursorTracking(int cursorTracking) {
		setCursorTracking(cursorTracking, true);
	}

	/**
	 * The requested mode is remembered before the early return, so a value set while the tool is
	 * inactive is still restored by setChartTool when an active tool is installed.
	 */
	private void setCursorTracking(int cursorTracking, boolean remember) {
		if (remember) {
			savedCursorTracking = cursorTracking;
		}

		// Nothing else happens when the mode is unchanged or, for a request through the public
		// setter, the current tool is inactive. The range is only checked past this point, and
		// only when parameter checking is on.
		if (cursorTracking == this.cursorTracking || remember && chartTool != null && !chartTool.isActive()) {
			return;
		}
		
		if (Debug.parametersChecked) {
			Debug.requireTrue(cursorTracking >= 0 && cursorTracking <= 2);
		}

		// Repaint once in the old mode and once in the new mode, so cursors drawn for the old mode
		// are replaced.
		if (trackedTimeScale != null) {
			updateCursorDisplay(true, true);
		}

		this.cursorTracking = cursorTracking;

		if (trackedTimeScale != null) {
			updateCursorDisplay(true, true);
		}

		for (int i = 0, c = chartSpaceListeners.size(); i < c; i++) {
			ChartSpaceListener listener = (ChartSpaceListener)chartSpaceListeners.get(i);
			listener.onCursorTrackingChanged();
		}

		if (trackedTimeScale != null) {
			// Mode 0 clears the cursor time with null, and any mode other than 2 gives the value
			// scale the Double.MIN_VALUE marker.
			trackedTimeScale.setCursorTime(cursorTracking != 0 ? trackedDateTime : null);
		}

		if (trackedVerticalScale != null) {
			trackedVerticalScale.setTrackedValue(cursorTracking == 2 ? trackedValue : Double.MIN_VALUE);
		}
	}

	/**
	 * Returns whether and how cursor should actually track the mouse.
	 * @see #setCursorTracking
	 */
	public final int getCursorTracking() {
		return cursorTracking;
	}

	/**
	 * Sets the BackgroundPainter which is to paint the background behind the chart panel.
	 *
	 * @param backgroundPainter the new BackgroundPainter
	 */
	public final void setBackgroundPainter(BackgroundPainter backgroundPainter) {
		// A null painter is replaced by a blank background, so the painter is never null.
		this.backgroundPainter = backgroundPainter != null ? backgroundPainter : new BlankBackground();

		for (int i = 0, c = layerGroups.size(); i < c; i++) {
			((LayerGroup)layerGroups.get(i)).repaint2();
		}
	}

	/**
	 * Returns the BackgroundPainter which is to paint the background behind the chart panel.
	 */
	public final BackgroundPainter getBackgroundPainter() {
		return backgroundPainter;
	}

	/**
	 * Each element must be a ChameleonPanel. The isEmpty test keeps the initial 0x0 rectangle at
	 * the origin from being pulled into the union; any empty accumulated rectangle is replaced by
	 * the next component's bounds.
	 */
	private static Rectangle unionBounds(Rectangle boundingRect, FastVector components) {
		for (int i = 0, c = components.size(); i < c; i++) {
			ChameleonPanel jc = (ChameleonPanel)components.get(i);
			Component component = jc.getRealPanel();
			boundingRect =
				boundingRect.isEmpty() ? component.getBounds() : component.getBounds().union(boundingRect);
		}
		return boundingRect;
	}

	/**
	 * Returns a bounding rectangle for this ChartSpace's LayerGroups.
	 *
	 * @return the bounding rectangle
	 * @see #getElementsBoundingRectangle
	 */
	public final Rectangle getLayerGroupsScreenBoundingRectangle() {
		return unionBounds(new Rectangle(), layerGroups);
	}

	/**
	 * Returns a bounding rectangle for the sequence of LayerGroup, VerticalScaleControl and TimeScaleControl objects.
	 * @return the bounding rectangle
	 * @see #getLayerGroupsScreenBoundingRectangle
	 */
	public final Rectangle getElementsBoundingRectangle() {
		Rectangle boundingRect = new Rectangle();
		boundingRect = unionBounds(boundingRect, layerGroups);
		boundingRect = unionBounds(boundingRect, verticalScales);
		boundingRect = unionBounds(boundingRect, timeScales);
		return boundingRect;
	}

	/**
	 * Sets how times are shifted for time zones and refreshes the time scales.
     *
	 * @param newTimeZoneSetting the new time zone setting
     * @invariant I1) (newTimeZoneSetting is 0, 1 or 2)
	 * @see #getTimeZoneSetting
	 */
	public final void setTimeZoneSetting(int newTimeZoneSetting) {
		if (Debug.parametersChecked) {
			// Only 0, 1 and 2 are accepted, and only when parameter checking is on. Setting the
			// current value again does not refresh the time scales.
			Debug.requireTrue(newTimeZoneSetting == 0 || newTimeZoneSetting == 2 || newTimeZoneSetting == 1);
		}
		if (timeZoneSetting == newTimeZoneSetting) {
			return;
		}
		timeZoneSetting = newTimeZoneSetting;
		for (int i = 0, c = timeScales.size(); i < c; i++) {
			((TimeScaleControl)timeScales.get(i)).refresh3();
		}
	}

	/**
	 * Returns how times are shifted for time zones.
	 * @see #setTimeZoneSetting
	 */
	public final int getTimeZoneSetting() {
		return timeZoneSetting;
	}

	/**
	 * Returns an adjusted date/time accounting for time zone.
	 */
	public final DateTime toDisplayTime(DateTime sourceTime, TimeZoneOffset tzOffset) {
		DateTime newTime = new DateTime(sourceTime);
		// Periodic aggregations keep only the day and apply no offset. Other aggregations are
		// shifted by the chosen offset (setting 2 applies none), then cut to seconds for tick and
		// to minutes otherwise. For example, 14:30:45 with a local offset of -300 becomes
		// 09:30:45, then 09:30 for a non-tick chart.
		if (Aggregation.isPeriodic(chartProperties.getAggregation())) {
			newTime.truncateToDay();
		} else {
			if (timeZoneSetting == 0) {
				newTime.addMillis2(localUTCOffsetMinutes * 60000L);
			} else if (timeZoneSetting == 1) {
				newTime.addMillis2(tzOffset.getOffsetFromUTCInMinutes() * 60000L);
			}
			if (chartProperties.getAggregation() != Aggregation.tick) {
				newTime.truncateToMinute();
			} else {
				newTime.truncateToSecond();
			}
		}
		return newTime;
	}

	/**
	 * Converts a display time back to the source time, accounting for the time zone setting.
	 */
	public final DateTime toSourceTime(DateTime displayTime, TimeZoneOffset tzOffset) {
		DateTime newTime = new DateTime(displayTime);

		// This is the inverse of toDisplayTime, but the truncation means a round trip drops
		// seconds for non-tick charts and the time of day for periodic ones.
		if (Aggregation.isPeriodic(chartProperties.getAggregation())) {
			newTime.truncateToDay();
		} else {
			if (timeZoneSetting == 0) {
				newTime.subtractMillis2(localUTCOffsetMinutes * 60000L);
			} else if (timeZoneSetting == 1) {
				newTime.subtractMillis2(tzOffset.getOffsetFromUTCInMinutes() * 60000L);
			}
			if (chartProperties.getAggregation() != Aggregation.tick) {
				newTime.truncateToMinute();
			} else {
				newTime.truncateToSecond();
			}
		}
		return newTime;
	}

	/** Gets the selected object.
     *
	 * @return the Selectable that represents what is currently selected
	 */
	public final Selectable getSelectedObject() {
		return selectedObject;
	}

	/**
	 * Returns the Selectable object that is currently considered in context,
	 * whether it's selected or not.
	 */
	public final Selectable getObjectInContext() {
		// Precedence is the visual object first, then the vertical scale, then the layer group.
		Selectable object;

		object = getSelectedVisualObject();
		if (object != null) {
			return object;
		}

		getSelectedLayerObject();
		object = getSelectedVerticalScale();

		if (object != null) {
			return object;
		}

		object = getSelectedLayerGroup();
		if (object != null) {
			return object;
		}

		return null;
	}

	public final VisualObject getSelectedVisualObject() {
		Selectable selectedObject = this.selectedObject;
		if (selectedObject instanceof VisualObject) {
			return (VisualObject)selectedObject;
		}
		// findLayerObject yields an object only for a layer holding exactly one. That object's
		// visual is returned only if it owns exactly one; with none or several, the result is
		// null.
		LayerObject layerObject = findLayerObject(selectedObject);

		if (layerObject != null) {
			VisualObject userObject = null;

			Enumeration visualObjects = layerObject.getLayer().getVisualObjects();

			while (visualObjects.hasMoreElements()) {
				VisualObject visualObject = (VisualObject)visualObjects.nextElement();
				if (visualObject.getOwner() == layerObject) {
					if (userObject == null) {
						userObject = visualObject;
					} else {
						return null;
					}
				}
			}

			return userObject;
		}

		return null;
	}

	/**
	 * Returns all the MainObjects available in this ChartSpace.
	 */
	public final List getAllMainObjects() {
		List mainObjects = new ArrayList();

		for (int i = 0; i < layerGroups.size(); ++i) {
			LayerGroup cu = (LayerGroup)layerGroups.get(i);

			for (int j = 0; j < cu.getNumLayers(); ++j) {
				Layer v = cu.getLayer(j);

				for (Enumeration e = v.getLayerObjects(); e.hasMoreElements();) {
					Object o = e.nextElement();
					if (o instanceof MainObject) {
						mainObjects.add((MainObject)o);
					}
				}
			}
		}

		return mainObjects;
	}

	/**
	 * Returns the number of MainObjects available in this ChartSpace.
	 */
	public final int getNumMainObjects() {
		int mainObjects = 0;

		for (int i = 0; i < layerGroups.size(); ++i) {
			LayerGroup cu = (LayerGroup)layerGroups.get(i);

			for (int j = 0; j < cu.getNumLayers(); ++j) {
				Layer v = cu.getLayer(j);

				for (Enumeration e = v.getLayerObjects(); e.hasMoreElements();) {
					Object o = e.nextElement();
					if (o instanceof MainObject) {
						++mainObjects;
					}
				}
			}
		}

		return mainObjects;
	}

	public final ProxiableChartDataSource getSelectedProxiableChartDataSource() {
		return findProxiableDataSource(selectedObject);
	}

	/**
	 * Returns a unique ProxiableChartDataSource that can be found associated with
	 * the specified Selectable or any of its subcomponents.
	 */
	public final ProxiableChartDataSource findProxiableDataSource(Selectable selectable) {
		// Each scope must contain exactly one proxiable source. With several, the result falls
		// back to findMainObject, which itself gives null when the scope holds more than one main
		// object.
		ProxiableChartDataSource proxiableChartDataSource = null;

		if (selectable instanceof VisualObject) {
			LayerObject layerObject = ((VisualObject)selectable).getOwner();
			proxiableChartDataSource = layerObject instanceof ProxiableChartDataSource ? (ProxiableChartDataSource)layerObject : null;
		} else if (selectable instanceof VerticalScaleControl) {
			LayerObject layerObject = findLayerObject(selectable);
			Layer layer = layerObject == null ? findLayer(selectable) : null;
			if (layerObject != null || layer != null) {
				Enumeration visualObjects = layerObject != null ? layerObject.getLayer().getLayerObjects() : layer.getLayerObjects();

					while (visualObjects.hasMoreElements()) {
						LayerObject visualObject = (LayerObject)visualObjects.nextElement();
						if (visualObject instanceof ProxiableChartDataSource) {
							if (visualObject == layerObject || visualObject.getLayer() == layer) {
								if (proxiableChartDataSource == null) {
									proxiableChartDataSource = (ProxiableChartDataSource)visualObject;
								} else {
									proxiableChartDataSource = null;
									break;
								}
							}
						}
					}
			}
		} else if (selectable instanceof LayerGroup) {
			LayerGroup group = (LayerGroup)selectable;

			for (int i = 0; i < group.getNumLayers(); ++i) {
				Layer v = group.getLayer(i);

				for (Enumeration e = v.getLayerObjects(); e.hasMoreElements();) {
					LayerObject o = (LayerObject)e.nextElement();
					if (o instanceof ProxiableChartDataSource) {
						if (proxiableChartDataSource == null) {
							proxiableChartDataSource = (ProxiableChartDataSource)o;
						} else {
							return findMainObject(selectable);
						}
					}
				}
			}
		} else if (selectable instanceof TimeScaleControl || selectable == null) {
			for (int i = 0; i < layerGroups.size(); ++i) {
				LayerGroup cu = (LayerGroup)layerGroups.get(i);

				for (int j = 0; j < cu.getNumLayers(); ++j) {
					Layer v = cu.getLayer(j);

					for (Enumeration e = v.getLayerObjects(); e.hasMoreElements();) {
						LayerObject o = (LayerObject)e.nextElement();
						if (o instanceof ProxiableChartDataSource) {
							if (proxiableChartDataSource == null) {
								proxiableChartDataSource = (ProxiableChartDataSource)o;
							} else {
								return findMainObject(selectable);
							}
						}
					}
				}
			}
		}

		if (proxiableChartDataSource != null) {
			return proxiableChartDataSource;
		}

		// Returning a MainObject here compiles only because MainObject is a
		// ProxiableChartDataSource.
		return findMainObject(selectable);
	}

	public final MainObject getSelectedMainObject() {
		return findMainObject(selectedObject);
	}

	/**
	 * The result is unique within the scope of the selectable. A TimeScaleControl or null scope
	 * means the whole chart space. None, or more than one, gives null.
	 */
	final public MainObject findMainObject(Selectable selectable) {
		if (selectable instanceof VisualObject) {
			LayerObject layerObject = ((VisualObject)selectable).getOwner();
			if (layerObject instanceof MainObject) {
				return (MainObject)layerObject;
			}
			return null;
		} else if (selectable instanceof VerticalScaleControl) {
			LayerObject layerObject = findLayerObject(selectable);
			Layer layer = layerObject == null ? findLayer(selectable) : null;
			if (layerObject == null && layer == null) {
				return null;
			}
			MainObject mainObject = null;

			Enumeration visualObjects = layerObject != null ? layerObject.getLayer().getLayerObjects() : layer.getLayerObjects();

			while (visualObjects.hasMoreElements()) {
				LayerObject visualObject = (LayerObject)visualObjects.nextElement();
				if (visualObject instanceof MainObject) {
					if (visualObject == layerObject || visualObject.getLayer() == layer) {
						if (mainObject == null) {
							mainObject = (MainObject)visualObject;
						} else {
							return null;
						}
					}
				}
			}

			return mainObject;
		} else if (selectable instanceof LayerGroup) {
			LayerGroup group = (LayerGroup)selectable;
			MainObject mainObject = null;

			for (int i = 0; i < group.getNumLayers(); ++i) {
				Layer v = group.getLayer(i);

				for (Enumeration e = v.getLayerObjects(); e.hasMoreElements();) {
					LayerObject o = (LayerObject)e.nextElement();
					if (o instanceof MainObject) {
						if (mainObject == null) {
							mainObject = (MainObject)o;
						} else {
							return null;
						}
					}
				}
			}

			return mainObject;
		} else if (selectable instanceof TimeScaleControl || selectable == null) {
			MainObject mainObject = null;
			for (int i = 0; i < layerGroups.size(); ++i) {
				LayerGroup cu = (LayerGroup)layerGroups.get(i);

				for (int j = 0; j < cu.getNumLayers(); ++j) {
					Layer v = cu.getLayer(j);

					for (Enumeration e = v.getLayerObjects(); e.hasMoreElements();) {
						LayerObject o = (LayerObject)e.nextElement();
						if (o instanceof MainObject) {
							if (mainObject == null) {
								mainObject = (MainObject)o;
							} else {
								return null;
							}
						}
					}
				}
			}

			return mainObject;
		}

		return null;
	}

	/**
	 * Only plots owned by a MainObject count, and ClickableReplacementProvider plots are excluded.
	 * As elsewhere, more than one match gives null.
	 */
	public final Plot getSelectedPlot() {
		Selectable selectedObject = this.selectedObject;
		if (selectedObject instanceof Plot) {
			LayerObject mainObject = ((Plot)selectedObject).getOwner();
			if (mainObject instanceof MainObject && !(selectedObject instanceof ClickableReplacementProvider)) {
				return (Plot)selectedObject;
			}
		} else if (selectedObject instanceof VerticalScaleControl) {
			LayerObject layerObject = findLayerObject(selectedObject);
			Layer layer = layerObject == null ? findLayer(selectedObject) : null;
			if (layerObject == null && layer == null) {
				return null;
			}
			Plot plot = null;

			Enumeration visualObjects = layerObject != null ? layerObject.getLayer().getVisualObjects() : layer.getVisualObjects();

			while (visualObjects.hasMoreElements()) {
				VisualObject visualObject = (VisualObject)visualObjects.nextElement();
				if (visualObject instanceof Plot) {
					if (visualObject.getOwner() == layerObject || visualObject.getOwner().getLayer() == layer) {
						if (visualObject.getOwner() instanceof MainObject && !(visualObject instanceof ClickableReplacementProvider)) {
							if (plot == null) {
								plot = (Plot)visualObject;
							} else {
								return null;
							}
						}
					}
				}
			}

			return plot;
		} else if (selectedObject instanceof LayerGroup) {
			LayerGroup group = (LayerGroup)selectedObject;
			Plot plot = null;

			for (int i = 0; i < group.getNumLayers(); ++i) {
				Layer v = group.getLayer(i);

				for (Enumeration e = v.getVisualObjects(); e.hasMoreElements();) {
					VisualObject o = (VisualObject)e.nextElement();
					if (o instanceof Plot) {
						if (o.getOwner() instanceof MainObject && !(o instanceof ClickableReplacementProvider)) {
							if (plot == null) {
								plot = (Plot)o;
							} else {
								return null;
							}
						}
					}
				}
			}

			return plot;
		} else if (selectedObject instanceof TimeScaleControl || selectedObject == null) {
			Plot plot = null;

			for (int i = 0; i < layerGroups.size(); ++i) {
				LayerGroup cu = (LayerGroup)layerGroups.get(i);

				for (int j = 0; j < cu.getNumLayers(); ++j) {
					Layer v = cu.getLayer(j);

					for (Enumeration e = v.getVisualObjects(); e.hasMoreElements();) {
						VisualObject o = (VisualObject)e.nextElement();
						if (o instanceof Plot) {
							if (o.getOwner() instanceof MainObject && !(o instanceof ClickableReplacementProvider)) {
								if (plot == null) {
									plot = (Plot)o;
								} else {
									return null;
								}
							}
						}
					}
				}
			}

			return plot;
		}

		return null;
	}

	public final LayerObject getSelectedLayerObject() {
		return findLayerObject(selectedObject);
	}

	/**
	 * A layer with several layer objects gives null. Use findFirstLayerObject to take the first
	 * one regardless.
	 */
	final public LayerObject findLayerObject(Selectable selectable) {
		if (selectable instanceof VisualObject) {
			return ((VisualObject)selectable).getOwner();
		} else {
			Layer layer = findLayer(selectable);
			if (layer != null && layer.getNumLayerObjects() == 1) {
				return layer.getLayerObject(0);
			}
			return null;
		}
	}

	public final LayerObject findFirstLayerObject(Selectable selectable) {
		if (selectable instanceof VisualObject) {
			return ((VisualObject)selectable).getOwner();
		} else {
			Layer layer = findLayer(selectable);
			if (layer != null) {
				return layer.getLayerObject(0);
			}
			return null;
		}
	}

	public final VerticalScaleControl getSelectedVerticalScale() {
		return findVerticalScale(selectedObject);
	}

	/**
	 * A layer group resolves to a scale only when it has a single layer.
	 */
	final public VerticalScaleControl findVerticalScale(Selectable selectable) {
		if (selectable instanceof VerticalScaleControl) {
			return (VerticalScaleControl)selectable;
		} else if (selectable instanceof VisualObject) {
			LayerObject layerObject = ((VisualObject)selectable).getOwner();
			return layerObject != null ? layerObject.getLayer().getVerticalScale() : null;
		} else {
			LayerGroup group = findLayerGroup(selectable);
			if (group != null && group.getNumLayers() == 1) {
				Layer v = group.getLayer(0);
				return v.getVerticalScale();
			}

			return null;
		}
	}

	/**
	 * Returns the Layer of the selected object, if one can be determined.
     *
	 * @return the Layer of the selected object
	 */
	public final Layer getSelectedLayer() {
		return findLayer(selectedObject);
	}

	private Layer findLayer(Selectable selectable) {
		VerticalScaleControl verticalScaleControl = findVerticalScale(selectable);
		if (verticalScaleControl != null) {
			return verticalScaleControl.getLayer();
		}
		return null;
	}

	/**
	 * Returns the LayerGroup which contains the selected item.
	 */
	public final LayerGroup getSelectedLayerGroup() {
		return findLayerGroup(selectedObject);
	}

	/**
	 * With a TimeScaleControl or no selection, a group is returned only when the chart space has
	 * exactly one.
	 */
	private LayerGroup findLayerGroup(Selectable selectable) {
		if (selectable instanceof LayerGroup) {
			return (LayerGroup)selectable;
		} else if (selectable instanceof VisualObject) {
			LayerObject layerObject = ((VisualObject)selectable).getOwner();
			return layerObject != null ? layerObject.getLayer().getLayerGroup() : null;
		} else if ((Object)selectable instanceof Layer) {
			return ((Layer)(Object)selectable).getLayerGroup();
		} else if (selectable instanceof TimeScaleControl || selectable == null) {
			return layerGroups.size() == 1 ? (LayerGroup)layerGroups.elementAt(0) : null;
		}

		return null;
	}

	/**
	 * Shows the context menu created by the ContextMenuCreator for
     * the Selectable object currently in context.
     *
	 * @param mouseEvent the mouse event which requested the menu
	 */
	public final void showContextMenu(MouseEvent mouseEvent) {
		if (contextMenuCreator != null) {
			Selectable selectedObject = getObjectInContext();
			LCPopupMenu contextMenu = contextMenuCreator.createContextMenu(selectedObject, this, mouseEvent.getPoint());
			Object source = mouseEvent.getSource();
			if (contextMenu != null && source instanceof Component) {
				contextMenu.show((Component)source, mouseEvent.getX(), mouseEvent.getY());
			}
		}
	}

	/**
	 * Selects an object.
     * This method sets the <code>selectedObject</code> variable to the newly
     * selected object, activates and deactivates the owning layer objects and
     * repaints what was and is selected.
	 * ChartSpaceListener objects will be notified.
     *
	 * @param newSelection the newly selected object
	 */
	public final void selectObject(Selectable newSelection) {
		// Reselecting the same object does nothing here, but null is always processed, so
		// deselecting notifies listeners every time. The data view refresh at the end runs in
		// every case.
		if (newSelection != selectedObject || newSelection == null) {
			Selectable previousSelection = selectedObject;
			selectedObject = newSelection;

			// Deselecting leaves the footer source as it was.
			if (selectedObject != null) {
				setChartFooterSource(selectedObject);
			}

			LayerObject oldMainObject = previousSelection != null && previousSelection instanceof VisualObject ? ((VisualObject)previousSelection).getOwner() : null;
			LayerObject newMainObject = selectedObject != null && selectedObject instanceof VisualObject ? ((VisualObject)selectedObject).getOwner() : null;

			LayerGroup previousLayerGroup = previousSelection != null && previousSelection instanceof LayerGroup ? (LayerGroup)previousSelection : null;
			LayerGroup newLayerGroup = selectedObject != null && selectedObject instanceof LayerGroup ? (LayerGroup)selectedObject : null;

			Layer oldLayer = previousSelection != null && previousSelection instanceof VerticalScaleControl ? ((VerticalScaleControl)previousSelection).getLayer() : null;
			Layer newLayer = selectedObject != null && selectedObject instanceof VerticalScaleControl ? ((VerticalScaleControl)selectedObject).getLayer() : null;

			// Activation changes only when the owning layer object differs, so moving between two
			// plots of the same owner does not cycle it.
			if (oldMainObject != newMainObject) {
	            if (oldMainObject != null) {
	                oldMainObject.deactivate();
	            }

	            if (newMainObject != null) {
	                newMainObject.activate();
	            }
			}

			// The old selection is repainted before the new one. Only the first matching kind of
			// selection (owner, group, scale, time scale) is repainted on each side.
			if (oldMainObject != null) {
				oldMainObject.getLayer().invalidate();
			} else if (previousLayerGroup != null) {
				previousLayerGroup.repaint2();
			} else if (oldLayer != null) {
				oldLayer.getVerticalScale().repaint2();
			} else if (previousSelection instanceof TimeScaleControl) {
				((TimeScaleControl)previousSelection).repaint2();
			}

			if (newMainObject != null) {
				newMainObject.getLayer().invalidate();
			} else if (newLayerGroup != null) {
				newLayerGroup.repaint2();
			} else if (newLayer != null) {
				newLayer.getVerticalScale().repaint2();
			} else if (selectedObject instanceof TimeScaleControl) {
				((TimeScaleControl)selectedObject).repaint2();
			}

			for (int i = 0, c = chartSpaceListeners.size(); i < c; ++i) {
				ChartSpaceListener listener = (ChartSpaceListener)chartSpaceListeners.get(i);
				listener.onSelectionChanged(previousSelection, selectedObject);
			}
		}

		if (dataView != null && dataView.isVisible()) {
			dataView.refresh();
		}
	}

	/**
	 * Same as selectObject, for a plot, a visual object, a layer group or null.
	 */
	public final void select(Object newSelection) {
		selectObject((Selectable)newSelection);
	}

	/**
	 * Shows the footer and data view for the source again.
	 */
	public final void refreshChartFooter(MainObject source) {
		setChartFooterSource(source);
		postFooterUpdate();
	}

	/**
	 * Lays out and repaints every pane and scale.
	 */
	public final void refresh() {
		for (int i = 0, c = layerGroups.size(); i < c; i++) {
			((LayerGroup)layerGroups.get(i)).refresh();
		}
		for (int i = 0, c = verticalScales.size(); i < c; i++) {
			((VerticalScaleControl)verticalScales.get(i)).repaint2();
		}
		for (int i = 0, c = timeScales.size(); i < c; i++) {
			((TimeScaleControl)timeScales.get(i)).repaint2();
		}
		postFooterUpdate();
	}

	/**
	 * Whether every listener allows the object to be deleted.
	 */
	public final boolean canDelete(Selectable object) {
		for (int i = 0, c = chartSpaceListeners.size(); i < c; i++) {
			ChartSpaceListener listener = (ChartSpaceListener)chartSpaceListeners.get(i);
			if (!listener.canDelete(object)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Hands the deletion to the listeners (the chart panel removes panes and layers); without
	 * listeners, removes the layer object the selection belongs to (the price level, for a level
	 * line) and clears the selection.
	 */
	public final void deleteObject(Selectable object) {
		if (chartSpaceListeners.size() > 0) {
			for (int i = 0, c = chartSpaceListeners.size(); i < c; i++) {
				((ChartSpaceListener)chartSpaceListeners.get(i)).delete(object);
			}
			return;
		}
		LayerObject layerObject = findLayerObject(object);
		if (layerObject == null || layerObject.getLayer() == null) {
			return;
		}
		Layer layer = layerObject.getLayer();
		if (layerObject instanceof HorizontalLine) {
			layer.getVerticalScale().removePriceLevel(((HorizontalLine)layerObject).owner);
		} else {
			layer.removeLayerObject(layerObject, true);
		}
		selectObject(null);
	}

	/**
	 * Sets the creator of the context menu for Selectable objects.
	 *
	 * @param contextMenuCreator the creator of the context selection menu
	 * @see #showContextMenu
	 */
	public final void setContextMenuCreator(ContextMenuCreator contextMenuCreator) {
		this.contextMenuCreator = contextMenuCreator;
	}

	/**
	 * Returns whether the mouse should snap to points within the current bar.
	 */
	public final boolean isSnapEnabled() {
		return snapEnabled;
	}

	/**
	 * Sets whether the mouse should snap to points within the current bar.
	 */
	public final void setSnapEnabled(boolean snapEnabled) {
		this.snapEnabled = snapEnabled;
	}

	/**
	 * @see #setSnapPoints
	 */
	public final String getSnapPoints() {
		return snapPoints;
	}

	/**
	 * Determines which points within a bar the cursor will snap to.
	 * The String passed in is expected to contain at least one of 'H', 'L', 'O',
	 * 'C' and 'M'; otherwise "HL" is used.
	 */
	public final void setSnapPoints(String snapPoints) {
		// A null argument fails at length(). The fallback to "HL" applies only when none of the
		// upper-case letters H, L, C, O or M appears. For example, "hl" becomes "HL", while "HX"
		// is kept as is, X included.
		if (snapPoints.length() == 0 || snapPoints.indexOf("H") == -1 && snapPoints.indexOf("L") == -1 && snapPoints.indexOf("C") == -1 && snapPoints.indexOf("O") == -1 && snapPoints.indexOf("M") == -1) {
			snapPoints = "HL";
		}
		this.snapPoints = snapPoints;
	}


	/**
	 * Whether descriptive labels are to be shown atop charts.
	 */
	public final boolean getShowDescriptionInHeader() {
		return showDescriptionInHeader;
	}

	/**
	 * Sets whether descriptive labels are to be shown atop charts.
     * 
	 * @param b whether descriptive labels should be shown atop charts
	 */
	public final void setShowDescriptionInHeader(boolean b) {
		showDescriptionInHeader = b;
		for (int i = 0; i < layerGroups.size(); ++i) {
			LayerGroup cu = (LayerGroup)layerGroups.get(i);

			for (int j = 0; j < cu.getNumLayers(); ++j) {
				Layer v = cu.getLayer(j);

				for (Enumeration e = v.getLayerObjects(); e.hasMoreElements();) {
					Object o = e.nextElement();
					// Raw data names are refreshed before the group's headers, so the headers pick
					// up the new names.
					if (o instanceof RawDataLayerObject) {
						((RawDataLayerObject)o).refreshName();
					}
				}
			}

			cu.refreshHeaders();
		}
	}

	/**
	 * Sets the value passed to the "usespc" setting of newly created plots.
     * 
	 * @param usesPreviousClose whether the previous close is used
	 */
	public final void setUsesPreviousClose(boolean usesPreviousClose) {
		// This value is used only when a new plot is built from a plot without additional
		// settings; see copyPlotSettings.
		this.usesPreviousClose = usesPreviousClose;
	}

	/**
	 * The offset in minutes of the local timezone from UTC (Coordinated Universal Time), also known as GMT (Greenwich Mean Time).
	 */
	public static final int getLocalUTCOffset() {
		return localUTCOffsetMinutes;
	}

	/**
	 * Repaints the tracking cursor on the layer groups, or on the layer group
	 * of the tracked vertical scale when only the value changed.
	 */
	private void updateCursorDisplay(boolean timeChanged, boolean valueChanged) {
		// Once freeze() has been called, the cursor is never repainted again. This class has no
		// way to unfreeze.
		if (frozen) {
			return;
		}

		if (cursorTracking == 0) {
			return;
		}

		boolean showing = false;

		try {
			// The cursor is painted across all layer groups only when the time changed and the
			// tracked time is visible: at or after the first visible time, and either there is a
			// right margin or the time is not past the reference time.
			if (
				trackedDateTime.getTotalMilliseconds() >= trackedTimeScale.getFirstVisibleTime().getTotalMilliseconds() &&
					(
						trackedTimeScale.getRightMargin() > 0 ||
						trackedDateTime.getTotalMilliseconds() <= trackedTimeScale.getReferenceTime().getTotalMilliseconds()
					) &&
				timeChanged
			) {
				// dateToX is subtracted from the scale width, then half the useful bar width is
				// taken off. For example, width 500, dateToX 120 and useful width 8 give 500 - 120
				// - 4 = 376.
				int cursorX = trackedTimeScale.getSize().width - trackedTimeScale.dateToX(trackedDateTime) - BarWidthCalculator.getUsefulBarWidth(trackedTimeScale.barWidthFor(trackedDateTime)) / 2;
				for (int i = 0, c = layerGroups.size(); i < c; i++) {
					LayerGroup cu = (LayerGroup)layerGroups.get(i);

					cu.paintTrackingCursor(timeChanged, valueChanged, cursorX);
					showing = true;
				}
			}
		} catch (Exception e) {
			logger.error("", e);
		}

		try {
			// If only the value changed, or the time is off screen, only the tracked scale's layer
			// group is repainted. Integer.MIN_VALUE is passed as the x position because no time
			// column is painted.
			if (cursorTracking == 2 && valueChanged && !showing) {
				LayerGroup layerGroup = trackedVerticalScale.getLayer().getLayerGroup();

				Graphics gc = layerGroup.getGraphics();
				try {
					layerGroup.paintTrackingCursor(timeChanged, valueChanged, Integer.MIN_VALUE);
				} catch (Exception e) {
				}
				gc.dispose();
			}

		} catch (Exception e) {
		}
	}

	private void clearDataView() {
		if (dataView != null) {
			// The view is given an empty enumeration rather than null.
			dataView.setData(EmptyEnumeration.INSTANCE);
		}
	}

	/**
	 * Used for turning auto-repaint on and off.
	 */
	public final void setAutoRepaint(boolean autoRepaint) {
		autoRepaintEnabled = autoRepaint;
	}

	/**
	 * Whether the chart space should repaint components after making changes.
     * 
	 * @return whether the chart space should repaint components after making changes.
	 * @see #setAutoRepaint
	 */
	public final boolean getAutoRepaint() {
		return autoRepaintEnabled;
	}

    /** Changes the aggregation, the stretch period and the intraday aggregation.
     *
     * @param aggregation the new aggregation type
     * @param stretchPeriod the new stretch period
     * @param intradayAggregation the new intraday aggregation
     * @see ChartProperties#getAggregation
     * @see ChartProperties#setStretchPeriod(StretchPeriod)
     * @see ChartProperties#getIntradayAggregation
     */
    public final void configureAggregation(Aggregation aggregation,
                                           StretchPeriod stretchPeriod,
                                           int intradayAggregation) {
        chartProperties.configureAggregation(aggregation, stretchPeriod, intradayAggregation);
    }

    /** Sets whether charts should show all trade sessions.
     *
     * @param showAllSessions true if charts should show all trade sessions
     * @see ChartProperties#getShowAllSessions
     */
    public final void setShowAllSessions(boolean showAllSessions) {
        chartProperties.setShowAllSessions(showAllSessions);
    }

    /** Sets whether intraday chart should avoid gaps.
     *
     * @param gaplessIntraday true if intraday charts should be displayed
     *                        without gaps between sessions
     * @see ChartProperties#getGaplessIntraday
     */
    public final void setGaplessIntraday(boolean gaplessIntraday) {
        chartProperties.setGaplessIntraday(gaplessIntraday);
    }

    /** Sets the types of ticks to display.
     *
     * @param tickFilterType the types of ticks to show
     * @see ChartProperties#getTickFilterType
     */
    public final void setTickFilterType(int tickFilterType) {
        chartProperties.setTickFilterType(tickFilterType);
    }

    /**
     * Returns the type of ticks displayed.
     * @see ChartProperties#getTickFilterType
     */
    public final int getTickFilterType() {
        return chartProperties.getTickFilterType();
    }

	/**
	 * Returns the labels of the data view lines at the last time of the tracked time scale.
	 */
	public final List getChartTableColumns() {
		// A time scale must be tracked; the labels are taken from the lines at its last time.
		TimeIterator lastIterator = trackedTimeScale.getLastTimeIterator();
		DateTime dt = new DateTime();
		lastIterator.getTime(dt);

		DataViewLinesEnumeration dataViewLinesEnumeration = new DataViewLinesEnumeration(trackedTimeScale, dt);

		List columns = new ArrayList();

		while (dataViewLinesEnumeration.hasMoreElements()) {
			Object element = ((DataViewLine)dataViewLinesEnumeration.nextElement()).getLabel();
			columns.add(element);
		}

		return columns;
	}

	/**
	 * Returns, for each time from the last one back to the earliest data of the main objects,
	 * the list of data view line values.
	 */
	public final List getChartTableRows() {
		List rows = new ArrayList();

		TimeIterator lastIterator = trackedTimeScale.getLastTimeIterator();
		DateTime dt = new DateTime();
		DateTime initialDateTime = new DateTime();
		lastIterator.getTime(initialDateTime);
		dt.setTo(initialDateTime.getTotalMilliseconds());

		// dt becomes the earliest first-sample time over all main objects, but never later than
		// the scale's last time.
		DateTime dataSourceDateTime = new DateTime();
		for (Iterator it = getAllMainObjects().iterator(); it.hasNext();) {
			MainObject mainObject = (MainObject)it.next();
			Plot plot = mainObject.getMainPlot();
			ChartDataSource chartDataSource = plot.getDataSource();
			if (chartDataSource != null) {
				TimeSeries chartTimeSeries = chartDataSource.getTimeSeries();
				TimeSeriesIterator tsi = chartTimeSeries.getHead();
				if (tsi.moveForward()) {
					tsi.seekTo(dataSourceDateTime);

					if (dataSourceDateTime.getTotalMilliseconds() < dt.getTotalMilliseconds()) {
						dt.setTo(dataSourceDateTime.getTotalMilliseconds());
					}
				}
				chartTimeSeries.dispose();
			}
		}

		// Rows run backwards from the last time down to dt, one row per iterator step. For
		// example, last time 10:05 and earliest data 10:02 with one-minute steps give rows for
		// 10:05, 10:04, 10:03 and 10:02.
		while (initialDateTime.getTotalMilliseconds() >= dt.getTotalMilliseconds()) {
			lastIterator.getTime(initialDateTime);

			DataViewLinesEnumeration dataViewLinesEnumeration = new DataViewLinesEnumeration(trackedTimeScale, initialDateTime);

			List cols = new ArrayList();

			while (dataViewLinesEnumeration.hasMoreElements()) {
				Object element = ((DataViewLine)dataViewLinesEnumeration.nextElement()).getValue();
				cols.add(element);
			}

			rows.add(cols);

			if (initialDateTime.getTotalMilliseconds() > dt.getTotalMilliseconds()) {
				lastIterator.moveBackward();
			} else {
				break;
			}
		}

		return rows;
	}


	/**
	 * Returns the types of plot styles available for the specified VisualObject.
	 */
	public final PlotStyleDescription[] getPlotStylesFor(VisualObject plot, LayerObject owner) {
		// For tick aggregation, raw data may only be drawn as a level plot. Owners that are
		// neither raw data nor studies, and studies whose plot has no data source, get null.
		if (owner instanceof RawDataLayerObject) {
			if (chartProperties.getAggregation() == Aggregation.tick) {
				return rawDataPlotStyles;
			} else {
				return symbolPlotStyles;
			}
		} else if (owner instanceof FunctionStudy) {
			return expressionPlotStyles;
		} else if (owner instanceof Study) {
			if (plot instanceof Plot && ((Plot)plot).getDataSource() != null) {
				return studyPlotStyles;
			}
		}
		return null;
	}


	/**
	 * Returns the symbol plot style with the given index.
	 * @param style the index of the style
	 */
	public final PlotStyleDescription getSymbolPlotStyle(int style) {
		// style must be a valid index into the four symbol styles, or the array access throws.
		return symbolPlotStyles[style];
	}

	/**
	 * Returns the expression plot style with the given index.
	 * @param style the index of the style
	 */
	public final PlotStyleDescription getExpressionPlotStyle(int style) {
		return expressionPlotStyles[style];
	}

	/**
	 * Returns the list of symbol plot styles for this chart space.
	 */
	public final String[] getSymbolPlotStyles() {
		String[] list = new String[symbolPlotStyles.length];
		for (int i = 0; i < list.length; ++i) {
			list[i] = symbolPlotStyles[i].toString();
		}
		return list;
	}

	/**
	 * Returns the list of expression plot styles for this chart space.
	 */
	public final String[] getExpressionPlotStyles() {
		String[] list = new String[expressionPlotStyles.length];
		for (int i = 0; i < list.length; ++i) {
			list[i] = expressionPlotStyles[i].toString();
		}
		return list;
	}

	/**
	 * Returns the type of the specified plot or null if the type of plot is not subject to switching.
	 */
	public static PlotStyleDescription getPlotStyleOf(VisualObject plot) {
		// Histogram and level plots are tested before line plots. This matches changePlotStyle,
		// which keeps them apart from LinePlot.
		if (plot instanceof StandardBarPlot) {
			return PlotStyleDescription.barPlot;
		} else if (plot instanceof CandlestickPlot) {
			return PlotStyleDescription.candlestickPlot;
		} else if (plot instanceof HistogramPlot) {
			return PlotStyleDescription.histogramPlot;
		} else if (plot instanceof LevelPlot) {
			return PlotStyleDescription.levelPlot;
		} else if (plot instanceof LinePlot) {
			return PlotStyleDescription.linePlot;
		} else if (plot instanceof AreaPlot) {
			return PlotStyleDescription.areaPlot;
		}
		return null;
	}

	/**
	 * Whether the color of the specified plot can be modified.
	 */
	public final boolean isColorAdjustable(VisualObject plot) {
		// Candlesticks use separate increase and decrease colors, and tick charts never allow a
		// color change.
		if (!(plot instanceof Plot) || plot instanceof MetadataPlotBase) {
			return false;
		} else if (!(plot instanceof ColorPropertyOwner)) {
			return false;
		} else if (plot instanceof CandlestickPlot) {
			return false;
		} else if (!(plot.getOwner() instanceof MainObject)) {
			return false;
		} else if (chartProperties.getAggregation() == Aggregation.tick) {
			return false;
		}

		return true;
	}

	/**
	 * Returns the 'least-used-color' for the specified LayerGroup.
	 */
	public final Color leastUsedColor(LayerGroup layerGroup) {
		// Without a group, the first series color is used.
		if (layerGroup == null) {
			return seriesColors[0];
		}

		// The counts follow the first eight seriesColors, so that public array must keep at least
		// eight entries. Colors outside the palette are not counted.
		int counts[] = new int[8];
		for (int i = 0; i < layerGroup.getNumLayers(); ++i) {
			Layer v = layerGroup.getLayer(i);
			for (LayerObject layerObject : v.getAllLayerObjects()) {
				if (layerObject instanceof MainObject) {
					MainObject mainObject = (MainObject)layerObject;
					Plot plot = mainObject.getMainPlot();
					if (isColorAdjustable(plot)) {
						ColorPropertyOwner colorPropertyOwner = (ColorPropertyOwner)plot;
						Color color = colorPropertyOwner.getColor();
						for (int j = 0; j < 8; ++j) {
							if (seriesColors[j].equals(color)) {
								counts[j]++;
								break;
							}
						}
					}
				}
			}
		}

		int leastUsed = 0;
		int lowest = counts[0];

		// Ties go to the lowest index. For example, counts {1, 0, 0, 2, ...} choose index 1.
		for (int i = 1; i < 8; ++i) {
			if (counts[i] < lowest) {
				lowest = counts[i];
				leastUsed = i;
			}
		}

		return seriesColors[leastUsed];
	}

	private void copyPlotSettings(Plot fromPlot, Plot toPlot) {
		// Every setting the target supports is copied. When only the target has settings, just
		// "usespc" is set from this chart space.
		if (fromPlot instanceof WithAdditionalSettings && toPlot instanceof WithAdditionalSettings) {
			WithAdditionalSettings fromProps = (WithAdditionalSettings)fromPlot;
			WithAdditionalSettings toProps = (WithAdditionalSettings)toPlot;
			for (String setting : fromProps.getAvailableSettings()) {
				if (toProps.isSettingSupported(setting)) {
					toProps.setSetting(setting, fromProps.getSetting(setting));
				}
			}
		} else if (toPlot instanceof WithAdditionalSettings) {
			WithAdditionalSettings toProps = (WithAdditionalSettings)toPlot;
			if (toProps.isSettingSupported("usespc")) {
				toProps.setSetting("usespc", String.valueOf(usesPreviousClose));
			}
		}
	}

	/**
	 * Creates a plot of the specified style replacing the given plot.
	 *
	 * @param oldPlot the old plot to be replaced
	 * @param owner the owner of the plot to be replaced
	 * @param newPlotStyle the new plot style
	 * @param layerGroup the layer group used to pick a color for former candlestick plots
	 * @return the new plot
	 */
	public final Plot changePlotStyle(Plot oldPlot, LayerObject owner, String newPlotStyle, LayerGroup layerGroup) {
		ChartDataSource chartDataSource = oldPlot.getDataSource();

		TimeSeriesField field = null;
		Color color = null;

		// The field comes from a SimplePlotBase, falls back to the default value for raw data, and
		// stays null otherwise.
		if (oldPlot instanceof SimplePlotBase) {
			field = ((SimplePlotBase)oldPlot).getField();
		} else if (owner instanceof RawDataLayerObject) {
			field = StandardFields.defaultValue;
		}

		// A candlestick has no single color, so the group's least used color is taken. Any other
		// old plot must be an EventSource with a "color" property.
		if (oldPlot instanceof CandlestickPlot) {
			color = leastUsedColor(layerGroup);
		} else {
			color = (Color)new LiveProperty((EventSource)oldPlot, "color").get();
		}
		Plot newPlot = null;

		if (PlotStyleDescription.barPlot.equals(newPlotStyle)) {
			// Same-style changes use the copy constructors. Line and area rebuilds keep the old
			// field and color, but do not copy additional settings.
			if (oldPlot instanceof StandardBarPlot) {
				newPlot = new StandardBarPlot((StandardBarPlot)oldPlot, owner);
			} else {
				newPlot = new StandardBarPlot(chartDataSource, owner, color);
				copyPlotSettings(oldPlot, newPlot);
			}
		} else if (PlotStyleDescription.candlestickPlot.equals(newPlotStyle)) {
			if (oldPlot instanceof CandlestickPlot) {
				newPlot = new CandlestickPlot((CandlestickPlot)oldPlot, owner);
			} else {
				newPlot = new CandlestickPlot(chartDataSource, owner, decreaseColor, increaseColor, decreaseBorderColor, increaseBorderColor);
				copyPlotSettings(oldPlot, newPlot);
			}
		} else if (PlotStyleDescription.linePlot.equals(newPlotStyle)) {
			if (!(oldPlot instanceof LinePlot) || oldPlot instanceof HistogramPlot || oldPlot instanceof LevelPlot) {
				newPlot = new LinePlot(chartDataSource, owner, field, color);
			} else {
				LinePlot lineOldPlot = (LinePlot)oldPlot;
				newPlot = new LinePlot(chartDataSource, owner, lineOldPlot.getField(), lineOldPlot.getColor());
			}
		} else if (PlotStyleDescription.histogramPlot.equals(newPlotStyle)) {
			if (oldPlot instanceof HistogramPlot) {
				newPlot = new HistogramPlot((HistogramPlot)oldPlot, owner);
			} else {
				newPlot = new HistogramPlot(chartDataSource, owner, field, color);
				copyPlotSettings(oldPlot, newPlot);
			}
		} else if (PlotStyleDescription.areaPlot.equals(newPlotStyle)) {
			if (oldPlot instanceof AreaPlot) {
				AreaPlot areaOldPlot = (AreaPlot)oldPlot;
				newPlot = new AreaPlot(chartDataSource, owner, areaOldPlot.getField(), areaOldPlot.getColor());
			} else {
				newPlot = new AreaPlot(chartDataSource, owner, field, color);
				copyPlotSettings(oldPlot, newPlot);
			}
		} else if (PlotStyleDescription.levelPlot.equals(newPlotStyle)) {
			if (oldPlot instanceof LevelPlot) {
				newPlot = new LevelPlot(chartDataSource, owner, field, ((LevelPlot)oldPlot).getColor());
				copyPlotSettings(oldPlot, newPlot);
			} else {
				newPlot = new LevelPlot(chartDataSource, owner, field, owner instanceof RawDataLayerObject ? rawDataLevelColor : color);
				copyPlotSettings(oldPlot, newPlot);
			}
		} else {
			// An unknown style name gives null.
			if (Debug.assertsEnabled) {
				Debug.assertTrue(false);
			}
			return null;
		}
		return newPlot;
	}

	/**
	 * Stops further painting of the tracking cursor.
	 */
	public final void freeze() {
		frozen = true;
	}

	private static void appendTwoDigits(StringBuffer sb, int number) {
		if (Debug.assertsEnabled) {
			// Values must be 0 to 99. For example, 7 gives "07".
			Debug.assertTrue(number >= 0 && number < 100);
			Debug.assertTrue(sb != null);
		}
		sb.append((char)('0' + number / 10));
		sb.append((char)('0' + number % 10));
	}

	/**
	 * The result is month/day/two-digit year, each padded to two digits. For example, month 3 and
	 * day 9 start with "03/09".
	 */
	private static String formatDate(ConstDateTime dateTime) {
		final StringBuffer buffer = new StringBuffer(8);
		final int day = dateTime.getDay();
		final int month = dateTime.getMonth();
		final int year = dateTime.getYear() % 100;
		appendTwoDigits(buffer, month);
		buffer.append('/');
		appendTwoDigits(buffer, day);
		buffer.append('/');
		appendTwoDigits(buffer, year);
		return buffer.toString();
	}

	private String formatTime(ConstDateTime dateTime) {
		int hour = dateTime.getHour();
		int minute = dateTime.getMinute();
		int second = dateTime.getSecond();
		String seconds = "";
		
		if (chartProperties.getAggregation() == Aggregation.tick) {
			seconds = second < 10 ? (":0" + second) : (":" + second);
		}
		// The hour is not padded, but minutes and seconds are. Seconds appear only for tick
		// charts, so 9, 5 and 7 give "9:05:07" for tick and "9:05" otherwise.
		return minute < 10 ? (hour + ":0" + minute + seconds) : (hour + ":" + minute + seconds);
	}

	public final class MyChartProperties extends ChartProperties {

		public MyChartProperties(Aggregation aggregation, int intradayAggregation, boolean showAllSessions, boolean gaplessIntraday, int tickFilterType) {
			super(aggregation, intradayAggregation, showAllSessions, gaplessIntraday, tickFilterType);
		}

		public MyChartProperties(Aggregation aggregation, StretchPeriod stretchPeriod, int intradayAggregation, boolean showAllSessions, boolean gaplessIntraday, int tickFilterType) {
			super(aggregation, stretchPeriod, intradayAggregation, showAllSessions, gaplessIntraday, tickFilterType);
		}

		@Override
		public final void setStretchPeriod(StretchPeriod streatchPeriod) {
			// Each setter does nothing when the value is unchanged. Otherwise it rebuilds every
			// vertical scale and moves each time scale's reference to its last time.
			if (getStretchPeriod() == streatchPeriod) {
				return;
			}

			super.setStretchPeriod(streatchPeriod);

			refreshScales();
		}

		@Override
		public final void configureAggregation(Aggregation aggregation, StretchPeriod stretchPeriod, int intradayAggregation) {
			if (getAggregation() == aggregation && getIntradayAggregation() == intradayAggregation && getStretchPeriod() == stretchPeriod) {
				return;
			}

			super.configureAggregation(aggregation, stretchPeriod, intradayAggregation);

			refreshScales();
		}

		@Override
		public final void setShowAllSessions(boolean showAllSessions) {
			if (getShowAllSessions() == showAllSessions) {
				return;
			}

			super.setShowAllSessions(showAllSessions);

			refreshScales();
		}

		@Override
		public final void setGaplessIntraday(boolean gaplessIntraday) {
			if (getGaplessIntraday() == gaplessIntraday) {
				return;
			}

			super.setGaplessIntraday(gaplessIntraday);

			refreshScales();
		}

		@Override
		public final void setTickFilterType(int tickFilterType) {
			if (getTickFilterType() == tickFilterType) {
				return;
			}

			super.setTickFilterType(tickFilterType);

			refreshScales();
		}

		/**
		 * Vertical scales are refreshed before the time scales are moved.
		 */
		private void refreshScales() {
			for (int i = 0, c = verticalScales.size(); i < c; i++) {
				VerticalScaleControl verticalScaleControl = (VerticalScaleControl)verticalScales.get(i);
				verticalScaleControl.refreshScale();
			}
			for (int i = 0, c = timeScales.size(); i < c; i++) {
				TimeScaleControl timeScaleControl = (TimeScaleControl)timeScales.get(i);
				timeScaleControl.moveReferenceToLast();
			}
		}
	}

	/**
	 * This emits a date line first and, for tick or intraday charts, a time line next. The first
	 * real line is held back until after them and lends them its colors. Then all remaining lines
	 * follow, taken from each layer on the given time scale in group order and in each group's
	 * layer permutation order.
	 */
	final class DataViewLinesEnumeration implements Enumeration {
		private ChartSpace owner = ChartSpace.this;
		private Enumeration currentLines;
		private int layerGroupIndex;
		private int layerIndex = -1;
		private DateTime displayTime;
		private TimeScaleControl timeScale;
		private DataViewLine pendingLine;
		private boolean headerEmitted = false;
		private boolean timeEmitted = false;

		public DataViewLinesEnumeration(TimeScaleControl timeScale, DateTime displayTime) {
			this.displayTime = displayTime;
			this.timeScale = timeScale;
		}

		public final boolean hasMoreElements() {
			if (pendingLine != null) {
				return true;
			}

			if (currentLines != null) {
				if (currentLines.hasMoreElements()) {
					return true;
				}
			}

            // layerIndex starts at -1, so this step moves to the first layer on the first search.
            // After that, it moves past the layer whose lines are exhausted.
            layerIndex++;

			for (int cu = layerGroupIndex, c = owner.layerGroups.size(); cu < c; ++cu) {
				LayerGroup layerGroup = (LayerGroup)owner.layerGroups.get(cu);
				int k = layerGroup.getNumLayers();
				for (int v = layerIndex; v < k; v++) {
					int index = this.layerIndex;
					Layer layer = layerGroup.getLayer(layerGroup.getPermutation()[index]);
					if (layer.getTimeScale() == timeScale) {
						currentLines = layer.getDataViewLines(displayTime);
						if (currentLines != null && currentLines.hasMoreElements()) {
							return true;
						}
					}
					layerIndex++;
				}
				layerGroupIndex++;
				layerIndex = 0;
			}

			return false;
		}

		/**
		 * This may be called only after hasMoreElements returned true, because the first call
		 * reads from currentLines.
		 */
		public final Object nextElement() {
			if (!headerEmitted) {
				headerEmitted = true;
				pendingLine = (DataViewLine)currentLines.nextElement();
				DateTime displayTime2 = new DateTime(displayTime);
				displayTime2.addMillis2(60000L * this.owner.trackedTimeScale.getUTCOffset());
				return new DataViewLine(StandardActiveFields.date.getDisplayName(), formatDate(displayTime2), pendingLine.getForegroundColor(), pendingLine.getBackgroundColor());
			} else if (!timeEmitted && (this.owner.chartProperties.getAggregation() == Aggregation.tick || this.owner.chartProperties.getAggregation() == Aggregation.intraday)) {
				timeEmitted = true;
				DateTime displayTime2 = new DateTime(displayTime);
				displayTime2.addMillis2(60000L * this.owner.trackedTimeScale.getUTCOffset());
				return new DataViewLine(StandardActiveFields.time.getDisplayName(), this.owner.formatTime(displayTime2), pendingLine.getForegroundColor(), pendingLine.getBackgroundColor());
			} else if (pendingLine != null) {
				DataViewLine pendingLine2 = pendingLine;
				pendingLine = null;
				return pendingLine2;
			} else {
				return currentLines.nextElement();
			}
		}
	}
}
