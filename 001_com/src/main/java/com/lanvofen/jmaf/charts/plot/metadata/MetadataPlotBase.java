/*
 * Draws small lettered markers above the bars of a price time series wherever a boolean flag field
 * is true, and answers hit tests and tooltips for those markers. Subclasses supply the flag field,
 * marker letter, stacking order, optional direction field and description field, and this class
 * does the shared geometry. draw, findHit (behind hitTest and getTooltip) and ExtremesFinder each
 * walk the shared timeSeries and place markers from the item's high price, or its last price when
 * high is NaN. When several flagged plots share one item, countOverlaps stacks their markers by
 * draw order. draw and findHit use the same position formula so that clicks land on what was
 * painted.
 */
package com.lanvofen.jmaf.charts.plot.metadata;

import com.lanvofen.jmaf.charts.BarWidthSupplier2;
import com.lanvofen.jmaf.charts.ChartDataSource;
import com.lanvofen.jmaf.charts.ClickableReplacementProvider;
import com.lanvofen.jmaf.charts.DataViewLine;
import com.lanvofen.jmaf.charts.ForEachDataItemAlgorithm;
import com.lanvofen.jmaf.charts.LayerObject;
import com.lanvofen.jmaf.charts.MinMaxFinder;
import com.lanvofen.jmaf.charts.RawDataLayerObject;
import com.lanvofen.jmaf.charts.StandardFields;
import com.lanvofen.jmaf.charts.TimeSeries;
import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.jmaf.charts.TimeSeriesIterator;
import com.lanvofen.jmaf.charts.Tooltipable;
import com.lanvofen.jmaf.charts.VerticalScaleOrnament;
import com.lanvofen.jmaf.charts.VisualObject;
import com.lanvofen.jmaf.charts.XCoordinateMapper;
import com.lanvofen.jmaf.charts.YCoordinateMapper;
import com.lanvofen.jmaf.charts.plot.Plot;
import com.lanvofen.jmaf.charts.plot.SimplePlotBase;
import com.lanvofen.jmaf.property.PropertyEditor;
import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.jmaf.util.Price;
import com.lanvofen.livecharts.applets.BarWidthCalculator;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.util.ArrayUtil;
import com.lanvofen.util.FastVector;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;

public abstract class MetadataPlotBase extends SimplePlotBase implements ClickableReplacementProvider, Tooltipable
{
  private ChartDataSource dataSource;
  private TimeSeries timeSeries;
  /**
   * Owning layer, package-visible so ExtremesFinder can read it. countOverlaps casts it to
   * RawDataLayerObject, so the draw and hit-test paths need that type for any flagged item.
   */
  LayerObject layerObject;

  /**
   * When false, draw paints nothing, hit tests report no hit and ExtremesFinder adds no values.
   */
  boolean enabled = true;
  private Color markerColor = Color.orange;
  private Color textColor = Color.black;
  /**
   * Marker size is derived from this font as its point size plus 2, so the default font gives
   * 12-pixel square markers.
   */
  Font font = new Font("Tahoma", Font.BOLD, 10);

  public MetadataPlotBase(ChartDataSource dataSource, LayerObject layerObject, TimeSeriesField field)
  {
    super(dataSource.getTimeSeries(), layerObject, field);
    this.dataSource = dataSource;
    this.layerObject = layerObject;
    this.timeSeries = dataSource.getTimeSeries();
  }

  public abstract int getId();
  /**
   * countOverlaps lifts a marker by one slot for each flagged plot in the same layer whose index
   * is smaller than this one.
   */
  protected abstract int getDrawOrderIndex();
  /**
   * When true, draw adds a small triangle and getDirectionField is read for every flagged item.
   */
  protected abstract boolean isDirectional();
  protected abstract String getMarkerSign();
  // returns null if !isDirectional()
  protected abstract TimeSeriesField getDirectionField();
  protected abstract TimeSeriesField getDescriptionField();

  public LayerObject getOwner()
  {
    return layerObject;
  }

  @Override
  public int getZOrderPreference()
  {
    return 3;
  }

  public final boolean hitTest(int x, int y, XCoordinateMapper xmapper, YCoordinateMapper ymapper, BarWidthSupplier2 barWidthSupplier, FormatDefinition fs)
  {
    // In hit-test mode findHit only ever returns a Boolean, so this cast holds; fs is not used.
    return ((Boolean)findHit(HITTEST_MODE_HITTEST, x, y, xmapper, ymapper, barWidthSupplier)).booleanValue();
  }

