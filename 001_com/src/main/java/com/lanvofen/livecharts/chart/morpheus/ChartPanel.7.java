package com.lanvofen.livecharts.chart.morpheus;
import com.lanvofen.jmaf.charts.AggregationInfo;
import com.lanvofen.jmaf.charts.ChartDataSourceProxy;
import com.lanvofen.jmaf.charts.ChartFooter;
import com.lanvofen.jmaf.charts.ChartPermissions;
import com.lanvofen.jmaf.charts.ChartSpace;
import com.lanvofen.jmaf.charts.EmptyVerticalScaleControl;
import com.lanvofen.jmaf.charts.HeaderCell;
import com.lanvofen.jmaf.charts.HeaderControl;
import com.lanvofen.jmaf.charts.Layer;
import com.lanvofen.jmaf.charts.LayerGroup;
import com.lanvofen.jmaf.charts.LayerObject;
import com.lanvofen.jmaf.charts.MainObject;
import com.lanvofen.jmaf.charts.ProxiableChartDataSource;
import com.lanvofen.jmaf.charts.ProxyingChartDataSource;
import com.lanvofen.jmaf.charts.ProxyingChartDataSourceProxy;
import com.lanvofen.jmaf.charts.Selectable;
import com.lanvofen.jmaf.charts.TimeScaleControl;
import com.lanvofen.jmaf.charts.VerticalScaleControl;
import com.lanvofen.jmaf.charts.annotation.Annotation;
import com.lanvofen.jmaf.charts.annotation.AnnotationFactory;
import com.lanvofen.jmaf.charts.annotation.AnnotationFactoryRegistry;
import com.lanvofen.jmaf.charts.annotation.SymbolContextFreeAnnotation;
import com.lanvofen.jmaf.charts.study.Study;
import com.lanvofen.jmaf.charts.study.StudyFactory;
import com.lanvofen.jmaf.charts.study.StudyFactoryRegistry;
import com.lanvofen.jmaf.charts.study.StudyLayerObject;
import com.lanvofen.jmaf.util.StringWithListener;
import com.lanvofen.livecharts.expressionshortcuts.ExpressionShortcutGlobalListener;
import com.lanvofen.livecharts.print.PrintingContext;
import com.lanvofen.livecharts.print.component.PrintableComponent;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.Debug;
import com.lanvofen.util.FastVector;
import com.lanvofen.util.awt.ChameleonPanel;
import com.lanvofen.util.i18n.LanguageManager;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;

/**
 * This class is the visual container of the chart.
 *
 */
public class ChartPanel extends ChameleonPanel implements ExpressionShortcutGlobalListener, PrintableComponent, MouseWheelListener
{
  private static final Logger logger = Logger.getLogger (ChartPanel.class);
  private static LanguageManager languageManager = LanguageManager.getInstance();

  private int cursorTracking = 2;

  private int[] groupWeights = new int[100];
  private FastVector layerGroups = new FastVector();
  private FastVector verticalScales = new FastVector();

  private List emptyScaleControls = new ArrayList<EmptyVerticalScaleControl>();
  private TimeScaleControl timeScale;

  private ChartFooter chartFooter;

  private AggregationInfo aggregationInfo;

  private ChartSpace chartSpace;


  private boolean autoScale = true;
  private LayerObject chartFooterSource = null;

  private StringWithListener statusText = new StringWithListener("");
  private FastVector listeners = new FastVector();


  private List availableStudies = null;
  private StudyFactoryRegistry studyFactoryRegistry;

  private List annotationList = null;

  private AnnotationFactoryRegistry annotationFactoryRegistry;

  private boolean ornamentsDisplayed;
  private Restrictions restrictions;
  private List proxies = new ArrayList();

  //Annotations Save and Restore Work
  private Hashtable annotationInfos = new Hashtable();
  private Hashtable annotationTable = new Hashtable();

  private boolean disposed = false;

