/*
 * Fits a least-squares line to the last numBars bars of one field of a chart's time series, and
 * draws it as a single line segment. Results are cached: invalidate clears the computed flag and
 * refreshes the layer. The line is recalculated on demand by the first of getValueAt or the
 * MyLineDataSource callbacks to run afterwards. The time-series observer calls invalidate on any
 * range, series or data change. The color listener keeps the header color in step with the line,
 * and the data-view provider reports the line's value at a given time.
 */
package com.lanvofen.jmaf.charts.study;

import com.lanvofen.jmaf.CompoundErgonomicName;
import com.lanvofen.jmaf.ErgonomicName;
import com.lanvofen.jmaf.SimpleErgonomicName;
import com.lanvofen.jmaf.charts.Aggregation;
import com.lanvofen.jmaf.charts.BarWidthSupplier2;
import com.lanvofen.jmaf.charts.ChartDataSource;
import com.lanvofen.jmaf.charts.ChartObjectPropertiesParser;
import com.lanvofen.jmaf.charts.DataViewLine;
import com.lanvofen.jmaf.charts.Layer;
import com.lanvofen.jmaf.charts.LiveSourceAndFieldErgonomicName;
import com.lanvofen.jmaf.charts.MinMaxFinder;
import com.lanvofen.jmaf.charts.PropertiesUtils;
import com.lanvofen.jmaf.charts.StandardFields;
import com.lanvofen.jmaf.charts.StretchPeriod;
import com.lanvofen.jmaf.charts.TimeIterator;
import com.lanvofen.jmaf.charts.TimeSeries;
import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.jmaf.charts.TimeSeriesIterator;
import com.lanvofen.jmaf.charts.TimeSeriesObserver;
import com.lanvofen.jmaf.charts.VisualObject;
import com.lanvofen.jmaf.charts.XCoordinateMapper;
import com.lanvofen.jmaf.charts.YCoordinateMapper;
import com.lanvofen.jmaf.charts.annotation.DataViewLinesProvider;
import com.lanvofen.jmaf.charts.annotation.LineVisualObject;
import com.lanvofen.jmaf.charts.annotation.LineVisualObjectData;
import com.lanvofen.jmaf.charts.annotation.LineVisualObjectDataSource;
import com.lanvofen.jmaf.charts.util.CanonicalSession;
import com.lanvofen.jmaf.property.PropertyEditor;
import com.lanvofen.jmaf.property.PropertyEditorCollection;
import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.jmaf.util.Price;
import com.lanvofen.livecharts.applets.BarWidthCalculator;
import com.lanvofen.livecharts.chart.ChartObjectPropertiesPanel;
import com.lanvofen.livecharts.common.ColorPicker;
import com.lanvofen.livecharts.common.LCComboBox;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCSpinner;
import com.lanvofen.util.ArrayUtil;
import com.lanvofen.util.AutoDisposer;
import com.lanvofen.util.Debug;
import com.lanvofen.util.PackagedException;
import com.lanvofen.util.StringToColor;
import com.lanvofen.util.beans.LiveProperty;
import com.lanvofen.util.beans.LivePropertyListener;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;

import javax.swing.SpinnerNumberModel;

/**
* <p>Description: A study that measures the strength and nature of a relationship between a
 * dependent variable (n) and a series of independent variables (N points) (usually, but not necessarily, time)
 * by fitting a least squares regression line to the given data. </p>
*/
public final class LeastSquaresLinearRegression extends SingleLayerStudy implements PropertyEditorCollection
{
   //----------------------------------------- CONSTANTS --------------------------------------------

   private static StudyDefinition studyDefinition = new StudyDefinition();

   /**
    * Color used for the line when the parameter string names none.
    */
   private static final Color defaultColor = Color.BLUE;

   /**
    * Element order matches the values array read in initialize: field at index 0, bar count at 1,
    * color at 2.
    */
   private static final Class[] fullParamTypes = new Class[] {TimeSeriesField.class, Integer.class, Color.class};
   /**
    * Parameter layout without a field, used by setProperties and the property panel, where the
    * field is set separately.
    */
   private static final Class[] shortParamTypes = new Class[] {Integer.class, Color.class};
   /**
    * Layout holding only a color, used when loading the theme color in loadDefaultColor.
    */
   private static final Class[] colorParamTypes = new Class[] {Color.class};

