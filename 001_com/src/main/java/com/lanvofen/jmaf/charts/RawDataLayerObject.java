/*
 * Binds one symbol's time series, format definition, ergonomic name, time zone and optional active
 * record to a chart layer, and draws them as a main plot plus extra plots and a row of header
 * cells. Construction goes through initialize, which looks up the per-symbol objects from session
 * facets, picks which header cells to show from the active record's fields, and builds the plots.
 * attachToLayer and detachFromLayer pair up: the first adds the plots and header to the layer and
 * registers every listener, the second removes them in reverse. dispose then releases the owned
 * objects. Events drive later updates: series field changes may rebuild the main plot, active
 * record and format changes rewrite the header values, aggregation changes rebuild the metadata
 * plots, and the main plot's colour is tracked to recolour the header text.
 */
package com.lanvofen.jmaf.charts;

import com.lanvofen.jmaf.ErgonomicName;
import com.lanvofen.jmaf.ErgonomicNameListener;
import com.lanvofen.jmaf.FormatDefinitionUpdateListener;
import com.lanvofen.jmaf.LiveFormatDef;
import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.StatusListener;
import com.lanvofen.jmaf.StatusSource;
import com.lanvofen.jmaf.SymbolPropertiesSession;
import com.lanvofen.jmaf.TimeZoneOffset;
import com.lanvofen.jmaf.charts.plot.CommonPlotBase;
import com.lanvofen.jmaf.charts.plot.InvisiblePlotStyle;
import com.lanvofen.jmaf.charts.plot.LevelPlot;
import com.lanvofen.jmaf.charts.plot.LevelPlotStyle;
import com.lanvofen.jmaf.charts.plot.LinePlotStyle;
import com.lanvofen.jmaf.charts.plot.Plot;
import com.lanvofen.jmaf.charts.plot.PlotStyle2;
import com.lanvofen.jmaf.charts.plot.StandardBarPlot;
import com.lanvofen.jmaf.charts.plot.StandardBarPlotStyle;
import com.lanvofen.jmaf.charts.plot.metadata.MetadataPlotBase;
import com.lanvofen.jmaf.charts.plot.metadata.MetadataPlotFactory;
import com.lanvofen.jmaf.charts.util.CanonicalSession;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.ActiveRecordListener;
import com.lanvofen.jmaf.tuple.ActiveRecordSession;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.jmaf.util.CompositeStatus;
import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.Price;
import com.lanvofen.util.ArrayUtil;
import com.lanvofen.util.DbgDisposable;
import com.lanvofen.util.DbgLeakHook;
import com.lanvofen.util.Debug;
import com.lanvofen.util.FastVector;
import com.lanvofen.util.awt.ChameleonPanel;
import com.lanvofen.util.beans.ColorPropertyOwner;
import com.lanvofen.util.beans.EventSource;
import com.lanvofen.util.beans.LiveProperty;
import com.lanvofen.util.beans.LivePropertyListener;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.Color;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.NoSuchElementException;