  public void setTickFilterType(int tickFilterType)   {
    // An unchanged filter returns early and leaves annotations and price levels untouched.
    if (chartSpace.getChartProperties().getTickFilterType() == tickFilterType)   {
      return;
    }
    // Annotations and price levels are stored under the symbol and aggregation key. They are taken
    // off before the filter change and put back under the same key afterwards.
    saveAnnotations();
    savePriceLevels();
    chartSpace.setTickFilterType(tickFilterType);
    restoreAnnotations();
    restorePriceLevels();
  }

  public int getTickFilterType()   {
    return chartSpace.getTickFilterType();
  }

  public void setStudyFactoryRegistry(StudyFactoryRegistry studyFactoryRegistry)   {
    if (Debug.parametersChecked)   {
      Debug.requireTrue(studyFactoryRegistry!=null);
    }
    this.studyFactoryRegistry = studyFactoryRegistry;
    this.availableStudies = null;    // re-load list of available studies
  }

  public void setAnnotationFactoryRegistry(AnnotationFactoryRegistry annotationFactoryRegistry)   {
    if (Debug.parametersChecked)   {
      Debug.requireTrue(annotationFactoryRegistry!=null);
    }
    this.annotationFactoryRegistry = annotationFactoryRegistry;
    this.annotationList = null;    // re-load list of available annotations
  }


  public String[] getSymbolPlotStyles()   {
    return chartSpace.getSymbolPlotStyles();
  }

  public String[] getExpressionPlotStyles()   {
    return chartSpace.getExpressionPlotStyles();
  }

  private void layoutPanes()   {
    int y;
    int height;
    Dimension size = getSize();

    height = size.height;
    int numLGs = layerGroups.size();
    int timeScaleHeight = timeScale.getNeededHeight();
    int chartFooterHeight = isChartFooterVisible() ? chartFooter.getNeededHeight() : 0;
    int aggregationHeight = timeScaleHeight;
    // every layer group needs at least 1 pixel, with a 5 pixel separator between groups
    int heightNeeded = timeScaleHeight + chartFooterHeight+1*numLGs+5*(numLGs-1);
    // Clamping to the minimum keeps the spare height k1 from going negative. For example, two
    // groups with a 20 pixel time scale and no footer need 20 + 2 + 5 = 27 pixels.
    if (height<heightNeeded)   height = heightNeeded;

    int w=0;
    // calculate max scale width
    for (int l1=0;l1<verticalScales.size();l1++)   {
      VerticalScaleControl vsc = getVerticalScale(l1);
      int w2 = vsc.getNeededWidth();
      if (w2>w)   {
        w = w2;
      }
    }

    y = 0;
    int k1 = height-heightNeeded;

    // calculate maximum number of Vertical Scales inside a single LayerGroup
    int maxNumOfVS = 0;
    for (int t=0;t<numLGs;t++)   {
      LayerGroup lg = getLayerGroup(t);
      int numOfVS = lg.getNumVerticalScales();
      if (numOfVS>maxNumOfVS)   maxNumOfVS = numOfVS;
    }

    // remove empty scale controls
    Iterator iterator = emptyScaleControls.iterator();
    while (iterator.hasNext())   {
      EmptyVerticalScaleControl esc = (EmptyVerticalScaleControl)iterator.next();
      removePanel(esc);
    }
    emptyScaleControls.clear();

    for (int i=0;i<numLGs;i++)   {
      int lgHeight;
      if (i==numLGs-1)   {
        // The last group takes whatever is left above the time scale and footer, so rounding
        // losses from the weighted groups all land here.
        lgHeight = height-timeScaleHeight-chartFooterHeight - y;
      }   else
          lgHeight = 1 + (k1 * groupWeights[i]) / 10000;
      LayerGroup lg = getLayerGroup(i);

      int numOfVS = lg.getNumVerticalScales();

      int l2=-w;
      int l3=size.width;

      // first, add empty scale controls
      for (int j=maxNumOfVS-1;j>=numOfVS;j--)   {
        EmptyVerticalScaleControl esc = new EmptyVerticalScaleControl(j, chartSpace);
        setProperties(esc);

        int x;
        // Even scale indices stack inward from the right edge and odd indices stack inward from
        // the left edge. The left cursor starts at -w, so the first odd column lands at x = 0.
        if (j%2==0)   {
          x=l3-w;
          l3=x;
        }   else   {
          x=l2+w;
          l2=x;
        }
        esc.setBounds2(x,y,w,lgHeight);
        addPanel(esc);

        emptyScaleControls.add(esc);
      }

      // second, position the vertical scales of lg
      for (int j=numOfVS-1;j>=0;j--)   {
        VerticalScaleControl vsc = lg.getVerticalScale(j);

        int x;
        if (j%2==0)   {
          x=l3-w;
          l3=x;
        }   else   {
          x=l2+w;
          l2=x;
        }
        vsc.setBounds2(x,y,w,lgHeight);
      }
      // With maxNumOfVS = 3, indices 0 and 2 sit on the right and 1 on the left. The plot then
      // starts at w*(3/2) = w and is size.width - 3w wide.
      lg.setBounds2(w*(maxNumOfVS/2),y,size.width-w*maxNumOfVS,lgHeight);
      y += lgHeight + 5;
    }

    int l2=-w;
    int l3=size.width;

    // empty scale controls beside the time scale
    for (int j=maxNumOfVS-1;j>=0;j--)   {
      EmptyVerticalScaleControl esc = new EmptyVerticalScaleControl(chartSpace);
      setProperties(esc);

      int x;
      if (j%2==0)   {
        x=l3-w;
        l3=x;
      }   else   {
        x=l2+w;
        l2=x;
      }

      esc.setBounds2(x,height-timeScaleHeight-chartFooterHeight,w,timeScaleHeight);
      addPanel(esc);

      emptyScaleControls.add(esc);
    }

    timeScale.setBounds2(w*(maxNumOfVS/2),height-timeScaleHeight-chartFooterHeight,
                         size.width-w*maxNumOfVS,timeScaleHeight);

    // Aggregation info takes the rightmost scale column in the time scale row, at the time scale's
    // height.
    aggregationInfo.setBounds2(size.width - w, height-aggregationHeight-chartFooterHeight, w, aggregationHeight);

    chartFooter.setBounds2(0, height-chartFooterHeight, size.width, chartFooterHeight);
  }