   //------------------------------------------ FIELDS ----------------------------------------------

   // Listener for color changes
   private final MyPlotColorListener plotColorListener = new MyPlotColorListener(this);

   // Data source for the line's visual object
   private MyLineDataSource lineDataSource = new MyLineDataSource(this);

   /**
    * Registered on the input series in initialize and removed in dispose; every callback only
    * invalidates the cached line.
    */
   private MyTimeSeriesObserver timeSeriesObserver = new MyTimeSeriesObserver(this);

   // Visual object for the study curve
   LineVisualObject lineVisualObject;

   /**
    * Live view of the line object's color; it carries plotColorListener so a color change updates
    * the header.
    */
   private LiveProperty colorProperty;

   // Input data for the study
   private TimeSeries timeSeries;

   // The field we're studying
   private TimeSeriesField inputField;

   // Length of linear regression, in bars
   private int numBars;

   /**
    * Left end of the fitted segment; recalculate passes it to seekTo once the iterator has walked
    * back to the earliest bar in the window.
    */
   DateTime startTime = new DateTime();

   /**
    * Right end of the fitted segment; recalculate passes it to seekTo while the iterator is still
    * on the last bar.
    */
   DateTime endTime = new DateTime();

   // Values for the linear regression line at startTime, endTime
   double startValue, endValue;

   // Are startTime, endTime & y-values valid?
   boolean valid;

   // Are startTime, endTime & y-values computed? 
   boolean computed = false;

   /**
    * One provider per study; it reuses a single DataViewLine on every call.
    */
   private MyDataViewLinesProvider linesProvider = new MyDataViewLinesProvider(this);

   //--------------------------------------- CONSTRUCTORS -------------------------------------------

   /**
    * Returns study default parameters as a string
    * @return study default parameters as a string
    */
   public static String getDefaultsAsString()
   {
       // Persisted form uses the study name "LIN" and a default length of 10 bars, the same
       // default used in initialize.
       return PropertiesUtils.getDefaultParameters("LIN", 0, Integer.valueOf(10));
   }

   /**
    * Ctor. Constructs linear regression study with given source.
    */
   private LeastSquaresLinearRegression(ChartDataSource source)
   {
      // The blank name is a placeholder; initialize replaces it with a compound name once the
      // source and field are known.
      super(source.getFormatDef(), new SimpleErgonomicName("", "", 0), source.getTimeZoneOffset());
   }

   /**
    * Ctor. Constructs linear regression of specified field if conditions are acceptable.
    * @param source - source of data - not null
    * @param field - field to study - must come from {@code source} and not be null
    */
   public LeastSquaresLinearRegression(ChartDataSource source, TimeSeriesField field)
   {
      // Passing null parameters makes initialize fall back to its defaults: this field, 10 bars
      // and blue.
      this(source);
      initialize(source, field, null /* parameters */);
   }

   /**
    * Ctor. Constructs linear regression of specified field if conditions are acceptable.
    * @param source - source of data - not null
    * @param parameters - study parameters in the internal representation as a string, not null
    */
   public LeastSquaresLinearRegression(ChartDataSource source, String parameters)
   {
      this(source);
      // The field comes from the source's default and may be overridden by a field encoded in the
      // parameter string.
      initialize(source, source.getDefaultField(), parameters);
   }

