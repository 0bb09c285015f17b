package com.lanvofen.livecharts.chart.morpheus;
import com.lanvofen.jmaf.charts.Aggregation;
import com.lanvofen.jmaf.charts.ChartDataSource;
import com.lanvofen.jmaf.charts.ChartFooter;
import com.lanvofen.jmaf.charts.ChartSpace;
import com.lanvofen.jmaf.charts.DataView;
import com.lanvofen.jmaf.charts.Layer;
import com.lanvofen.jmaf.charts.LayerGroup;
import com.lanvofen.jmaf.charts.LayerListener;
import com.lanvofen.jmaf.charts.LayerObject;
import com.lanvofen.jmaf.charts.MainObject;
import com.lanvofen.jmaf.charts.PriceLevel;
import com.lanvofen.jmaf.charts.PriceLevelPropertiesParser;
import com.lanvofen.jmaf.charts.RawDataLayerObject;
import com.lanvofen.jmaf.charts.Selectable;
import com.lanvofen.jmaf.charts.StandardFields;
import com.lanvofen.jmaf.charts.StretchPeriod;
import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.jmaf.charts.VerticalScaleControl;
import com.lanvofen.jmaf.charts.VisualObject;
import com.lanvofen.jmaf.charts.annotation.Annotation;
import com.lanvofen.jmaf.charts.annotation.AnnotationFactory;
import com.lanvofen.jmaf.charts.annotation.AnnotationFactoryRegistry;
import com.lanvofen.jmaf.charts.annotation.AnnotationPropertiesParser;
import com.lanvofen.jmaf.charts.plot.AreaPlot;
import com.lanvofen.jmaf.charts.plot.CandlestickPlot;
import com.lanvofen.jmaf.charts.plot.HistogramPlot;
import com.lanvofen.jmaf.charts.plot.LevelPlot;
import com.lanvofen.jmaf.charts.plot.LinePlot;
import com.lanvofen.jmaf.charts.plot.Plot;
import com.lanvofen.jmaf.charts.plot.SimplePlotBase;
import com.lanvofen.jmaf.charts.plot.StandardBarPlot;
import com.lanvofen.jmaf.charts.plot.metadata.MetadataPlotBase;
import com.lanvofen.jmaf.charts.study.SingleLayerStudy;
import com.lanvofen.jmaf.charts.study.Study;
import com.lanvofen.jmaf.charts.study.StudyFactoryRegistry;
import com.lanvofen.jmaf.util.StringWithListener;
import com.lanvofen.livecharts.expressionshortcuts.ExpressionShortcutGlobalListener;
import com.lanvofen.livecharts.print.component.PrintableComponent;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.Debug;
import com.lanvofen.util.FastVector;
import com.lanvofen.util.awt.ChameleonPanel;
import com.lanvofen.util.beans.EventSource;
import com.lanvofen.util.beans.LiveProperty;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.Color;
import java.awt.Container;
import java.awt.event.MouseWheelListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/** The chart panel displays the chart. */
public class ChartPanel extends ChameleonPanel implements ExpressionShortcutGlobalListener, PrintableComponent, MouseWheelListener {

  private static final Logger logger = Logger.getLogger(ChartPanel.class);

  private static LanguageManager languageManager = LanguageManager.getInstance();


  // cursor tracking style
  private int cursorTracking = 2;

  // weights of chart panes, saved in top-to-bottom order
  // this is the integer weight out of a total of 10,000
  private int[] groupWeights = new int[100];

  // group objects that describe each pane in the chart
  private FastVector layerGroups = new FastVector();

  // vertical scale panes
  private FastVector verticalScales = new FastVector();

  private ChartFooter chartFooter;

  // the container for time and vertical scales
  private ChartSpace chartSpace;

  private DataView dataView = new DataView(this);

  private boolean autoScale = true;

  // stores the plot style wanted for the main object
  private String defaultName = null;

  // the main object of the chart
  private LayerObject chartFooterSource = null;

  private StringWithListener statusText = new StringWithListener("");

  // all properties of the display that the user can change
  private ChartDisplayProperties displayProperties;

  private StudyFactoryRegistry studyFactoryRegistry;

  private List annotationList = null;

  private AnnotationFactoryRegistry annotationFactoryRegistry;

  private boolean ornamentsDisplayed;

  // listener attached to the layers of the chart
  private LayerListener layerListener = new LayerListener(this, null);