  private List getAvailableFactories()   {
    if (availableStudies==null)   {
      String[] allowedNames = null;
      if (restrictions!=null && restrictions.getStudies()!=null)   {
        allowedNames = restrictions.getStudies();
      }
      // keep only the names the restrictions allow, without duplicates
      List list = new ArrayList();
      List allowedList = (allowedNames!=null) ? Arrays.asList(allowedNames) : null;
      Iterator iterator = studyFactoryRegistry.names.iterator();
      while (iterator.hasNext())   {
        String name = (String)iterator.next();
        if (!list.contains(name) && (allowedList==null || allowedList.contains(name)))   {
          list.add(name);
        }
      }
      availableStudies = list;
    }
    return availableStudies;
  }

  public StudyFactory[] getAllStudyFactories()   {
    return studyFactoryRegistry.getFactories();
  }


  private AnnotationFactory getAnnotationFactory(String name)   {
    AnnotationFactory factory = null;
    // Returns null for names not in the available list.
    if (getAvailableAnnotations().contains(name))   {
      factory = annotationFactoryRegistry.getFactory(name);
    }
    return factory;
  }


  private List getAvailableAnnotations()   {
    // The result is cached until setAnnotationFactoryRegistry clears it.
    if (annotationList==null)   {
      String[] allowedNames = null;
      if (restrictions!=null && restrictions.getTools()!=null)   {
        allowedNames = restrictions.getTools();
      }
      List list = new ArrayList();
      // the selection tool always comes first
      AnnotationFactory selectionFactory = annotationFactoryRegistry.getSelectionFactory();
      if (selectionFactory!=null)   {
        list.add(selectionFactory.getName());
      }
      List allowedList = (allowedNames!=null) ? Arrays.asList(allowedNames) : null;
      for (int i=0;i<annotationFactoryRegistry.names.size();i++)   {
        String name = (String)annotationFactoryRegistry.names.get(i);
        if (!list.contains(name) && (allowedList==null || allowedList.contains(name)))   {
          list.add(name);
        }
      }
      annotationList = list;
    }
    return annotationList;
  }