   // Initializes the study's parameters; on failure, releases what was acquired
   private void initialize(ChartDataSource _source, TimeSeriesField _field, String parameters)
   {
      // Parses the string into field, bar count and color, using the given array as defaults for
      // anything absent; a null string yields the defaults.
      Object[] values = PropertiesUtils.extractParameters("LIN",
                                                          parameters,
                                                          _source,
                                                          colorParamTypes,
                                                          shortParamTypes,
                                                          fullParamTypes,
                                                          new Object[] {_field,
                                                                        10,
                                                                        defaultColor});
      // Store parameters
      final TimeSeriesField field = (TimeSeriesField) values[0];
      // Unboxing requires a non-null count; the debug check below limits it to 1 through 1000.
      final int _numBars = (Integer) values[1];
      final Color _color = (Color) values[2];

      final ChartDataSource source = _source;
      final TimeSeries timeSeries = source.getTimeSeries();
      ErgonomicName name = source.getErgonomicName();

      // Tracks resources acquired so far, so that a failure part-way through releases them; on
      // success they are not disposed here and stay owned by the study.
      AutoDisposer disposer = new AutoDisposer();
      try
      {
         // The series is released by dispose later, so it must also be released here if
         // construction fails.
         disposer.add(timeSeries);
         disposer.add(name);

         if(Debug.parametersChecked)
         {
            Debug.requireTrue(timeSeries != null);
            Debug.requireTrue(field != null);
            Debug.requireTrueWithMessage(_numBars > 0 && _numBars <= 1000, "Illegal number of bars specified for Least Squares Linear Regression");
         }

         // The study plots a line object and produces no output series of its own.
         setOutputSeries(new TimeSeries[0]);
         // The series must be assigned before addObserver and before the ergonomic name, which
         // both read it.
         this.timeSeries = timeSeries;
         inputField = field;
         this.numBars = _numBars;

         // Subscribe to time series events
         this.timeSeries.addObserver(timeSeriesObserver);

         // Create line drawing object
         lineVisualObject = new LineVisualObject(this, lineDataSource);
         // The listener is attached before setColor below, so it is already in place when the
         // initial color is set.
         colorProperty = new LiveProperty(lineVisualObject, "color");
         colorProperty.addListener(plotColorListener);

         // Set drawing object's color
         lineVisualObject.setColor(_color);

         // Set ergonomic name
         setErgonomicName(new CompoundErgonomicName(new Object[] {"LIN (",
                                                                  new LiveSourceAndFieldErgonomicName(name,
                                                                                                      timeSeries.getDefaultField(),
                                                                                                      new LiveProperty(this, "inputField")),
                                                                  ")"}));

         // Attached last, after the name exists, because the provider reads the ergonomic name on
         // each query.
         lineVisualObject.setDataViewLinesProvider(linesProvider);
      }
      catch(Exception e)
      {
         // Releases the base-class state as well as everything collected in the disposer, then
         // rethrows as an unchecked wrapper.
         super.dispose();
         disposer.disposeAll();
         throw PackagedException.wrap(e);
      }
   }

   //----------------------------------- SETTERS & GETTERS ------------------------------------------

   /**
    * Sets study's input field value.
    * @param _inputField - study's input field value, must not be null and must come from the list of possible fields
    */
   public final void setInputField(TimeSeriesField _inputField)
   {
      // Debug-only checks: the field must be non-null and one of the same instances the series
      // currently exposes.
      if(Debug.parametersChecked)
      {
         Debug.requireTrue(_inputField != null);
         Debug.requireTrue(ArrayUtil.indexOfIdentical(getInputFields(), _inputField) != -1);
      }

      // Compared by identity; reselecting the current field neither invalidates nor fires an
      // event.
      if(_inputField == getInputField())
      {
         return;
      }

      TimeSeriesField oldInputField = inputField;
      inputField = _inputField;
      // Invalidation comes before the event, so listeners that redraw see a line that will be
      // refitted.
      invalidate();
      // The compound name built in initialize watches the inputField property through a
      // LiveProperty, so the displayed name follows this change.
      firePropertyChange("inputField", oldInputField, _inputField);
   }

   /**
    * Returns the number of bars that this study uses.
    * @return the number of bars that this study uses.
    */
   public final int getNumBars()
   {
      return numBars;
   }

   /**
    * Sets number of bars that this study uses.
    * @param _numBars number of bars that this study uses - must be positive and <= 1000
    */
   public final void setNumBars(int _numBars)
   {
      // Same 1 to 1000 range as initialize and the panel's spinner.
      if(Debug.parametersChecked)
      {
         Debug.requireTrue(_numBars > 0 && _numBars <= 1000);
      }

      // An unchanged value returns early, with no invalidation or property event.
      if(_numBars == numBars)
      {
         return;
      }
      int oldNumBars = numBars;
      numBars = _numBars;
      invalidate();

      firePropertyChange("numBars", oldNumBars, _numBars);
   }