  // when annotations are added for an aggregation that isn't active, they are added here
  private Hashtable annotationInfos = new Hashtable();

  /**
   * Loads the given annotation description and adds the annotations to the chart.
   * @param annotationList A description of the annotations to load into the chart.
   */
  public final void loadAnnotations(String annotationList) {
    if (Debug.parametersChecked) {
      Debug.requireTrue(annotationList!=null);
    }

    AnnotationPropertiesParser parser;

    try {
      parser = new AnnotationPropertiesParser(annotationList);
    }
    catch (Exception e) {
      parser = null;
      logger.error("Error while creating AnnotationPropertiesParser", e);
    }

    // A description the parser can't read loads nothing.
    if (parser==null) {
      return;
     }

    while (parser.nextAnnotation()) {

      String annotationName = parser.getAnnotationName();
      String annotationParameters = parser.getParameters();
      int paneIndex = parser.getPaneIndex();
      String aggregationStr = parser.getAggregation();

      if (Debug.parametersChecked) {
        Debug.requireTrue(annotationName!=null);
        Debug.requireTrue(annotationParameters!=null);
      }

      AnnotationFactory factory;

      factory = getAnnotationFactory(annotationName);

      // An unknown annotation name skips only that entry.
      if (factory==null) {
        logger.error("Invalid annotation name: "+annotationName);
        continue;
      }

      try {

        boolean storeForLater = false;

        // if the aggregation field is left off, the annotation is displayed in the current chart
        Aggregation aggregation = null;
        int intradayPeriod = 0;

        // Only the first character of the aggregation string is its code.
        if (!CommonUtils.isEmpty((Object) aggregationStr)) {
          aggregation = Aggregation.fromCode(aggregationStr.substring(0,1));

          // we should store it for later only if the aggregation is different from the current one

          storeForLater = aggregation != chartSpace.getChartProperties().getAggregation();

          // The period after the colon is parsed only when the chart is already intraday. For
          // example, a string of the intraday code followed by ":15" gives period 15. Without a
          // colon the period stays 0 and is compared with the chart's intraday period.
          if (aggregation==Aggregation.intraday && !storeForLater) {
            if (aggregationStr.length()>2 && ":".equals(aggregationStr.substring(1,2))) {
              intradayPeriod = Integer.parseInt(aggregationStr.substring(2));
            }

            storeForLater = intradayPeriod != chartSpace.getChartProperties().getIntradayAggregation();
          }

        }

        if (aggregation!=null && storeForLater) {

          // Annotations for another aggregation are created now and kept under the status text,
          // aggregation and intraday period until that aggregation is shown.
          SymbolAndAggregation key = new SymbolAndAggregation(statusText.getString(), aggregation, intradayPeriod);

          FastVector aInfos = (FastVector)annotationInfos.get(key);
          if (aInfos==null) {
            aInfos = new FastVector();
          }

          aInfos.addElement(new AnnotationInfo(paneIndex, factory.createAnnotation(annotationParameters)));
          annotationInfos.put(key, aInfos);

        }
        else {
          Annotation newAnnotation = factory.createAnnotation(annotationParameters);
          getLayerGroup(paneIndex).getTopLayer().addLayerObject((LayerObject) newAnnotation);
        }

      }
      catch (Exception e) {
        logger.error("Error while adding anotation", e);
      }

    } // while()

  } // loadAnnotations()