  public final void applyToObjectAt(String annotationName, Point p) {
    Selectable s = getSelectableAt(p);
    MainObject mainObject = getChartSpace().findMainObject(s);

    // The time scale is tested before the main object, and a hit there always creates a new layer.
    // A point that matches nothing changes nothing.
    if (s == getTimeScale()) {
      createLayer(annotationName, false);
      return;
    }

    if (mainObject != null) {
      replaceMainObjectInternal(mainObject, annotationName, false);
    }   else if (s instanceof VerticalScaleControl)  {
      Layer layer = ((VerticalScaleControl) s).getLayer();
      addSymbol(annotationName, layer, false);
    }   else if (s instanceof LayerGroup)  {
      addSymbolToNewLayer(annotationName, (LayerGroup)s, false);
    }
  }
  public final Selectable getSelectableAt(Point p)   {
    Dimension size = getSize();
    int chartFooterHeight = isChartFooterVisible() ? chartFooter.getNeededHeight() : 0;
    // The time scale band uses strict bounds on both sides, matching mouseWheelMoved.
    if (p.y>size.height-timeScale.getNeededHeight()-chartFooterHeight && p.y<size.height-chartFooterHeight)   {
      return timeScale;
    }   else   {
      int numLGs = layerGroups.size();
      for (int i=0;i<numLGs;i++)   {
        LayerGroup lg = getLayerGroup(i);
        Rectangle r = lg.getBounds();
        if (p.y>=r.y && p.y<r.y+r.height)   {
          HeaderControl hc = lg.getSymbolHeaderAt(p);
          HeaderCell check = lg.getStudyCellAt(p);
          // Symbol headers win over study cells, and study cells win over the plot area. A study
          // cell with no visual objects falls through to the area checks.
          if (hc != null && hc.getLayerObject() instanceof MainObject) {
            return ((MainObject) hc.getLayerObject()).getMainPlot();
          }	else

          if (check != null && check.getLayerObject().getVisualObjects() != null && check.getLayerObject().getVisualObjects().length > 0) {
            return check.getLayerObject().getVisualObjects()[0];
          }    else

          if (p.x>=r.x && p.x<r.x+r.width)   {
            return lg;
          }   else   {
            int numVS = lg.getNumVerticalScales();
            for (int j=0;j<numVS;j++)   {
              VerticalScaleControl vsc = lg.getVerticalScale(j);
              r = vsc.getBounds();
              if (p.x>=r.x && p.x<r.x+r.width)   {
                return vsc;
              }
            }
            return lg;
          }
        }
      }
    }
    // Null when the point is in a separator gap or outside every group and the time scale band.
    return null;
  }

  public void mouseWheelMoved(MouseWheelEvent e)  {
    int clicks = e.getUnitsToScroll();
    Dimension size = getSize();
    int chartFooterHeight = isChartFooterVisible() ? chartFooter.getNeededHeight() : 0;
    // Inside the time scale band, negative units zoom out and positive units zoom in.
    if (e.getY()>size.height-timeScale.getNeededHeight()-chartFooterHeight && e.getY()<size.height-chartFooterHeight)   {
      if (clicks<0)   {
        timeScale.zoomOut();
      }   else   {
        timeScale.zoomIn();
      }
    }   else   {
      int numLGs = layerGroups.size();
      for (int i=0;i<numLGs;i++)   {
        LayerGroup lg = getLayerGroup(i);
        Rectangle r = lg.getBounds();
        if (e.getY()>=r.getY() && e.getY()<r.getY()+r.getHeight())   {
          int numVS = lg.getNumVerticalScales();
          for (int j=0;j<numVS;j++)   {
            VerticalScaleControl vsc = lg.getVerticalScale(j);
            r = vsc.getBounds();
            if (e.getX()>=r.getX() && e.getX()<r.getX()+r.getWidth())   {
              if (clicks<0)   {
                vsc.zoomOut();
              }   else   {
                vsc.zoomIn();
              }
              return;
            }
          }
          // Over a group's plot area, the wheel falls through to horizontal scrolling. A point in
          // a separator gap also ends up there.
          break;
        }
      }

      // scroll horizontally by about one percent of the width per unit
      int hp = (int)(-clicks*size.width*0.01/timeScale.getAverageBarWidth());
      // When truncation gives zero, the chart still moves one bar, in the direction opposite to
      // the sign of the units.
      if (hp==0)   {
        hp = clicks>0 ? -1 : 1;
      }
      // Horizontal scrolling happens only while scrolling is permitted. Zooming is not affected.
      if (ChartPermissions.scrollEnabled)
      timeScale.scrollBars(hp);
    }
  }