   /**
    * Returns study's input field value.
    *
    * @return study's input field value.
    */
   public final TimeSeriesField getInputField()
   {
      return inputField;
   }

   /**
    * Returns the fields of the input time series that this study can use.
    * @return the fields of the input time series
    */
   public final TimeSeriesField[] getInputFields()
   {
      // Delegates to the series, so the list reflects fields that exist now; recalculate rechecks
      // membership for that reason.
      return timeSeries.getFields();
   }

   //------------------------------------------- LAYER SUPPORT ---------------------------------------------

   /**
    * Attaches this study to a layer.
    * @param layer - layer to attach to, not null.
    */
   @Override
   public final void attachToLayer(Layer layer)
   {
      // The base attach runs first, then the line is added and status events start flowing from
      // the series.
      super.attachToLayer(layer);
      layer.addVisualObject(lineVisualObject);
      timeSeries.addStatusListener(getStatusListener());
   }

   /**
    * Detaches this study from the layer it is attached to.
    */
   @Override
   public final void detachFromLayer()
   {
      // Detaching reverses attachToLayer; the layer is read before the base detach, which may
      // clear it.
      getLayer().detachVisualObject(lineVisualObject);
      super.detachFromLayer();
      timeSeries.removeStatusListener(getStatusListener());
   }

   /**
    * Updates color of the header, invalidating exsting cell if it has changed
    */
   @Override
   protected final void updateHeaderColor()
   {
      try
      {
         // Reads the current color through a fresh LiveProperty rather than from the line
         // directly.
         LiveProperty liveProperty = new LiveProperty(lineVisualObject, "color");
         Color tColor = (Color) liveProperty.get();
         // The header cell is repainted only when the color actually differs, including the first
         // call when no header color is stored.
         if(headerColor == null || !headerColor.equals(tColor))
         {
            headerColor = tColor;
            if(headerCell != null)
            {
               headerCell.setForeground(headerColor);
               headerCell.refresh();
            }
         }
      }
      catch(Exception ignore)
      {
         // Ignore
      }
   }

   //---------------------------------- IMPLEMENTATION OF INTERFACE STUDY -------------------------

   @Override
   public final StudyDefinition getStudyDefinition()
   {
      return studyDefinition;
   }

   public final LineVisualObject getVisualObject()
   {
      return lineVisualObject;
   }

   @Override
   public final VisualObject[] getVisualObjects()
   {
      // A new one-element array is returned on each call.
      return new VisualObject[] {lineVisualObject};
   }

   @Override
   public final void dispose()
   {
      // Listener and observer are removed before the series, which the study owns from initialize,
      // is disposed.
      super.dispose();
      colorProperty.removeListener(plotColorListener);
      timeSeries.removeObserver(timeSeriesObserver);
      timeSeries.dispose();
   }

   @Override
   public final TimeIterator getLastTimeIterator()
   {
      return timeSeries.getLastTimeIterator();
   }

   @Override
   public final TimeIterator getSmallerOrEqualTimeIterator(ConstDateTime t)
   {
      return timeSeries.getSmallerOrEqualTimeIterator(t);
   }

   @Override
   public final Aggregation getAggregation()
   {
      return timeSeries.getAggregation();
   }

   @Override
   public final int getIntradayMinutesAggregation()
   {
      return timeSeries.getIntradayMinutesAggregation();
   }

   @Override
   public final CanonicalSession[] getSessions()
   {
      return timeSeries.getSessions();
   }

   @Override
   public final Object getIdentity()
   {
      return timeSeries.getIdentity();
   }

   /**
    * Only clears the cache flag; the actual refit waits until the next call that needs the line.
    */
   final void invalidate()
   {
      computed = false;
      if(getLayer() != null)
      {
         getLayer().refresh();
      }
   }

   public final PropertyEditor getPropertyEditor()
   {
      return new MyPropertyPanel();
   }