  /**
   * Get a list of all annotations in the chart.
   * @return A comma-separated list of annotations, each prefixed with its pane index and aggregation.
   */
  public String getAnnotationList() {

    String annotationList = "";

    // display the annotations in the *current* aggregation
    for (int i=0; i < layerGroups.size(); i++) {

      Layer layer = getLayerGroup(i).getTopLayer();

      Enumeration layerObjects = layer.getLayerObjects();

      while (layerObjects.hasMoreElements()) {

        Object tmp = layerObjects.nextElement();

        if (!(tmp instanceof Annotation)) {
          continue;
        }

        Annotation annotation = (Annotation)tmp;

        if (annotationList.length()>0) {
          annotationList += ", ";
        }

        // Each entry is "[pane,aggregation]" followed by the annotation's properties, in the same
        // form loadAnnotations reads back.
        annotationList = annotationList + "["+i+","+aggregationLabel(chartSpace.getChartProperties().getAggregation(), chartSpace.getChartProperties().getIntradayAggregation())+"]"+annotation.getPropertiesString();

      } // while()

    }

    // also query the annotation infos for annotation properties

    for (Enumeration e=annotationInfos.keys(); e.hasMoreElements(); ) {

      SymbolAndAggregation symbolAndAggregation = (SymbolAndAggregation)e.nextElement();
      // Stored entries that match the current aggregation are skipped, so only annotations for
      // other aggregations come from the store. For non-intraday aggregations the intraday period
      // is ignored. Keys for every status text are listed, not only the current one.
      if (symbolAndAggregation.getAggregation()==chartSpace.getChartProperties().getAggregation() &&
          (symbolAndAggregation.getAggregation()!=Aggregation.intraday || symbolAndAggregation.getIntradayAggregation()==chartSpace.getChartProperties().getIntradayAggregation())) {
        continue;
      }

      FastVector aInfos = (FastVector)annotationInfos.get(symbolAndAggregation);
      if (aInfos==null) {
        continue;
      }


      for (int i=0; i<aInfos.size(); i++) {

        AnnotationInfo aInfo = (AnnotationInfo)aInfos.get(i);

        if (annotationList.length()>0) {
          annotationList += ", ";
        }

        annotationList +=
          "["+
          aInfo.getPaneIndex()+
          ","+
          aggregationLabel(symbolAndAggregation.getAggregation(), symbolAndAggregation.getIntradayAggregation())+
          "]"+
          ((Annotation)aInfo.getAnnotation()).getPropertiesString();

      }


    }

    return annotationList;

  } // getAnnotationList()


  /**
   * For intraday the period is appended after a colon, e.g. the intraday code followed by ":15";
   * other aggregations give the code alone.
   */
  private static String aggregationLabel(Aggregation aggregation, int intradayPeriod) {

    String aggregationStr = Aggregation.toCode(aggregation);
    if (aggregation==Aggregation.intraday) {
      aggregationStr += ":"+intradayPeriod;
    }
    return aggregationStr;

  }


  /**
   * Create and add the given list of price levels to the chart.
   * @param priceLevelList A list of price levels to create for the chart.
   */
  public final void addPriceLevels(String priceLevelList) {

    if (Debug.parametersChecked) {
      Debug.requireTrue(priceLevelList!=null);
    }

    PriceLevelPropertiesParser priceLevelParser;

    try {
      priceLevelParser = new PriceLevelPropertiesParser(priceLevelList);
    }
    catch (Exception e) {
      priceLevelParser = null;
      logger.error("Error while creating PriceLevelPropertiesParser", e);
    }

    if (priceLevelParser==null) {
      return;
    }

    VerticalScaleControl vs = getLayerGroup(0).getTopLayer().getVerticalScale();

    // One price level is created on the main vertical scale per parsed entry. A failing entry is
    // logged and skipped.
    while (priceLevelParser.nextPriceLevel()) {

      try {
        vs.createScaleObject("PriceLevel");
      }
      catch (Exception e) {
        logger.error("Error while creating Price Level", e);
      }

    }

  } // addPriceLevels()


  /**
   * Gets the drawn price levels of the main vertical scale.
   * @return A string description of the price levels, separated by commas.
   */
  public String getPriceLevels() {

    String priceLevelList = "";

    // Price levels are read only from the top layer of pane 0.
    VerticalScaleControl vs = getLayerGroup(0).getTopLayer().getVerticalScale();

    FastVector priceLevels = vs.getPriceLevels();

    for (int i=0; i<priceLevels.size(); i++) {

      PriceLevel priceLevel = (PriceLevel)priceLevels.elementAt(i);

      priceLevelList += ((priceLevelList.length()>0)?", ":"")+priceLevel.getFullString();

    }

    return priceLevelList;

  } // getPriceLevels()



  /**
   * Refreshes the vertical scales of all layers.
   */
  public final void refreshVerticalScales() {
    for (int i=0; i < layerGroups.size(); i++) {
      LayerGroup layerGroup = (LayerGroup)layerGroups.elementAt(i);
      for (int j=0; j < layerGroup.getNumLayers(); j++) {
        Layer layer = layerGroup.getLayer(j);
        // Empty layer slots are skipped.
        if (layer != null) {
          layer.getVerticalScale().refresh();
        }
      }
    }
  }