  //Annotations Save and Restore Work
private void saveAnnotations() {
  // With no symbol text, nothing is saved or removed.
  if (statusText.getString().length() == 0) return;
  chartSpace.restoreDefaultChartTool();
  SymbolAndAggregation symbolAndAggregation = new SymbolAndAggregation(statusText.getString(),
                                                                       chartSpace.getChartProperties().getAggregation(),
                                                                       chartSpace.getChartProperties().getIntradayAggregation());


  // Save Standard Annotations Only
  FastVector annotationInfoCollection = new FastVector();
  Enumeration enumeration;
  Annotation annotation;
  // Only the top layer of the first group is saved, and every entry gets pane index 0.
  Layer topLayer = getLayerGroup(0).getTopLayer();

  enumeration = topLayer.getLayerObjects();
  while (enumeration.hasMoreElements()) {
    Object object = enumeration.nextElement();
    if (object instanceof Annotation) {
      // Symbol context free annotations are not saved, so they stay on the layer.
      if (!(object instanceof SymbolContextFreeAnnotation)) {
        annotationInfoCollection.add(new AnnotationInfo(0, object));
      }
    }
  }

  topLayer = getLayerGroup(0).getTopLayer();
  for (int annotationIndex = 0; annotationIndex < annotationInfoCollection.size(); annotationIndex++) {
    annotation = (Annotation) ((AnnotationInfo )annotationInfoCollection.get(annotationIndex)).getAnnotation();
    if (annotation.getLayer() == topLayer) {
      topLayer.removeLayerObject(annotation, true);
    }
  }


  // This replaces any earlier entry for the same symbol and aggregation.
  annotationInfos.put(symbolAndAggregation, annotationInfoCollection);
}
  private void restoreAnnotations() {
    if (statusText.getString().length() == 0) return;
    SymbolAndAggregation symbolAndAggregation = new SymbolAndAggregation(statusText.getString(), chartSpace.getChartProperties().getAggregation(), chartSpace.getChartProperties().getIntradayAggregation());

    FastVector annotationInfoCollection = (FastVector)annotationInfos.get(symbolAndAggregation);
    if (annotationInfoCollection!=null) {
      LayerGroup layerGroup = getLayerGroup(0);
      Layer topLayer = layerGroup.getTopLayer();
      AnnotationInfo annotationInfo;
      for (int annotationIndex = 0; annotationIndex < annotationInfoCollection.size(); annotationIndex++) {
        annotationInfo = (AnnotationInfo) annotationInfoCollection.get(annotationIndex);
        int paneIndex = annotationInfo.getPaneIndex();
        // Only pane 0 entries are re-added. The table keeps the entry after restoring.
        if (paneIndex==0) {
          Annotation annotation = (Annotation) annotationInfo.getAnnotation();
          topLayer.addLayerObject(annotation);
        }
      }
    }
  }
  private void savePriceLevels() {
    if (statusText.getString().length() == 0) return;
    SymbolAndAggregation symbolAndAggregation = new SymbolAndAggregation(statusText.getString(), chartSpace.getChartProperties().getAggregation(), chartSpace.getChartProperties().getIntradayAggregation());
    FastVector priceLevels = new FastVector();

    VerticalScaleControl verticalScaleControl = getLayerGroup(0).getTopLayer().getVerticalScale();
    FastVector priceLevelCollection = verticalScaleControl.getPriceLevels();
    // The levels are copied into a new vector before the scale's levels are cleared, so the table
    // entry is a separate vector from the one the scale returned.
    for (int i=0; i<priceLevelCollection.size(); i++) {
      priceLevels.add(priceLevelCollection.elementAt(i));
    }
    verticalScaleControl.clearPriceLevels();
    annotationTable.put(symbolAndAggregation, priceLevels);
  }