public class RawDataLayerObject extends CompositeStatus
  implements ErgonomicNameListener,FormatDefinitionUpdateListener,ChartDataSource,ChartPropertiesListener,LayerObject,MainObject,ProxiableChartDataSource,Schedule,TimeSeriesObserver,DbgDisposable
{
  /**
   * Shared language manager; supplies the localized abbreviations "timeseries.open.abbr" and the
   * like that label the header cells.
   */
  private static final LanguageManager languageManager = LanguageManager.getInstance();

  /**
   * Non-null only between attachToLayer and detachFromLayer, which is why most methods test it
   * before touching the layer.
   */
  private Layer layer;
  private TimeSeries timeSeries;
  /**
   * Snapshot of the series fields last seen. onDataChanged compares it with the current fields to
   * decide whether the main plot must change.
   */
  private TimeSeriesField[] fields;
  /**
   * Null when the session has no record for the symbol or the lookup threw; every read of it is
   * guarded.
   */
  private ActiveRecord activeRecord;
  private String symbol = null;
  private ChartDataSourceProxy proxy;
  /**
   * One static id shared by all instances; getChartDataSources wraps it in a new one-element array
   * on each call.
   */
  private static final ChartDataSourceID dataSourceId = new ChartDataSourceID("Data_Source");
  /**
   * Owned by this object: disposed whenever it is replaced and in dispose. Its colour listener is
   * kept in plotColorProperties.
   */
  private Plot mainPlot = null;
  /**
   * Secondary plots (bid/ask level plots, metadata plots, anything passed to addPlot).
   * removeAllPlots detaches and disposes all of them.
   */
  private FastVector plots = new FastVector();
  private Plot secondaryPlot = null;
  private ChartSession chartSession;
  private ErgonomicName ergonomicName;
  private TimeZoneOffset timeZoneOffset;
  /**
   * Holds the header cells as panels; the order of the addPanel calls sets their on-screen order.
   */
  private HeaderControl headerControl = new HeaderControl(this);
  private DownloadHeaderCell downloadHeaderCell = new DownloadHeaderCell(Color.black);
  private StatusCellPlugin statusCellPlugin = new StatusCellPlugin(downloadHeaderCell.getRealPanel(),this);
  /**
   * All cells start black. initialize adds to the header only those whose active field exists, and
   * updateHeaderValues may later add or remove them.
   */
  private SimpleHeaderCell nameCell = new SimpleHeaderCell(Color.black);
  private SimpleHeaderCell descriptionCell = new SimpleHeaderCell(Color.black);
  private SimpleHeaderCell openCell = new SimpleHeaderCell(Color.black);
  private SimpleHeaderCell highCell = new SimpleHeaderCell(Color.black);
  private SimpleHeaderCell lowCell = new SimpleHeaderCell(Color.black);
  private SimpleHeaderCell closeCell = new SimpleHeaderCell(Color.black);
  private SimpleHeaderCell changeCell = new SimpleHeaderCell(Color.black);
  private LiveFormatDef formatDef;
  /**
   * Registered on this object itself, not on the sources, so status this object reports drives the
   * download cell animation.
   */
  private MyStatusListener statusListener = new MyStatusListener();
  /**
   * Last aggregation seen; onAggregationChanged compares against it so repeated notifications with
   * the same value do nothing.
   */
  private Aggregation aggregation;
  private ChartProperties chartProperties;
  private MyActiveRecordListener activeRecordListener = new MyActiveRecordListener();
  /**
   * Created lazily in updateHeaderValues the first time isPlatts holds. getDefaultField and
   * lacksPrimaryPriceData dereference it when isPlatts is true, so they need that call to have
   * happened first.
   */
  private RawDataLayerObject.PlattsTimeSeriesAnalizer plattsAnalizer;
  private final RawDataLayerObject.MyPlotColorListener plotColorListener = new RawDataLayerObject.MyPlotColorListener();
  /**
   * Maps each listened plot to the LiveProperty that holds plotColorListener, so unlistenPlotColor
   * can remove the listener from the same property object.
   */
  private Hashtable plotColorProperties = new Hashtable();

  /**
   * Uses the caller's plot style; a null style leaves the object with no main plot and no extra
   * plots.
   */
  public RawDataLayerObject(RawSymbolName name, ChartSession session, ChartProperties properties, PlotStyle2 style)
  {
    DbgLeakHook.create(this);
    this.initialize(name, session, properties, session.getTimeSeriesFor(name, properties), style);
  }

  /**
   * Chooses the plot style from the aggregation and series fields, drawn in black.
   */
  public RawDataLayerObject(RawSymbolName name, ChartSession session, ChartProperties properties)
  {
    DbgLeakHook.create(this);
    this.initFromSession(name, session, properties, Color.black);
  }

  /**
   * Same as the default constructor but draws the chosen plot style in the given colour.
   */
  public RawDataLayerObject(RawSymbolName name, ChartSession session, ChartProperties properties, Color color)
  {
    DbgLeakHook.create(this);
    this.initFromSession(name, session, properties, color);
  }

  /**
   * Attaches in a fixed order: observers first, then visual objects, header, format and time zone,
   * then listeners. The status listeners come last so status events arrive only once the layer is
   * fully set up.
   */
  public final void attachToLayer(Layer layer)
  {
    this.layer = layer;
    this.timeSeries.addObserver(this);
    if (this.activeRecord != null)
    {
      this.activeRecord.addActiveRecordListener(this.activeRecordListener);
    }

    if (this.mainPlot != null)
    {
      layer.addVisualObject((VisualObject)this.mainPlot);
    }

    for (int i = 0; i < this.plots.size(); ++i)
    {
      layer.addVisualObject((VisualObject)this.plots.elementAt(i));
    }

    this.layer.getLayerGroup().addSymbolHeader(this.headerControl);
    // The same constant is passed to resetVerticalFormat and resetTimeZone in detachFromLayer;
    // keep the two pairs identical.
    this.layer.setVerticalFormat(this.formatDef, 6);
    this.layer.setTimeZone(this.timeZoneOffset, 6);
    // Header values are computed only when symbol or study headers are shown. Otherwise they wait
    // for the next active record or format update.
    if (this.layer.getLayerGroup().getSymbolHeadersDisplayed() || this.layer.getLayerGroup().getStudyHeadersDisplayed())
    {
      this.updateHeaderValues();
    }

    this.ergonomicName.addErgonomicNameListener(this);
    this.updateNameCell();
    this.updateToolTips();
    this.ergonomicName.addStatusListener(this);
    this.timeSeries.addStatusListener(this);
    this.timeZoneOffset.addStatusListener(this);
    this.formatDef.addStatusListener(this);
    if (this.activeRecord != null)
    {
      this.activeRecord.addStatusListener(this);
    }

    // Added after all source registrations, so the download cell only animates once every source
    // is wired in.
    this.addStatusListener(this.statusListener);
  }

  /**
   * Undoes attachToLayer. The layer field is cleared only at the end because every earlier step
   * still reaches the layer through it.
   */
  public final void detachFromLayer()
  {
    this.ergonomicName.removeErgonomicNameListener(this);
    this.removeStatusListener(this.statusListener);
    this.ergonomicName.removeStatusListener(this);
    this.timeSeries.removeStatusListener(this);
    this.timeZoneOffset.removeStatusListener(this);
    this.formatDef.removeStatusListener(this);
    if (this.activeRecord != null)
    {
      this.activeRecord.removeStatusListener(this);
    }

    this.layer.resetTimeZone(this.timeZoneOffset, 6);
    this.layer.resetVerticalFormat(this.formatDef, 6);
    if (this.mainPlot != null)
    {
      this.layer.detachVisualObject(this.mainPlot);
    }

    for (int i = 0; i < this.plots.size(); ++i)
    {
      this.layer.detachVisualObject((Plot)this.plots.elementAt(i));
    }

    this.timeSeries.removeObserver(this);
    if (this.activeRecord != null)
    {
      this.activeRecord.removeActiveRecordListener(this.activeRecordListener);
    }

    this.layer.getLayerGroup().removeSymbolHeader(this.headerControl);
    // From here on, methods that check layer treat this object as detached and skip layer updates.
    this.layer = null;
  }

  public Layer getLayer()
  {
    return this.layer;
  }

  /**
   * Puts the same description tooltip on all seven text cells, and passes null when there is no
   * active record.
   */
  private void updateToolTips()
  {
    String description = this.activeRecord != null ? (String)this.activeRecord.readField(StandardActiveFields.description) : null;
    this.nameCell.setToolTipText(description);
    this.descriptionCell.setToolTipText(description);
    this.openCell.setToolTipText(description);
    this.highCell.setToolTipText(description);
    this.lowCell.setToolTipText(description);
    this.closeCell.setToolTipText(description);
    this.changeCell.setToolTipText(description);
  }

  /**
   * Yields the eight cells in a fixed order: download, name, description, open, high, low, close,
   * change. Cells never added to the header are included. A ninth nextElement call throws
   * NoSuchElementException.
   */
  public Enumeration getHeaderCells()
  {
    return new Enumeration()
    {
      private int index;

      public final boolean hasMoreElements()
      {
        if (this.index < 8)
        {
          return true;
        }

        return false;
      }

      public final Object nextElement()
      {
        int current = this.index++;
        int i = current;
        switch (current)
        {
          case 0:
            return downloadHeaderCell;
          case 1:
            return nameCell;
          case 2:
            return descriptionCell;
          case 3:
            return openCell;
          case 4:
            return highCell;
          case 5:
            return lowCell;
          case 6:
            return closeCell;
          case 7:
            return changeCell;
          default:
            throw new NoSuchElementException();
        }
      }
    };
  }

  /**
   * Marks every header cell selected. deactivate undoes this and also clears the download cell's
   * background.
   */
  public final void activate()
  {
    this.downloadHeaderCell.select();
    this.nameCell.select();
    this.descriptionCell.select();
    this.openCell.select();
    this.highCell.select();
    this.lowCell.select();
    this.closeCell.select();
    this.changeCell.select();
  }

  public final void deactivate()
  {
    this.downloadHeaderCell.deselect();
    // Only the download cell has its background reset; the text cells are just deselected.
    this.downloadHeaderCell.setBackground(null);
    this.nameCell.deselect();
    this.descriptionCell.deselect();
    this.openCell.deselect();
    this.highCell.deselect();
    this.lowCell.deselect();
    this.closeCell.deselect();
    this.changeCell.deselect();
  }

  public TimeSeriesField[] getFields()
  {
    return this.timeSeries.getFields();
  }

  /**
   * For Platts records the default field comes from which price columns actually hold values, not
   * from the series' own default.
   */
  public TimeSeriesField getDefaultField()
  {
    return this.isPlatts() ? this.plattsAnalizer.getDefaultField() : this.timeSeries.getDefaultField();
  }

  public TimeSeries getDefaultTimeSeries()
  {
    return this.timeSeries;
  }

  /**
   * Returns a clone rather than the held instance; the getters below for time zone, series and
   * format do the same.
   */
  public ErgonomicName getErgonomicName()
  {
    return (ErgonomicName)this.ergonomicName.clone();
  }

  public TimeZoneOffset getTimeZoneOffset()
  {
    return (TimeZoneOffset)this.timeZoneOffset.clone();
  }

  public TimeSeries getTimeSeries()
  {
    return (TimeSeries)this.timeSeries.clone();
  }

  public ChartDataSourceID[] getChartDataSources()
  {
    return new ChartDataSourceID[] { dataSourceId };
  }

  public LiveFormatDef getFormatDef()
  {
    return (LiveFormatDef)this.formatDef.clone();
  }

  /**
   * True only when there is an active record and its type field equals 6.
   */
  public boolean isPlatts()
  {
    return this.activeRecord != null && this.activeRecord.readIntField(StandardActiveFields.type) == 6;
  }

  /**
   * Must be called only for Platts records. Counts are computed on demand if still all zero.
   * Result is true when no bar has a valid close but at least one has a valid open. Example:
   * primaryCount 0, secondaryCount 4 gives true; primaryCount 2 gives false whatever the others
   * are.
   */
  public final boolean lacksPrimaryPriceData()
  {
    Debug.assertTrue(this.isPlatts());
    RawDataLayerObject.PlattsTimeSeriesAnalizer analizer = this.plattsAnalizer;
    if (analizer.isEmpty())
    {
      analizer.countValues();
    }

    return analizer.primaryCount == 0 && analizer.secondaryCount != 0;
  }

  /**
   * Releases owned objects in order: header link, main plot (colour listener first), properties
   * listener, secondary plots, then series, record, format, name and zone. Each is nulled after
   * disposal, which is what isDisposed checks.
   */
  public void dispose()
  {
    if (Debug.assertsEnabled)
    {
      Debug.assertTrue(this.timeSeries != null);
      Debug.assertTrue(this.formatDef != null);
    }

    this.headerControl.setLayerObject((LayerObject)null);
    if (this.mainPlot != null)
    {
      this.unlistenPlotColor(this.mainPlot);
      this.mainPlot.dispose();
      this.mainPlot = null;
    }

    this.chartProperties.removeChartPropertiesListener(this);
    this.removeAllPlots();
    this.timeSeries.dispose();
    this.timeSeries = null;
    if (this.activeRecord != null)
    {
      this.activeRecord.dispose();
      this.activeRecord = null;
    }

    // The update listener added in initialize is removed before the format definition is disposed.
    this.formatDef.removeFormatDefinitionUpdateListener(this);
    this.formatDef.dispose();
    this.formatDef = null;
    this.ergonomicName.dispose();
    this.ergonomicName = null;
    this.timeZoneOffset.dispose();
    this.timeZoneOffset = null;
  }

  /**
   * True only after dispose has nulled all four owned objects. activeRecord is not checked because
   * it may legitimately be null.
   */
  public final boolean isDisposed()
  {
    return this.timeSeries == null && this.formatDef == null && this.ergonomicName == null && this.timeZoneOffset == null;
  }

  public TimeIterator getLastTimeIterator()
  {
    return this.timeSeries.getLastTimeIterator();
  }

  public ConstDateTime getLastTime()
  {
    return this.timeSeries.getLastTime();
  }

  public ConstDateTime getFirstTime(StretchPeriod range)
  {
    return this.timeSeries.getFirstTime(range);
  }

  public ConstDateTime getLastTime(StretchPeriod range)
  {
    return this.timeSeries.getLastTime(range);
  }

  public TimeIterator getSmallerOrEqualTimeIterator(ConstDateTime dt)
  {
    return this.timeSeries.getSmallerOrEqualTimeIterator(dt);
  }

  public Aggregation getAggregation()
  {
    return this.timeSeries.getAggregation();
  }

  public int getIntradayMinutesAggregation()
  {
    return this.timeSeries.getIntradayMinutesAggregation();
  }

  /**
   * Always reports compatible, whatever aggregation is in use.
   */
  public boolean areAggregationsCompatible()
  {
    return true;
  }

  public CanonicalSession[] getSessions()
  {
    return this.timeSeries.getSessions();
  }

  public Object getIdentity()
  {
    return this.timeSeries.getIdentity();
  }

  public String getSymbol()
  {
    return this.symbol;
  }

  /**
   * Symbol plus the delay suffix, for example "ABC [15]" for a 15-minute delay or "ABC [D]" when
   * delayed by an unknown amount.
   */
  public String getShortName()
  {
    return this.symbol + this.getDelayForName();
  }

  /**
   * Prefers the active record's description and falls back to the ergonomic short name, then
   * appends the same delay suffix as getShortName.
   */
  public String getLongName()
  {
    String name = this.activeRecord != null ? (String)this.activeRecord.readField(StandardActiveFields.description) : null;
    if (name == null)
    {
      name = this.ergonomicName.getShortName();
    }

    return name + this.getDelayForName();
  }

  /**
   * Refreshes the header text and tooltips whenever the ergonomic name changes.
   */
  public void onErgonomicNameChanged(ErgonomicName name)
  {
    if (Debug.assertsEnabled)
    {
      Debug.assertTrue(name == this.ergonomicName);
    }

    this.updateNameCell();
    this.updateToolTips();
  }

  /**
   * Format changes alter how every price is printed, so all header values are rewritten.
   */
  public final void onFormatDefinitionUpdated(LiveFormatDef format)
  {
    this.updateHeaderValues();
  }

  /**
   * Range changes are forwarded only while attached; when detached they are dropped.
   */
  public final void onVisibleRangeChanged(ConstDateTime start, ConstDateTime end)
  {
    if (this.layer != null)
    {
      this.layer.setTimeRange(start, end);
    }

  }

  /**
   * Forwarded to the layer only while attached; otherwise ignored.
   */
  public final void onSeriesChanged(TimeSeries series, ConstDateTime start, ConstDateTime end)
  {
    if (this.layer != null)
    {
      this.layer.updateTimeRange(start, end);
    }

  }

  /**
   * Checks only high and low; open and close are not required for a bar-style plot.
   */
  private static boolean hasOhlcFields(TimeSeriesField[] fields)
  {
    return ArrayUtil.containsElement(fields, StandardFields.high) && ArrayUtil.containsElement(fields, StandardFields.low);
  }

  /**
   * Rebuilds the main plot only when the series fields change in a way that affects its style.
   * Example: fields go from [close] to [close, high, low] on a line plot. The first two checks
   * fail, and the main plot is not a CommonPlotBase, so the line plot is replaced with a bar plot
   * in the same colour.
   */
  public final void onDataChanged()
  {
    TimeSeriesField[] previousFields = this.fields;
    this.fields = this.timeSeries.getFields();
    if (ArrayUtil.sameElements(previousFields, this.fields))
    {
      return;
    }

    // Both old and new fields support bars, so the existing plot still fits.
    if (hasOhlcFields(previousFields) && hasOhlcFields(this.fields))
    {
      return;
    }

    // A CommonPlotBase main plot is kept whenever the new fields include high and low.
    if (this.mainPlot != null && this.mainPlot instanceof CommonPlotBase && hasOhlcFields(this.fields))
    {
      return;
    }

    // Carries the old plot's colour to the new one when the old plot exposes a colour; otherwise
    // black.
    Color color = this.mainPlot != null && this.mainPlot instanceof ColorPropertyOwner ? ((ColorPropertyOwner)this.mainPlot).getColor() : Color.black;
    if (this.mainPlot != null)
    {
      if (this.layer != null)
      {
        this.layer.detachVisualObject(this.mainPlot);
      }

      this.unlistenPlotColor(this.mainPlot);
      this.mainPlot.dispose();
      this.mainPlot = null;
    }

    // Uses the chart's current aggregation rather than the cached aggregation field.
    PlotStyle2 style = createPlotStyle(this.chartProperties.getAggregation(), this.timeSeries, color);
    if (style != null)
    {
      this.mainPlot = style.createPlot(this, this);
      if (this.layer != null)
      {
        this.layer.addVisualObject((VisualObject)this.mainPlot);
      }

      this.listenPlotColor(this.mainPlot);
    }

  }

  /**
   * Builds a plot from the style with this object as both data source and main object, then
   * installs it through setPlot.
   */
  public void setPlotStyle(PlotStyle2 style)
  {
    this.setPlot(style.createPlot(this, this));
  }

  /**
   * Replacing the main plot also disposes every secondary plot, including bid/ask and metadata
   * plots. None of them are recreated here.
   */
  public void setPlot(Plot plot)
  {
    if (Debug.assertsEnabled)
    {
      Debug.assertTrue(plot != null);
    }

    if (this.mainPlot != null)
    {
      this.unlistenPlotColor(this.mainPlot);
      if (this.layer != null)
      {
        this.layer.detachVisualObject(this.mainPlot);
      }

      this.mainPlot.dispose();
      this.mainPlot = null;
    }

    this.removeAllPlots();
    this.mainPlot = plot;
    if (this.layer != null)
    {
      this.layer.addVisualObject((VisualObject)this.mainPlot);
    }

    this.listenPlotColor(plot);
  }

  public Plot getPlot()
  {
    return this.mainPlot;
  }

  /**
   * The plot is shown at once only while attached; otherwise attachToLayer adds it later from the
   * plots vector.
   */
  public final void addPlot(Plot plot)
  {
    if (Debug.assertsEnabled)
    {
      Debug.assertTrue(plot != null);
    }

    this.plots.addElement(plot);
    if (this.layer != null)
    {
      this.layer.addVisualObject((VisualObject)plot);
    }

  }

  /**
   * Detaches each plot if attached, disposes it, and only then clears the vector, so no plot is
   * left registered with the layer after disposal.
   */
  private void removeAllPlots()
  {
    for (int i = 0; i < this.plots.size(); ++i)
    {
      if (this.layer != null)
      {
        this.layer.detachVisualObject((Plot)this.plots.elementAt(i));
      }

      ((Plot)this.plots.elementAt(i)).dispose();
    }

    this.plots.removeAllElements();
  }

  /**
   * Returns the live vector, so changes made through it change this object's plot list directly.
   */
  public FastVector getPlots()
  {
    return this.plots;
  }

  /**
   * The main plot always comes first, even when it is null. The secondary plots follow in
   * insertion order.
   */
  public VisualObject[] getVisualObjects()
  {
    ArrayList list = new ArrayList();
    list.add(this.mainPlot);

    for (int i = 0; i < this.plots.size(); ++i)
    {
      list.add((VisualObject)this.plots.elementAt(i));
    }

    return (VisualObject[])list.toArray(new VisualObject[0]);
  }

  /**
   * Adds one plot per available metadata plot name, except for tick aggregation. Nothing is added
   * if any metadata plot already exists, so repeated calls do not duplicate them.
   */
  public final void addMetadataPlots()
  {
    if (this.chartProperties.getAggregation() != Aggregation.tick)
    {
      Class metadataClass = MetadataPlotBase.class;
      int i = 0;

      boolean hasMetadataPlot;
      // Linear scan that stops at the first MetadataPlotBase in plots.
      while (true)
      {
        if (i < this.plots.size())
        {
          if (!metadataClass.isInstance(this.plots.elementAt(i)))
          {
            ++i;
            continue;
          }

          hasMetadataPlot = true;
          break;
        }

        hasMetadataPlot = false;
        break;
      }

      if (!hasMetadataPlot && MetadataPlotFactory.isMetadataPlotsAvailable())
      {
        for (String name : (List<String>)MetadataPlotFactory.getAvailableMetadataPlots())
        {
          MetadataPlotBase plot;
          // The factory may return null for a name; such names are skipped.
          if ((plot = MetadataPlotFactory.createPlot(name, this, this)) != null)
          {
            this.addPlot(plot);
          }
        }

        // The chart panel is told about the new metadata plots only when attached.
        if (this.layer != null)
        {
          this.layer.getChartSpace().getChartPanel().refreshMetadataPlots((LayerObject)this);
        }
      }
    }

  }

  /**
   * Decision order: no fields gives an invisible plot; tick aggregation gives a level plot on the
   * default field; high and low present gives a bar plot; anything else gives a line plot on the
   * default field. Example: daily aggregation with [open, high, low, close] gives
   * StandardBarPlotStyle.
   */
  private static PlotStyle2 createPlotStyle(Aggregation aggregation, TimeSeries timeSeries, Color color)
  {
    TimeSeriesField[] fields;
    if ((fields = timeSeries.getFields()).length == 0)
    {
      return new InvisiblePlotStyle();
    }
    else if (aggregation == Aggregation.tick)
    {
      return new LevelPlotStyle(color, timeSeries.getDefaultField());
    }
    else
    {
      return ArrayUtil.containsElement(fields, StandardFields.high) && ArrayUtil.containsElement(fields, StandardFields.low) ? new StandardBarPlotStyle(color) : new LinePlotStyle(color, timeSeries.getDefaultField());
    }
  }

  public void setProxy(ChartDataSourceProxy proxy)
  {
    this.proxy = proxy;
  }

  public ChartDataSourceProxy getProxy()
  {
    return this.proxy;
  }

  /**
   * Proxying is offered only while the object is attached to a layer.
   */
  public final boolean isProxyable()
  {
    return this.layer != null;
  }

  public ChartSession getChartSession()
  {
    return this.chartSession;
  }

  /**
   * Disposes the name it currently holds before taking the new one; listeners registered on the
   * old name are not moved.
   */
  protected void setErgonomicName(ErgonomicName name)
  {
    if (this.ergonomicName != null)
    {
      this.ergonomicName.dispose();
    }

    this.ergonomicName = name;
  }

  /**
   * Fetches the series first so the plot style can be chosen from its fields before initialize
   * runs.
   */
  private void initFromSession(RawSymbolName name, ChartSession session, ChartProperties properties, Color color)
  {
    TimeSeries timeSeries = session.getTimeSeriesFor(name, properties);
    this.initialize(name, session, properties, timeSeries, createPlotStyle(properties.getAggregation(), timeSeries, color));
  }

  /**
   * Order matters. The series and fields come first, then the facet objects, then the header cells
   * (which need the active record's fields), and finally the plots (which need chartProperties for
   * the metadata check). The properties listener is registered last and removed in dispose.
   */
  private void initialize(RawSymbolName name, ChartSession session, ChartProperties properties, TimeSeries timeSeries, PlotStyle2 style)
  {
    this.chartSession = session;
    this.symbol = name != null ? name.toString() : null;
    this.timeSeries = timeSeries;
    this.fields = this.timeSeries.getFields();
    SymbolPropertiesSession facet = (SymbolPropertiesSession)session.getSession().getFacet(SymbolPropertiesSession.class);
    this.formatDef = facet.getFormatDefinitionFor(name);
    // Registered here, not in attachToLayer, so format updates reach this object even while
    // detached; dispose removes it.
    this.formatDef.addFormatDefinitionUpdateListener(this);
    this.ergonomicName = facet.getErgonomicNameFor(name);
    this.timeZoneOffset = facet.getTimeZoneOffsetFor(name);

    try
    {
      this.activeRecord = ((ActiveRecordSession)session.getSession().getFacet(ActiveRecordSession.class)).getActiveRecordFor(name);
    }
    catch (Exception e)
    {
      // A failed lookup is swallowed and the object carries on without an active record, so only
      // the download and name cells appear.
      if (this.activeRecord != null)
      {
        this.activeRecord.dispose();
        this.activeRecord = null;
      }
    }

    ActiveField[] activeFields = new ActiveField[0];
    if (this.activeRecord != null)
    {
      activeFields = this.activeRecord.getFields();
    }

    // The download and name cells are always added, both with priority 10.
    this.headerControl.addPanel((ChameleonPanel)this.downloadHeaderCell);
    this.downloadHeaderCell.setLayerObject(this);
    this.downloadHeaderCell.setPriority(10);
    this.headerControl.addPanel((ChameleonPanel)this.nameCell);
    this.nameCell.setLayerObject(this);
    this.nameCell.setPriority(10);
    // The description cell is only prepared here, not added; updateHeaderValues inserts it once a
    // contributor name is present.
    if (ArrayUtil.indexOfIdentical(activeFields, StandardActiveFields.contribShort) != -1)
    {
      this.descriptionCell.setLayerObject(this);
      // Blank placeholder text until updateHeaderValues writes the contributor name.
      this.descriptionCell.setText("     ");
      this.descriptionCell.setPriority(10);
    }

    // Open, high, low, close and change cells are added only when the record carries the matching
    // field. Their priorities run 1, 2, 2, 3, 4.
    if (ArrayUtil.indexOfIdentical(activeFields, StandardActiveFields.open) != -1)
    {
      this.headerControl.addPanel((ChameleonPanel)this.openCell);
      this.openCell.setLayerObject(this);
      this.openCell.setText(languageManager.getText("timeseries.open.abbr").concat(":      "));
      this.openCell.setPriority(1);
    }

    if (ArrayUtil.indexOfIdentical(activeFields, StandardActiveFields.high) != -1)
    {
      this.headerControl.addPanel((ChameleonPanel)this.highCell);
      this.highCell.setLayerObject(this);
      this.highCell.setText(languageManager.getText("timeseries.high.abbr").concat(":      "));
      this.highCell.setPriority(2);
    }

    if (ArrayUtil.indexOfIdentical(activeFields, StandardActiveFields.low) != -1)
    {
      this.headerControl.addPanel((ChameleonPanel)this.lowCell);
      this.lowCell.setLayerObject(this);
      this.lowCell.setText(languageManager.getText("timeseries.low.abbr").concat(":      "));
      this.lowCell.setPriority(2);
    }

    // The close cell is keyed on the record's last field, and updateHeaderValues fills it from
    // that field.
    if (ArrayUtil.indexOfIdentical(activeFields, StandardActiveFields.last) != -1)
    {
      this.headerControl.addPanel((ChameleonPanel)this.closeCell);
      this.closeCell.setLayerObject(this);
      this.closeCell.setText(languageManager.getText("timeseries.close.abbr").concat(":      "));
      this.closeCell.setPriority(3);
    }

    if (ArrayUtil.indexOfIdentical(activeFields, StandardActiveFields.change) != -1)
    {
      this.headerControl.addPanel((ChameleonPanel)this.changeCell);
      this.changeCell.setLayerObject(this);
      this.changeCell.setText("\u0394:     ");
      this.changeCell.setPriority(4);
    }

    this.chartProperties = properties;
    this.aggregation = properties.getAggregation();
    // A null style means no main plot, no bid/ask plots and no metadata plots.
    if (style != null)
    {
      this.mainPlot = style.createPlot(this, this);
      this.listenPlotColor(this.mainPlot);
      // A level style (used for tick aggregation) also gets bid and ask level plots in blue.
      if (style instanceof LevelPlotStyle)
      {
        LevelPlot bid = new LevelPlot(this, this, StandardFields.bid, Color.blue);
        LevelPlot ask = new LevelPlot(this, this, StandardFields.ask, Color.blue);
        this.addPlot(bid);
        this.addPlot(ask);
      }

      this.addMetadataPlots();
    }
    else
    {
      this.mainPlot = null;
    }

    this.chartProperties.addChartPropertiesListener(this);
  }

  public final void refreshName()
  {
    this.updateNameCell();
  }

  /**
   * Adds a suffix when the delay field is positive. Example: delay 1 and minutesDelayed 15 give "
   * [15]"; delay 1 and minutesDelayed 0 give " [D]". No record or delay 0 or less gives "".
   */
  private String getDelayForName()
  {
    int delay = this.activeRecord != null ? this.activeRecord.readIntField(StandardActiveFields.delay) : 0;
    if (delay > 0)
    {
      delay = this.activeRecord.readIntField(StandardActiveFields.minutesDelayed);
      return delay > 0 ? " [" + delay + "]" : " [D]";
    }
    else
    {
      return "";
    }
  }

  /**
   * The description is used only when attached and the chart space asks for descriptions in the
   * header; otherwise the ergonomic short name, plus the delay suffix.
   */
  private void updateNameCell()
  {
    String contents = null;
    if (this.activeRecord != null && this.layer != null && this.layer.getChartSpace() != null && this.layer.getChartSpace().getShowDescriptionInHeader())
    {
      contents = (String)this.activeRecord.readField(StandardActiveFields.description);
    }

    if (contents == null)
    {
      contents = this.ergonomicName.getShortName();
    }

    contents = contents + this.getDelayForName();
    this.nameCell.setText(contents);
  }

  /**
   * Two layouts. For Platts records the available prices are packed into the first cells with
   * letter labels. Otherwise each pre-added cell shows its own localized field. Either way the
   * layer group re-lays out headers only if the header size changed.
   */
  private void updateHeaderValues()
  {
    if (this.isPlatts())
    {
      if (this.plattsAnalizer == null)
      {
        this.plattsAnalizer = new PlattsTimeSeriesAnalizer();
      }

      this.updateNameCell();
      Dimension size = this.headerControl.getSize();
      // Prices for the packed layout; last falls back to the close field when it is NaN.
      double last = this.activeRecord.readDoubleField(StandardActiveFields.last);
      double high = this.activeRecord.readDoubleField(StandardActiveFields.high);
      double low = this.activeRecord.readDoubleField(StandardActiveFields.low);
      double open = this.activeRecord.readDoubleField(StandardActiveFields.open);
      double mid = this.activeRecord.readDoubleField(StandardActiveFields.midpoint);
      double last2 = last;
      if (Double.isNaN(last))
      {
        last = this.activeRecord.readDoubleField(StandardActiveFields.close);
      }

      // Cells are reused as slots in this order, not by field. Example: mid invalid, high, low and
      // last valid, open invalid gives n = 3. openCell shows "H:", highCell "L:" and lowCell "C:",
      // and closeCell and changeCell are removed.
      SimpleHeaderCell[] newCells = new SimpleHeaderCell[] {this.openCell, this.highCell, this.lowCell, this.closeCell, this.changeCell};
      String[] newTexts = new String[newCells.length];
      int n = 0;
      // The midpoint, when valid, always takes slot 0, since nothing has been placed yet.
      if (Price.isValid(mid))
      {
        ++n;
        newTexts[0] = "M: " + this.formatDef.getFormatDefinition().format(mid);
      }

      if (Price.isValid(high))
      {
        newTexts[n++] = "H: " + this.formatDef.getFormatDefinition().format(high);
      }

      if (Price.isValid(low))
      {
        newTexts[n++] = "L: " + this.formatDef.getFormatDefinition().format(low);
      }

      if (Price.isValid(last))
      {
        newTexts[n++] = "C: " + this.formatDef.getFormatDefinition().format(last);
      }

      if (Price.isValid(open))
      {
        newTexts[n++] = "I: " + this.formatDef.getFormatDefinition().format(open);
      }

      int i;
      // Slots from n onward have no value and are taken out of the header.
      for (i = n; i < newCells.length; ++i)
      {
        if (this.isCellInPanel(newCells[i]))
        {
          this.headerControl.removePanel(newCells[i]);
        }
      }

      // Slots below n are added back if a previous call removed them, then given their text.
      for (i = 0; i < n; ++i)
      {
        if (!this.isCellInPanel(newCells[i]))
        {
          this.headerControl.addPanel((ChameleonPanel)newCells[i]);
        }

        newCells[i].setText(newTexts[i]);
      }

      // Compares sizes before and after the refresh so the layer group redoes its header layout
      // only when the header actually grew or shrank; this goes through getLayer, so it assumes
      // the object is attached.
      this.headerControl.refresh();
      Dimension newSize;
      if (!(newSize = this.headerControl.getSize()).equals(size))
      {
        this.getLayer().getLayerGroup().refreshHeaders();
      }

    }
    else
    {
      this.updateNameCell();
      this.updateToolTips();
      Dimension size = this.headerControl.getSize();
      // The description cell shows the contributor short name. It is inserted at index 2, after
      // the download and name cells, when the name is non-empty, and removed when it becomes
      // empty.
      if (this.activeRecord != null && ArrayUtil.indexOfIdentical(this.activeRecord.getFields(), StandardActiveFields.contribShort) != -1)
      {
        String contributorName = (String)this.activeRecord.readField(StandardActiveFields.contribShort);
        if (!this.isCellInPanel(this.descriptionCell) && contributorName != null && contributorName.length() > 0)
        {
          this.headerControl.addPanelAt(this.descriptionCell, 2);
        }
        else if (this.isCellInPanel(this.descriptionCell) && (contributorName == null || contributorName.length() == 0))
        {
          this.headerControl.removePanel(this.descriptionCell);
        }

        if (this.descriptionCell.getParent() != null && this.isCellInPanel(this.descriptionCell))
        {
          this.descriptionCell.setText(contributorName);
        }
      }

      // Without an active record every value is NaN and is passed as such to the format
      // definition.
      double last = this.activeRecord != null ? this.activeRecord.readDoubleField(StandardActiveFields.last) : Double.NaN;
      double high = this.activeRecord != null ? this.activeRecord.readDoubleField(StandardActiveFields.high) : Double.NaN;
      double low = this.activeRecord != null ? this.activeRecord.readDoubleField(StandardActiveFields.low) : Double.NaN;
      double open = this.activeRecord != null ? this.activeRecord.readDoubleField(StandardActiveFields.open) : Double.NaN;
      double dc = this.activeRecord != null ? this.activeRecord.readDoubleField(StandardActiveFields.change) : Double.NaN;
      // A cell with no parent was never added to the header in initialize, so its text is left
      // alone.
      if (this.openCell.getParent() != null)
      {
        this.openCell.setText(languageManager.getText("timeseries.open.abbr") + ": " + this.formatDef.getFormatDefinition().format(open));
      }

      if (this.highCell.getParent() != null)
      {
        this.highCell.setText(languageManager.getText("timeseries.high.abbr") + ": " + this.formatDef.getFormatDefinition().format(high));
      }

      if (this.lowCell.getParent() != null)
      {
        this.lowCell.setText(languageManager.getText("timeseries.low.abbr") + ": " + this.formatDef.getFormatDefinition().format(low));
      }

      if (this.closeCell.getParent() != null)
      {
        this.closeCell.setText(languageManager.getText("timeseries.close.abbr") + ": " + this.formatDef.getFormatDefinition().format(last));
      }

      if (this.changeCell.getParent() != null)
      {
        this.changeCell.setText("\u0394: " + this.formatDef.getFormatDefinition().format(dc));
      }

      this.headerControl.refresh();
      Dimension newSize;
      if (!(newSize = this.headerControl.getSize()).equals(size))
      {
        this.getLayer().getLayerGroup().refreshHeaders();
      }

    }
  }

  /**
   * Identity comparison of each header component against the cell's real panel, since the header
   * holds panels rather than the cells themselves.
   */
  private boolean isCellInPanel(HeaderCell cell)
  {
    for (int i = 0; i < this.headerControl.getComponentCount(); ++i)
    {
      if (this.headerControl.getComponent(i) == cell.getRealPanel())
      {
        return true;
      }
    }

    return false;
  }

  /**
   * General property changes are ignored; only aggregation changes are handled below.
   */
  public final void onPropertiesChanged(ChartProperties properties)
  {
  }

  /**
   * Acts only when the aggregation really changed. Metadata plots are removed walking backward, so
   * removeElementAt never shifts an index not yet visited. They are then re-added for the new
   * aggregation, or not at all for tick. The main plot is left unchanged.
   */
  public final void onAggregationChanged(ChartProperties properties)
  {
    if (this.aggregation != properties.getAggregation())
    {
      this.aggregation = properties.getAggregation();

      for (int i = this.plots.size() - 1; i >= 0; --i)
      {
        if (this.plots.elementAt(i) instanceof MetadataPlotBase)
        {
          Plot plot = (Plot)this.plots.elementAt(i);
          if (this.layer != null)
          {
            this.layer.detachVisualObject(plot);
          }

          this.plots.removeElementAt(i);
          plot.dispose();
        }
      }

      this.addMetadataPlots();
    }

  }

  public ChartProperties getChartProperties()
  {
    return this.chartProperties;
  }

  public Plot getMainPlot()
  {
    return this.mainPlot;
  }

  /**
   * Same as setPlot, including disposal of all secondary plots.
   */
  public void setMainPlot(Plot plot)
  {
    this.setPlot(plot);
  }

  /**
   * Bar plots publish their colour as "displayColor", all others as "color". The cast throws
   * ClassCastException for a plot that is not an EventSource, and callers catch that.
   */
  private static LiveProperty colorPropertyOf(Plot plot)
  {
    String colorPropertyName = plot instanceof StandardBarPlot ? "displayColor" : "color";
    return new LiveProperty((EventSource)plot, colorPropertyName);
  }

  /**
   * Registers the colour listener and immediately syncs the header colour. Any exception is
   * swallowed, so such a plot still works but its colour changes do not reach the header.
   */
  private void listenPlotColor(Plot plot)
  {
    try
    {
      LiveProperty colorProperty = colorPropertyOf(plot);
      this.plotColorProperties.put(plot, colorProperty);
      colorProperty.addListener(this.plotColorListener);
      this.updateHeaderColor();
    }
    catch (Exception e)
    {
      ;
    }

  }

  /**
   * Removes only a listener registered by listenPlotColor; for an unknown plot it does nothing.
   */
  private void unlistenPlotColor(Plot plot)
  {
    try
    {
      LiveProperty colorProperty;
      if ((colorProperty = (LiveProperty)this.plotColorProperties.remove(plot)) != null)
      {
        colorProperty.removeListener(this.plotColorListener);
      }
    }
    catch (Exception e)
    {
      ;
    }

  }

  /**
   * Always reads the main plot's colour, whichever plot raised the event. If reading fails, null
   * is passed as the foreground colour.
   */
  private void updateHeaderColor()
  {
    if (this.mainPlot != null)
    {
      Color upColor = null;

      try
      {
        LiveProperty property;
        upColor = (Color)(property = colorPropertyOf(this.mainPlot)).get();
      }
      catch (Exception e)
      {
        ;
      }

      if (this.headerControl != null)
      {
        this.headerControl.setHeaderComponentsForegroundColor(upColor);
        this.headerControl.repaintHeaderComponents();
      }

    }
  }

  /**
   * Applies to every plot. isVisible, by contrast, reflects only the main plot and is false when
   * there is none.
   */
  public void setVisible(boolean visible)
  {
    if (this.mainPlot != null)
    {
      this.mainPlot.setVisible(visible);
    }

    for (int i = 0; i < this.plots.size(); ++i)
    {
      ((Plot)this.plots.elementAt(i)).setVisible(visible);
    }

  }

  public boolean isVisible()
  {
    return this.mainPlot != null ? this.mainPlot.isVisible() : false;
  }

  /**
   * Any field change in the active record triggers a full header rewrite, not just the changed
   * fields.
   */
  final class MyActiveRecordListener implements ActiveRecordListener
  {
    private RawDataLayerObject owner;

    private MyActiveRecordListener()
    {
      this.owner = RawDataLayerObject.this;
    }

    public final void onFieldsChanged(ActiveRecord record, ActiveField[] fields)
    {
      this.owner.updateHeaderValues();
    }
  }

  /**
   * Counts bars with a valid close (primary), open (secondary) and midpoint (tertiary). Counts are
   * taken in the constructor and redone only while all three are zero. Example default field:
   * primary 0 and tertiary 2 give midpoint; primary 0, tertiary 0 and secondary 5 give open; any
   * primary, or all zero, give close.
   */
  final class PlattsTimeSeriesAnalizer
  {
    int secondaryCount = 0;
    int primaryCount = 0;
    private int tertiaryCount = 0;
    private RawDataLayerObject owner;

    public PlattsTimeSeriesAnalizer()
    {
      this.owner = RawDataLayerObject.this;
      Debug.assertTrue(RawDataLayerObject.this.isPlatts());
      this.countValues();
    }

    public final TimeSeriesField getDefaultField()
    {
      if (this.isEmpty())
      {
        this.countValues();
      }

      TimeSeriesField defaultField = StandardFields.close;
      if (this.primaryCount == 0)
      {
        if (this.tertiaryCount != 0)
        {
          defaultField = StandardFields.midpoint;
        }
        else if (this.secondaryCount != 0)
        {
          defaultField = StandardFields.open;
        }
      }

      return defaultField;
    }

    void countValues()
    {
      Debug.assertTrue(this.owner.isPlatts());
      boolean shouldContinue = true;
      TimeSeriesIterator it = this.owner.timeSeries.getLastBarIterator();

      // Walks backward from the last bar and stops when the iterator reports its head or
      // moveBackward returns false. Counts add to the existing totals rather than resetting them.
      while (shouldContinue && !it.isAtHead())
      {
        if (Price.isValid(it.getDoubleValue(StandardFields.close)))
        {
          ++this.primaryCount;
        }

        if (Price.isValid(it.getDoubleValue(StandardFields.open)))
        {
          ++this.secondaryCount;
        }

        if (Price.isValid(it.getDoubleValue(StandardFields.midpoint)))
        {
          ++this.tertiaryCount;
        }

        shouldContinue = it.moveBackward();
      }

    }

    boolean isEmpty()
    {
      return this.secondaryCount == 0 && this.primaryCount == 0 && this.tertiaryCount == 0;
    }
  }

  /**
   * Maps each status event to the download cell animation; a cleared status maps to state 0.
   */
  final class MyStatusListener implements StatusListener
  {
    private RawDataLayerObject owner;

    private MyStatusListener()
    {
      this.owner = RawDataLayerObject.this;
    }

    public final void onStatusChanged(StatusSource source, int oldStatus, int newStatus)
    {
      this.setStatus(newStatus);
    }

    public final void onStatusSet(StatusSource source, int status)
    {
      this.setStatus(status);
    }

    public final void onStatusCleared(StatusSource source, int status)
    {
      this.setStatus(0);
    }

    private void setStatus(int status)
    {
      this.owner.downloadHeaderCell.setAnimationForState(status);
    }
  }

  /**
   * Any change of a listened plot's colour property recolours the header text.
   */
  final class MyPlotColorListener implements LivePropertyListener
  {
    private RawDataLayerObject owner;

    private MyPlotColorListener()
    {
      this.owner = RawDataLayerObject.this;
    }

    public final void onPropertyChanged(LiveProperty property)
    {
      this.owner.updateHeaderColor();
    }
  }
}