  /**
   * Removes the given layer from the chart.
   * @param layer The layer to be removed.
   */
  public final void removeLayer(Layer layer) {

    LayerGroup layerGroup = layer.getLayerGroup();

    VerticalScaleControl vs = layer.getVerticalScale();

    // The scale's panel is removed and the listener and scales detached before the scale is
    // disposed. The layer leaves its group last, after revalidation.
    removePanel((ChameleonPanel)vs);

    layer.removeLayerListener(layerListener);
    layer.detachTimeScale();
    layer.detachVerticalScale();


    // get rid of the vertical scale
    verticalScales.removeElement(vs);
    layerGroup.removeVerticalScale(vs, layer);
    vs.disposeScale();


    // now make sure everything is refreshed
    validate2();

    layerGroup.removeLayer(layer);

  } // removeLayer()


  /**
   * Removes the pane (layer group) with the given index.
   * @param paneIndex The index of the pane to be removed.
   */
  public final void removePane(int paneIndex) {

    if (Debug.parametersChecked) {
      Debug.requireTrue(paneIndex>=0 && paneIndex<getPaneCount());
    }

    LayerGroup layerGroup = getLayerGroup(paneIndex);

    // Only an empty group may be removed.
    if (Debug.parametersChecked) {
      Debug.requireTrue(layerGroup.isEmpty());
    }

    FastVector layersToDelete = new FastVector();

    // Each layer's vertical scale is removed from the lists and the chart space before it is
    // disposed.
    for (int i=layerGroup.getNumLayers()-1; i>=0; i--) {

      Layer layer = layerGroup.getLayer(i);

      VerticalScaleControl vs = layer.getVerticalScale();

      layer.removeLayerListener(layerListener);

      layersToDelete.addElement(layer.getVerticalScale());

      verticalScales.removeElement(vs);
      chartSpace.removeVerticalScale(vs);

      vs.disposeScale();
      removePanel((ChameleonPanel) vs);

    } // for

    int newWeight = groupWeights[paneIndex];

    // Pane weights always total 10,000, and the removed pane's weight goes to pane 0. With weights
    // 6000, 3000, 1000 and pane 1 removed, the shift gives 6000, 1000, then 3000 is added to get
    // 9000, 1000. The copy length uses the pane count from before the group is removed, so this
    // shift must come before removeElementAt.
    System.arraycopy(groupWeights, paneIndex+1, groupWeights, paneIndex, getPaneCount()-paneIndex-1);

    layerGroups.removeElementAt(paneIndex);

    int num = getPaneCount();
    groupWeights[0] += newWeight;

    if (Debug.assertsEnabled) {
      int total = 0;
      for (int i = 0; i < num; i++) {
        total += groupWeights[i];
      }
      Debug.assertTrue(total == 10000);
    }

    chartSpace.removeLayerGroup(layerGroup);

    layerGroup.dispose2();

    removePanel((ChameleonPanel) layerGroup);

    // Focus goes to the enclosing container, or to the panel itself when it has no parent.
    Container parent = getRealPanel();

    if (parent.getParent()!=null) {
      parent = parent.getParent();
    }

    parent.requestFocusInWindow();

    validate2();

  } // removePane()


  // returns the 0-based index of the layer group containing the given layer
  public final int getPaneIndex2(Layer layer) {

    if (Debug.parametersChecked) {
      Debug.requireTrue(layer!=null);
    }

    LayerGroup layerGroup = layer.getLayerGroup();

    int numPanes = getPaneCount();

    for (int i = 0; i < numPanes; i++) {
      if (layerGroup == getLayerGroup(i)) {
        return i;
      }
    }

    // Groups are compared by identity. A layer whose group isn't a pane of this chart throws.
    throw new IllegalArgumentException();

  }

  /**
   * Gets the 0-based index of the given layer group's chart pane.
   * @param layerGroup A layer group in the chart.
   * @return The index of the layer group in the chart pane.
   */
  public final int getPaneIndex3(LayerGroup layerGroup) {

    int numPanes = getPaneCount();

    for (int i = 0; i < numPanes; i++) {
      if (layerGroup == getLayerGroup(i)) {
        return i;
      }
    }

    throw new IllegalArgumentException();

  }

  /**
   * True only when paneIndex is in range and the pane at that index is this exact group.
   */
  private boolean isGroupAtPane(LayerGroup layerGroup, int paneIndex) {

    int numPanes = getPaneCount();

    for (int i = 0; i < numPanes; i++) {
      if (layerGroup == getLayerGroup(i) && paneIndex==i) {
        return true;
      }
    }

    return false;

  }