  public final void updateMinMax(MinMaxFinder mmf, DateTime from, DateTime to)
  {
    ExtremesFinder extremesFinder = new ExtremesFinder(mmf);
    extremesFinder.forEachInRange(from, to, timeSeries);
  }

  /**
   * Widens the value range so that markers stay visible. For each flagged item it takes the price,
   * moves markerSize pixels up on the owner layer, converts that pixel back to a value and passes
   * it to the finder as both min and max. Example: a price at y=200 with 12-pixel markers gives
   * y=188, and the value at y=188 is passed on.
   */
  final class ExtremesFinder extends ForEachDataItemAlgorithm
  {
    private final MinMaxFinder finder;
    private MetadataPlotBase plot = MetadataPlotBase.this;
    private final TimeSeriesField field;
    /**
     * Always NaN here, so toPercentChange returns every value unchanged.
     */
    private final double referenceValue;
    private final int markerSize;

    ExtremesFinder(MinMaxFinder finder)
    {
      field = plot.getField();
      markerSize = plot.font.getSize() + 2;
      this.finder = finder;
      referenceValue = Double.NaN;
    }

    @Override
    protected final void processItem(TimeSeriesIterator tsit)
    {
      if (!plot.enabled) return;
      double value = Double.NaN;

      Boolean metadata = (Boolean)tsit.getValue(field);
      if ((metadata != null) && metadata.booleanValue())
      {
        // Uses high and falls back to last when high is NaN; a value that fails Price.isValid adds
        // nothing.
        value = tsit.getDoubleValue(StandardFields.high);
        if (Double.isNaN(value))
        {
          value = tsit.getDoubleValue(StandardFields.last);
        }
      }

      if (Price.isValid(value))
      {
        // canvas units, 0 == top
        int markerY = plot.layerObject.getLayer().getYCoordinate(value) - markerSize;
        double markerValue = plot.layerObject.getLayer().getValueAtY(markerY);
        finder.updateMin(toPercentChange(markerValue));
        finder.updateMax(toPercentChange(markerValue));
      }
    }

    private double toPercentChange(double value)
    {
      return Double.isNaN(referenceValue) ? value : 100 * (value/referenceValue - 1);
    }
  }

  public VerticalScaleOrnament getVerticalScaleOrnament()
  {
    return null;
  }

  public final DataViewLine[] getLinesAt(ConstDateTime d)
  {
    return null;
  }

  public ChartDataSource getDataSource()
  {
    return dataSource;
  }

  /**
   * Delegates to the raw data layer's plot; any other owner, or a raw layer with no plot, yields
   * NaN.
   */
  public final double getValueAt(ConstDateTime d)
  {
    if (layerObject instanceof RawDataLayerObject)
    {
      Plot rawPlot = ((RawDataLayerObject)layerObject).getPlot();
      if (rawPlot != null)
      {
        return rawPlot.getValueAt(d);
      }
    }
    return Double.NaN;
  }

  public final void updateMinMax(MinMaxFinder mmf, DateTime from, DateTime to, double correction)
  {
  }

  @Override
  public final void dispose()
  {
    // The series is released and then set to null, so draw, findHit and updateMinMax must not run
    // after dispose.
    timeSeries.dispose();
    timeSeries = null;
    super.dispose();
  }

  public final void setStyle(boolean enabled, Color markerColor, Color textColor, Font font)
  {
    this.enabled = enabled;
    this.markerColor = markerColor;
    this.textColor = textColor;
    // Stores a new Font with the same name, style and size; the font argument must not be null.
    this.font = new Font(font.getName(), font.getStyle(), font.getSize());
  }

  public final void copyStyleFrom(MetadataPlotBase other)
  {
    this.enabled = other.enabled;
    this.markerColor = other.markerColor;
    this.textColor = other.textColor;
    this.font = new Font(other.font.getName(), other.font.getStyle(), other.font.getSize());
  }

  @Override
  public PropertyEditor getPropertyEditor()
  {
    return null;
  }

  @Override
  public final boolean matches(Plot bla)
  {
    // Matching is delegated to the raw layer's plot in the same way as getValueAt; any other owner
    // never matches.
    if (layerObject instanceof RawDataLayerObject)
    {
      Plot rawPlot = ((RawDataLayerObject)layerObject).getPlot();
      if (rawPlot != null)
      {
        return rawPlot.matches(bla);
      }
    }
    return false;
  }

  /**
   * Left, right and double clicks on a marker are all redirected to the owner layer.
   */
  public LayerObject getLeftClickLayerObjectReplacement()
  {
    return layerObject;
  }