   /**
    * Interpolates along the fitted segment using screen x positions at bar centers rather than
    * timestamps.
    */
   public final double getValueAt(ConstDateTime t)
   {
      if(!computed)
      {
         recalculate();
      }

      // NaN when the fit is invalid or the window collapsed to one time.
      if (startTime.timestamp == endTime.timestamp || !valid)
         return Double.NaN;

      // NaN for times before the window; times after endTime are not excluded, so those values
      // extend the line beyond its right end.
      if (t.timestamp < startTime.timestamp)
         return Double.NaN;

      final Layer layer = getLayer();
      // Adds half the usable bar width so the endpoint sits at the bar's center, matching where
      // computeData draws it.
      int startX = layer.dateToX(startTime) + BarWidthCalculator.getUsefulBarWidth(layer.barWidthFor(startTime)) / 2;
      int endX = layer.dateToX(endTime) + BarWidthCalculator.getUsefulBarWidth(layer.barWidthFor(endTime)) / 2;
      // Guards the division below when both ends map to the same pixel column.
      if (startX == endX)
         return Double.NaN;

      // euatate the point on the line crossing vertical line for needed time
      int tX = layer.dateToX(t) + BarWidthCalculator.getUsefulBarWidth(layer.barWidthFor(t)) / 2;
      // Example: startX 100, endX 200, values 10 and 20, tX 150 gives 10 + 10 * 50 / 100 = 15.
      return (startValue+(endValue-startValue)*(tX-startX)/(endX-startX));
   }

   @Override
   public final ConstDateTime getFirstTime(StretchPeriod stretchPeriod)
   {
      return timeSeries.getFirstTime(stretchPeriod);
   }

   @Override
   public final ConstDateTime getLastTime(StretchPeriod stretchPeriod)
   {
      return timeSeries.getLastTime(stretchPeriod);
   }

   //
   // Persistence Implementation
   //

   @Override
   public final String getName()
   {
      return "LIN";
   }

   @Override
   public final String getParameters()
   {
      // Only the field name is persisted as the parameter; the bar count and color go through the
      // other two strings.
      return getInputField().getName();
   }

   @Override
   public final String getNonColorProperties()
   {
      // Bar count as plain text, for example "10".
      return String.valueOf(getNumBars());
   }

   @Override
   protected final String getPlotColorsString()
   {
      return StringToColor.formatColor(lineVisualObject.getColor(), ';');
   }

   @Override
   public final void setProperties(String properties)
   {
      // Null or empty input leaves all properties unchanged.
      if(CommonUtils.isEmpty((Object) properties))
      {
         return;
      }

      // Current bar count and color act as defaults for values the string omits.
      Object[] values = StudyStringParser.parseParameters(shortParamTypes,
                                                          getInputFields(),
                                                          properties,
                                                          new Object[] {getNumBars(),
                                                                        lineVisualObject.getColor()});
      setNumBars((Integer) values[0]);
      // Color goes to plot index 0, the only plot this study has.
      setPrimaryColor((Color) values[1],0);
   }

   public final void loadDefaultColor()
   {
      // Theme color keyed by the study name "LIN"; when none is set the current color stays.
      String colorString = defaultProperties.getTheme(getName());

      if(CommonUtils.isEmpty((Object) colorString))
      {
         return;
      }

      Object[] parameters = ChartObjectPropertiesParser.parse(colorParamTypes,
                                                              colorString,
                                                              new Object[] {lineVisualObject.getColor()});

      lineVisualObject.setColor((Color)parameters[0]);
   }

   //--------------------------------------- IMPLEMENTATION -----------------------------------------------