  public Selectable getSelectedObject() {
    return chartSpace.getSelectedObject();
  }

  /**
   * Select the given VisualObject.
   */
  public final void selectVisualObject(VisualObject vo) {
    chartSpace.selectObject(vo);
  }

  /**
   * Gets the selected plot of the chart.
   */
  public VisualObject getFocusedObject() {
    VisualObject vo = chartSpace.getSelectedPlot();
    return vo;
  }

  /**
   * For the focused object, get the plot styles that can be substituted for it.
   * @see #getCurrentPlotStyle
   * @see #getFocusedObject
   */
  public PlotStyleDescription[] getApplicablePlotStyles() {

    VisualObject vo = getFocusedObject();

    LayerObject owner = (vo==null)?null:vo.getOwner();

    return chartSpace.getPlotStylesFor(vo, owner);

  }

  private boolean isPlotStyleApplicable(VisualObject focusedObject, LayerObject affectedObject, String plotStyleId) {

    PlotStyleDescription [] plotStyles = chartSpace.getPlotStylesFor(focusedObject, affectedObject);

    if (plotStyles==null) {
      return false;
    }

    // A null style list means nothing applies. Each description is compared with the id string
    // through its own equals.
    for (PlotStyleDescription ps : plotStyles) {

      if (ps.equals(plotStyleId)) {
        return true;
      }

    }

    return false;

  }//isPlotStyleApplicable()

  public String getMainPlotStyle() {

    if (chartFooterSource==null) {
      return null;
    }

    Plot plot = getMainPlotOf(chartFooterSource);

    // LevelPlot is tested before LinePlot, so a plot that is both reports the level style.
    if (plot instanceof StandardBarPlot) {
      return PlotStyleDescription.barPlot.getId();
    }

    if (plot instanceof CandlestickPlot) {
      return PlotStyleDescription.candlestickPlot.getId();
    }

    if (plot instanceof LevelPlot) {
      return PlotStyleDescription.levelPlot.getId();
    }

    if (plot instanceof LinePlot) {
      return PlotStyleDescription.linePlot.getId();
    }

    if (plot instanceof AreaPlot) {
      return PlotStyleDescription.areaPlot.getId();
    }

    return null;

  } // getMainPlotStyle()

  /**
   * Get the current plot style of the focused object.
   * @see #getFocusedObject
   */
  public String getCurrentPlotStyle() {
    return getPlotStyleId(getFocusedObject());
  }//getCurrentPlotStyle()

  /**
   * @see #getCurrentPlotStyle
   */
  public final String getMainPlotStyleId(MainObject owner) {
    return getPlotStyleId(owner.getMainPlot());
  }//getMainPlotStyleId()

  /**
   * @see #getCurrentPlotStyle
   */
  private String getPlotStyleId(VisualObject vo) {

    PlotStyleDescription description = ChartSpace.getPlotStyleOf(vo);
    if (description!=null) {
      return description.getId();
    }

    return null;

  }

  /**
   * Applies the given plot style to the main object of the chart, if there is one.
   */
  public void setMainPlotStyle(String plotStyleId) {

    // Does nothing while the chart has no main object.
    if (chartFooterSource!=null) {
      applyMainPlotStyle((MainObject)chartFooterSource, plotStyleId, chartFooterSource.getLayer().getLayerGroup());
    }

  }

  public void setMainPlotStyle(PlotStyleDescription plotStyle) {
    setMainPlotStyle(plotStyle.getId());
  }

  public void setDesiredPlotStyle(String plotStyle) {
    defaultName = plotStyle;
  }