  private void restorePriceLevels() {
    if (statusText.getString().length() == 0) return;
    SymbolAndAggregation symbolAndAggregation = new SymbolAndAggregation(statusText.getString(), chartSpace.getChartProperties().getAggregation(), chartSpace.getChartProperties().getIntradayAggregation());

    FastVector priceLevels = (FastVector)annotationTable.get(symbolAndAggregation);
    if (priceLevels!=null) {
      LayerGroup layerGroup = getLayerGroup(0);
      Layer layer = layerGroup.getTopLayer();
      VerticalScaleControl verticalScaleControl = layer.getVerticalScale();
      verticalScaleControl.setPriceLevels(priceLevels);
    }
  }

  public List getChartTableColumns()   {
    return chartSpace.getChartTableColumns();
  }

  public List getChartTableRows()   {
    return chartSpace.getChartTableRows();
  }
  public final void saveAsJpeg(String filePath, int jpegWidth, int jpegHeight)   {
    try   {
      BufferedImage offScreenBufferedImage = new BufferedImage(jpegWidth,
                                                               jpegHeight, BufferedImage.TYPE_INT_RGB);
      Graphics g = offScreenBufferedImage.getGraphics();
      // prepare for offline painting

      paintLayout(g, new Dimension(jpegWidth, jpegHeight), false);
      // release the graphics context
      g.dispose();

      FileOutputStream stream = new FileOutputStream(filePath);
      DataOutputStream out = new DataOutputStream(stream);
      JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(out);
      JPEGEncodeParam param = encoder.getDefaultJPEGEncodeParam(offScreenBufferedImage);
      // compression quality to 100%
      param.setQuality(1.0F, true);

      encoder.setJPEGEncodeParam(param);
      encoder.encode(offScreenBufferedImage);

      out.flush();
      out.close();
      stream.close();
    }   catch (Throwable thrown)   {
      // Any failure, checked or not, leaves this method unchecked.
      throw rethrowUnchecked(thrown);
    }
  }

  public JComponent getComponent() {
    return getRealPanel() instanceof JComponent ? (JComponent) getRealPanel() : null;
  }

  public Dimension getComponentPrintSize() {
    Container c = getRealPanel();
    // Null when the real panel is not a JComponent.
    if (c==null || !(c instanceof JComponent)) return null;
    return ((JComponent)c).getSize();
  }

  public final void printComponent2(Graphics g, PrintingContext context, boolean smallFont)   {
    paintLayout(g, context.getPrintDimension(), smallFont);
  }

  @Override
  public final void paintBackground(Graphics g) {
    paintLayout(g, getSize(), true);
  }
  public void setPrinterFriendly(boolean printerFriendly) {
    this.disposed = printerFriendly;
  }
  public boolean isPrinterFriendly() {
    return disposed;
  }

  /**
   * Follows input proxies upward until chartFooterSource is found. Returns false if
   * chartFooterSource is null, a null source is reached, or the chain ends in a source that is not
   * proxying.
   */
  private boolean reachesRootSource(ProxyingChartDataSource pcds) {
    while (chartFooterSource != null) {
      if (pcds==null) return false;
      ChartDataSourceProxy chartDataSourceProxy =  pcds.getInputProxy();
      ProxiableChartDataSource proxiableChartDataSource = chartDataSourceProxy.getProxiable();
      if (chartFooterSource == proxiableChartDataSource) {
        return true;
      }   else  if (!(proxiableChartDataSource instanceof ProxyingChartDataSource))  {
        return false;
      }
      pcds = (ProxyingChartDataSource) proxiableChartDataSource;

    }
    return false;
  }