   /**
    * (Re)calculates geometrical position of the linear regression line.
    */
   final void recalculate()
   {
      if(Debug.assertsEnabled)
      {
         Debug.assertTrue(!computed);
      }

      // Check that field still exists, return if it no longer does
      if(ArrayUtil.indexOfIdentical(timeSeries.getFields(), inputField) == -1)
      {
         valid = false;
         return;
      }

      final TimeSeriesIterator endIterator = timeSeries.getLastBarIterator();
      // An iterator at the head right after asking for the last bar means the series has no bars.
      if(endIterator.isAtHead())
      {
         valid = false;
         return;
      }
      endIterator.seekTo(endTime);

      // headCount counts bars in the window including the last one; each backward step adds one,
      // up to numBars.
      int headCount = 1;
      for(int i = 1; i < numBars && !endIterator.isAtHead(); i++, headCount++)
      {
         endIterator.moveBackward();
      }

      // If the walk stepped past the first bar onto the head, it steps back onto the first bar and
      // drops the extra count. Example: 4 bars with numBars 10 ends with headCount 5 at the head,
      // corrected to 4.
      if(endIterator.isAtHead())
      {
         endIterator.moveForward();
         headCount--;
      }

      endIterator.seekTo(startTime);

      // Running sums for the least-squares fit, where x is the position of each valid sample
      // counted from 1.
      double sigmaX = 0.0, sigmaY = 0.0, sigmaXY = 0.0, sigmaXX = 0.0;
      int nX = 0;

      // Walks forward over the headCount bars from the window start; bars without a valid price
      // are skipped and do not advance x.
      for(int i = 1; i <= headCount; i++)
      {
         final double y = endIterator.getDoubleValue(inputField);
         if(Price.isValid(y))
         {
            nX++;
            sigmaXY += nX * y;
            sigmaX += nX;
            sigmaY += y;
            sigmaXX += (double) nX * nX;
         }

         endIterator.moveForward();
      }

      // No valid price in the window leaves nothing to fit.
      if (nX == 0)
      {
         valid = false;
         return;
      }

      // a is the slope and b the intercept. Example: y values 2, 4, 6 give nX 3, sigmaX 6, sigmaY
      // 12, sigmaXY 28 and sigmaXX 14, so a = (84 - 72) / (42 - 36) = 2 and b = (12 - 12) / 3 = 0.
      final double a = (nX * sigmaXY - sigmaX * sigmaY) / (nX * sigmaXX - sigmaX * sigmaX);
      final double b = (sigmaY - a * sigmaX) / nX;

      // Line values at x = 1 and x = nX, drawn at startTime and endTime; in the example they are 2
      // and 6.
      startValue = b + a;
      endValue = b + a * nX;

      valid = true;
      computed = true;
   }

   /**
    * Property panel for editing study properties.
    */
   final class MyPropertyPanel extends ChartObjectPropertiesPanel
   {
      /**
       * Editors start from the study's current values and write back only in applyChanges.
       */
      private LCSpinner spinner;
      private LCComboBox fieldCombo;
      private ColorPicker colorPicker;
      /**
       * Holds the enclosing study so applyChanges can write through it.
       */
      private LeastSquaresLinearRegression owner;

      //----------------------------------------- CONSTRUCTORS ----------------------------------------

      /**
       * Ctor. Creates a property panel for editing given study properties.
       */
      public MyPropertyPanel()
      {
         super();

         owner = LeastSquaresLinearRegression.this;

         // Spinner bounds 1 to 1000 match the range setNumBars checks.
         spinner = new LCSpinner(new SpinnerNumberModel(getNumBars(), 1, 1000, 1));

         // Choices are built from the series' current fields, with the current field preselected.
         fieldCombo = new LCComboBox(StandardFields.getInputFields(getInputFields()));
         fieldCombo.setSelectedItem(getInputField());
         fieldCombo.setMaximumRowCount(20);

         colorPicker = new ColorPicker(LeastSquaresLinearRegression.this.lineVisualObject.getColor());

         createPanel("main", 0, 0, 1, 1);

         addFlowRow("main", new Component[] {new LCLabel(languageManager.getString("comp.chart.pd.numofbars") + ":"),
                                             spinner}, 0, 0, 1, 1, GridBagConstraints.NONE, true);
         addFlowRow("main", new Component[] {new LCLabel(languageManager.getString("comp.chart.pd.aspect") + ":"),
                                             fieldCombo}, 0, 1, 1, 1, GridBagConstraints.NONE, true);
         addFlowRow("main", new Component[] {new LCLabel(languageManager.getText("Color") + ":"),
                                             colorPicker}, 0, 2, 1, 1, GridBagConstraints.NONE, true);
      }