  private void applyPlotStyle(VisualObject oldPlot, LayerObject owner, String plotStyleId, boolean notify, LayerGroup layerGroup) {

    if (!isPlotStyleApplicable(oldPlot, owner, plotStyleId)) {
      logger.warn("Plot style \""+plotStyleId+"\" is not applicable for the current chart.");
      return;
    }

    if (!(oldPlot instanceof Plot)) {
      return;
    }

    ChartDataSource cds = ((Plot)oldPlot).getDataSource();
    Plot newPlot;

    TimeSeriesField timeSeriesField = null;
    Color c = null;

    // Simple plots keep their field. Raw data otherwise falls back to the default value field, and
    // the field is null in the remaining cases.
    if (oldPlot instanceof SimplePlotBase) {
      timeSeriesField = ((SimplePlotBase)oldPlot).getField();
    }
    else if (owner instanceof RawDataLayerObject) {
      timeSeriesField = StandardFields.defaultValue;
    }

    // A candlestick has no single color to carry over, so the group's least-used color is chosen;
    // other plots keep their "color" property.
    if (oldPlot instanceof CandlestickPlot) {
      c = chartSpace.leastUsedColor(layerGroup);
    }
    else {
      c = (Color)new LiveProperty((EventSource)oldPlot, "color").get();
    }


    if (PlotStyleDescription.barPlot.equals(plotStyleId)) {

      if (oldPlot instanceof StandardBarPlot) {
        return;
      }

      newPlot = new StandardBarPlot(cds, owner, c);
      applyPlotSettings(oldPlot, newPlot);

    }
    else if (PlotStyleDescription.candlestickPlot.equals(plotStyleId)) {

      if (oldPlot instanceof CandlestickPlot) {
        return;
      }

      newPlot = new CandlestickPlot(cds, owner, chartSpace.decreaseColor, chartSpace.increaseColor, chartSpace.decreaseBorderColor, chartSpace.increaseBorderColor);
      applyPlotSettings(oldPlot, newPlot);

    }
    else {
      if (PlotStyleDescription.linePlot.equals(plotStyleId)) {

        // Histogram and level plots that are also LinePlots are still converted; only a plain line
        // plot returns unchanged.
        if (oldPlot instanceof LinePlot  &&
            !(oldPlot instanceof HistogramPlot) &&
            !(oldPlot instanceof LevelPlot)) {
          return;
        }

        newPlot = new LinePlot(cds, owner, timeSeriesField, c);
      }
      else if (PlotStyleDescription.histogramPlot.equals(plotStyleId)) {

        if (oldPlot instanceof HistogramPlot) {
          return;
        }

        newPlot = new HistogramPlot(cds, owner, timeSeriesField, c);
        applyPlotSettings(oldPlot, newPlot);

      }
      else if (PlotStyleDescription.areaPlot.equals(plotStyleId)) {

        if (oldPlot instanceof AreaPlot) {
          return;
        }

        newPlot = new AreaPlot(cds, owner, timeSeriesField, c);
        applyPlotSettings(oldPlot, newPlot);

      }
      else if (PlotStyleDescription.levelPlot.equals(plotStyleId)) {

        if (oldPlot instanceof LevelPlot) {
          return;
        }

        newPlot = new LevelPlot(cds, owner, timeSeriesField, (owner instanceof RawDataLayerObject) ? chartSpace.rawDataLevelColor : c);
        applyPlotSettings(oldPlot, newPlot);

      }
      else {

        // An unknown style id leaves the plot unchanged.
        if (Debug.assertsEnabled) {
          Debug.assertTrue(false);
        }
        return;

      }
    }

    // Read before the swap so the selection can move from the old plot to the new one.
    boolean wasSelected = (getSelectedObject()==oldPlot);

    if (owner instanceof RawDataLayerObject) {

      RawDataLayerObject rawDataLayerObject = (RawDataLayerObject)owner;

      rawDataLayerObject.setPlot(newPlot);

      // Tick level charts also get bid and ask level plots next to the main plot.
      if (PlotStyleDescription.levelPlot.equals(plotStyleId) &&
          chartSpace.getChartProperties().getAggregation() == Aggregation.tick) {

        LevelPlot bidPlot = new LevelPlot(cds, owner, StandardFields.bid, chartSpace.studyLevelColor);
        LevelPlot askPlot = new LevelPlot(cds, owner, StandardFields.ask, chartSpace.defaultLineColor);

        rawDataLayerObject.addPlot(bidPlot);
        rawDataLayerObject.addPlot(askPlot);

      }

      // Metadata plots are re-added after every plot change on raw data.
      rawDataLayerObject.addMetadataPlots();

    }
    else {

      if (Debug.assertsEnabled) {
        Debug.assertTrue(owner instanceof Study);
      }

      // Any owner that isn't raw data must be a SingleLayerStudy, or this cast throws. The old
      // plot is disposed only after the study holds the new one.
      SingleLayerStudy study = (SingleLayerStudy)owner;

      study.replacePlot((Plot)oldPlot, newPlot);

      ((Plot)oldPlot).dispose();

    }

    if (wasSelected) {
      selectVisualObject(newPlot);
    }

 } // applyPlotStyle()