  public LayerObject getRightClickLayerObjectReplacement()
  {
    return layerObject;
  }

  public LayerObject getDoubleClickLayerObjectReplacement()
  {
    return layerObject;
  }

  public VisualObject getLeftClickVisualObjectReplacement()
  {
    // A click acts on the raw data layer's plot when the owner is a RawDataLayerObject and on this
    // plot otherwise; right clicks and double clicks reuse this choice.
    if (layerObject instanceof RawDataLayerObject)
    {
      return ((RawDataLayerObject)layerObject).getPlot();
    }
    return this;
  }

  public VisualObject getRightClickVisualObjectReplacement()
  {
    return getLeftClickVisualObjectReplacement();
  }

  public VisualObject getDoubleClickVisualObjectReplacement()
  {
    return getLeftClickVisualObjectReplacement();
  }

  /**
   * In hit-test mode findHit returns a Boolean, and in tooltip mode it returns the description
   * value or null.
   */
  private static final int HITTEST_MODE_HITTEST = 0;
  private static final int HITTEST_MODE_TOOLTIP = 1;

  public final String getTooltip(int x, int y, XCoordinateMapper xmapper, YCoordinateMapper ymapper, BarWidthSupplier2 barWidthSupplier)
  {
    // The description field's value must be a String or this cast fails; null means no enabled
    // marker lies under the point.
    return (String)findHit(HITTEST_MODE_TOOLTIP, x, y, xmapper, ymapper, barWidthSupplier);
  }

  /**
   * Scans items whose dates fall within half a marker plus one pixel on either side of x, newest
   * first, and returns on the first marker box that contains (x, y). Example: with 12-pixel
   * markers and x=300, the window runs from pixel 293 to pixel 307, and xmapper converts both
   * edges to dates.
   */
  private Object findHit(int mode, int x, int y, XCoordinateMapper xmapper, YCoordinateMapper ymapper, BarWidthSupplier2 barWidthSupplier)
  {
    if (!enabled) return (mode == HITTEST_MODE_HITTEST) ? (Object)Boolean.FALSE : null;

    DateTime d = new DateTime();
    // Converts pixel x to a date so that the bar width at that date can be looked up, because
    // markers are centred on their bar.
    xmapper.stepToX(x, d);
    int barWidth = barWidthSupplier.barWidthFor(d);
    barWidth = BarWidthCalculator.getUsefulBarWidth(barWidth);
    int halfBarWidth = barWidth/2;
    int markerSize = font.getSize() + 2;        
    int plusPixelsLeft = x - markerSize/2 - 1;
    int plusPixelsRight = x + markerSize/2 + 1;

    xmapper.stepToX(plusPixelsLeft, d);
    // Each iterator sits on the last item at or before its edge date, and seekTo reads that item's
    // date into dLeft or dRight.
    TimeSeriesIterator tsitLeft = timeSeries.getSmallerOrEqualIterator(d);
    DateTime dLeft = new DateTime();
    tsitLeft.seekTo(dLeft);
    xmapper.stepToX(plusPixelsRight, d);
    TimeSeriesIterator tsitRight = timeSeries.getSmallerOrEqualIterator(d);
    DateTime dRight = new DateTime();
    tsitRight.seekTo(dRight);

    boolean directional = this.isDirectional();
    // Walks backward from the right edge until the iterator reaches the head, or reaches the item
    // at the left edge, which is not tested.
    while (!tsitRight.isAtHead() && (dRight.millis > dLeft.millis))
    {
      Boolean metadata = (Boolean)tsitRight.getValue(field);
      if ((metadata != null) && metadata.booleanValue())
      {
        double value = tsitRight.getDoubleValue(StandardFields.high);
        // A NaN high falls back to last, and when last is also invalid the marker is placed at
        // value 0, as in draw.
        if (Double.isNaN(value) && !Price.isValid(value = tsitRight.getDoubleValue(StandardFields.last)))
        {
          value = 0;
        }

        int overlappings = countOverlaps(tsitRight);
        boolean showPointArrow = (directional && tsitRight.getIntValue(getDirectionField()) == 1);

        // Uses the same formula as draw: a gap above the bar (10 to leave room for a downward
        // triangle, 6 otherwise), then the marker height, then one marker plus 5 pixels for each
        // overlapping lower-ordered marker. Example: a bar top at y=200, not directional, 12-pixel
        // marker and one overlap gives 200-6-12-17=165.
        int markerY = ymapper.valueToY(value) - (directional && !showPointArrow ? 10 : 6) - markerSize - overlappings * (markerSize + 5);
        int markerX = xmapper.dateToX(dRight) - markerSize / 2 + halfBarWidth;
        // The box includes both its edges, so it covers markerSize+1 pixels on each axis.
        if ((x >= markerX) && (x <= (markerX + markerSize)) && (y >= markerY) && (y <= (markerY + markerSize)))
        {
          return (mode == HITTEST_MODE_HITTEST) ? (Object)Boolean.TRUE : tsitRight.getValue(getDescriptionField());
        }
      }
      // moveBackward followed by seekTo refreshes dRight for the loop test.
      tsitRight.moveBackward();
      tsitRight.seekTo(dRight);
    }
    return (mode == HITTEST_MODE_HITTEST) ? (Object)Boolean.FALSE : null;
  }