      public final void applyChanges()
      {
         // The bar count and field setters each invalidate and fire their own events; the color
         // goes straight to the line object, whose color listener then updates the header.
         owner.setNumBars((Integer)spinner.getValue());
         owner.setInputField((TimeSeriesField) fieldCombo.getSelectedItem());
         owner.lineVisualObject.setColor(colorPicker.getColor());
      }

      @Override
      protected final String getPropertiesFromInput()
      {
         // Produces the short layout read by setPropertiesToInput: the bar count, a comma, then
         // the formatted color.
         return (Integer) spinner.getValue() + "," + StringToColor.formatColor(colorPicker.getColor(), ';');
      }

      @Override
      protected final void setPropertiesToInput(String properties)
      {
         // Empty input leaves the editors unchanged.
         if(CommonUtils.isEmpty((Object) properties))
         {
            return;
         }

         // Current editor values serve as defaults for anything missing from the string.
         Object[] values = ChartObjectPropertiesParser.parse(shortParamTypes,
                                                             properties,
                                                             new Object[] {(Integer) spinner.getValue(),
                                                             colorPicker.getColor()});

          spinner.getModel().setValue((Integer) values[0]);
          colorPicker.setColor((Color) values[1]);
      }

   }

   /**
    * Reports the study's name, formatted value and color for the data-view display at a given
    * time.
    */
   static final class MyDataViewLinesProvider implements DataViewLinesProvider
   {
      private DataViewLine[] lines;
      private LeastSquaresLinearRegression regression;

      MyDataViewLinesProvider(LeastSquaresLinearRegression LeastSquaresLinearRegression)
      {
         regression = LeastSquaresLinearRegression;
         // A single line object is created once and overwritten on every query, so callers share
         // the same array between calls.
         lines=new DataViewLine[]{new DataViewLine()};
      }

      public final DataViewLine[] getDataViewLines(ConstDateTime time)
      {
         Layer layer = regression.getLayer();
         // May trigger a recalculation, and gives NaN where the line has no value.
         double value = regression.getValueAt(time);
         ErgonomicName ergonomicName = regression.getErgonomicName();
         lines[0].setLayerObject(regression.lineVisualObject.getOwner());
         lines[0].setLineParts(ergonomicName.getShortName(), "LIN", regression.formatValue(value), layer.getBackground(), regression.lineVisualObject.getColor());
         lines[0].setVisualObject(regression.lineVisualObject);
         // The name obtained above is disposed once its short name has been read.
         ergonomicName.dispose();
         return lines;
      }
   }

   /**
    * Data source for the visual object.
    */
   static final class MyLineDataSource implements LineVisualObjectDataSource
   {
      /**
       * Reads the study's package-visible fields startTime, endTime, startValue, endValue, valid
       * and computed directly.
       */
      private LeastSquaresLinearRegression regression;

      MyLineDataSource(LeastSquaresLinearRegression LeastSquaresLinearRegression)
      {
         regression = LeastSquaresLinearRegression;
      }

      /**
       * Computes the study positions.
       */
      public final void computeData(XCoordinateMapper xCoordinateMapper,
                                    YCoordinateMapper yCoordinateMapper,
                                    BarWidthSupplier2 barWidthSupplier,
                                    FormatDefinition formatDefinition,
                                    LineVisualObjectData data)
      {
         // Each callback first brings the cached fit up to date, so the results below refer to
         // current data.
         if(!regression.computed)
         {
            regression.recalculate();
         }

         if(regression.valid)
         {
            // Both ends are placed at bar centers, using the same half-width offset as getValueAt.
            data.setCoordinates(xCoordinateMapper.dateToX(regression.startTime) + BarWidthCalculator.getUsefulBarWidth(barWidthSupplier.barWidthFor(regression.startTime)) / 2,
                                yCoordinateMapper.valueToY(regression.startValue),
                                xCoordinateMapper.dateToX(regression.endTime) + BarWidthCalculator.getUsefulBarWidth(barWidthSupplier.barWidthFor(regression.endTime)) / 2,
                                yCoordinateMapper.valueToY(regression.endValue),
                                false,
                                true);
         }
         else
         {
            // An invalid fit still sets coordinates, placing both points at -10000.
            data.setCoordinates(-10000,
                                -10000,
                                -10000,
                                -10000,
                                false,
                                false);
         }
      }