  public final void refreshMetadataPlots(LayerObject rawDataLayerObject) {

    // Metadata plots are left alone in tick aggregation and for objects that aren't raw data.
    if (!(rawDataLayerObject instanceof RawDataLayerObject) || chartSpace.getChartProperties().getAggregation() == Aggregation.tick) {
      return;
    }

    RawDataLayerObject rdlo = (RawDataLayerObject)rawDataLayerObject;

    for (int i=0; i<rdlo.getPlots().size(); i++) {

      if (!(rdlo.getPlots().elementAt(i) instanceof MetadataPlotBase)) {
        continue;
      }

      MetadataPlotBase plot = (MetadataPlotBase)rdlo.getPlots().elementAt(i);

      MainObject owner = null;

      Layer layer = plot.getLayer();

      if (layer!=null) {
        LayerGroup layerGroup = layer.getLayerGroup();
        if (layerGroup!=null) {
          owner = layerGroup.getFirstMainObject();
        }
      }

      boolean isPlotOwner = false;

      if (owner!=null && layer!=null) {
        isPlotOwner = (plot.getOwner() == owner);
      }

      // Metadata is visible only if shown in all panes or if the plot belongs to its pane's first
      // main object. Colors and font are applied either way. The plot id indexes
      // metadataPlotSettings.
      plot.setStyle((displayProperties.showMetadataInAllPanes || isPlotOwner)?displayProperties.metadataPlotSettings[plot.getId()].visible:false,
                    displayProperties.metadataPlotSettings[plot.getId()].foreground,
                    displayProperties.metadataPlotSettings[plot.getId()].background,
                    displayProperties.metadataFont);

    } // for

  } // refreshMetadataPlots()

  /**
   * Change the main plot of the given object to the given plot type
   * @param layerObject The object whose main plot will be changed.
   * @param plotStyleId The id of the plot style to apply.
   * @param layerGroup The layer group used for choosing the plot color.
   */
  public final void applyMainPlotStyle(MainObject layerObject, String plotStyleId, LayerGroup layerGroup) {
    Plot oldPlot = layerObject.getMainPlot();
    // An object without a main plot is left unchanged.
    if (oldPlot==null) {
      return;
    }
    applyPlotStyle(oldPlot, layerObject, plotStyleId, true, layerGroup);
  }


  public final void applyFocusedPlotStyle(String plotStyleId) {

    VisualObject focusedObject = getFocusedObject();
    // With no focused owner the style goes to the chart's main object.
    LayerObject owner = (focusedObject!=null)?focusedObject.getOwner():null;

    if (owner!=null) {
      Layer layer = owner.getLayer();
      LayerGroup layerGroup = layer.getLayerGroup();
      applyPlotStyle(focusedObject, owner, plotStyleId, true, layerGroup);
    }
    else {
      setMainPlotStyle(plotStyleId);
    }
  }

  /**
   * @see #getFocusedObject
   */
  public final void setFocusedPlotStyle(PlotStyleDescription plotStyle) {
    applyFocusedPlotStyle(plotStyle.getId());
  }

  public void setPlotColors(ChartDisplayProperties props) {

    for (int i=0; i<8; i++) {
      chartSpace.seriesColors[i] = displayProperties.seriesColors[i];
    }

    chartSpace.increaseColor = props.increaseColor;
    chartSpace.decreaseColor = props.decreaseColor;
    chartSpace.increaseBorderColor = props.increaseBorderColor;
    chartSpace.decreaseBorderColor = props.decreaseBorderColor;
    chartSpace.rawDataLevelColor = props.rawDataLevelColor;
    chartSpace.studyLevelColor = props.studyLevelColor;
    chartSpace.defaultLineColor = props.defaultLineColor;

  }