  /**
   * Counts metadata plots in the same raw data layer that have a lower draw order and whose flag
   * is true at the iterator's current item. This plot never counts itself because its order is not
   * lower than its own.
   */
  private int countOverlaps(TimeSeriesIterator tsit)
  {
    int count = 0;
    FastVector plots = ((RawDataLayerObject)this.layerObject).getPlots();
    for (int i = 0; i < plots.size(); ++i)
    {
      if (plots.elementAt(i) instanceof MetadataPlotBase)
      {
        MetadataPlotBase plot = (MetadataPlotBase)plots.elementAt(i);
        if (plot.getDrawOrderIndex() < this.getDrawOrderIndex())
        {
          Boolean metax = (Boolean)tsit.getValue(plot.getField());
          if ((metax != null) && metax.booleanValue())
          {
            ++count;
          }
        }
      }
    }
    return count;
  }

  public final void draw(Graphics g, XCoordinateMapper xCoordinateMapper, YCoordinateMapper yCoordinateMapper, ConstDateTime intervalStart, ConstDateTime intervalEnd,
       BarWidthSupplier2 barWidthSupplier, FormatDefinition formatSettings, int paintMode, Color backgroundColor, Color xorColor)
  {
    // draw only when enabled, the series carries this plot's field and the owner is visible
    if (!enabled || !ArrayUtil.containsElement(timeSeries.getFields(), getField()) || !layerObject.isVisible()) return;

    Graphics2D g2d = (Graphics2D)g;
    // The antialiasing hints are saved here and restored after the loop, so later painting on this
    // Graphics is unaffected.
    Object oldAntialiasingHint = g2d.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
    Object oldTextAntialiasingHint = g2d.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    GuiUtil.setActiveTextAntialiasing(g2d);

    DateTime d = new DateTime();
    // The iterator starts at the last item at or before intervalStart. If that item falls exactly
    // on intervalStart, it is stepped back once so that the first moveForward lands on it instead
    // of passing over it.
    TimeSeriesIterator tsit = timeSeries.getSmallerOrEqualIterator(intervalStart);
    tsit.seekTo(d);
    if (d.millis == intervalStart.millis)
    {
      tsit.moveBackward();
    }

    TimeSeriesField field = getField();
    int markerSize = font.getSize() + 2;

    // 4: XOR painting
    if (paintMode == 4)
    {
      g2d.setXORMode(xorColor);
    }

    boolean directional = this.isDirectional();
    // Each step reads the new item's date into d before its flag is tested.
    while (tsit.moveForward())
    {
      tsit.seekTo(d);
      Boolean metax = (Boolean)tsit.getValue(field);
      if ((metax != null) && metax.booleanValue())
      {
        double value = tsit.getDoubleValue(StandardFields.high);
        if (Double.isNaN(value) && !Price.isValid(value = tsit.getDoubleValue(StandardFields.last)))
        {
          value = 0;
        }

        int markerLeftX = xCoordinateMapper.dateToX(d);
        // Centres the marker on the bar: bar start plus half the useful bar width, minus half the
        // marker.
        markerLeftX = markerLeftX - markerSize / 2 + BarWidthCalculator.getUsefulBarWidth(barWidthSupplier.barWidthFor(d)) / 2;

        int overlappings = countOverlaps(tsit);

        // A direction value of 1 puts the triangle above the marker, pointing up. Any other value
        // puts it below, pointing down, which is why the gap is then 10 instead of 6.
        boolean showPointArrow = (directional && tsit.getIntValue(this.getDirectionField()) == 1);
        int markerTopY = yCoordinateMapper.valueToY(value) - (directional && !showPointArrow ? 10 : 6) - markerSize - overlappings * (markerSize + 5);
        int markerBottomY = markerTopY + markerSize;

        // The triangle is four 1-pixel rows of widths 7, 5, 3 and 1, each shifted one pixel right.
        // It starts 3 pixels left of the marker centre and 3 pixels beyond the marker's top or
        // bottom edge, and steps away from the marker.
        int triangleLineX = markerLeftX + markerSize / 2 - 3;
        int triangleLineY = showPointArrow ? markerTopY - 3 : markerBottomY + 3;
        int triangleLineDeltaY = showPointArrow ? -1 : 1;
        int triangleLineWidth = 6;

        String marker = getMarkerSign();

        // 5: print mode, drawn in plain print colors
        if (paintMode != 5)
        {
          // The gradient runs from markerColor at the top-left to a shifted colour at the
          // bottom-right. It fills the marker and a 3-pixel outline, and a thin textColor outline
          // goes just inside.
          g2d.setPaint(new GradientPaint(markerLeftX, markerTopY, markerColor, markerLeftX+markerSize, markerTopY+markerSize, GuiUtil.shiftColor(markerColor, 100), false));
          g2d.fillRoundRect(markerLeftX, markerTopY, markerSize, markerSize, 4, 4);
          Stroke oldStroke = g2d.getStroke();
          g2d.setStroke(new BasicStroke(3));
          g2d.drawRoundRect(markerLeftX, markerTopY, markerSize, markerSize, 4, 4);
          g2d.setStroke(oldStroke);
          g2d.setColor(textColor);
          g2d.drawRoundRect(markerLeftX+1, markerTopY+1, markerSize-2, markerSize-2, 3, 3);
          g2d.setFont(font);
          FontMetrics fm = g2d.getFontMetrics();
          // The letter is centred horizontally plus one pixel, with its baseline at top + height -
          // descent.
          g2d.drawString(marker, markerLeftX + (markerSize - fm.stringWidth(marker)) / 2 + 1, markerTopY + fm.getHeight() - fm.getDescent());

          if (directional)
          {
            for (int i = 0; i < 4; ++i)
            {
              // Each row shortens the gradient's colour shift by 25, from 100 down to 25.
              g2d.setPaint(new GradientPaint(triangleLineX, triangleLineY, markerColor, triangleLineX + triangleLineWidth, triangleLineY, GuiUtil.shiftColor(markerColor, 100 - i * 25), false));
              g2d.fillRect(triangleLineX, triangleLineY, triangleLineWidth + 1, 1);                    
              triangleLineWidth -= 2;
              ++triangleLineX;
              triangleLineY += triangleLineDeltaY;
            }
          }
        }
        else
        {
          // Draws the same shapes in PrintUtils gray and black, without gradients and without the
          // one-pixel text nudge.
          g2d.setColor(PrintUtils.gray);
          g2d.fillRoundRect(markerLeftX, markerTopY, markerSize, markerSize, 4, 4);
          Stroke oldStroke = g2d.getStroke();
          g2d.setStroke(new BasicStroke(3));
          g2d.drawRoundRect(markerLeftX, markerTopY, markerSize, markerSize, 4, 4);
          g2d.setStroke(oldStroke);
          g2d.setColor(PrintUtils.black);
          g2d.drawRoundRect(markerLeftX+1, markerTopY+1, markerSize-2, markerSize-2, 3, 3);
          g2d.setFont(font);
          FontMetrics fm = g2d.getFontMetrics();
          g2d.drawString(marker, markerLeftX + (markerSize - fm.stringWidth(marker)) / 2, markerTopY + fm.getHeight() - fm.getDescent());

          if (directional)
          {
            g2d.setColor(PrintUtils.gray);
            for (int i = 0; i < 4; ++i)
            {
              g2d.fillRect(triangleLineX, triangleLineY, triangleLineWidth + 1, 1);
              triangleLineWidth -= 2;
              ++triangleLineX;
              triangleLineY += triangleLineDeltaY;
            }
          }
        }

        // The end test runs only after a flagged item is drawn. So the first flagged item at or
        // past intervalEnd is still painted, and unflagged items after the end are walked until a
        // flagged item or the end of the series.
        if (d.millis >= intervalEnd.millis)
        {
          break;
        }
      }
    }

    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntialiasingHint);
    g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, oldTextAntialiasingHint);

    if (paintMode == 4)
    {
      // Undoes the XOR mode set for paint mode 4, after the hints are restored.
      g.setPaintMode();
    }
  }
}
