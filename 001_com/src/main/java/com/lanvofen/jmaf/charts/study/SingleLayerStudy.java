/*
 * Base for a chart study drawn on one chart layer. Subclasses supply output time series through
 * setOutputSeries and plots through addPlot, and this class connects them to a Layer, a header
 * cell and status reporting. attachToLayer adds the plots to the layer, observes the output series
 * and routes series, format and time-zone status into a CompositeStatus, either the study's own or
 * the parent MultiLayerStudy's; detachFromLayer undoes the same steps. When a parent study is set,
 * header text, header cells, activation, status and plot colours are passed to the parent instead
 * of being handled here. Schedule queries go to the single output series, or to a
 * CompositeSchedule of all of them that is built on first use.
 */
package com.lanvofen.jmaf.charts.study;

import com.lanvofen.jmaf.ErgonomicName;
import com.lanvofen.jmaf.LiveFormatDef;
import com.lanvofen.jmaf.StatusListener;
import com.lanvofen.jmaf.StatusSource;
import com.lanvofen.jmaf.TimeZoneOffset;
import com.lanvofen.jmaf.charts.Aggregation;
import com.lanvofen.jmaf.charts.ChartDataSourceProxy;
import com.lanvofen.jmaf.charts.ChartObjectDefaultProperties;
import com.lanvofen.jmaf.charts.ChartObjectPropertiesInterface;
import com.lanvofen.jmaf.charts.CompositeSchedule;
import com.lanvofen.jmaf.charts.DownloadHeaderCell;
import com.lanvofen.jmaf.charts.HeaderCell;
import com.lanvofen.jmaf.charts.Layer;
import com.lanvofen.jmaf.charts.LayerObject;
import com.lanvofen.jmaf.charts.Schedule;
import com.lanvofen.jmaf.charts.StatusCellPlugin;
import com.lanvofen.jmaf.charts.StretchPeriod;
import com.lanvofen.jmaf.charts.TimeIterator;
import com.lanvofen.jmaf.charts.TimeSeries;
import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.jmaf.charts.TimeSeriesObserver;
import com.lanvofen.jmaf.charts.VisualObject;
import com.lanvofen.jmaf.charts.plot.Plot;
import com.lanvofen.jmaf.charts.util.CanonicalSession;
import com.lanvofen.jmaf.util.CompositeStatus;
import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.ErgonomicNamePlaceholder;
import com.lanvofen.jmaf.util.LiveFormatDefPlaceholder;
import com.lanvofen.jmaf.util.TimeZoneOffsetPlaceholder;
import com.lanvofen.util.DbgDisposable;
import com.lanvofen.util.DbgLeakHook;
import com.lanvofen.util.Debug;
import com.lanvofen.util.SingleObjectEnumeration;
import com.lanvofen.util.SynchronizedTimer;
import com.lanvofen.util.StringToColor;
import com.lanvofen.util.beans.ColorPropertyOwner;
import com.lanvofen.util.beans.EventSource;
import com.lanvofen.util.beans.LiveProperty;
import com.lanvofen.util.beans.LivePropertyListener;
import com.lanvofen.util.beans.OurPropertyChangeSupport;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public abstract class SingleLayerStudy extends OurPropertyChangeSupport implements StatusListener, ChartObjectPropertiesInterface, LayerObject, Schedule, TimeSeriesObserver, Study, DbgDisposable, EventSource
{
  /**
   * Time of the last series update that reached the layer; the initial 0 lets the first update
   * through at once.
   */
  private long lastRepaintMillis = 0L;
  /**
   * Held range not yet drawn; while heldFromTime is non-null a timer is already scheduled, so no
   * second one is started.
   */
  private ConstDateTime heldFromTime = null;
  private ConstDateTime heldToTime = null;
  protected static ChartObjectDefaultProperties defaultProperties = ChartObjectDefaultProperties.getInstance();
  /**
   * Set by the subclass through setOutputSeries, and needed before schedule queries or
   * attachToLayer; dispose sets it to null.
   */
  private TimeSeries[] outputSeries;
  protected TimeZoneOffsetPlaceholder timeZoneOffset;
  protected ErgonomicNamePlaceholder ergonomicName;
  protected LiveFormatDefPlaceholder formatDef;
  /**
   * Null for a standalone study; when set, header, status and colour handling go to this parent.
   */
  private MultiLayerStudy parentStudy;
  protected Layer layer;
  protected ArrayList plots = new ArrayList();
  protected CompositeStatus status = new CompositeStatus();
  protected DownloadHeaderCell headerCell;
  private StatusCellPlugin headerCellPlugin;
  protected Color headerColor = null;
  /**
   * Filled by getMySchedule on first use and not rebuilt afterwards, so a later setOutputSeries
   * does not change it.
   */
  private Schedule schedule = null;
  private final MyPlotColorListener plotColorListener = new MyPlotColorListener(this);
  /**
   * Maps each registered plot to the LiveProperty it listens on, so unregisterPlotColorListener
   * can remove the listener from that same object.
   */
  private Hashtable plotProperties = new Hashtable();
  private ChartDataSourceProxy inputProxy;

  public abstract StudyDefinition getStudyDefinition();

  public boolean isMultiLayerStudy()
  {
    return false;
  }

  public TimeIterator getLastTimeIterator()
  {
    return getMySchedule().getLastTimeIterator();
  }

  /**
   * Writes the time of the schedule's last iterator into a new DateTime and returns it.
   */
  public ConstDateTime getLastTime() {
    DateTime lastTime = new DateTime();
    getLastTimeIterator().getTime(lastTime);
    return lastTime;
  }

  /**
   * With one series its first time is returned as is; otherwise the earliest by millis wins, e.g.
   * series starting at 100, 50 and 80 give 50. The array must have at least one element, or
   * outputSeries[0] throws ArrayIndexOutOfBoundsException.
   */
  public ConstDateTime getFirstTime(StretchPeriod period) {
    int n;
    if (( n = this.outputSeries.length) == 1) {
      return this.outputSeries[0].getFirstTime(period);
    }

    // A DateTime is used so setTo can lower the result as later series are compared.
    DateTime earliestCurrentTime = new DateTime(this.outputSeries[0].getFirstTime(period));
    for (int i = 1; i < n; ++i) {
      ConstDateTime currentTime = this.outputSeries[i].getFirstTime(period);

      if (currentTime.millis < earliestCurrentTime.millis)
        earliestCurrentTime.setTo(currentTime);
    }
    return earliestCurrentTime;
  }

  /**
   * Same scheme as getFirstTime, keeping the latest time instead, e.g. ends at 100, 150 and 120
   * give 150.
   */
  public ConstDateTime getLastTime(StretchPeriod period)
  {
    int n;
    if (( n = this.outputSeries.length) == 1) {
      return this.outputSeries[0].getLastTime(period);
    }

    DateTime latestCurrentTime = new DateTime(this.outputSeries[0].getLastTime(period));
    for (int i = 1; i < n; ++i) {
      ConstDateTime currentTime = this.outputSeries[i].getLastTime(period);

      if (currentTime.millis > latestCurrentTime.millis)
        latestCurrentTime.setTo(currentTime);
    }
    return latestCurrentTime;
  }

  public TimeIterator getSmallerOrEqualTimeIterator(final ConstDateTime time) {
    return getMySchedule().getSmallerOrEqualTimeIterator(time);
  }

  public Aggregation getAggregation() {
    return getMySchedule().getAggregation();
  } 
  public int getIntradayMinutesAggregation() {
    return getMySchedule().getIntradayMinutesAggregation();
  }

  public boolean areAggregationsCompatible()
  {
    return getMySchedule().areAggregationsCompatible();
  }

  public CanonicalSession[] getSessions()
  {
    return getMySchedule().getSessions();
  } 
  public Object getIdentity() {
    return getMySchedule().getIdentity();
  }

  /**
   * One output series serves as the schedule directly; two or more are joined in a
   * CompositeSchedule in array order.
   */
  private Schedule getMySchedule()
  {
    if (this.schedule != null) {
      return this.schedule;
    }
    if (this.outputSeries.length == 1) {
      this.schedule = this.outputSeries[0];
    }
    else {
      CompositeSchedule s = new CompositeSchedule();
      this.schedule = s;

      for (int i = 0; i < this.outputSeries.length; ++i) {
        s.addSchedule(this.outputSeries[i]);
      }
    }
    return this.schedule;
  }

  public SingleLayerStudy(LiveFormatDef def, ErgonomicName name, TimeZoneOffset offset)
  {
    this(def, name, offset, null);
  }

  /**
   * Wraps the arguments in placeholders and registers for name and time-zone changes. For a
   * standalone study setHeaderText creates the header cell here, but attachHeaderCell does nothing
   * until a layer is set, so attachToLayer attaches it later.
   */
  public SingleLayerStudy(LiveFormatDef def, ErgonomicName name, TimeZoneOffset offset, MultiLayerStudy parentStudy)
  {
    DbgLeakHook.create(this);
    if (Debug.parametersChecked) {
      Debug.requireTrue(def != null);
      Debug.requireTrue(name != null);
      Debug.requireTrue(offset != null);
    }
    this.ergonomicName = new ErgonomicNamePlaceholder(name);
    this.timeZoneOffset = new TimeZoneOffsetPlaceholder(offset);
    this.formatDef = new LiveFormatDefPlaceholder(def);
    this.ergonomicName.addErgonomicNameListener(this);
    this.timeZoneOffset.addTimeZoneOffsetListener(this);
    this.parentStudy = parentStudy;

    setHeaderText(this.ergonomicName.getShortName());
  }

  public SingleLayerStudy(TimeSeriesField field, LiveFormatDef def, ErgonomicName name, TimeZoneOffset offset) {
    this(def, name, offset);
  }

  /**
   * The layer is assigned first because attachHeaderCell and isConnectedToALayer test it. Plots
   * are added, then the series are observed, then the status wiring is set up, and only then is
   * the parent told the layer is connected.
   */
  public void attachToLayer(Layer layer)
  {
    this.layer = layer;

    this.layer.setVerticalFormat(this.formatDef, 5);
    this.layer.setTimeZone(this.timeZoneOffset, 5);

    for (Iterator it = this.plots.iterator(); it.hasNext(); )
      this.layer.addVisualObject((VisualObject)(Plot)it.next());
    TimeSeries[] series;
    int count = (

      series = getOutputSeries()).length;
    for (int i = 0; i < count; ++i) {
      TimeSeries s;
      (

        s = series[i]).addObserver(this);
    }
    if (this.parentStudy == null) attachHeaderCell();

    // Status goes to the parent's CompositeStatus when there is a parent, otherwise to this
    // study's own.
    CompositeStatus parent = this.parentStudy != null ? this.parentStudy.getStatus() : this.status;

    for (int i = 0; i < count; ++i) {
      TimeSeries s;
      (

        s = series[i]).addStatusListener(parent);
    }
    this.timeZoneOffset.addStatusListener(parent);
    this.formatDef.addStatusListener(parent);
    // A standalone study also listens on its own CompositeStatus, so combined flags reach the
    // header cell through onStatusSet and onStatusChanged.
    if (this.parentStudy == null) {
      this.ergonomicName.addStatusListener(parent);
      parent.addStatusListener(this);
    }
    if (this.parentStudy != null)
      this.parentStudy.onLayerConnected(this);
  }

  /**
   * Reverses attachToLayer. The layer stays set until the vertical format and time zone are reset,
   * because those calls and detachHeaderCell need it.
   */
  public void detachFromLayer()
  {
    Iterator it = this.plots.iterator();
    while (it.hasNext()) {
      Plot p = (Plot)it.next();
      this.layer.detachVisualObject(p);
    }
    TimeSeries[] series;
    int count = (

      series = getOutputSeries()).length;
    for (int i = 0; i < count; ++i) {
      TimeSeries s;
      (

        s = series[i]).removeObserver(this);
    }
    // The header cell object is kept and only taken out of the layer group, so a later
    // attachToLayer adds the same cell back.
    if ((this.parentStudy == null) && (this.headerCell != null)) {
      this.headerCellPlugin = null;
      detachHeaderCell();
    }
    CompositeStatus parent = this.parentStudy != null ? this.parentStudy.getStatus() : this.status;

    if (this.parentStudy == null) {
      parent.removeStatusListener(this);
    }
    for (int i = 0; i < count; ++i) {
      TimeSeries s;
      (

        s = series[i]).removeStatusListener(parent);
    }

    this.layer.resetVerticalFormat(this.formatDef, 5);
    this.layer.resetTimeZone(this.timeZoneOffset, 5);

    this.layer = null;

    this.timeZoneOffset.removeStatusListener(parent);
    this.formatDef.removeStatusListener(parent);
    if (this.parentStudy == null) {
      this.ergonomicName.removeStatusListener(this.status);
    }
    if (this.parentStudy != null)
      this.parentStudy.onStudyDetached(this);
  }

  public Layer getLayer()
  {
    return this.layer;
  }

  /**
   * Returns the result of clone() on the placeholder, not the placeholder itself.
   */
  public LiveFormatDef getFormatDef()
  {
    return (LiveFormatDef)this.formatDef.clone();
  }

  /**
   * Disposes the series and plots, then the placeholders, setting each to null. The null checks
   * mean a second call skips those steps, and isDisposed tests the same fields.
   */
  public void dispose() {
    if (this.outputSeries != null) {
      for (int i = 0; i < this.outputSeries.length; ++i) {
        this.outputSeries[i].dispose();
        this.outputSeries[i] = null;
      }
      this.outputSeries = null;
    }

    Iterator it = this.plots.iterator();
    while (it.hasNext()) {
      Plot p = (Plot)it.next();
      p.dispose();
    }
    this.plots.clear();
    if (this.ergonomicName != null) {
      this.ergonomicName.removeErgonomicNameListener(this);
      this.ergonomicName.dispose();
      this.ergonomicName = null;
    }

    if (this.timeZoneOffset != null) {
      if (this.parentStudy == null) {
        this.timeZoneOffset.removeTimeZoneOffsetListener(this);
      }
      this.timeZoneOffset.dispose();
      this.timeZoneOffset = null;
    }

    if (this.formatDef != null) {
      this.formatDef.dispose();
      this.formatDef = null;
    }

    if ((this.parentStudy == null) && 
      (this.headerCellPlugin != null))
    {
      this.headerCellPlugin = null;
    }
  }

  /**
   * True only when all five fields are in the state dispose leaves them in.
   */
  public boolean isDisposed() {
    if ((this.outputSeries == null) && 
      (this.plots.isEmpty()) && 
      (this.ergonomicName == null) && 
      (this.timeZoneOffset == null) && 
      (this.formatDef == null))
    {
      return true;
    }

    return false;
  }

  /**
   * A child study lets its parent react; a standalone study shows the new short name in its header
   * cell.
   */
  public void onErgonomicNameChanged(ErgonomicName name)
  {
    if (this.parentStudy != null) {
      this.parentStudy.onErgonomicNameChanged(name);
      return;
    }

    setHeaderText(this.ergonomicName.getShortName());
  }

  public void onTimeZoneOffsetChanged(TimeZoneOffset offset)
  {
  }

  public final void onVisibleRangeChanged(ConstDateTime fromTime, ConstDateTime toTime) {
    if (isConnectedToALayer())
      this.layer.setTimeRange(fromTime, toTime);
  }

  /**
   * The first call always passes because lastRepaintMillis starts at 0. Later updates within 1000
   * ms of the last accepted one are held and merged, and the merged range reaches the layer when
   * the second is over. For example: t=0 is accepted, t=400 is held and drawn at t=1000.
   */
  public final void onSeriesChanged(final TimeSeries series, ConstDateTime fromTime, ConstDateTime toTime)
  {
    long time = System.currentTimeMillis();

    // Merges a held range into the new one, e.g. held 10..20 and new 15..30 millis become 10..30,
    // so nothing held is lost.
    if (this.heldFromTime != null) {
      fromTime = (this.heldFromTime.millis < fromTime.millis) ? this.heldFromTime : fromTime;
      toTime = (this.heldToTime.millis > toTime.millis) ? this.heldToTime : toTime;
    }

    // throttle layer updates to at most one per second
    if (time - this.lastRepaintMillis < 1000L) {
      // The timer waits out the rest of the second: accepted at 1000 and called again at 1400
      // gives a wait of 600 ms.
      if (this.heldFromTime == null) {
        // Runs on the event thread like the series' own notices, and draws the held range then.
        SynchronizedTimer.DEFAULT.invokeAfter(1000L - (time - this.lastRepaintMillis), new Runnable() {
          public void run() {
            // Skips the run if an accepted update in between already drew and cleared the held
            // range.
            if (heldFromTime != null) {
              // Zero makes the nested call pass the one-second check and draw the held range.
              lastRepaintMillis = 0L;
              onSeriesChanged(series, heldFromTime, heldToTime);
            }
          }
        });
      }
      this.heldFromTime = new ConstDateTime(fromTime);
      this.heldToTime = new ConstDateTime(toTime);
      return;
    }
    // Accepted: the held range is cleared because it has been merged into fromTime and toTime.
    this.lastRepaintMillis = time;
    this.heldFromTime = null;
    this.heldToTime = null;

    if (isConnectedToALayer())
      this.layer.updateTimeRange(fromTime, toTime);
  }

  public final void onDataChanged()
  {
  }

  public Enumeration getPlots()
  {
    return Collections.enumeration(this.plots);
  }

  public final boolean isConnectedToALayer() {
    if (this.layer != null) {
      return true;
    }
    return false;
  }

  /**
   * A child returns its parent's text; a standalone study without a header cell returns an empty
   * string.
   */
  public String getHeaderCellText()
  {
    if (this.parentStudy != null) {
      return this.parentStudy.getHeaderCellText();
    }
    if (this.headerCell == null) {
      return "";
    }
    return this.headerCell.getText();
  }

  public Enumeration getHeaderCells()
  {
    if (this.parentStudy != null) {
      return this.parentStudy.getHeaderCells();
    }
    return new SingleObjectEnumeration(this.headerCell);
  }

  /**
   * A standalone study selects the header cell that its constructor created; a child tells the
   * parent instead.
   */
  public void activate()
  {
    if (this.parentStudy != null) {
      this.parentStudy.onLayerActivated(this);
      return;
    }

    this.headerCell.select();
  }

  public void deactivate() {
    if (this.parentStudy != null) {
      this.parentStudy.onLayerDeactivated(this);
      return;
    }

    this.headerCell.deselect();
  }

  public ErgonomicName getErgonomicName()
  {
    return (ErgonomicName)this.ergonomicName.clone();
  }

  public TimeZoneOffset getTimeZoneOffset()
  {
    return (TimeZoneOffset)this.timeZoneOffset.clone();
  }

  /**
   * Set and changed notices both show their resulting flags on the header; cleared notices are
   * ignored.
   */
  public final void onStatusSet(StatusSource source, int flags)
  {
    setStatus(flags);
  }

  public final void onStatusCleared(StatusSource source, int flags)
  {
  }

  public final void onStatusChanged(StatusSource source, int oldFlags, int newFlags)
  {
    setStatus(newFlags);
  }

  /**
   * Only a standalone study reports a header colour; a child returns null.
   */
  public Color getHeaderCellColor()
  {
    if (this.parentStudy != null) {
      return null;
    }
    return this.headerColor;
  }

  /**
   * A child appends the plot and lets the parent handle colour; a standalone study appends through
   * addPlotAt with index -1.
   */
  public void addPlot(Plot plot)
  {
    if (this.parentStudy != null) {
      this.plots.add(plot);
      if (isConnectedToALayer()) {
        this.layer.addVisualObject((VisualObject)plot);
      }
      this.parentStudy.attachPlotColorListener(plot);
      this.parentStudy.syncPlotColor();
      return;
    }
    addPlotAt(plot, -1);
  }

  /**
   * The plot is always appended to plots; index applies only to the layer. With 3 layer objects,
   * index 1 inserts at 1, while index 5 or -1 appends.
   */
  public final void addPlotAt(Plot plot, int index)
  {
    this.plots.add(plot);

    if (isConnectedToALayer()) {
      int n = this.layer.getAllVisualObjects().length;

      if ((index < 0) || (index >= n))
        this.layer.addVisualObject((VisualObject)plot);
      else {
        this.layer.addVisualObjectAt(plot, index);
      }
    }
    // Registering first means updateHeaderColor, and any later colour change, follow the first
    // plot's colour.
    registerPlotColorListener(plot);
    updateHeaderColor();
  }

  /**
   * Keeps newPlot at oldPlot's position in plots, while the layer gets newPlot appended. oldPlot
   * must be in plots, since its indexOf result is the insert position.
   */
  public void replacePlot(Plot oldPlot, Plot newPlot)
  {
    if (this.parentStudy != null) {
      this.parentStudy.detachPlotColorListener(oldPlot);
      if (isConnectedToALayer()) {
        this.layer.detachVisualObject(oldPlot);
      }

      int oldIndex = this.plots.indexOf(oldPlot);
      this.plots.remove(oldPlot);
      this.plots.add(oldIndex, newPlot);
      if (isConnectedToALayer()) {
        this.layer.addVisualObject((VisualObject)newPlot);
      }
      this.parentStudy.attachPlotColorListener(newPlot);
      this.parentStudy.syncPlotColor();
      return;
    }

    int oldIndex = this.plots.indexOf(oldPlot);

    unregisterPlotColorListener(oldPlot);
    if (isConnectedToALayer()) {
      this.layer.detachVisualObject(oldPlot);
    }
    this.plots.remove(oldPlot);
    this.plots.add(oldIndex, newPlot);

    if (isConnectedToALayer()) {
      this.layer.addVisualObject((VisualObject)newPlot);
    }
    registerPlotColorListener(newPlot);
    updateHeaderColor();
  }

  /**
   * Copies the plots into a new VisualObject array in list order.
   */
  public VisualObject[] getVisualObjects()
  {
    List l = new ArrayList();

    for (int i = 0; i < this.plots.size(); ++i) {
      l.add(this.plots.get(i));
    }
    return (VisualObject[])l.toArray(new VisualObject[0]);
  }

  public final String formatValue(double value) {
    return this.formatDef.getFormatDefinition().format(value);
  }

  /**
   * Sets the colour of the first plot and returns early when it already has that colour. At least
   * one plot must exist.
   */
  public final void setPrimaryColor(Color color, int indexInSelectedDataSeries)
  {
    if (Debug.parametersChecked) {
      Debug.requireTrue(color != null);
    }
    ColorPropertyOwner p = (ColorPropertyOwner)this.plots.get(0);
    if (color.equals(p.getColor()))
      return;
    p.setColor(color);
  }

  /**
   * Reads the colour of the plot at that index of plots.
   */
  public Color getColor(int indexInSelectedDataSeries)
  {
    ColorPropertyOwner p = (ColorPropertyOwner)this.plots.get(indexInSelectedDataSeries);
    return p.getColor();
  }

  public abstract String getName();

  /**
   * The key comes from the lowercased name, e.g. a name "Avg" looks up "comp.chart.study.avg".
   */
  public String getDescription() {
    return languageManager.getString("comp.chart.study." + getName().toLowerCase());
  }

  /**
   * A child returns null. Parentheses appear only if params or props are non-empty, e.g. name
   * "Avg", params "14", props "" gives "Avg(14)", and both empty gives "Avg".
   */
  @Override
  public String toString()
  {
    if (this.parentStudy != null) {
      return null;
    }
    String params = getParameters();
    String props = getNonColorProperties();
    StringBuilder sb = new StringBuilder(getName());

    if ((!CommonUtils.isEmpty((Object)params)) || (!CommonUtils.isEmpty((Object)props))) {
      sb.append('(');
      if (params != null) sb.append(params);
      if ((!CommonUtils.isEmpty((Object)params)) && (!CommonUtils.isEmpty((Object)props)))
        sb.append(',');
      if (props != null) sb.append(props);
      sb.append(')');
    }
    return sb.toString();
  }

  /**
   * Always adds parentheses and uses getProperties, which includes plot colours; e.g. params "14",
   * props "s" gives "Avg(14,s)".
   */
  public String toFullString() {
    if (this.parentStudy != null) {
      return null;
    }
    String params = getParameters();
    String props = getProperties();
    StringBuilder sb = new StringBuilder(getName());
    sb.append('(');
    if (params != null) sb.append(params);
    if ((params != null) && (props != null)) sb.append(',');
    if (props != null) sb.append(props);
    sb.append(')');
    return sb.toString();
  }

  /**
   * Produces one empty slot per plot: the comma after props plus n-1 more. E.g. params "14", props
   * "s" and 2 plots give "Avg(14,s,,)".
   */
  public String describeWithPlots() {
    String params = getParameters();
    String props = getNonColorProperties();
    int n = this.plots.size();

    StringBuilder sb = new StringBuilder(getName());
    sb.append('(');
    if (params != null) sb.append(params);
    if ((params != null) && (props != null)) sb.append(',');
    if (props != null) sb.append(props);
    if ((props != null) && (n > 0)) sb.append(',');

    // leave an empty slot for each plot color
    for (int i = 0; i < n - 1; ++i) {
      sb.append(',');
    }
    sb.append(')');
    return sb.toString();
  }

  public abstract String getParameters();

  public abstract String getNonColorProperties();

  /**
   * The colour string from getPlotColorsString is never null, so a comma follows whenever the
   * non-colour properties are non-null.
   */
  public String getProperties()
  {
    String properties = getNonColorProperties();
    String plotProperties = getPlotColorsString();

    StringBuilder sb = new StringBuilder();
    if (properties != null) sb.append(properties);
    if ((properties != null) && (plotProperties != null)) sb.append(',');
    if (plotProperties != null) sb.append(plotProperties);
    return sb.toString();
  }

  public abstract void setProperties(String properties);

  /**
   * Detaches each plot from the layer and from colour listening, then recomputes the colour at the
   * parent or in the header.
   */
  protected void removeAllPlots()
  {
    Iterator it = this.plots.iterator();
    while (it.hasNext()) {
      Plot p = (Plot)it.next();

      if (isConnectedToALayer()) {
        this.layer.detachVisualObject(p);
      }
      if (this.parentStudy != null) {
        this.parentStudy.detachPlotColorListener(p);
      }
      else
        unregisterPlotColorListener(p);
    }
    this.plots.clear();
    if (this.parentStudy != null) {
      this.parentStudy.syncPlotColor();
      return;
    }
    updateHeaderColor();
  }

  /**
   * Only a standalone study has a header cell. It is created with its status plugin on first use,
   * and attachHeaderCell takes effect only once a layer is set.
   */
  protected void setHeaderText(String text)
  {
    if (this.parentStudy == null) {
      if (this.headerCell == null) {
        this.headerCell = new DownloadHeaderCell(this.headerColor);
        this.headerCellPlugin = new StatusCellPlugin(this.headerCell.getRealPanel(), this.status);
        attachHeaderCell();
      }
      this.headerCell.setText(text);
    }
  }

  /**
   * Has no effect on a schedule that getMySchedule has already built.
   */
  protected void setOutputSeries(TimeSeries[] outputSeries) {
    this.outputSeries = outputSeries;
  }

  public TimeSeries[] getOutputSeries()
  {
    return this.outputSeries;
  }

  protected void setErgonomicName(ErgonomicName name)
  {
    if (Debug.parametersChecked) {
      Debug.requireTrue(name != null);
    }
    this.ergonomicName.setErgonomicName(name);
  }

  protected void setLiveFormatDef(LiveFormatDef def)
  {
    if (Debug.parametersChecked) {
      Debug.requireTrue(def != null);
    }
    this.formatDef.setLiveFormatDef(def);
  }

  protected void setTimeZoneOffset(TimeZoneOffset timeZoneOffset)
  {
    if (Debug.parametersChecked) {
      Debug.requireTrue(timeZoneOffset != null);
    }
    this.timeZoneOffset.setTimeZoneOffset(timeZoneOffset);
  }

  protected StatusListener getStatusListener() {
    return this.status;
  }

  /**
   * Reads each plot's "color" property through LiveProperty. Any failure leaves null in that slot,
   * so the array length always equals the plot count.
   */
  public Color[] getPlotColors() {
    int n = this.plots.size();
    Color[] colors = new Color[n];

    for (int i = 0; i < n; ++i) {
      try {
        LiveProperty p = new LiveProperty((EventSource)this.plots.get(i), "color");
        colors[i] = ((Color)p.get());
      }
      catch (Exception e) {
        colors[i] = null;
      }
    }

    return colors;
  }

  /**
   * Joins the formatted colours with commas in plot order; zero plots give an empty string.
   */
  protected String getPlotColorsString() {
    StringBuilder sb = new StringBuilder();
    Color[] colors = getPlotColors();
    for (int i = 0; i < colors.length; ++i) {
      if (i > 0) sb.append(',');
      sb.append(StringToColor.formatColor(colors[i], ';'));
    }
    return sb.toString();
  }

  /**
   * Only runs while a layer is set; the cell is added to the layer group's study cells and linked
   * back to this study.
   */
  protected void attachHeaderCell() {
    if ((this.headerCell != null) && (isConnectedToALayer())) {
      this.layer.getLayerGroup().addStudyCell((HeaderCell)this.headerCell);
      this.headerCell.setLayerObject(this);
    }
  }

  protected void detachHeaderCell() {
    if ((this.headerCell != null) && (isConnectedToALayer()))
      this.layer.getLayerGroup().removeStudyCell(this.headerCell);
  }

  /**
   * A child passes the flags with itself to the parent. A standalone study creates its header cell
   * if needed, then shows the flags as a header animation.
   */
  protected void setStatus(int flags)
  {
    if (this.parentStudy != null) {
      this.parentStudy.setStatus(flags, this);
      return;
    }
    if (this.headerCell == null) {
      this.headerCell = new DownloadHeaderCell(this.headerColor);
      this.headerCellPlugin = new StatusCellPlugin(this.headerCell.getRealPanel(), this.status);
      attachHeaderCell();
    }

    this.headerCell.setAnimationForState(flags);
  }

  /**
   * If the property cannot be set up, the exception is swallowed and the plot is neither tracked
   * nor listened to.
   */
  private void registerPlotColorListener(Plot plot)
  {
    try {
      LiveProperty p = new LiveProperty((EventSource)plot, "color");

      this.plotProperties.put(plot, p);
      p.addListener(this.plotColorListener); } catch (Exception e) {
    }
  }

  private void unregisterPlotColorListener(Plot plot) {
    try {
      LiveProperty p = (LiveProperty)this.plotProperties.remove(plot);

      if (p != null)
        p.removeListener(this.plotColorListener); } catch (Exception e) {
    }
  }

  /**
   * The header takes the first plot's colour. With no plots it stays unchanged, and it is
   * repainted only when the colour differs from the stored one.
   */
  protected void updateHeaderColor() {
    int numOfPlots = this.plots.size();
    if (numOfPlots == 0) {
      return;
    }

    Color headerColor = null;
    Object p = this.plots.get(0);
    try {
      LiveProperty prop = new LiveProperty((EventSource)p, "color");
      headerColor = (Color)prop.get();
    }
    catch (Exception e) {
    }
    if ((this.headerColor == null) || (!this.headerColor.equals(headerColor))) {
      this.headerColor = headerColor;
      if (this.headerCell != null) {
        this.headerCell.setForeground(headerColor);
        this.headerCell.repaint2();
      }
    }
  }

  public void setInputProxy(ChartDataSourceProxy proxy)
  {
    this.inputProxy = proxy;
  }

  public ChartDataSourceProxy getInputProxy()
  {
    return this.inputProxy;
  }

  public void setVisible(boolean visible)
  {
    if (this.plots != null) {
      int plotsSize = this.plots.size();

      for (int i = 0; i < plotsSize; ++i) {
        Plot plot = (Plot)this.plots.get(i);

        plot.setVisible(visible);
      }
    }
  }

  /**
   * True only if every plot is visible; an empty plot list gives true.
   */
  public boolean isVisible() {
    if (this.plots != null) {
      int plotsSize = this.plots.size();

      for (int i = 0; i < plotsSize; ++i) {
        Plot plot = (Plot)this.plots.get(i);

        if (!plot.isVisible())
          return false;
      }
    }
    else
    {
      return false;
    }

    return true;
  }

  /**
   * Any colour change on a registered plot makes the study recompute its header colour from the
   * first plot.
   */
  static final class MyPlotColorListener
    implements LivePropertyListener
  {
    private SingleLayerStudy study;

    MyPlotColorListener(SingleLayerStudy study)
    {
      this.study = study;
    }

    public final void onPropertyChanged(LiveProperty prop) {
      this.study.updateHeaderColor();
    }
  }
}