  /**
   * @param stretchPeriod the stretch period of the chart.
   * @param intradayAggregation the intraday aggregation period.
   */
  public final void setAggregation(Aggregation aggregation, StretchPeriod stretchPeriod, int intradayAggregation) {

    final Aggregation oldAgg = chartSpace.getChartProperties().getAggregation();

    final StretchPeriod oldStretchPeriod = chartSpace.getChartProperties().getStretchPeriod();
    final int oldIntradayAgg = chartSpace.getChartProperties().getIntradayAggregation();

    // Nothing is saved or rebuilt when aggregation, stretch period and intraday period are all
    // unchanged.
    if (aggregation==oldAgg && intradayAggregation==oldIntradayAgg && stretchPeriod==oldStretchPeriod) {
      return; // aggregation is unchanged
    }

    // Annotations and price levels are saved before the aggregation changes and restored after, so
    // they follow the chart through reconfiguration.
    saveAnnotations();

    savePriceLevels();

    chartSpace.configureAggregation(aggregation, stretchPeriod, intradayAggregation);

    // Plot styles are refreshed whenever tick is on either side, including tick to tick with a new
    // period. Properties are reapplied only when entering or leaving tick.
    if ((oldAgg == Aggregation.tick || aggregation == Aggregation.tick)) {
      refreshPlotStyles();
    }
    if ((oldAgg == Aggregation.tick && aggregation != Aggregation.tick) ||
        (oldAgg != Aggregation.tick && aggregation == Aggregation.tick)) {
      applyProperties(displayProperties, true);
    }

    restoreAnnotations();

    restorePriceLevels();

  } // setAggregation()

  public final void refreshPlotStyles() {

    Aggregation aggregation = chartSpace.getChartProperties().getAggregation();

    for (MainObject mainObject : (List<MainObject>) chartSpace.getAllMainObjects()) {

      if (mainObject != chartFooterSource) {
        if (mainObject.getLayer()==null) {
          continue;
        }
        // In tick aggregation, raw data is shown as a level plot and everything else as a line,
        // colored from pane 0's group.
        if (aggregation==Aggregation.tick) {
          String plotStyleId = (mainObject instanceof RawDataLayerObject) ? PlotStyleDescription.levelPlot.getId() : PlotStyleDescription.linePlot.getId();
          applyMainPlotStyle(mainObject, plotStyleId, getLayerGroup(0));
        }
        else {
          PlotStyleDescription tmpS = getPlotStyleDescription(mainObject, mainObject.getLayer());
          // Outside tick, each object gets its computed default style for its own pane.
          applyMainPlotStyle((MainObject) mainObject, tmpS.getId(), mainObject.getLayer().getLayerGroup());
        }
      }

    } // for()

    if (chartFooterSource==null) {
      return;
    }

    // Before tick forces a level or line plot, the current style is kept in defaultName so it can
    // be brought back when leaving tick.
    if (aggregation==Aggregation.tick) {

      defaultName = getMainPlotStyleId((MainObject)chartFooterSource);
      String plotStyleId = (chartFooterSource instanceof RawDataLayerObject)? PlotStyleDescription.levelPlot.getId() : PlotStyleDescription.linePlot.getId();
      applyMainPlotStyle((MainObject)chartFooterSource, plotStyleId, getLayerGroup(0));

    }
    else {

      String tmpS = getPlotStyleDescription(chartFooterSource, chartFooterSource.getLayer()).getId();

      // A desired style that doesn't suit the main plot is replaced by the computed default.
      if (!isPlotStyleApplicable(((MainObject)chartFooterSource).getMainPlot(), (MainObject)chartFooterSource, defaultName)) {
        defaultName = tmpS;
      }

      applyMainPlotStyle((MainObject)chartFooterSource, (defaultName!=null)?defaultName:tmpS, getLayerGroup(0));

      // store the plot style now in use
      defaultName = getMainPlotStyleId((MainObject)chartFooterSource);

    }

  } // refreshPlotStyles()


  public void setShowAllSessions(boolean show) {

    // Does nothing when the setting is unchanged. Otherwise it uses the same save and restore
    // bracket as setAggregation.
    if (chartSpace.getChartProperties().getShowAllSessions() == show) {
      return;
    }

    saveAnnotations();
    savePriceLevels();

    chartSpace.setShowAllSessions(show);

    restoreAnnotations();
    restorePriceLevels();

  }


  public void setGaplessIntraday(boolean gaplessIntraday) {

    // Does nothing when the setting is unchanged. Otherwise it uses the same save and restore
    // bracket as setAggregation.
    if (chartSpace.getChartProperties().getGaplessIntraday() == gaplessIntraday) {
      return;
    }

    saveAnnotations();
    savePriceLevels();

    chartSpace.setGaplessIntraday(gaplessIntraday);

    restoreAnnotations();
    restorePriceLevels();

  }


  public void setTimeZoneSetting(int timeZoneSetting) {
    chartSpace.setTimeZoneSetting(timeZoneSetting);
  }

  public int getTimeZoneSetting() {
    return chartSpace.getTimeZoneSetting();
  }


}
