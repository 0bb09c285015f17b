package com.lanvofen.livecharts.chart.morpheus;

import com.lanvofen.jmaf.charts.Aggregation;
import com.lanvofen.jmaf.charts.AggregationInfo;
import com.lanvofen.jmaf.charts.BackgroundPainter;
import com.lanvofen.jmaf.charts.ChartDataSourceProxy;
import com.lanvofen.jmaf.charts.ChartFooter;
import com.lanvofen.jmaf.charts.ChartSpace;
import com.lanvofen.jmaf.charts.DataView;
import com.lanvofen.jmaf.charts.EmptyVerticalScaleControl;
import com.lanvofen.jmaf.charts.Layer;
import com.lanvofen.jmaf.charts.LayerGroup;
import com.lanvofen.jmaf.charts.LayerListener;
import com.lanvofen.jmaf.charts.LayerObject;
import com.lanvofen.jmaf.charts.MainObject;
import com.lanvofen.jmaf.charts.StandardFields;
import com.lanvofen.jmaf.charts.TimeScaleControl;
import com.lanvofen.jmaf.charts.VerticalScaleControl;
import com.lanvofen.jmaf.charts.VisualObject;
import com.lanvofen.jmaf.charts.annotation.Annotation;
import com.lanvofen.jmaf.charts.annotation.AnnotationFactoryRegistry;
import com.lanvofen.jmaf.charts.annotation.JmafAnnotationFactoryRegistry;
import com.lanvofen.jmaf.charts.plot.AreaPlot;
import com.lanvofen.jmaf.charts.plot.CandlestickPlot;
import com.lanvofen.jmaf.charts.plot.CommonPlotBase;
import com.lanvofen.jmaf.charts.plot.LevelPlot;
import com.lanvofen.jmaf.charts.plot.LinePlot;
import com.lanvofen.jmaf.charts.plot.SimplePlotBase;
import com.lanvofen.jmaf.charts.plot.StandardBarPlot;
import com.lanvofen.jmaf.charts.plot.metadata.MetadataPlotBase;
import com.lanvofen.jmaf.charts.study.JmafStudyFactoryRegistry;
import com.lanvofen.jmaf.charts.study.StudyFactoryRegistry;
import com.lanvofen.jmaf.charts.tool.ChartTool;
import com.lanvofen.jmaf.charts.tool.ContextMenuCreator;
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.jmaf.util.StringWithListener;
import com.lanvofen.livecharts.expressionshortcuts.ExpressionShortcutGlobalListener;
import com.lanvofen.livecharts.expressionshortcuts.ExpressionShortcutsManager;
import com.lanvofen.livecharts.print.component.PrintableComponent;
import com.lanvofen.livecharts.research.template.ModelProvider;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.Debug;
import com.lanvofen.util.FastVector;
import com.lanvofen.util.awt.ChameleonPanel;
import com.lanvofen.util.beans.EventSource;
import com.lanvofen.util.beans.ExtendedColorPropertyOwner;
import com.lanvofen.util.beans.LiveProperty;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class ChartPanel
    extends ChameleonPanel
    implements ExpressionShortcutGlobalListener, PrintableComponent, MouseWheelListener
{

    // Switches cursor tracking on while the mouse is inside the chart and off when it leaves.
    final class MyEnterExitMouseListener extends MouseAdapter
    {
        private MyEnterExitMouseListener()
        {
        }

        @Override
        public final void mouseEntered(MouseEvent mouseevent)
        {
            // mouseInside stops repeated enter and exit events from resetting tracking more than
            // once.
            if(!mouseInside)
                chartSpace.setCursorTracking(cursorTracking);
            mouseInside = true;
        }

        @Override
        public final void mouseExited(MouseEvent mouseevent)
        {
            // The event point is moved into this panel's coordinates by adding the source
            // component's offset. Moving from one child component to another inside the chart
            // therefore does not count as leaving.
            int x = mouseevent.getComponent().getBounds().x + mouseevent.getX();
            int y = mouseevent.getComponent().getBounds().y + mouseevent.getY();
            // A point exactly on the panel's edge counts as outside.
            if(x <= 0 || x >= getSize().width || y <= 0 || y >= getSize().height)
            {
                if(mouseInside)
                    chartSpace.setCursorTracking(0);
                mouseInside = false;
            }
        }
    }

    private static final Logger logger = Logger.getLogger(com.lanvofen.livecharts.chart.morpheus.ChartPanel.class);

    private static LanguageManager languageManager = LanguageManager.getInstance();

    private int cursorTracking;
    private int[] groupWeights;
    private FastVector layerGroups;
    private FastVector verticalScales;
    private List emptyScaleControls;
    private TimeScaleControl timeScale;
    private ChartFooter chartFooter;
    private AggregationInfo aggregationInfo;
    private ChartSpace chartSpace;
    private Session session;
    private DataView dataView;
    /**
     * Set from the constructor's flag and passed on to every vertical scale that addPane creates.
     */
    private boolean initialized;
    private boolean autoScale;
    private String defaultName;
    private LayerObject chartFooterSource;
    private StringWithListener statusText;
    private FastVector listeners;
    private ChartDisplayProperties displayProperties;
    private Color separatorColor;
    private List availableStudies;
    private StudyFactoryRegistry studyFactoryRegistry;
    private List annotationList;
    private AnnotationFactoryRegistry annotationFactoryRegistry;
    private boolean ornamentsDisplayed;
    private Restrictions restrictions;
    private MyEnterExitMouseListener enterExitListener;
    private boolean mouseInside;
    private MyMouseListener mouseListener;
    private ChartTool[] chartTools;
    private LayerListener layerListener;
    private List proxies;
    private int[] preferredPaneHeights;
    private Hashtable annotationInfos;
    private Hashtable annotationTable;
    private boolean disposed;

    public ChartPanel(Aggregation aggregation, int i, Session session1, BackgroundPainter backgroundpainter, boolean flag, Restrictions restrictions1, boolean flag1,
                      boolean flag2, int j, ModelProvider modelprovider)
    {
        super(true);
        // This value is kept and only handed to the chart space while the mouse is inside.
        // Tracking starts at 0 a few lines below.
        cursorTracking = 2;
        groupWeights = new int[100];
        layerGroups = new FastVector();
        verticalScales = new FastVector();
        emptyScaleControls = new ArrayList();
        dataView = new DataView(this);
        initialized = false;
        autoScale = true;
        defaultName = null;
        chartFooterSource = null;
        statusText = new StringWithListener("");
        listeners = new FastVector();
        availableStudies = null;
        annotationList = null;
        enterExitListener = new MyEnterExitMouseListener();
        mouseInside = false;
        mouseListener = new MyMouseListener();
        layerListener = new LayerListener(this, null);
        proxies = new ArrayList();
        preferredPaneHeights = null;
        annotationInfos = new Hashtable();
        annotationTable = new Hashtable();
        disposed = false;
        restrictions = restrictions1;
        ornamentsDisplayed = flag;
        studyFactoryRegistry = JmafStudyFactoryRegistry.getInstance();
        annotationFactoryRegistry = JmafAnnotationFactoryRegistry.getInstance();
        java.util.List list1 = getAvailableAnnotations();
        chartTools = new ChartTool[list1.size()];
        // The first tool is created with no parent, and every other tool is created with it as
        // parent. It is also installed as both the current and the default tool.
        // getAvailableAnnotations must therefore return at least one name, or this line throws.
        chartTools[0] = annotationFactoryRegistry.getFactory((String)list1.get(0)).createTool((ChartTool)null);
        for(int k = 1; k < chartTools.length; k++)
            chartTools[k] = annotationFactoryRegistry.getFactory((String)list1.get(k)).createTool(chartTools[0]);

        session = session1;
        chartSpace = new ChartSpace(this, aggregation, i, flag1, flag2, j);
        if(backgroundpainter != null)
            chartSpace.setBackgroundPainter(backgroundpainter);
        chartSpace.setChartTool(chartTools[0]);
        chartSpace.setDefaultChartTool(chartTools[0]);
        chartSpace.addChartSpaceListener(new MyChartSpaceListener());
        chartSpace.setCursorTracking(0);
        timeScale = new TimeScaleControl();
        timeScale.addMouseListener2((MouseListener)enterExitListener);
        aggregationInfo = new AggregationInfo(chartSpace);
        chartSpace.addTimeScale(timeScale);
        addPanel((ChameleonPanel)timeScale);
        addPanel(aggregationInfo);
        chartFooter = new ChartFooter(chartSpace);
        chartSpace.setChartFooter(chartFooter);
        addPanel(chartFooter);
        chartFooter.addMouseListener2((MouseListener)enterExitListener);
        // The first pane is created here, so getLayerGroup(0) and pane weight 0 are always present
        // after construction.
        addPane(true, true);
        addMouseListener2((MouseListener)mouseListener);
        addMouseListener2((MouseListener)enterExitListener);
        addMouseMotionListener((MouseMotionListener)mouseListener);
        addMouseWheelListener((MouseWheelListener)this);
        dataView.setFont(new Font("SansSerif", 0, 11));
        dataView.addMouseListener2((MouseListener)enterExitListener);
        dataView.addMouseListener2((MouseListener)new MouseAdapter()
        {

            private void showPopup(MouseEvent mouseevent)
            {
                ChartPanel.getPopupMenu(ChartPanel.this).show(dataView.getRealPanel(), mouseevent.getX(), mouseevent.getY());
            }

            @Override
            public final void mouseClicked(MouseEvent mouseevent)
            {
                // Both click and release are checked, because AWT platforms differ in which event
                // reports the popup trigger. Button 3 is accepted as well.
                if(mouseevent.isPopupTrigger() || mouseevent.getButton() == 3)
                    showPopup(mouseevent);
            }

            @Override
            public final void mouseReleased(MouseEvent mouseevent)
            {
                if(mouseevent.isPopupTrigger() || mouseevent.getButton() == 3)
                    showPopup(mouseevent);
            }

        }
        );
        chartSpace.setDataView(dataView);
        // The data view is put at index 0, ahead of the panels added earlier.
        addPanelAt(dataView, 0);
        addComponentListener(new ComponentAdapter()
        {

            @Override
            public final void componentResized(ComponentEvent componentevent)
            {
                // Re-applies the data view's current bounds through setBounds2 each time this
                // panel is resized.
                if(dataView != null)
                {
                    Rectangle rectangle = dataView.getBounds();
                    dataView.setBounds2(rectangle.x, rectangle.y, rectangle.width, rectangle.height);
                }
            }

        }
        );
        // Runs after every panel exists, because it styles the scales, panes and data view built
        // above.
        applyProperties((ChartDisplayProperties)null, false);
        ExpressionShortcutsManager.getInstance().addGlobalListener(this);
    }

    public void setContextMenuCreator(ContextMenuCreator contextmenucreator)
    {
        if(chartSpace != null)
            chartSpace.setContextMenuCreator(contextmenucreator);
    }

    @Override
    public final void dispose2()
    {
        // Freezing first keeps the chart space from updating while its parts are removed below.
        chartSpace.freeze();
        ExpressionShortcutsManager.getInstance().removeGlobalListener(this);
        disposePanels();
        updateCursorMode(false);
        int i = getPaneCount();
        // Panes are removed from the last to the first, so the indices still to be visited stay
        // valid.
        for(int j = i - 1; j >= 0; j--)
        {
            LayerGroup layergroup = getLayerGroup(j);
            for(int i1 = layergroup.getNumLayers() - 1; i1 >= 0; i1--)
            {
                Layer layer = layergroup.getLayer(i1);
                // Layer listeners are removed before the group is disposed, so no layer calls back
                // into this panel afterwards.
                layer.removeLayerListener(layerListener);
            }

            chartSpace.removeLayerGroup(layergroup);
            layergroup.dispose2();
            removePanel((ChameleonPanel)layergroup);
        }

        // Vertical scales include the extra scales made by addVerticalScaleForGroup, not only one
        // per pane.
        for(int k = verticalScales.size() - 1; k >= 0; k--)
        {
            VerticalScaleControl verticalscalecontrol = getVerticalScale(k);
            chartSpace.removeVerticalScale(verticalscalecontrol);
            verticalscalecontrol.dispose2();
            removePanel((ChameleonPanel)verticalscalecontrol);
        }

        chartSpace.removeTimeScale(timeScale);
        removePanel((ChameleonPanel)timeScale);
        for(ChartDataSourceProxy chartdatasourceproxy : (List<ChartDataSourceProxy>)proxies)
            chartdatasourceproxy.dispose();

        dataView.dispose2();
        Enumeration enumeration = annotationInfos.elements();
        // Every annotation in every list in annotationInfos is disposed. An empty table leaves the
        // loop at once.
        do
        {
            if(!enumeration.hasMoreElements())
                break;
            FastVector fastvector = (FastVector)enumeration.nextElement();
            int l = fastvector.size();
            for(int i1 = 0; i1 < l; i1++)
            {
                AnnotationInfo annotationinfo = (AnnotationInfo)fastvector.get(i1);
                ((Annotation)annotationinfo.getAnnotation()).dispose();
            }

        } while(true);
        // Clearing the context menu creator only has an effect while chartSpace is not null.
        setContextMenuCreator(null);
        chartSpace.clearChartSpaceListeners();
        // The base class is disposed last, after all child panels have been detached.
        super.dispose2();
    }

    public final void disposePanels()
    {
        int i = getPaneCount();
        for(int j = i - 1; j >= 0; j--)
        {
            LayerGroup layergroup = getLayerGroup(j);
            Container container = layergroup.getRealPanel();
            if(container instanceof SwingUnderlayFactory.MyJPanel)
                ((SwingUnderlayFactory.MyJPanel)container).dispose();
        }

        for(int k = verticalScales.size() - 1; k >= 0; k--)
        {
            VerticalScaleControl verticalscalecontrol = getVerticalScale(k);
            Container container1 = verticalscalecontrol.getRealPanel();
            if(container1 instanceof SwingUnderlayFactory.MyJPanel)
                ((SwingUnderlayFactory.MyJPanel)container1).dispose();
        }

        ChameleonPanel achameleonpanel[] = {
            timeScale, dataView, chartFooter, aggregationInfo
        };
        for(int k = 0; k < achameleonpanel.length; k++)
            disposePanel(achameleonpanel[k]);

        for(EmptyVerticalScaleControl emptyverticalscalecontrol : (List<EmptyVerticalScaleControl>)emptyScaleControls)
            disposePanel(emptyverticalscalecontrol);

        // This panel's own underlying panel is disposed too, after all its children.
        disposePanel(this);
    }

    private static void disposePanel(ChameleonPanel chameleonpanel)
    {
        // Only underlying panels of the MyJPanel type are disposed. Any other kind is left alone.
        if(chameleonpanel.getRealPanel() instanceof SwingUnderlayFactory.MyJPanel)
            ((SwingUnderlayFactory.MyJPanel)chameleonpanel.getRealPanel()).dispose();
    }

    public void setPreferredPaneHeights(int ai[])
    {
        preferredPaneHeights = ai;
    }

    // Converts the preferred pane heights into weights that add up to 10000.
    private void updatePaneHeights()
    {
        int i = layerGroups.size();
        // The heights are applied only once there is one for every pane. Until then the weights
        // stay as they are.
        if(preferredPaneHeights == null || preferredPaneHeights.length < i)
            return;
        int j = 0;
        for(int k = 0; k < i; k++)
        {
            // Heights of zero or less are raised to 1 in the caller's array. This keeps every pane
            // visible and the sum above zero.
            if(preferredPaneHeights[k] <= 0)
                preferredPaneHeights[k] = 1;
            j += preferredPaneHeights[k];
        }

        int l = 0;
        for(int i1 = 1; i1 < i; i1++)
        {
            // Integer division can leave a remainder, which goes to pane 0 so the weights add up
            // to exactly 10000. For example, heights {300, 100, 100} give 2000 and 2000 here and
            // 6000 for pane 0.
            groupWeights[i1] = (10000 * preferredPaneHeights[i1]) / j;
            l += groupWeights[i1];
        }

        groupWeights[0] = 10000 - l;
        // An array that matches the pane count exactly is used once and then dropped. A longer
        // array is kept for panes added later.
        if(preferredPaneHeights.length == i)
            preferredPaneHeights = null;
    }

    private LayerGroup addPaneMatchingHeaders()
    {
        boolean flag = false;
        boolean flag1 = false;
        for(int i = 0; i < layerGroups.size(); i++)
        {
            LayerGroup layergroup = getLayerGroup(i);
            // The new pane shows symbol or study headers if any existing pane shows them.
            flag = flag || layergroup.getSymbolHeadersDisplayed();
            flag1 = flag1 || layergroup.getStudyHeadersDisplayed();
        }

        return addPane(flag, flag1);
    }

    public final LayerGroup addPane(boolean flag, boolean flag1)
    {
        // groupWeights has room for 100 entries, so this is the hard limit on panes.
        if(layerGroups.size() == groupWeights.length)
            throw new RuntimeException("Pane maximum reached.");
        LayerGroup layergroup = new LayerGroup();
        layergroup.setSymbolHeadersDisplayed(flag);
        layergroup.setStudyHeadersDisplayed(flag1);
        chartSpace.addLayerGroup(layergroup);
        layergroup.setMouseAdapter(enterExitListener);
        VerticalScaleControl verticalscalecontrol = new VerticalScaleControl();
        verticalscalecontrol.setAutoScale(autoScale);
        verticalscalecontrol.setOrnamentsDisplayed(ornamentsDisplayed);
        chartSpace.addVerticalScale(verticalscalecontrol);
        verticalscalecontrol.addMouseListener2((MouseListener)enterExitListener);
        Layer layer = new Layer();
        layergroup.addLayer(layer);
        layergroup.addVerticalScale(verticalscalecontrol, layer);
        layer.setTimeScale(timeScale);
        layer.setVerticalScale(verticalscalecontrol);
        layer.addLayerListener(layerListener);
        layergroup.setDataBarColor(new Color(0, 128, 0));
        layerGroups.add(layergroup);
        verticalScales.add(verticalscalecontrol);
        addPanel((ChameleonPanel)layergroup);
        addPanel((ChameleonPanel)verticalscalecontrol);
        int i = layerGroups.size();
        // Pane weights always add up to 10000; a new pane takes its share from the others.
        if(preferredPaneHeights != null && preferredPaneHeights.length >= i)
            updatePaneHeights();
        else
        if(i == 1)
        {
            groupWeights[0] = 10000;
        } else
        {
            int j = 0;
            for(int k = 0; k < i - 1; k++)
            {
                // Each existing weight is scaled by (i-1)/i, and the new pane takes whatever is
                // left. Rounding down makes the new pane's share slightly larger.
                groupWeights[k] = (groupWeights[k] * (i - 1)) / i;
                j += groupWeights[k];
            }

            groupWeights[i - 1] = 10000 - j;
            // With fewer than four panes the new pane is held to 2500, and the difference goes to
            // the pane just above it. Two panes give {7500, 2500}. A third then gives {5000, 1666}
            // plus 3334, which is adjusted to {5000, 2500, 2500}.
            if(i < 4)
            {
                int l = groupWeights[i - 1] - 2500;
                groupWeights[i - 1] -= l;
                groupWeights[i - 2] += l;
            }
        }
        // Checks that the pane weights still add up to 10000.
        if(Debug.assertsEnabled)
        {
            int i1 = 0;
            for(int j1 = 0; j1 < i; j1++)
                i1 += groupWeights[j1];

            Debug.assertTrue(i1 == 10000);
        }
        validate2();
        return layergroup;
    }

    public final Layer addVerticalScaleForGroup(LayerGroup layergroup)
    {
        Layer layer = new Layer();
        Layer layer1 = layer;
        LayerGroup layergroup1 = layergroup;
        ChartPanel chartpanel = this;
        // The constructor argument alternates between 0 and 1 depending on whether the group
        // already holds an even or odd number of layers. The count is taken before the new layer
        // is added.
        VerticalScaleControl verticalscalecontrol = new VerticalScaleControl(layergroup1.getNumLayers() % 2 == 0 ? 0 : 1);
        verticalscalecontrol.setAutoScale(chartpanel.autoScale);
        verticalscalecontrol.setOrnamentsDisplayed(chartpanel.ornamentsDisplayed);
        verticalscalecontrol.addMouseListener2((MouseListener)chartpanel.enterExitListener);
        chartpanel.chartSpace.addVerticalScale(verticalscalecontrol);
        layergroup1.addLayer(layer1);
        layergroup1.addVerticalScale(verticalscalecontrol, layer1);
        layer1.setTimeScale(chartpanel.timeScale);
        layer1.setVerticalScale(verticalscalecontrol);
        layer1.addLayerListener(chartpanel.layerListener);
        // The scale joins verticalScales, so autoscale changes and dispose2 reach it. No pane is
        // added, so the pane weights are unchanged.
        chartpanel.verticalScales.add(verticalscalecontrol);
        chartpanel.addPanel((ChameleonPanel)verticalscalecontrol);
        chartpanel.validate2();
        return layer;

    }

    public void setVerticalAutoscale(boolean flag)
    {
        // Does nothing when the value is unchanged. Panes added later read autoScale when they are
        // created.
        if(flag == autoScale)
            return;
        autoScale = flag;
        for(int i = 0; i < verticalScales.size(); i++)
            getVerticalScale(i).setAutoScale(flag);

    }

    public boolean getVerticalAutoscale()
    {
        return autoScale;
    }

    public boolean isSnapEnabled()
    {
        return chartSpace.isSnapEnabled();
    }

    public void setSnapEnabled(boolean flag)
    {
        chartSpace.setSnapEnabled(flag);
    }

    public String getSnapPoints()
    {
        return chartSpace.getSnapPoints();
    }

    public void setSnapPoints(String s)
    {
        // Snap points are stored in upper case. A null argument throws.
        chartSpace.setSnapPoints(s.toUpperCase());
    }

    public boolean getShowDescriptionInHeader()
    {
        return chartSpace.getShowDescriptionInHeader();
    }

    public void setShowDescriptionInHeader(boolean flag)
    {
        // Also stored in the display properties, so displayProperties must already be set.
        displayProperties.showMarkers = flag;
        chartSpace.setShowDescriptionInHeader(flag);
    }

    public LayerGroup getLayerGroup(int i)
    {
        return (LayerGroup)layerGroups.get(i);
    }

    public final LayerGroup getLayerGroupAt(int i, int j)
    {
        // Returns the first pane whose bounds contain the point, or null if none does.
        for(int k = 0; k < layerGroups.size(); k++)
        {
            Rectangle rectangle = getLayerGroup(k).getBounds();
            if(rectangle.contains(i, j))
                return getLayerGroup(k);
        }

        return null;
    }

    public Layer getLayer(int i)
    {
        return ((LayerGroup)layerGroups.get(i)).getTopLayer();
    }

    public VerticalScaleControl getVerticalScale(int i)
    {
        return (VerticalScaleControl)verticalScales.get(i);
    }

    public TimeScaleControl getTimeScale()
    {
        return timeScale;
    }

    public int getPaneCount()
    {
        return layerGroups.size();
    }

    // Draws the separator bars between the panes.
    @Override
    public final void paint(Graphics g)
    {
        Dimension dimension = getSize();
        g.setColor(separatorColor);
        int i = layerGroups.size();
        // Every pane except the last gets a 5-pixel bar along its bottom edge. The bar extends 2
        // pixels past each side so its 3D edges are not drawn.
        for(int j = 0; j < i - 1; j++)
        {
            Rectangle rectangle = getLayerGroup(j).getBounds();
            g.fill3DRect(-2, rectangle.y + rectangle.height, dimension.width + 4, 5, true);
        }

    }

    public ChartDisplayProperties getProperties()
    {
        return displayProperties;
    }

    private void setTimeScaleProperties(TimeScaleControl timescalecontrol)
    {
        timescalecontrol.setForeground(displayProperties.foregroundColor);
        timescalecontrol.setSeparatorColor(displayProperties.separatorColor);
        timescalecontrol.setHighlightColor(displayProperties.highlightColor);
        timescalecontrol.setFont(getFont());
    }

    private void setVerticalScaleProperties(VerticalScaleControl verticalscalecontrol)
    {
        verticalscalecontrol.setForeground(displayProperties.foregroundColor);
        verticalscalecontrol.setSeparatorColor(displayProperties.separatorColor);
        verticalscalecontrol.setHighlightColor(displayProperties.highlightColor);
        verticalscalecontrol.setFullPrecision(displayProperties.fullPrecision);
        verticalscalecontrol.setSymbolValueMarker(displayProperties.symbolValueMarker);
        verticalscalecontrol.setStudyValueMarker(displayProperties.studyValueMarker);
        verticalscalecontrol.setFont(getFont());
    }

    private void setEmptyScaleProperties(EmptyVerticalScaleControl emptyverticalscalecontrol)
    {
        emptyverticalscalecontrol.setForeground(displayProperties.foregroundColor);
        emptyverticalscalecontrol.setSeparatorColor(displayProperties.separatorColor);
    }

    private void setLayerProperties(Layer layer)
    {
        layer.setHighlightColor(displayProperties.highlightColor);
        layer.getLayerGroup().setHeaderStyle(displayProperties.separatorColor, getFont());
    }

    private void setLayerGroupProperties(LayerGroup layergroup)
    {
        layergroup.setBackgroundColors(displayProperties.backgroundColor, displayProperties.secondBackgroundColor);
        layergroup.setGridColor(displayProperties.gridColor);
        layergroup.setGridStyle(displayProperties.gridStyle);
        layergroup.setHeaderStyle(displayProperties.separatorColor, getFont());
        layergroup.setHighlightColor(displayProperties.highlightColor);
        layergroup.setDataBarColor(displayProperties.dataBarColor);
        layergroup.updateHeaders();
    }

    // Applies the display colors to a plot; returns true when the given color was used.
    private boolean applyPlotColor(VisualObject visualobject, Color color)
    {
        if(visualobject instanceof LevelPlot)
        {
            SimplePlotBase simpleplotbase = (SimplePlotBase)visualobject;
            if(simpleplotbase.getOwner() instanceof MainObject)
            {
                LiveProperty liveproperty = new LiveProperty((EventSource)visualobject, "color");
                // In tick aggregation, a main level plot is colored by its field: last, bid or
                // ask. The given color is not used here, so the method returns false.
                if(chartSpace.getChartProperties().getAggregation() == Aggregation.tick)
                {
                    if(simpleplotbase.getField() == StandardFields.last)
                        liveproperty.set(displayProperties.lastColor);
                    else
                    if(simpleplotbase.getField() == StandardFields.bid)
                        liveproperty.set(displayProperties.bidColor);
                    else
                    if(simpleplotbase.getField() == StandardFields.ask)
                        liveproperty.set(displayProperties.askColor);
                } else
                if(chartSpace.isColorAdjustable(visualobject))
                {
                    liveproperty.set(color);
                    return true;
                }
            }
        } else
        if(visualobject instanceof MetadataPlotBase)
        {
            MetadataPlotBase metadataplotbase = (MetadataPlotBase)visualobject;
            Layer layer = metadataplotbase.getLayer();
            MainObject mainobject = null;
            LayerGroup layergroup;
            if(layer != null && (layergroup = layer.getLayerGroup()) != null)
                mainobject = layergroup.getFirstMainObject();
            // A metadata plot is shown only if its own visible setting is on, and only if the
            // legend is shown or the plot belongs to the first main object of its pane.
            boolean ownedByMain = mainobject != null && layer != null && metadataplotbase.getOwner() == mainobject;
            // getId indexes metadataPlots directly, so every id must fall within that array.
            metadataplotbase.setStyle((displayProperties.showLegend || ownedByMain) && displayProperties.metadataPlots[metadataplotbase.getId()].visible, displayProperties.metadataPlots[metadataplotbase.getId()].color, displayProperties.metadataPlots[metadataplotbase.getId()].style, displayProperties.titleFont);
        } else
        if(!(visualobject instanceof StandardBarPlot) && !(visualobject instanceof LinePlot) && !(visualobject instanceof AreaPlot))
        {
            // Main candlestick plots take all four candle colors from the display properties. The
            // given color is not used, so the result is false.
            if(visualobject instanceof CandlestickPlot && ((CommonPlotBase)visualobject).getOwner() instanceof MainObject)
            {
                ((ExtendedColorPropertyOwner)visualobject).setColor(displayProperties.candleColor);
                ((ExtendedColorPropertyOwner)visualobject).setSecondColor(displayProperties.candleSecondColor);
                ((ExtendedColorPropertyOwner)visualobject).setOutlineColor(displayProperties.candleOutlineColor);
                ((ExtendedColorPropertyOwner)visualobject).setSecondOutlineColor(displayProperties.candleSecondOutlineColor);
            }
        } else
        {
            // Bar, line and area plots that do not belong to a main object keep their own color.
            if(visualobject instanceof CommonPlotBase && !(((CommonPlotBase)visualobject).getOwner() instanceof MainObject))
                return false;
            if(visualobject instanceof SimplePlotBase && !(((SimplePlotBase)visualobject).getOwner() instanceof MainObject))
                return false;
            LiveProperty liveproperty1 = new LiveProperty((EventSource)visualobject, "color");
            if(chartSpace.isColorAdjustable(visualobject))
            {
                liveproperty1.set(color);
                return true;
            }
        }
        return false;
    }
}