      /**
       * Only the two endpoints can widen the range, and each only if its time falls inside the
       * given interval, inclusive at both ends.
       */
      public final void findMinMax(MinMaxFinder minMaxFinder,
                                   DateTime startTime,
                                   DateTime endTime)
      {
         if(!regression.computed)
         {
            regression.recalculate();
         }

         if(regression.valid)
         {
            if(startTime.timestamp <= regression.startTime.timestamp && regression.startTime.timestamp <= endTime.timestamp)
            {
               minMaxFinder.updateMin(regression.startValue);
               minMaxFinder.updateMax(regression.startValue);
            }
            if(startTime.timestamp <= regression.endTime.timestamp && regression.endTime.timestamp <= endTime.timestamp)
            {
               minMaxFinder.updateMin(regression.endValue);
               minMaxFinder.updateMax(regression.endValue);
            }
         }
      }

      /**
       * Like findMinMax, but endpoints are expressed as percent change from value. Example:
       * startValue 110 with value 100 gives 10.
       */
      public final void findMinMaxWithValue(MinMaxFinder minMaxFinder,
                                            DateTime startTime,
                                            DateTime endTime,
                                            double value)
      {
         if(!regression.computed)
         {
            regression.recalculate();
         }
         if(regression.valid)
         {
            if(startTime.timestamp <= regression.startTime.timestamp && regression.startTime.timestamp <= endTime.timestamp)
            {
               // A value of zero is not guarded here.
               double percentValue = 100.0 * (regression.startValue / value - 1);

               minMaxFinder.updateMin(percentValue);
               minMaxFinder.updateMax(percentValue);
            }
            if(startTime.timestamp <= regression.endTime.timestamp && regression.endTime.timestamp <= endTime.timestamp)
            {
               double percentValue = 100.0 * (regression.endValue / value - 1);

               minMaxFinder.updateMin(percentValue);
               minMaxFinder.updateMax(percentValue);
            }
         }
      }


      /**
       * Tests if study is visible in the current stretch period.
       */
      public final boolean isVisible(XCoordinateMapper xCoordinateMapper)
      {
         // valid is read after any pending recalculation, so it reflects the current computation.
         if(!regression.computed)
         {
            regression.recalculate();
         }
         if(!regression.valid)
         {
            return false;
         }

         // With no stretch period the line is always visible once valid; otherwise the series'
         // last time must not be before the line's start.
         final StretchPeriod stretchPeriod = xCoordinateMapper.getStretchPeriod();

         return stretchPeriod == StretchPeriod.none ||
                regression.getLastTime(stretchPeriod).timestamp >= regression.startTime.timestamp;
      }
   }

   /**
    * Listener for color changes
    */
   static final class MyPlotColorListener implements LivePropertyListener
   {
      /**
       * The listener only forwards to the study, which compares the new color with the header's.
       */
      private LeastSquaresLinearRegression regression;

      MyPlotColorListener(LeastSquaresLinearRegression LeastSquaresLinearRegression)
      {
         regression = LeastSquaresLinearRegression;
      }

      public final void onPropertyChanged(LiveProperty liveProperty)
      {
         regression.updateHeaderColor();
      }
   }

   /**
    * Every event has the same effect: the fit is marked stale and the layer is refreshed, whatever
    * range or series is reported.
    */
   static final class MyTimeSeriesObserver implements TimeSeriesObserver
   {
      private LeastSquaresLinearRegression regression;

      MyTimeSeriesObserver(LeastSquaresLinearRegression LeastSquaresLinearRegression)
      {
         regression = LeastSquaresLinearRegression;
      }

      public final void onVisibleRangeChanged(ConstDateTime startTime, ConstDateTime endTime)
      {
         regression.invalidate();
      }

      public final void onSeriesChanged(TimeSeries timeSeries,
                                        ConstDateTime changeStartTime,
                                        ConstDateTime changeEndTime)
      {
         regression.invalidate();
      }

      public final void onDataChanged()
      {
         regression.invalidate();
      }
   }
}