  /**
   * When true, studies are collected from the data proxies and must reach chartFooterSource.
   * Nested proxying proxies are searched one level deep. When false, layer groups are walked.
   */
  private List getStudies2(boolean useLayerGroups) {
    List result = new ArrayList();

    if (useLayerGroups) {
      // loop through dataproxies where studies are proxyingchartdatasource

      Iterator dataProxiesIterator = proxies.iterator();
      while (dataProxiesIterator.hasNext()) {
        ChartDataSourceProxy dataProxy = (ChartDataSourceProxy) dataProxiesIterator.next();
        List proxyingList = dataProxy.getProxyingList();
        Iterator proxyingIterator = proxyingList.iterator();
        while (proxyingIterator.hasNext()) {
          ProxyingChartDataSource object = (ProxyingChartDataSource) proxyingIterator.next();
          if (object instanceof Study && reachesRootSource(object) && !result.contains(object)) {
            result.add((Study) object);

          } else if (object instanceof ProxyingChartDataSourceProxy && reachesRootSource(object)) {
            List dataList = ((ProxyingChartDataSourceProxy) object).getProxyingList();
            Iterator dataIterator = dataList.iterator();
            while (dataIterator.hasNext()) {
              ProxyingChartDataSource object2 = (ProxyingChartDataSource) dataIterator.next();
              if (object2 instanceof Study && !result.contains(object2)) {
                result.add((Study) object2);
              }
            }
          }
        }
      }
      return result;
    } else {
      // loop through layer groups
      List uniqueStudies = new ArrayList();

      for (int layerGroupIndex=0; layerGroupIndex<layerGroups.size(); layerGroupIndex++) {
        LayerGroup layerGroup = getLayerGroup(layerGroupIndex);

        int layers = layerGroup.getNumLayers();
        for (int layerIndex=0; layerIndex<layers; layerIndex++)  {
          Layer layer = layerGroup.getLayer(layerIndex);

          LayerObject []layerObjects = layer.getAllLayerObjects();
          for (int layerObjectIndex=0; layerObjectIndex<layerObjects.length; layerObjectIndex++) {
            LayerObject layerObject = layerObjects[layerObjectIndex];

            ProxyingChartDataSource study = null;
            if (layerObject instanceof StudyLayerObject) {
              StudyLayerObject studyLayerObject = (StudyLayerObject) layerObject;
              study = studyLayerObject.getStudy();
              if (uniqueStudies.contains(study)) {
                break;
              } else {
                uniqueStudies.add(study);
              }
            } else if (layerObject instanceof Study) {
              study = (Study) layerObject;
            }

            if (study !=null && !result.contains(study)) {
              ChartDataSourceProxy dataSourceProxy = study.getInputProxy();
              // A study without an input proxy is skipped.
              if (dataSourceProxy==null) continue;
              if (dataSourceProxy instanceof ProxyingChartDataSourceProxy) {
                dataSourceProxy = ((ProxyingChartDataSourceProxy) dataSourceProxy).getInputProxy();
              }
              ProxiableChartDataSource input = dataSourceProxy.getProxiable();

              if (input==chartFooterSource) {
                result.add(study);
              } else if (result.contains(input)) {
                result.add(study);
              } else if (input instanceof ProxyingChartDataSource) {
                result.add(study);
                // insert the chain of input studies in front of this study
                int addingPos = result.size()-1;
                // Each input is inserted at the same position, which pushes earlier insertions
                // right, so a study's inputs end up before it. For example, with footer <- A <- B
                // <- C, finding C first gives [C], then [B, C], then [A, B, C].
                while (true) {
                  if (input==chartFooterSource) break;
                  result.add(addingPos, (Study) input);
                  ProxyingChartDataSource pcds = (ProxyingChartDataSource) input;
                  dataSourceProxy = pcds.getInputProxy();
                  input = dataSourceProxy.getProxiable();
                  // The walk stops at the footer source or at an input already collected, so a
                  // shared input is listed only once.
                  if (result.contains(input)) break;
                }
              }
            }
          }
        }
      }
      return result;
    }
  }


}
