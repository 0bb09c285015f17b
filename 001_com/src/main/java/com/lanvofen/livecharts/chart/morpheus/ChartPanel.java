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
import com.lanvofen.jmaf.ErgonomicName;
import com.lanvofen.jmaf.charts.BaseRenderingContext;
import com.lanvofen.jmaf.charts.ChartDataSource;
import com.lanvofen.jmaf.charts.ChartPermissions;
import com.lanvofen.jmaf.charts.ChartProperties;
import com.lanvofen.jmaf.charts.ChartSpaceListener;
import com.lanvofen.jmaf.charts.ChartViews;
import com.lanvofen.jmaf.charts.HeaderCell;
import com.lanvofen.jmaf.charts.HeaderControl;
import com.lanvofen.jmaf.charts.InvalidLayerObject;
import com.lanvofen.jmaf.charts.PriceLevel;
import com.lanvofen.jmaf.charts.PriceLevelPropertiesParser;
import com.lanvofen.jmaf.charts.ProxiableChartDataSource;
import com.lanvofen.jmaf.charts.ProxyingChartDataSource;
import com.lanvofen.jmaf.charts.ProxyingChartDataSourceProxy;
import com.lanvofen.jmaf.charts.RawDataLayerObject;
import com.lanvofen.jmaf.charts.Selectable;
import com.lanvofen.jmaf.charts.StretchPeriod;
import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.jmaf.charts.VisualObjectWithSettableZOrder;
import com.lanvofen.jmaf.charts.annotation.AnnotationFactory;
import com.lanvofen.jmaf.charts.annotation.AnnotationPropertiesParser;
import com.lanvofen.jmaf.charts.annotation.SymbolContextFreeAnnotation;
import com.lanvofen.jmaf.charts.plot.HistogramPlot;
import com.lanvofen.jmaf.charts.plot.Plot;
import com.lanvofen.jmaf.charts.plot.WithAdditionalSettings;
import com.lanvofen.jmaf.charts.plot.metadata.DividendMetadataPlot;
import com.lanvofen.jmaf.charts.plot.metadata.EarningsMetadataPlot;
import com.lanvofen.jmaf.charts.plot.metadata.OpinionMetadataPlot;
import com.lanvofen.jmaf.charts.plot.metadata.SplitMetadataPlot;
import com.lanvofen.jmaf.charts.plot.metadata.YearlyHighMetadataPlot;
import com.lanvofen.jmaf.charts.plot.metadata.YearlyLowMetadataPlot;
import com.lanvofen.jmaf.charts.study.FunctionStudy;
import com.lanvofen.jmaf.charts.study.MultiLayerStudy;
import com.lanvofen.jmaf.charts.study.SingleLayerStudy;
import com.lanvofen.jmaf.charts.study.Study;
import com.lanvofen.jmaf.charts.study.StudyFactory;
import com.lanvofen.jmaf.charts.study.StudyLayerObject;
import com.lanvofen.jmaf.charts.study.StudyPlacement;
import com.lanvofen.jmaf.charts.study.StudyStringParser;
import com.lanvofen.jmaf.charts.tool.ManipulationTool;
import com.lanvofen.jmaf.lang.ParseException;
import com.lanvofen.jmaf.lang.expression.ConvertIdentifierToChartDataSource;
import com.lanvofen.jmaf.lang.expression.ConvertIdentifierToDataSourceFieldPair;
import com.lanvofen.jmaf.lang.expression.ConvertIdentifierToLayerObject;
import com.lanvofen.jmaf.lang.expression.DataSourceExpressionInterpreter;
import com.lanvofen.jmaf.lang.expression.InterpreterException;
import com.lanvofen.jmaf.lang.expression.StringLexer;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.livecharts.chart.ChartPropertiesDialog;
import com.lanvofen.livecharts.chart.LCChartPad;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.dialogs.GridPanel;
import com.lanvofen.livecharts.print.PrintingContext;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.util.ArrayUtil;
import com.lanvofen.util.Command;
import com.lanvofen.util.awt.UltimateMouseListener;
import com.lanvofen.util.beans.ColorPropertyOwner;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import javax.swing.JComponent;
import javax.swing.JMenuItem;

/**
 * The component itself; it reacts to expression-shortcut changes by re-parsing its layers, can be
 * printed through the PrintableComponent methods, and handles wheel events on its own surface for
 * zooming and scrolling.
 */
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

        /**
         * The mouseInside flag keeps repeated enter events from child panels (time scale, footer,
         * panes, scales all share this listener) from re-sending the tracking mode while the
         * pointer is already inside.
         */
        @Override
        public final void mouseEntered(MouseEvent mouseevent)
        {
            if(!mouseInside)
                chartSpace.setCursorTracking(cursorTracking);
            mouseInside = true;
        }

        @Override
        public final void mouseExited(MouseEvent mouseevent)
        {
            // The event point is moved into this panel's coordinates by adding the source
            // component's origin; for example a child at x=40 reporting x=-5 gives 35, which is
            // still inside, so nothing changes.
            int x = mouseevent.getComponent().getBounds().x + mouseevent.getX();
            int y = mouseevent.getComponent().getBounds().y + mouseevent.getY();
            // Tracking is switched off only when the point lies on or beyond the panel's outer
            // edge, so moving from one child panel to the next inside the panel keeps tracking on.
            if(x <= 0 || x >= getSize().width || y <= 0 || y >= getSize().height)
            {
                if(mouseInside)
                    chartSpace.setCursorTracking(0);
                mouseInside = false;
            }
        }
    }

    /**
     * Used to log parser and creation errors for annotations and price levels; those failures are
     * logged and skipped rather than thrown.
     */
    private static final Logger logger = Logger.getLogger(com.lanvofen.livecharts.chart.morpheus.ChartPanel.class);

    /**
     * Supplies the localized labels of the data view's popup menu.
     */
    private static LanguageManager languageManager = LanguageManager.getInstance();

    /**
     * Tracking mode handed to the chart space while the pointer is inside; 0 is what mouseExited
     * and updateCursorMode send to switch tracking off, and the constructor and toggleDataView use
     * 2 for the active mode.
     */
    private int cursorTracking;
    /**
     * One height weight per pane, in the order of layerGroups; the first getPaneCount() entries
     * add up to 10000, and the fixed length of 100 is the pane limit that addPane and placeStudy
     * enforce.
     */
    private int[] groupWeights;
    /**
     * Panes from top to bottom; layoutPanes and paintLayout stack them in this order with a
     * 5-pixel gap between neighbours.
     */
    private FastVector layerGroups;
    /**
     * Every vertical scale control created for any pane, in creation order; used for the
     * widest-scale computation and for bulk settings such as autoscale.
     */
    private FastVector verticalScales;
    /**
     * Filler controls for scale columns a pane does not use; layoutPanes rebuilds this list on
     * every call, first per pane and then for the time-scale row, and paintLayout reads it back in
     * exactly that order.
     */
    private List emptyScaleControls;
    private TimeScaleControl timeScale;
    private ChartFooter chartFooter;
    /**
     * Drawn in the right-most scale column of the time-scale row.
     */
    private AggregationInfo aggregationInfo;
    private ChartSpace chartSpace;
    private Session session;
    private DataView dataView;
    /**
     * False until the first refresh with a non-empty size, which then initializes the cursor of
     * pane 0.
     */
    private boolean initialized;
    /**
     * Autoscale setting applied to every newly created vertical scale.
     */
    private boolean autoScale;
    /**
     * Holds a plot style id rather than a name: set by setDesiredPlotStyle and by
     * refreshPlotStyles, and used to bring back the main object's style when the chart leaves tick
     * aggregation.
     */
    private String defaultName;
    /**
     * The main layer object of the chart; the first proxiable object added with the default-name
     * flag becomes it, and getSelection returns it.
     */
    private LayerObject chartFooterSource;
    /**
     * Name of the main symbol; it is shared as the name of the main object's proxy and is the
     * symbol part of the keys under which annotations and price levels are stored.
     */
    private StringWithListener statusText;
    /**
     * Registered ChartPanelListener objects, without duplicates; MyChartSpaceListener forwards
     * change and selection events to them.
     */
    private FastVector listeners;
    /**
     * A private clone of the last applied properties, so later edits to the caller's object have
     * no effect until applyProperties runs again.
     */
    private ChartDisplayProperties displayProperties;
    private Color separatorColor;
    /**
     * Cached list of study names allowed by the restrictions; reset to null when the study factory
     * registry is replaced.
     */
    private List availableStudies;
    private StudyFactoryRegistry studyFactoryRegistry;
    /**
     * Cached list of allowed annotation tool names with the selection tool's name first; reset
     * when the annotation registry is replaced.
     */
    private List annotationList;
    private AnnotationFactoryRegistry annotationFactoryRegistry;
    private boolean ornamentsDisplayed;
    private Restrictions restrictions;
    private MyEnterExitMouseListener enterExitListener;
    private boolean mouseInside;
    private MyMouseListener mouseListener;
    /**
     * One tool per allowed annotation name, in the same order; the tool at index 0 is the default
     * tool and is passed to each of the others when they are created.
     */
    private ChartTool[] chartTools;
    private LayerListener layerListener;
    /**
     * Every ChartDataSourceProxy this panel created, for symbols and for proxiable studies;
     * removeLayerObject and disposeProxy take entries out, and dispose2 disposes whatever is left.
     */
    private List proxies;
    /**
     * Requested pane heights, used only while there are at least as many entries as panes;
     * updatePaneHeights drops the array once its length matches the pane count.
     */
    private int[] preferredPaneHeights;
    /**
     * Annotations held off-screen, keyed by SymbolAndAggregation, each list a FastVector of
     * AnnotationInfo.
     */
    private Hashtable annotationInfos;
    /**
     * Price levels held off-screen, keyed by SymbolAndAggregation, each list a FastVector of
     * PriceLevel.
     */
    private Hashtable annotationTable;
    /**
     * Holds the printer-friendly flag from setPrinterFriendly; paintLayout clears the print color
     * cache only when this is set and it paints with its print flag on.
     */
    private boolean disposed;

    private static final Logger LOG = Logger.getLogger(ChartPanel.class);
    private int mode = 2;
    private boolean active = true;
    private FastVector objectList = new FastVector();
    private List savedItems = null;
    private boolean pending;
    private static final int PANE_MAX = 100;

    /**
     * Construction order matters: the tools must exist before the ChartSpace so it can receive the
     * default tool, and the time scale, footer, aggregation label and first pane must exist before
     * applyProperties touches them at the end.
     */
    public ChartPanel(Aggregation aggregation, int i, Session session1, BackgroundPainter backgroundpainter, boolean flag, Restrictions restrictions1, boolean flag1,
                      boolean flag2, int j, ModelProvider modelprovider)
    {
        super(true);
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
        layerListener = new LayerListener(this);
        proxies = new ArrayList();
        preferredPaneHeights = null;
        annotationInfos = new Hashtable();
        annotationTable = new Hashtable();
        disposed = false;
        restrictions = restrictions1;
        ornamentsDisplayed = flag;
        studyFactoryRegistry = JmafStudyFactoryRegistry.getInstance();
        annotationFactoryRegistry = JmafAnnotationFactoryRegistry.getInstance();
        // Needs at least one allowed annotation name; getAvailableAnnotations puts the selection
        // factory's name first whenever the registry has one, and that tool becomes chartTools[0].
        java.util.List list1 = getAvailableAnnotations();
        chartTools = new ChartTool[list1.size()];
        chartTools[0] = annotationFactoryRegistry.getFactory((String)list1.get(0)).createTool((ChartTool)null);
        for(int k = 1; k < chartTools.length; k++)
            chartTools[k] = annotationFactoryRegistry.getFactory((String)list1.get(k)).createTool(chartTools[0]);

        session = session1;
        // The ChartSpace receives this panel and the aggregation and remaining constructor
        // arguments; all panes, scales and the footer are registered with it afterwards.
        chartSpace = new ChartSpace(this, aggregation, i, flag1, flag2, j);
        if(backgroundpainter != null)
            chartSpace.setBackgroundPainter(backgroundpainter);
        chartSpace.setChartTool(chartTools[0]);
        chartSpace.setDefaultChartTool(chartTools[0]);
        chartSpace.addChartSpaceListener(new MyChartSpaceListener());
        // Tracking starts off and is only switched on by the enter/exit listener once the pointer
        // enters.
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
        // The first pane is created with both symbol and study headers shown; later panes copy
        // header visibility from existing panes.
        addPane(true, true);
        addMouseListener2((MouseListener)mouseListener);
        addMouseListener2((MouseListener)enterExitListener);
        addMouseMotionListener((MouseMotionListener)mouseListener);
        addMouseWheelListener((MouseWheelListener)this);
        // Starting font for the data view; applyProperties replaces it with the label font through
        // setDataViewFont.
        dataView.setFont(new Font("SansSerif", Font.PLAIN, 11));
        dataView.addMouseListener2((MouseListener)enterExitListener);
        dataView.addMouseListener2((MouseListener)new MouseAdapter()
        {

            private void showPopup(MouseEvent mouseevent)
            {
                // A new menu is built on each popup, so it always reflects the data view's current
                // mode and transparency, and it is shown at the click point within the data view's
                // real panel.
                ChartPanel.createDataViewPopupMenu(ChartPanel.this).show(dataView.getRealPanel(), mouseevent.getX(), mouseevent.getY());
            }

            @Override
            public final void mouseClicked(MouseEvent mouseevent)
            {
                // The button-3 test covers platforms where isPopupTrigger is true only on press;
                // both click and release run this check.
                if(mouseevent.isPopupTrigger() || mouseevent.getButton() == MouseEvent.BUTTON3)
                    showPopup(mouseevent);
            }

            @Override
            public final void mouseReleased(MouseEvent mouseevent)
            {
                if(mouseevent.isPopupTrigger() || mouseevent.getButton() == MouseEvent.BUTTON3)
                    showPopup(mouseevent);
            }

        }
        );
        chartSpace.setDataView(dataView);
        // Inserted at index 0, the same position setDataViewVisible uses when the view is shown
        // again.
        addPanelAt(dataView, 0);
        addComponentListener(new ComponentAdapter()
        {

            @Override
            public final void componentResized(ComponentEvent componentevent)
            {
                // On every resize of the panel the data view's current bounds are sent again
                // through setBounds2.
                if(dataView != null)
                {
                    Rectangle rectangle = dataView.getBounds();
                    dataView.setBounds2(rectangle.x, rectangle.y, rectangle.width, rectangle.height);
                }
            }

        }
        );
        // A null argument installs default display properties and, with the all-plots flag false,
        // recolors only metadata plots.
        applyProperties((ChartDisplayProperties)null, false);
        // Registers for shortcut changes so every layer is re-parsed when a shortcut is edited;
        // dispose2 removes the registration.
        ExpressionShortcutsManager.getInstance().addListener(this);
    }

    public void setContextMenuCreator(ContextMenuCreator contextmenucreator)
    {
        // Null-safe, so dispose2 can pass null to drop the creator.
        if(chartSpace != null)
            chartSpace.setContextMenuCreator(contextmenucreator);
    }

    @Override
    public final void dispose2()
    {
        // The chart space is frozen first, then panels, panes, scales, the time scale, proxies,
        // the data view and stored annotations are torn down before the superclass disposes the
        // component.
        chartSpace.freeze();
        ExpressionShortcutsManager.getInstance().removeListener(this);
        disposePanels();
        updateCursorMode(false);
        int i = getPaneCount();
        // Panes are removed from the last to the first so the indices still to be visited stay
        // valid while the list shrinks.
        for(int j = i - 1; j >= 0; j--)
        {
            LayerGroup layergroup = getLayerGroup(j);
            for(int i1 = layergroup.getNumLayers() - 1; i1 >= 0; i1--)
            {
                Layer layer = layergroup.getLayer(i1);
                layer.removeLayerListener(layerListener);
            }

            chartSpace.removeLayerGroup(layergroup);
            layergroup.dispose2();
            removePanel((ChameleonPanel)layergroup);
        }

        // Scales are walked backwards for the same reason; each is unregistered from the chart
        // space before being disposed and removed as a panel.
        for(int k = verticalScales.size() - 1; k >= 0; k--)
        {
            VerticalScaleControl verticalscalecontrol = getVerticalScale(k);
            chartSpace.removeVerticalScale(verticalscalecontrol);
            verticalscalecontrol.dispose2();
            removePanel((ChameleonPanel)verticalscalecontrol);
        }

        chartSpace.removeTimeScale(timeScale);
        removePanel((ChameleonPanel)timeScale);
        // Disposes every proxy still registered, including those of proxiable studies added by
        // createStudy.
        for(ChartDataSourceProxy chartdatasourceproxy : (List<ChartDataSourceProxy>)proxies)
            chartdatasourceproxy.dispose();

        dataView.dispose2();
        // Only annotations kept off-screen in annotationInfos are disposed here; annotations still
        // inside layers are released together with their panes.
        Enumeration enumeration = annotationInfos.elements();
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
        setContextMenuCreator(null);
        chartSpace.clearChartSpaceListeners();
        super.dispose2();
    }

    /**
     * Disposes the backing MyJPanel of each pane, scale, fixed panel, filler control and of this
     * panel; a component backed by another kind of container is left alone.
     */
    public final void disposePanels()
    {
        int i = getPaneCount();
        for(int j = i - 1; j >= 0; j--)
        {
            LayerGroup layergroup = getLayerGroup(j);
            Container container = layergroup.getRealPanel();
            if(container instanceof MyJPanel)
                ((MyJPanel)container).dispose();
        }

        for(int k = verticalScales.size() - 1; k >= 0; k--)
        {
            VerticalScaleControl verticalscalecontrol = getVerticalScale(k);
            Container container1 = verticalscalecontrol.getRealPanel();
            if(container1 instanceof MyJPanel)
                ((MyJPanel)container1).dispose();
        }

        ChameleonPanel achameleonpanel[] = {
            timeScale, dataView, chartFooter, aggregationInfo
        };
        for(int k = 0; k < achameleonpanel.length; k++)
            disposePanel(achameleonpanel[k]);

        for(EmptyVerticalScaleControl emptyverticalscalecontrol : (List<EmptyVerticalScaleControl>)emptyScaleControls)
            disposePanel(emptyverticalscalecontrol);

        disposePanel(this);
    }

    private static void disposePanel(ChameleonPanel chameleonpanel)
    {
        if(chameleonpanel.getRealPanel() instanceof MyJPanel)
            ((MyJPanel)chameleonpanel.getRealPanel()).dispose();
    }

    /**
     * The array is kept as given, not copied, and updatePaneHeights rewrites its non-positive
     * entries to 1.
     */
    public void setPreferredPaneHeights(int ai[])
    {
        preferredPaneHeights = ai;
    }

    // Converts the preferred pane heights into weights that add up to 10000.
    private void updatePaneHeights()
    {
        // Returns without changes when there are fewer heights than panes. Example: heights 300,
        // 100, 100 sum to 500, so panes 1 and 2 get 10000*100/500 = 2000 each and pane 0 gets the
        // remaining 6000; rounding remainders always end up in pane 0.
        int i = layerGroups.size();
        if(preferredPaneHeights == null || preferredPaneHeights.length < i)
            return;
        int j = 0;
        for(int k = 0; k < i; k++)
        {
            if(preferredPaneHeights[k] <= 0)
                preferredPaneHeights[k] = 1;
            j += preferredPaneHeights[k];
        }

        int l = 0;
        for(int i1 = 1; i1 < i; i1++)
        {
            groupWeights[i1] = (10000 * preferredPaneHeights[i1]) / j;
            l += groupWeights[i1];
        }

        groupWeights[0] = 10000 - l;
        // An array with more entries than panes is kept for later addPane calls; once the pane
        // count reaches its length it is dropped.
        if(preferredPaneHeights.length == i)
            preferredPaneHeights = null;
    }

    /**
     * The new pane shows symbol headers if any existing pane does, and study headers likewise.
     */
    private LayerGroup addPaneMatchingHeaders()
    {
        boolean flag = false;
        boolean flag1 = false;
        for(int i = 0; i < layerGroups.size(); i++)
        {
            LayerGroup layergroup = getLayerGroup(i);
            flag = flag || layergroup.getSymbolHeadersDisplayed();
            flag1 = flag1 || layergroup.getStudyHeadersDisplayed();
        }

        return addPane(flag, flag1);
    }

    public final LayerGroup addPane(boolean flag, boolean flag1)
    {
        // Fails once 100 panes exist, the length of groupWeights.
        if(layerGroups.size() == groupWeights.length)
            throw new RuntimeException("Pane maximum reached.");
        LayerGroup layergroup = new LayerGroup();
        layergroup.setSymbolHeadersDisplayed(flag);
        layergroup.setStudyHeadersDisplayed(flag1);
        chartSpace.addLayerGroup(layergroup);
        layergroup.setMouseAdapter(enterExitListener);
        // Each new pane gets one layer bound to its own vertical scale and to the shared time
        // scale.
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
        // The shared layer listener is attached so the layer can report changes such as losing its
        // last object.
        layer.addLayerListener(layerListener);
        // A placeholder data bar color; applyProperties or setLayerGroupProperties later takes it
        // from displayProperties.dataBarColor.
        layergroup.setDataBarColor(new Color(0, 128, 0));
        layerGroups.add(layergroup);
        verticalScales.add(verticalscalecontrol);
        addPanel((ChameleonPanel)layergroup);
        addPanel((ChameleonPanel)verticalscalecontrol);
        // Worked example: one pane gets 10000; adding a second scales pane 0 to 5000 and gives the
        // new pane 5000, then the below-4 rule moves 2500 back, giving 7500/2500; a third pane
        // gives 5000/1666/3334, corrected to 5000/2500/2500; a fourth gives 3750/1875/1875/2500
        // with no correction.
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
                groupWeights[k] = (groupWeights[k] * (i - 1)) / i;
                j += groupWeights[k];
            }

            groupWeights[i - 1] = 10000 - j;
            if(i < 4)
            {
                int l = groupWeights[i - 1] - 2500;
                groupWeights[i - 1] -= l;
                groupWeights[i - 2] += l;
            }
        }
        // In debug builds, checks that the weights of all panes still add up to exactly 10000.
        if(Debug.assertsEnabled)
        {
            int i1 = 0;
            for(int j1 = 0; j1 < i; j1++)
                i1 += groupWeights[j1];

            Debug.assertTrue(i1 == 10000);
        }
        // Revalidates so the new pane and scale receive bounds.
        validate2();
        return layergroup;
    }

    /**
     * Adds a layer with its own vertical scale to an existing pane without touching pane weights;
     * display properties are not applied here, so callers follow with setVerticalScaleProperties
     * and setLayerProperties.
     */
    public final Layer addVerticalScaleForGroup(LayerGroup layergroup)
    {
        Layer layer = new Layer();
        Layer layer1 = layer;
        LayerGroup layergroup1 = layergroup;
        ChartPanel chartpanel = this;
        // The scale's constructor argument alternates with the number of layers already in the
        // group: 0 for an even count, 1 for an odd count.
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
        chartpanel.verticalScales.add(verticalscalecontrol);
        chartpanel.addPanel((ChameleonPanel)verticalscalecontrol);
        chartpanel.validate2();
        return layer;

    }

    public void setVerticalAutoscale(boolean flag)
    {
        // No-op when unchanged; otherwise every existing scale is updated, and new scales pick the
        // value up from the field.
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
        // The snap point string is stored upper-cased; a null argument fails with a
        // NullPointerException from toUpperCase.
        chartSpace.setSnapPoints(s.toUpperCase());
    }

    public boolean getShowDescriptionInHeader()
    {
        return chartSpace.getShowDescriptionInHeader();
    }

    public void setShowDescriptionInHeader(boolean flag)
    {
        // Also stored as displayProperties.showMarkers so the next applyProperties keeps the
        // choice.
        displayProperties.showMarkers = flag;
        chartSpace.setShowDescriptionInHeader(flag);
    }

    public LayerGroup getLayerGroup(int i)
    {
        return (LayerGroup)layerGroups.get(i);
    }

    public final LayerGroup getLayerGroupAt(int i, int j)
    {
        // Returns the first pane whose bounds contain the point, in this panel's coordinates, or
        // null when the point falls in a separator, the time scale row or outside.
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
        // A pane's top layer, which is where annotations and price levels of the pane are kept.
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
        // Each separator is a raised 3D bar 5 pixels high just below a pane, the same gap
        // layoutPanes leaves; it starts 2 pixels left of the panel and is 4 pixels wider, so its
        // side borders fall outside the visible area. The last pane has no separator.
        Dimension dimension = getSize();
        g.setColor(separatorColor);
        int i = layerGroups.size();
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
        // Applies the time scale colors and the panel font from the current display properties.
        timescalecontrol.setForeground(displayProperties.foregroundColor);
        timescalecontrol.setSeparatorColor(displayProperties.gridColor);
        timescalecontrol.setHighlightColor(displayProperties.highlightColor);
        timescalecontrol.setFont(getFont());
    }

    private void setVerticalScaleProperties(VerticalScaleControl verticalscalecontrol)
    {
        // Full precision comes from showLabels, and the symbol and study value markers from
        // lineWidth and pointWidth.
        verticalscalecontrol.setForeground(displayProperties.foregroundColor);
        verticalscalecontrol.setSeparatorColor(displayProperties.gridColor);
        verticalscalecontrol.setHighlightColor(displayProperties.highlightColor);
        verticalscalecontrol.setFullPrecision(displayProperties.showLabels);
        verticalscalecontrol.setSymbolValueMarker(displayProperties.lineWidth);
        verticalscalecontrol.setStudyValueMarker(displayProperties.pointWidth);
        verticalscalecontrol.setFont(getFont());
    }

    private void setEmptyScaleProperties(EmptyVerticalScaleControl emptyverticalscalecontrol)
    {
        // Filler controls only take foreground and grid colors.
        emptyverticalscalecontrol.setForeground(displayProperties.foregroundColor);
        emptyverticalscalecontrol.setSeparatorColor(displayProperties.gridColor);
    }

    private void setLayerProperties(Layer layer)
    {
        // Besides the highlight color, re-applies the header style of the layer's whole group.
        layer.setHighlightColor(displayProperties.highlightColor);
        layer.getLayerGroup().applyHeaderStyle(displayProperties.gridColor, getFont());
    }

    private void setLayerGroupProperties(LayerGroup layergroup)
    {
        // Sets the two background colors, grid color and style, which grid lines show, header
        // style, highlight and data bar colors, then rebuilds the headers.
        layergroup.setBackgroundColors(displayProperties.backgroundColor, displayProperties.secondBackgroundColor);
        layergroup.setGridColor(displayProperties.borderColor);
        layergroup.setGridStyle(displayProperties.gridStroke);
        layergroup.setGridLines(displayProperties.showAxes, displayProperties.showValues);
        layergroup.applyHeaderStyle(displayProperties.gridColor, getFont());
        layergroup.setHighlightColor(displayProperties.highlightColor);
        layergroup.setDataBarColor(displayProperties.dataBarColor);
        layergroup.refreshHeaders();
    }

    // Applies the display colors to a plot; returns true when the given color was used.
    private boolean applyPlotColor(VisualObject visualobject, Color color)
    {
        // Returns true only when the given color was assigned, so applyProperties advances its
        // series color index only for plots that actually used one. The LevelPlot test comes
        // first, so a level plot is always handled here even if it would also match a later type
        // test.
        if(visualobject instanceof LevelPlot)
        {
            SimplePlotBase simpleplotbase = (SimplePlotBase)visualobject;
            if(simpleplotbase.getOwner() instanceof MainObject)
            {
                LiveProperty liveproperty = new LiveProperty((EventSource)visualobject, "color");
                // In tick aggregation main-owned level plots are colored by field: last uses
                // tickColor, bid uses crosshairColor and ask uses selectionColor; these never
                // consume a series color.
                if(chartSpace.getChartProperties().getAggregation() == Aggregation.tick)
                {
                    if(simpleplotbase.getField() == StandardFields.last)
                        liveproperty.set(displayProperties.tickColor);
                    else
                    if(simpleplotbase.getField() == StandardFields.bid)
                        liveproperty.set(displayProperties.crosshairColor);
                    else
                    if(simpleplotbase.getField() == StandardFields.ask)
                        liveproperty.set(displayProperties.selectionColor);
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
            // Metadata plots take their style from the displayProperties entry with the plot's id;
            // the highlight only applies when the legend is shown or the plot belongs to its
            // pane's first main object. The color argument is not used on this path.
            MetadataPlotBase metadataplotbase = (MetadataPlotBase)visualobject;
            Layer layer = metadataplotbase.getLayer();
            MainObject mainobject = null;
            LayerGroup layergroup;
            if(layer != null && (layergroup = layer.getLayerGroup()) != null)
                mainobject = layergroup.getFirstMainObject();
            boolean ownedByMain = mainobject != null && layer != null && metadataplotbase.getOwner() == mainobject;
            metadataplotbase.setStyle((displayProperties.showLegend || ownedByMain) && displayProperties.metadataPlots[metadataplotbase.getId()].highlighted, displayProperties.metadataPlots[metadataplotbase.getId()].barColor, displayProperties.metadataPlots[metadataplotbase.getId()].textColor, displayProperties.titleFont);
        } else
        if(!(visualobject instanceof StandardBarPlot) && !(visualobject instanceof LinePlot) && !(visualobject instanceof AreaPlot))
        {
            // Candlesticks of main objects take the four up and down fill and outline colors;
            // other candlesticks and other plot types are left unchanged.
            if(visualobject instanceof CandlestickPlot && ((CommonPlotBase)visualobject).getOwner() instanceof MainObject)
            {
                ((ExtendedColorPropertyOwner)visualobject).setColor(displayProperties.positiveColor);
                ((ExtendedColorPropertyOwner)visualobject).setSecondColor(displayProperties.negativeColor);
                ((ExtendedColorPropertyOwner)visualobject).setOutlineColor(displayProperties.increaseColor);
                ((ExtendedColorPropertyOwner)visualobject).setSecondOutlineColor(displayProperties.decreaseColor);
            }
        } else
        {
            // Bar, line and area plots get the series color only when owned by a main object and
            // when the chart space reports their color as adjustable.
            if(visualobject instanceof CommonPlotBase && !(((CommonPlotBase)visualobject).getOwner() instanceof MainObject))
                return false;
            if(visualobject instanceof SimplePlotBase && !(((SimplePlotBase)visualobject).getOwner() instanceof MainObject))
                return false;
            LiveProperty colorProperty = new LiveProperty((EventSource)visualobject, "color");
            if(chartSpace.isColorAdjustable(visualobject))
            {
                colorProperty.set(color);
                return true;
            }
        }
        return false;
    }

    public final void applyProperties(ChartDisplayProperties p_props,
                                      boolean p_allPlots) {
        // Null gives fresh defaults; otherwise a clone is kept so the caller's object stays
        // separate.
        if (p_props == null) {
            displayProperties = new ChartDisplayProperties();
        } else {
            displayProperties = (ChartDisplayProperties) p_props.clone();
        }

        // The font is rebuilt from name, style and size only.
        setFont(new Font(displayProperties.font.getFontName(),
                displayProperties.font.getStyle(),
                displayProperties.font.getSize()));
        setBackground(displayProperties.backgroundColor);

        chartSpace.setShowDescriptionInHeader(displayProperties.showMarkers);

        Enumeration timeScales = chartSpace.getTimeScales();
        while (timeScales.hasMoreElements()) {
            // A failure on one time scale is ignored so the remaining scales are still updated.
            try {
                TimeScaleControl tsc = (TimeScaleControl) timeScales.nextElement();
                tsc.setForeground(displayProperties.foregroundColor);
                tsc.setSeparatorColor(displayProperties.axisColor);
                tsc.setHighlightColor(displayProperties.highlightColor);
                tsc.setFont(getFont());
            } catch (Exception e) {
            }
        }
        Enumeration vsc = chartSpace.getVerticalScales();
        while (vsc.hasMoreElements()) {
            try {
                setVerticalScaleProperties((VerticalScaleControl) vsc.nextElement());
            } catch (Exception e) {
            }
        }

        chartFooter.setForeground(displayProperties.foregroundColor);
        chartFooter.setSeparatorColor(displayProperties.axisColor);
        chartFooter.setFont(getFont());
        chartFooter.setBoldFont(getFont().deriveFont(Font.BOLD));

        separatorColor = displayProperties.gridColor;

        // Chart-space colors are updated before plots are recolored, so series colors and
        // candlestick colors are current when applyPlotColor reads them.
        setPlotColors(displayProperties);

        // The series color index starts at 0 for every pane and wraps at seriesColors.length; with
        // eight colors the ninth colored plot in a pane gets the first color again. Without the
        // all-plots flag only metadata plots are touched.
        for (int lgi = 0; lgi < layerGroups.size(); lgi++) {
            LayerGroup lg = getLayerGroup(lgi);
            setLayerGroupProperties(lg);

            int colorIndex = 0;

            final int layerCount = lg.getNumLayers();
            for (int layerIndex = 0; layerIndex < layerCount; layerIndex++) {
                Layer layer = lg.getLayer(layerIndex);
                setLayerProperties(layer);
                VisualObject[] visualObjects = layer.getAllVisualObjects();
                for (final VisualObject visualObject : visualObjects) {
                    if (p_allPlots || visualObject instanceof MetadataPlotBase) {
                        if (applyPlotColor(visualObject, chartSpace.seriesColors[colorIndex])) {
                            colorIndex = (colorIndex + 1) % chartSpace.seriesColors.length;
                        }
                    }
                }
            }
        }

        setDataViewFont(displayProperties.labelFont);
        aggregationInfo.setForeground(displayProperties.foregroundColor);
        // Relayout comes last because font changes alter the needed scale widths and time-scale
        // height.
        layoutPanes();
    }

    public void setSeparatorColor(Color p_color) {
        // Only repaints; the next applyProperties replaces this color with the grid color.
        separatorColor = p_color;
        refreshSeparators();
    }

    public Color getSeparatorColor() {
        return separatorColor;
    }

    public Restrictions getRestrictions() {
        return restrictions;
    }

    public boolean getChartSymbolHeaderVisibility() {
        // True only when every pane shows symbol headers; with no panes it returns true.
        boolean flag = true;
        for (int a = 0; a < layerGroups.size(); a++) {
            if (!getLayerGroup(a).getSymbolHeadersDisplayed()) {
                flag = false;
                break;
            }
        }

        return flag;
    }

    public void setChartSymbolHeaderVisibility(boolean flag) {
        // Returns early when the aggregate value already equals flag; otherwise every pane is set
        // to flag.
        if (getChartSymbolHeaderVisibility() == flag)
            return;
        for (int i = 0; i < layerGroups.size(); i++) {
            getLayerGroup(i).setSymbolHeadersDisplayed(flag);
        }
    }

    public Boolean getCurrentSymbolHeaderVisibility() {
        // Null when no pane is selected, which is why the result is a Boolean and not a boolean.
        LayerGroup g;
        if ((g = chartSpace.getSelectedLayerGroup()) == null)
            return null;
        else
            return g.getSymbolHeadersDisplayed();
    }

    /**
     * Changes only the selected pane; does nothing when none is selected.
     */
    public void setCurrentSymbolHeaderVisibility(boolean flag) {
        LayerGroup g;
        if ((g = chartSpace.getSelectedLayerGroup()) == null)
            return;
        g.setSymbolHeadersDisplayed(flag);
    }

    public boolean getChartStudyHeaderVisibility() {
        // Same rule as the symbol header check, applied to study headers.
        boolean flag = true;
        for (int a = 0; a < layerGroups.size(); a++) {
            if (!getLayerGroup(a).getStudyHeadersDisplayed()) {
                flag = false;
                break;
            }
        }

        return flag;
    }

    public void setChartStudyHeaderVisibility(boolean flag) {
        if (getChartStudyHeaderVisibility() == flag)
            return;
        for (int i = 0; i < layerGroups.size(); i++) {
            getLayerGroup(i).setStudyHeadersDisplayed(flag);
        }
    }

    public Boolean getCurrentStudyHeaderVisibility() {
        LayerGroup g;
        if ((g = chartSpace.getSelectedLayerGroup()) == null)
            return null;
        else
            return g.getStudyHeadersDisplayed();
    }

    public void setCurrentStudyHeaderVisibility(boolean flag) {
        LayerGroup g;
        if ((g = chartSpace.getSelectedLayerGroup()) == null)
            return;
        g.setStudyHeadersDisplayed(flag);
    }


    /**
     * Paints the same layout as layoutPanes directly into g, translating the origin to each part
     * in turn, so it relies on emptyScaleControls having been built by layoutPanes for the same
     * pane and scale counts.
     */
    private void paintLayout(Graphics g, Dimension size, boolean p_forPrint) {
        // The print color cache is cleared only when painting for print with the printer-friendly
        // flag set, once before and once after painting.
        boolean needsCacheClearance = p_forPrint && disposed;

        final int numLayerGroups = layerGroups.size();

        final int timeScaleHeight = timeScale.neededHeightFor(g);
        final int chartFooterHeight = isChartFooterVisible() ?
                chartFooter.computeHeight(g.getFontMetrics(chartFooter.getFont())) : 0;

        // Minimum height: time scale plus footer plus a 5-pixel separator between panes plus 1
        // pixel per pane; a smaller target is painted at this minimum height instead.
        int panesHeight = timeScaleHeight +
                +chartFooterHeight
                + 5 * (numLayerGroups - 1) + 1 * numLayerGroups;

        panesHeight = Math.max(size.height, panesHeight);

        int verticalScaleWidth = 0;
        for (int i = 0; i < verticalScales.size(); i++) {
            VerticalScaleControl vsc = getVerticalScale(i);
            int neededWidth = vsc.getNeededWidth(g);
            verticalScaleWidth = Math.max(verticalScaleWidth, neededWidth);
        }


        // The height left over after the minimum, shared out by the pane weights.
        int distributableHeight = panesHeight - timeScaleHeight -
                5 * (numLayerGroups - 1) - 1 * numLayerGroups - chartFooterHeight;

        // The largest number of scales in any one pane decides how many scale columns every pane
        // reserves.
        int maxVerticalScales = 0;
        for (int i = 0; i < numLayerGroups; i++) {
            LayerGroup lg = getLayerGroup(i);
            maxVerticalScales = Math.max(maxVerticalScales, lg.getNumVerticalScales());
        }

        //time scale
        if (needsCacheClearance) {
            PrintUtils.clearColorCache();
        }
        // Half of the columns, rounded down, go on the left and the rest on the right. Example: 3
        // columns of width 50 in 800 pixels give one left column at 0, right columns at 750 and
        // 700, and a chart area from 50 with width 650.
        int extraVerticalScales = maxVerticalScales / 2;
        Rectangle timeScaleRect = new Rectangle(extraVerticalScales * verticalScaleWidth,
                panesHeight - timeScaleHeight - chartFooterHeight,
                size.width - maxVerticalScales * verticalScaleWidth, timeScaleHeight);
        g.translate(timeScaleRect.x, timeScaleRect.y);
        g.setFont(timeScale.getFont());
        timeScale.printTo(new BaseRenderingContext(g, timeScaleRect.getSize(), needsCacheClearance));
        g.translate(-timeScaleRect.x, -timeScaleRect.y);

        Rectangle r;

        //vertical scales and layer groups
        int vsc = 0;
        int y = 0;
        // Each pane but the last gets 1 + distributable * weight / 10000, and the last takes what
        // is left. Example: height 600, time scale 30, no footer, two panes weighted 7500/2500:
        // distributable is 563, pane 0 gets 423 and pane 1 gets 600 - 30 - 428 = 142.
        for (int lgi = 0; lgi < numLayerGroups; lgi++) {
            //compute group height
            int groupHeight = lgi == numLayerGroups - 1 ?
                    panesHeight - timeScaleHeight - chartFooterHeight - y :
                    1 + distributableHeight * groupWeights[lgi] / 10000;

            //paint vertical scales
            LayerGroup lg = getLayerGroup(lgi);
            int vertScaleLeft = -verticalScaleWidth;
            int vertScaleRight = size.width;
            // Unused columns of this pane are filled first with filler controls, taken in order
            // through the running vsc counter; even column indices stack from the right edge
            // inward and odd ones from the left edge outward.
            for (int vi = maxVerticalScales - 1; vi >= lg.getNumVerticalScales(); vi--) {
                EmptyVerticalScaleControl vsc2 = (EmptyVerticalScaleControl)
                        emptyScaleControls.get(vsc++);

                int x;
                if (vi % 2 == 0) {
                    x = vertScaleRight - verticalScaleWidth;
                    vertScaleRight = x;
                } else {
                    x = vertScaleLeft + verticalScaleWidth;
                    vertScaleLeft = x;
                }

                r = new Rectangle(
                        x, y, verticalScaleWidth, groupHeight);

                g.translate(r.x, r.y);
                g.setFont(vsc2.getFont());
                vsc2.render(new BaseRenderingContext(g, r.getSize(), needsCacheClearance));
                g.translate(-r.x, -r.y);
            }
            // The pane's own scales then take the remaining columns by the same even-right,
            // odd-left rule; they paint through paintToPrinter, which also receives the time-scale
            // size.
            for (int vi = lg.getNumVerticalScales() - 1; vi >= 0; vi--) {
                VerticalScaleControl vsc2 = lg.getVerticalScale(vi);

                int x;
                if (vi % 2 == 0) {
                    x = vertScaleRight - verticalScaleWidth;
                    vertScaleRight = x;
                } else {
                    x = vertScaleLeft + verticalScaleWidth;
                    vertScaleLeft = x;
                }

                r = new Rectangle(
                        x, y, verticalScaleWidth, groupHeight);


                g.translate(r.x, r.y);
                g.setFont(vsc2.getFont());
                vsc2.paintToPrinter(g, timeScaleRect.getSize(), r.getSize(), needsCacheClearance);
                g.translate(-r.x, -r.y);
            }

            //paint group
            r = new Rectangle(
                    extraVerticalScales * verticalScaleWidth, y,
                    size.width - maxVerticalScales * verticalScaleWidth, groupHeight);

            g.translate(r.x, r.y);
            lg.paintForPrint(new BaseRenderingContext(g, r.getSize(), needsCacheClearance));
            g.translate(-r.x, -r.y);

            // The next pane starts below this one plus the 5-pixel separator.
            y += groupHeight + 5;
        }

        //aggregation info
        r = new Rectangle(size.width - verticalScaleWidth, panesHeight - timeScaleHeight - chartFooterHeight,
                verticalScaleWidth,
                timeScaleHeight);

        g.translate(r.x, r.y);
        g.setFont(timeScale.getFont());
        aggregationInfo.render(new BaseRenderingContext(g, r.getSize(), needsCacheClearance));
        g.translate(-r.x, -r.y);

        int vsvertScaleLeft = -verticalScaleWidth;
        int vsvertScaleRight = size.width;
        // Filler controls for the time-scale row continue from the same counter; the one whose
        // rectangle equals the aggregation label's is skipped so it does not paint over the label.
        for (int vi = maxVerticalScales - 1; vi >= 0; vi--) {
            EmptyVerticalScaleControl vsc2 = (EmptyVerticalScaleControl)
                    emptyScaleControls.get(vsc++);

            int x;
            if (vi % 2 == 0) {
                x = vsvertScaleRight - verticalScaleWidth;
                vsvertScaleRight = x;
            } else {
                x = vsvertScaleLeft + verticalScaleWidth;
                vsvertScaleLeft = x;
            }

            r = new Rectangle(
                    x, panesHeight - timeScaleHeight - chartFooterHeight, verticalScaleWidth,
                    timeScaleHeight);

            if (!r.equals(new Rectangle(
                    size.width - verticalScaleWidth,
                    panesHeight - timeScaleHeight - chartFooterHeight,
                    verticalScaleWidth,
                    timeScaleHeight))) {

                g.translate(r.x, r.y);
                vsc2.render(new BaseRenderingContext(g, r.getSize(), needsCacheClearance));
                g.translate(-r.x, -r.y);
            }
        }

        // The footer spans the full width below the time scale; with the footer hidden its height
        // is 0.
        r = new Rectangle(0,
                panesHeight - chartFooterHeight,
                size.width, chartFooterHeight);
        g.translate(r.x, r.y);
        chartFooter.paintFooter(
                new BaseRenderingContext(g, r.getSize(), needsCacheClearance));
        g.translate(-r.x, -r.y);

        // In print mode a black frame is drawn along the outer edge.
        if (p_forPrint) {
            g.setColor(PrintUtils.black);
            g.drawRect(0, 0, size.width - 1, size.height - 1);
        }

        if (needsCacheClearance) {
            PrintUtils.clearColorCache();
        }
    }

    @Override
    public final void refresh() {
        super.refresh();
        Dimension d = getSize();
        // Nothing is laid out while the panel has no area, which also delays the first-time cursor
        // setup.
        if (d.width <= 0 || d.height <= 0) return;
        layoutPanes();
        // The first refresh with a real size places pane 0's cursor at the origin once.
        if (!initialized) {
            LayerGroup lg = getLayerGroup(0);
            lg.updateCursor(0, 0);
            initialized = true;
        }
    }

    private void addProxiableDataSource(LayerObject p_lo, String p_name, boolean p_setDefaultName) {
        // Only proxiable objects get a proxy; all others are added to layers without one.
        if (p_lo instanceof ProxiableChartDataSource) {
            ChartDataSourceProxy proxy = new ChartDataSourceProxy();

            proxies.add(proxy);

            proxy.setDataSource((ChartDataSource) p_lo);
            proxy.setProxiable((ProxiableChartDataSource) p_lo);

            // When a main object already exists the new proxy gets a private name; otherwise, with
            // p_setDefaultName, this object becomes the main object and its proxy shares
            // statusText, so renaming the main symbol renames the proxy.
            if (chartFooterSource != null) {
                proxy.setProxiableName(new StringWithListener(p_name));
            } else if (p_setDefaultName) {
                setChartFooterSource(chartFooterSource, p_lo);
                statusText.setString(p_name);
                proxy.setProxiableName(statusText);
            } else {
                proxy.setProxiableName(new StringWithListener(p_name));
            }
        }
    }

    private void setChartFooterSource(LayerObject p_oldSource, LayerObject p_newSource) {
        // The chart space's footer source only follows when it showed the old source or none, so a
        // different footer source chosen in the chart space is kept. removeLayerObject calls this
        // with the removed object as the old source, so a footer showing it moves to the main
        // object.
        chartFooterSource = p_newSource;
        if (p_oldSource == chartSpace.getChartFooterSource() ||
                chartSpace.getChartFooterSource() == null) {
            chartSpace.setChartFooterSource(chartFooterSource);
        }
    }

    private void applyColors(LayerObject p_lo, LayerGroup p_lg) {
        Plot p = getMainPlotOf(p_lo);

        // In tick aggregation a raw-data object gets the level color, and when it holds exactly
        // two extra plots (the bid and ask plots applyPlotStyle adds) those get the study level
        // and default line colors.
        if (p_lo instanceof RawDataLayerObject &&
                chartSpace.getChartProperties().getAggregation() == Aggregation.tick) {
            ((ColorPropertyOwner) p).setColor(chartSpace.rawDataLevelColor);

            RawDataLayerObject rlo = (RawDataLayerObject) p_lo;
            FastVector plots = rlo.getPlots();
            if (plots.size() == 2) {
                ((ColorPropertyOwner) plots.elementAt(0)).setColor(
                        chartSpace.studyLevelColor);
                ((ColorPropertyOwner) plots.elementAt(1)).setColor(
                        chartSpace.defaultLineColor);
            }
        } else {
            // Otherwise the main plot gets the pane's least used color, if its color is
            // adjustable.
            if (chartSpace.isColorAdjustable(p)) {
                ColorPropertyOwner cpo = (ColorPropertyOwner) p;
                cpo.setColor(chartSpace.leastUsedColor(p_lg));
            }
        }

        // Raw-data objects also get their metadata plot styles refreshed, which
        // refreshMetadataPlots skips in tick aggregation.
        if (p_lo instanceof RawDataLayerObject) {
            refreshMetadataPlots(p_lo);
        }
    }

    private void setAdditionalSettingsForNewObject(LayerObject lo) {
        // A main object has only its main plot adjusted, a single-layer study has each of its
        // plots adjusted, and any other object is left unchanged.
        if (lo instanceof MainObject) {
            MainObject mo = (MainObject) lo;
            Plot p = mo.getMainPlot();
            setAdditionalSettingsForNewObject(p);
        } else if (lo instanceof SingleLayerStudy) {
            SingleLayerStudy sls = (SingleLayerStudy) lo;
            Enumeration plots = sls.getPlots();
            while (plots.hasMoreElements()) {
                Plot p = (Plot) plots.nextElement();
                setAdditionalSettingsForNewObject(p);
            }
        }
    }

    private void setAdditionalSettingsForNewObject(Plot p) {
        // Only plots that declare a "usespc" setting are touched; it receives the display
        // autoscale flag as the string "true" or "false".
        if (!(p instanceof WithAdditionalSettings)) return;
        WithAdditionalSettings was = (WithAdditionalSettings) p;
        if (!was.hasSetting("usespc")) return;
        was.setSetting("usespc", String.valueOf(displayProperties.autoScale));
    }

    public final String[] getMainPlotSettings(MainObject p_object) {
        // Values come back in the order of getAvailableSettings, the same positional order
        // setMainPlotSettings expects.
        Plot mainPlot = p_object.getMainPlot();
        return getPlotSettings(mainPlot);
    }

    public final String[][] getStudyPlotSettings(SingleLayerStudy p_object) {
        // One array per plot in enumeration order; a plot without additional settings contributes
        // an empty array.
        List result = new ArrayList();
        Enumeration plots = p_object.getPlots();
        while (plots.hasMoreElements()) {
            Plot p = (Plot) plots.nextElement();
            String[] ps = getPlotSettings(p);
            result.add(ps);
        }
        return (String[][]) result.toArray(new String[0][]);
    }

    private static String[] getPlotSettings(Plot p) {
        // Each value is turned into a string through toString, so a setting must not return null.
        if (!(p instanceof WithAdditionalSettings)) {
            return new String[0];
        }
        WithAdditionalSettings was = (WithAdditionalSettings) p;
        String[] as = was.getAvailableSettings();
        String[] result = new String[as.length];
        for (int index = 0; index < result.length; index++) {
            result[index] = was.getSetting(as[index]).toString();
        }
        return result;
    }

    public final void setMainPlotSettings(MainObject p_mo, String[] p_settings) {
        // Applies the values positionally; the list must match the plot's available settings in
        // length and order or the extra entries do not fit.
        Plot mainPlot = p_mo.getMainPlot();
        setPlotSettings(mainPlot, p_settings);
    }

    public final void setStudyPlotSettings(SingleLayerStudy p_sls, String[][] p_settings) {
        // Stops at whichever runs out first, the plots or the arrays.
        Enumeration plots = p_sls.getPlots();
        int plotIndex = 0;
        while (plots.hasMoreElements() && plotIndex < p_settings.length) {
            Plot p = (Plot) plots.nextElement();
            String[] ps = p_settings[plotIndex++];
            setPlotSettings(p, ps);
        }
    }

    private static void setPlotSettings(Plot p, String[] p_settings) {
        if (!(p instanceof WithAdditionalSettings)) return;
        WithAdditionalSettings was = (WithAdditionalSettings) p;
        String[] as = was.getAvailableSettings();
        // Pairs setting names and values by index, so more values than available names fails with
        // an index error.
        for (int index = 0; index < p_settings.length; index++) {
            was.setSetting(as[index], p_settings[index]);
        }
    }

    /**
     * Adds an already parsed object to the given layer without styling it; the object may become
     * the main object through addProxiableDataSource.
     */
    public final void addObject(Layer layer, LayerObject p_mo, String p_dataSourceName) {
        //add data source
        addProxiableDataSource(p_mo, p_dataSourceName, true);

        //setup colors
        applyColors(p_mo, layer.getLayerGroup());

        //add object
        int shIndex1 = layer.getLayerGroup().findSymbolHeaderIndex(layer);
        // The header index is read before adding, and the new header is then moved right after it,
        // so headers of objects in one layer stay together; a header at 2 and a new one at 5 ends
        // with the new one at 3.
        layer.addLayerObject(p_mo);
        int shIndex2 = layer.getLayerGroup().indexOfSymbolHeader(p_mo);

        if (shIndex1 != -1 && shIndex2 != -1) {
            layer.getLayerGroup().moveSymbolHeader(shIndex2, shIndex1 + 1);
        }
    }

    private void applyPlotStyle(LayerObject p_lo, Layer p_dest) {
        // Looks up the style for the object and destination layer and applies it as the object's
        // main plot style.
        PlotStyleDescription psd = getPlotStyleDescription(p_lo, p_dest);
        applyMainPlotStyle((MainObject) p_lo,
                psd.getId(), p_dest.getLayerGroup());
    }

    private PlotStyleDescription getPlotStyleDescription(final LayerObject p_lo,
                                                         final Layer p_dest) {
        PlotStyleDescription psd;
        // A relative-strength layer forces a line plot; otherwise raw-data objects use the chart
        // space's symbol style chosen with marginTop and all others its expression style chosen
        // with marginLeft.
        if (p_dest != null && p_dest.isRelativeStrength()) {
            psd = PlotStyleDescription.linePlot;
        } else {
            if (p_lo instanceof RawDataLayerObject) {
                psd = chartSpace.getSymbolPlotStyle(displayProperties.marginTop);
            } else {
                psd = chartSpace.getExpressionPlotStyle(displayProperties.marginLeft);
            }
        }
        return psd;
    }

    public final void addRelativeStrengthSymbols(String[] p_symbols, Layer p_dest) {
        // Each symbol is added with separate-scale styling, then the layer's scale is selected and
        // the layer marked relative strength.
        for (String symbol : p_symbols) {
            addSymbol(symbol, p_dest, true);
        }
        chartSpace.selectObject(p_dest.getVerticalScale());
        p_dest.setIsRelativeStrength(true);
    }

    public final void addMainObjectWithSymbols(MainObject p_object, String[] p_symbols) {
        // Returns quietly for a null or empty array.
        if (p_symbols == null || p_symbols.length <= 0) return;

        Layer l = p_object.getLayer();

        // The first symbol names the existing object's proxy, which may make the object the main
        // object; the remaining symbols join its layer.
        addProxiableDataSource(p_object, p_symbols[0], true);

        for (int index = 1; index < p_symbols.length; index++) {
            addSymbol(p_symbols[index], l, true);
        }

        chartSpace.selectObject(l.getVerticalScale());

        l.setIsRelativeStrength(true);
    }

    public final void addSymbolToLayer(String p_ticker, Layer p_layer) {
        addSymbol(p_ticker, p_layer, false);
    }

    /**
     * Parse, proxy, color, style, settings, then add to the layer; the header is repositioned as
     * in addObject and the layer properties and metadata styles are reapplied last.
     */
    private void addSymbol(String p_symbol, Layer p_layer, boolean p_separateScales) {
        LayerObject lo = parseLayerObject(p_symbol);

        //add data source
        addProxiableDataSource(lo, p_symbol, true);

        //setup colors
        applyColors(lo, p_layer.getLayerGroup());

        //apply style
        if (p_separateScales) {
            // Separate-scale symbols use the level style in tick aggregation and the line style
            // otherwise.
            PlotStyleDescription psd;
            if (chartSpace.getChartProperties().getAggregation() == Aggregation.tick) {
                psd = PlotStyleDescription.levelPlot;
            } else {
                psd = PlotStyleDescription.linePlot;
            }
            applyMainPlotStyle((MainObject) lo,
                    psd.getId(), p_layer.getLayerGroup());
        } else {
            // In tick aggregation a symbol added without separate scales keeps the plot style it
            // was parsed with.
            if (chartSpace.getChartProperties().getAggregation() != Aggregation.tick) {
                applyPlotStyle(lo, p_layer);
            }
        }

        //set additional settings
        setAdditionalSettingsForNewObject(lo);

        //add object
        int shIndex1 = p_layer.getLayerGroup().findSymbolHeaderIndex(p_layer);
        p_layer.addLayerObject(lo);
        int shIndex2 = p_layer.getLayerGroup().indexOfSymbolHeader(lo);

        if (shIndex1 != -1 && shIndex2 != -1) {
            p_layer.getLayerGroup().moveSymbolHeader(shIndex2, shIndex1 + 1);
        }

        getProperties();
        setLayerProperties(p_layer);
        clearMetadataPlotColors(lo, getProperties());
        // Only symbols added without separate scales get their main plot selected; the
        // separate-scale callers select the layer's scale instead.
        if (!p_separateScales) {
            chartSpace.selectObject(((MainObject) lo).getMainPlot());
        }
    }

    public final void addSymbolsToGroup(String[] p_symbols, LayerGroup p_layerGroup) {
        // The first symbol creates a new layer in the pane and the others join it. Expects at
        // least one symbol: with an empty array layer stays null and selectObject fails.
        Layer layer = null;
        for (String symbol : p_symbols) {
            if (layer == null) {
                layer = addSymbolToNewLayer(symbol, p_layerGroup, true);
            } else {
                addSymbol(symbol, layer, true);
            }
        }
        chartSpace.selectObject(layer.getVerticalScale());
        layer.setIsRelativeStrength(true);
    }

    public final Layer addSymbolToGroup(String p_symbol, LayerGroup p_layerGroup) {
        return addSymbolToNewLayer(p_symbol, p_layerGroup, false);
    }

    /**
     * Adds the symbol on a new layer with its own scale inside the given pane.
     */
    public final Layer addSymbolToNewLayer(String p_ticker, LayerGroup p_layerGroup, boolean p_separateScales) {
        LayerObject lo = parseLayerObject(p_ticker);

        //add data source
        addProxiableDataSource(lo, p_ticker, true);

        //setup colors
        applyColors(lo, p_layerGroup);

        //get new layer
        Layer l = addVerticalScaleForGroup(p_layerGroup);
        getProperties();
        // The new layer's scale is given the display properties here because
        // addVerticalScaleForGroup does not.
        setVerticalScaleProperties(l.getVerticalScale());

        //apply style
        if (p_separateScales) {
            PlotStyleDescription psd;
            if (chartSpace.getChartProperties().getAggregation() == Aggregation.tick) {
                psd = PlotStyleDescription.levelPlot;
            } else {
                psd = PlotStyleDescription.linePlot;
            }
            applyMainPlotStyle((MainObject) lo,
                    psd.getId(), p_layerGroup);
        } else {
            // Without separate scales the style is computed for the pane's first layer, not the
            // new one, so that layer's relative-strength state decides the style.
            if (chartSpace.getChartProperties().getAggregation() != Aggregation.tick) {
                applyPlotStyle(lo, p_layerGroup.getLayer(0));
            }
        }

        //set additional settings
        setAdditionalSettingsForNewObject(lo);

        //add object
        l.addLayerObject(lo);

        getProperties();
        setLayerProperties(l);
        clearMetadataPlotColors(lo, getProperties());
        if (!p_separateScales) {
            chartSpace.selectObject(((MainObject) lo).getMainPlot());
        }
        return l;
    }

    public final void addSymbolsToNewLayer(String[] p_symbols) {
        // The first symbol creates a new pane through createLayer and the others join its layer;
        // an empty array fails in the same way as in addSymbolsToGroup.
        Layer layer = null;
        for (String symbol : p_symbols) {
            if (layer == null) {
                layer = createLayer(symbol, true);
            } else {
                addSymbol(symbol, layer, true);
            }
        }
        chartSpace.selectObject(layer.getVerticalScale());
        layer.setIsRelativeStrength(true);
    }

    public final Layer createLayer(String p_ticker) {
        // Adds a new pane holding the parsed object, styled as an ordinary added object rather
        // than a main symbol.
        return createLayer(p_ticker, false);
    }

    

    private Layer createLayer(String layerObjectDescription, boolean isMainSymbol) {
        LayerObject newLayerObject = this.parseLayerObject(layerObjectDescription);

        this.addProxiableDataSource(newLayerObject, layerObjectDescription, true);
        // Colors are chosen before the pane exists, so leastUsedColor receives a null group here.
        this.applyColors(newLayerObject, (LayerGroup)null);

        // The new pane copies header visibility from the existing panes, and its first layer
        // receives the object.
        LayerGroup firstGroupWithSameAxisOrdinality = addPaneMatchingHeaders();
        Layer layer = firstGroupWithSameAxisOrdinality.getLayer(0);

        this.getProperties();
        this.setLayerProperties(layer);

        this.getProperties();
        this.setVerticalScaleProperties(layer.getVerticalScale());

        // Main symbols get the default level style in tick aggregation or line style otherwise;
        // other objects get the per-layer style outside tick aggregation.
        if (isMainSymbol) {
            PlotStyleDescription defltStyle;

            if (chartSpace.getChartProperties().getAggregation() == Aggregation.tick) {
                defltStyle = PlotStyleDescription.levelPlot;
            }
            else {
                defltStyle = PlotStyleDescription.linePlot;
            }

            this.applyMainPlotStyle((MainObject) newLayerObject, defltStyle.getId(), firstGroupWithSameAxisOrdinality);
        }
        else {
            // For any aggregation but tick, apply the plot style to the new
            // object.
            if (chartSpace.getChartProperties().getAggregation() != Aggregation.tick) {
                this.applyPlotStyle(newLayerObject, layer);
            }
        }

        this.setAdditionalSettingsForNewObject(newLayerObject);

        layer.addLayerObject(newLayerObject);

        this.getProperties();
        // Pane properties are applied after the object is in place so the rebuilt headers include
        // it.
        this.setLayerGroupProperties(firstGroupWithSameAxisOrdinality);

        // Reset the colors of the metadata plots of the new object.
        this.clearMetadataPlotColors(newLayerObject, this.getProperties());

        // Only non-main objects are selected after creation.
        if (!isMainSymbol) {
            this.chartSpace.select(((MainObject) newLayerObject).getMainPlot());
        }

        return layer;
    }



    /**
     * Clears the plot color of every metadata plot of the given layer object.
     */
    private void clearMetadataPlotColors(LayerObject newObj, ChartDisplayProperties props) {
        // The color argument is null because applyPlotColor's metadata branch takes its whole
        // style from displayProperties and ignores the color.
        VisualObject[] objects = newObj.getVisualObjects();

        for (int i = 0; i < objects.length; i++) {
            VisualObject obj = objects[i];

            if (obj instanceof MetadataPlotBase) {
                this.applyPlotColor(obj, (Color)null);
            }
        }
    }


    


    /**
     * Removes the layer controlled by the given vertical scale control.
     *
     * @param  scale - The scale control whose layer is to be removed.
     */
    final public void removeVerticalScaleLayer(VerticalScaleControl scale) {
        // Removes the layer bound to the scale together with its objects, and the pane as well if
        // that empties it.
        this.removeLayer2(scale.getLayer());
    }



    /**
     * Removes a Layer object from the LayerGroup object that owns it.
     * Emptied LayerGroups are also removed.
     */
    private void removeLayer2(Layer layer) {
        LayerGroup parentGroup = layer.getLayerGroup();
        // The pane index is taken before anything is removed, because removing the last objects
        // can already detach the layer and remove the pane, which shifts indices.
        int paneIndex = this.getPaneIndex3(parentGroup);

        // Removes all study layer objects from the Layer object, one after
        // the other.
        StudyLayerObject studyLayerObject;
        // Each removal takes out every layer object of that study, so the loop ends once no study
        // objects remain in the layer.
        while ((studyLayerObject = layer.getFirstStudyLayerObject()) != null) {
            this.removeStudy(studyLayerObject.getStudy(), false);
        }

        // A snapshot array is walked so that removals do not disturb the iteration.
        LayerObject[] layObjs = layer.getAllLayerObjects();
        LayerObject[] objs = layObjs;
        for (int i = 0, n = layObjs.length; i < n; i++) {
            removeLayerObject(objs[i], false);
        }

        this.detachLayer(layer);

        // Remove any layers of the group that are left empty.
        for (int i = parentGroup.getNumLayers() - 1; i >= 0; i--) {
            Layer l = parentGroup.getLayer(i);
            if (l.getNumLayerObjects() == 0) {
                this.detachLayer(l);
            }
        }

        // If the group has no layers left and is still at its pane, remove
        // the pane as well.
        if (parentGroup.getNumLayers() == 0 && this.isGroupAtPane(parentGroup, paneIndex)) {
            this.removePane(this.getPaneIndex3(parentGroup));
        }
    }



    /**
     * Removes all studies and layers of a LayerGroup, and then its pane.
     */
    public final void removeLayerGroup(LayerGroup g) {
        // Remove all studies from the group first.
        StudyLayerObject sLayObj;
        // Studies go first so multi-layer studies spanning several layers of the pane are taken
        // out as a whole.
        while ((sLayObj = g.getFirstStudyLayerObject()) != null) {
            removeStudy(sLayObj.getStudy(), false);
        }

        // Remove the layers from the last one backwards, as long as the group
        // is still at its pane.
        int paneIndex = this.getPaneIndex3(g);
        // Each pass re-checks the pane, because removing a layer may already remove the pane.
        while (this.isGroupAtPane(g, paneIndex) && g.getNumLayers() > 0) {
            this.removeLayer2(g.getLayer(g.getNumLayers() - 1));
        }
        if (this.isGroupAtPane(g, paneIndex)) {
            this.removePane(paneIndex);
        }
    }



    /**
     * Removes a LayerObject from the Layer object that owns it, and disposes
     * of it together with any proxies that are no longer in use.
     */
    public final void removeLayerObject(LayerObject layObj, boolean isSubscribed) {
        // Detaches the object from its layer first; the boolean is passed on unchanged as the
        // layer's second removal argument.
        if (layObj.getLayer() != null) {
            layObj.getLayer().removeLayerObject(layObj, isSubscribed);
        }

        boolean disposeLayerObject = false;

        // A proxiable object still used as an input by some study keeps its proxy and is not
        // disposed; otherwise its proxy is cleared, dropped from proxies and disposed.
        if (layObj instanceof ProxiableChartDataSource) {
            ProxiableChartDataSource pcds = (ProxiableChartDataSource) layObj;
            ChartDataSourceProxy proxy = pcds.getProxy();

            if (!proxy.isBeingProxied()) {
                proxies.remove(proxy);

                proxy.dataSource = null;
                proxy.detachProxiable();
                proxy.reset();
                proxy.dispose();

                disposeLayerObject = true;
            }
        }
        else {
            disposeLayerObject = true;
        }

        // If the removed object is proxying another data source, detach it
        // from its input proxy and dispose of that proxy when nothing else
        // uses it.
        if (layObj instanceof ProxyingChartDataSource && (disposeLayerObject == true)) {
            ProxyingChartDataSource pcds;
            pcds = (layObj instanceof StudyLayerObject) ? ((StudyLayerObject) layObj).getStudy() : (ProxyingChartDataSource) layObj;
            ChartDataSourceProxy proxy = pcds.getInputProxy();

            if (proxy != null) {
                proxy.removeProxying(pcds);

                // A proxying proxy is itself detached from its own input
                // proxy, which then takes its place below.
                if (proxy instanceof ProxyingChartDataSourceProxy) {
                    ProxyingChartDataSourceProxy subProxy = (ProxyingChartDataSourceProxy) proxy;

                    proxy = subProxy.getInputProxy();
                    proxy.removeProxying(subProxy);

                    subProxy.reset();
                    subProxy.dispose();
                }

                // If the proxied object is not in use anymore, then remove it
                // and its proxy.
                if (!proxy.isBeingProxied() && !proxy.isProxiableReady()) {
                    layObj.dispose();

                    disposeLayerObject = false;

                    this.disposeProxy(proxy);
                }
            }
        }

        // If the chart space's footer showed the removed object, it moves to the main object.
        this.setChartFooterSource(layObj, this.chartFooterSource);

        if (disposeLayerObject == true) {
            layObj.dispose();
        }

        // Removing the main object also clears the main reference and the chart space's footer
        // source when it pointed at it.
        if (layObj == this.chartFooterSource) {
            this.setChartFooterSource(this.chartFooterSource, (LayerObject) null);
        }
    }



    /**
     * Helps the method that removes LayerObject instances to recursively
     * dispose of proxies and proxied objects.
     */
    private void disposeProxy(ChartDataSourceProxy ancestor) {
        // Releases the given proxy, then walks up through its proxiable's input chain releasing
        // each proxy nobody else uses, and disposes the proxiable last. Example: for study B built
        // on study A built on a symbol, releasing A's proxy can release the symbol's proxy too if
        // it is unused and not ready.
        ProxiableChartDataSource layScDataSrc = ancestor.getProxiable();
        LayerObject layObj = (LayerObject) layScDataSrc;
        proxies.remove(ancestor);
        ancestor.dataSource = null;
        ancestor.detachProxiable();
        ancestor.reset();
        ancestor.dispose();
        ProxyingChartDataSource pcds;

        if (layScDataSrc instanceof ProxyingChartDataSource) {
            pcds = (ProxyingChartDataSource) layScDataSrc;
            ChartDataSourceProxy proxy = pcds.getInputProxy();

            if (proxy != null) {
                proxy.removeProxying(pcds);

                // A proxying proxy is itself detached from its own input
                // proxy, which then takes its place below.
                if (proxy instanceof ProxyingChartDataSourceProxy) {
                    ProxyingChartDataSourceProxy subProxy = (ProxyingChartDataSourceProxy) proxy;

                    proxy = subProxy.getInputProxy();
                    proxy.removeProxying(subProxy);
                    subProxy.reset();
                    subProxy.dispose();
                }

                // If the proxied object is not in use anymore, then remove it
                // and its proxy.
                if (!proxy.isBeingProxied() && !proxy.isProxiableReady()) {
                    this.disposeProxy(proxy);
                }
            }
        }

        layObj.dispose();
    }




    /**
     * Destroys a study, removing all of its LayerObject instances from their
     * layers, detaching it from its input proxy and disposing of it.
     */
    static private void removeStudy(MultiLayerStudy superstudy, boolean called_recursively) {
        // Step 1: Remove the study's layer objects from all layers.
        SingleLayerStudy[] subStudies = superstudy.getLayerObjects();
        // Takes every layer object of the study out of its layer, detaches the study from its
        // input proxy and disposes it; a proxy created for the study itself is not touched here.
        for (int i = 0, n = subStudies.length; i < n; i++) {
            SingleLayerStudy study = subStudies[i];
            Layer layer = study.getLayer();

            if (layer != null) {
                layer.removeLayerObject(study, called_recursively);
            }
        }

        // Step 2: Detach the study from its input proxy.
        ChartDataSourceProxy proxy = superstudy.getInputProxy();

        if (proxy != null) {
            proxy.removeProxying(superstudy);
        }

        superstudy.dispose();
    }



    /**
     * Replaces the given main object of this panel with the object specified
     * by newValue.
     *
     * @param  oldMainObject - The layer object that is currently in the panel and is to be replaced
     * with a different layer object.
     * @param  newValue - The description of the layer object that is to be
     * placed in the panel in place of the old layer object.
     */
    public final void replaceMainObject(MainObject oldMainObject, String newValue) {
        // Uses the copied plot settings rather than the default main style.
        this.replaceMainObjectInternal(oldMainObject, newValue, false);
    }



    /**
     * Performs all setup and tear down needed to replace the main symbol
     * represented by oldMainObject with the symbol specified by the passed in
     * string.
     *
     * @param  oldMainObject - The layer object that is currently in the panel and is to be replaced
     * with a different layer object.
     * @param  newValue - The description of the layer object that is to be
     * placed in the panel in place of the old layer object.
     * @param  noRecalcScaleFlag - If true, the default main plot style is
     * applied to the new object.
     */
    private void replaceMainObjectInternal(MainObject oldMainObject, String newValue, boolean noRecalcScaleFlag) {
        // Parse input string.
        LayerObject newLayerObject = this.parseLayerObject(newValue);

        // If this is a proxiable data source, then hand it to the proxy of
        // the old main object.
        if (newLayerObject instanceof ProxiableChartDataSource) {
            // The old proxy is reused for the new object, so studies built on it now read from the
            // new object without being rewired.
            ChartDataSourceProxy proxy = oldMainObject.getProxy();
            proxy.setDataSource((ChartDataSource) newLayerObject);
            proxy.setProxiable((ProxiableChartDataSource) newLayerObject);
            proxy.setProxiableName(new StringWithListener(newValue));

            // For the main object, annotations and price levels are stored under the old symbol's
            // key here and later loaded under the new symbol's key, so each symbol keeps its own
            // drawings.
            if (this.chartFooterSource == oldMainObject) {
                saveAnnotations();
                savePriceLevels();
            }

            // Saves former Layer value.
            Layer oldLayer = oldMainObject.getLayer();

            // Clears the selection while the object is replaced.
            this.chartSpace.select(null);

            MainObject oldObj = oldMainObject;
            MainObject newObj = (MainObject) newLayerObject;
            ChartPanel cP = this;

            // Copy plot settings and replace the object.
            cP.copyPlotSettings(oldObj, newObj);
            LayerGroup lGroup = oldObj.getLayer().getLayerGroup();
            // The old header index is remembered so the new object's header can be moved back into
            // the same place.
            int symbolHeaderIndex = lGroup.indexOfSymbolHeader(oldObj);

            oldObj.getLayer().replaceLayerObject(oldObj, newObj);
            lGroup.moveSymbolHeader(lGroup.indexOfSymbolHeader(newObj), symbolHeaderIndex);

            if (oldObj == cP.chartSpace.getChartFooterSource() || cP.chartSpace.getChartFooterSource() == null) {
                cP.chartSpace.setChartFooterSource(newObj);
            }

            // The style is applied after the object has been replaced.
            if (noRecalcScaleFlag) {
                // Only with the flag set is the default main style applied after the swap; both
                // callers here pass false.
                PlotStyleDescription defltStyle;

                if (this.chartSpace.getChartProperties().getAggregation() == Aggregation.tick) {
                    defltStyle = PlotStyleDescription.levelPlot;
                }
                else {
                    defltStyle = PlotStyleDescription.linePlot;
                }

                this.applyMainPlotStyle(newObj, defltStyle.getId(), oldLayer.getLayerGroup());
            }

            // Updates the main reference and name before restoring, so restoreAnnotations and
            // restorePriceLevels read the new symbol's key.
            if (this.chartFooterSource == oldMainObject) {
                // Saves off the new value.
                this.chartFooterSource = newObj;
                this.statusText.setString(newValue);

                this.restoreAnnotations();
                this.restorePriceLevels();
            }

            // Selects the main plot of the new object.
            this.chartSpace.select(newObj.getMainPlot());

            this.getProperties();
            this.setLayerProperties(newObj.getLayer());

            // The old object is disposed last, after everything has moved to the new one.
            oldMainObject.dispose();
        }
        // Objects that cannot be proxied are discarded.
        else {
            // A description that is not proxiable is discarded and the chart stays as it was.
            newLayerObject.dispose();
        }
    }



    /**
     * Changes the main symbol for this ChartPanel. Does nothing if the given
     * symbol equals the current one, ignoring case.
     */
    public void setMainObject(String newSymbol) {
        // Does nothing when the new name equals the current one ignoring case, so "abc" after
        // "ABC" changes nothing.
        if (newSymbol != null && newSymbol.equalsIgnoreCase(this.statusText.getString())) {
            return;
        }

        // With no main object yet, the symbol is added to pane 0's first layer;
        // addProxiableDataSource makes it the main object because none exists.
        if (this.chartFooterSource == null) {
            LayerGroup groupZero = this.chartSpace.getLayerGroup(0);
            String symbolToSet = newSymbol;
            Layer layerZero = groupZero.getLayer(0);
            boolean addToExistingSymbolHeader = false;
            ChartPanel cP = this;

            this.addSymbol(symbolToSet, layerZero, addToExistingSymbolHeader);

            // Use the new main object as the chart space's footer source if
            // it has none yet.
            if (this.chartFooterSource != null && chartSpace.getChartFooterSource() == null) {
                chartSpace.setChartFooterSource(this.chartFooterSource);
            }
        }
        else {
            boolean noScaleRecalc = false;
            // With a main object the symbol replaces it in place, keeping its studies, style and
            // header position.
            this.replaceMainObjectInternal((MainObject) this.chartFooterSource, newSymbol, noScaleRecalc);
        }
    }



    /**
     * Returns the text currently set as the name of the main symbol for this
     * chart panel.
     *  
     */
    public String getMainObject() {
        // Returns the shared name text, which is empty after clearChart.
        return this.statusText.getString();
    }



    public LayerObject getMainLayerObject() {
        return this.chartFooterSource;
    }



    /**
     * Returns a copy of the given plot.
     * 
     * @param  toBind - The layer object that the plot will plot against in the
     * new instance returned.
     * @param  plot - The plot instance to make a copy of.
     */
    static private Plot copyPlot(MainObject toBind, Plot plot) {
        // Each copy is bound to toBind as both data source and owner, carrying over field and
        // colors; metadata plots copy their style instead. Histogram and level plots are tested
        // before line plots, so a copy keeps the most specific matching type. An unknown type
        // gives null.
        if (plot instanceof HistogramPlot) {
            HistogramPlot p = (HistogramPlot) plot;
            return new HistogramPlot(toBind, toBind, p.getField(), p.getColor());
        }

        if (plot instanceof LevelPlot) {
            LevelPlot p = (LevelPlot) plot;
            return new LevelPlot(toBind, toBind, p.getField(), p.getColor());
        }

        if (plot instanceof LinePlot) {
            LinePlot p = (LinePlot) plot;
            return new LinePlot(toBind, toBind, p.getField(), p.getColor());
        }

        if (plot instanceof CandlestickPlot) {
            CandlestickPlot p = (CandlestickPlot) plot;
            return new CandlestickPlot(toBind, toBind, p.getColor(), p.getSecondColor(), p.getOutlineColor(), p.getSecondOutlineColor());
        }

        if (plot instanceof StandardBarPlot) {
            StandardBarPlot p = (StandardBarPlot) plot;
            return new StandardBarPlot(toBind, toBind, p.getColor());
        }

        if (plot instanceof AreaPlot) {
            AreaPlot p = (AreaPlot) plot;
            return new AreaPlot(toBind, toBind, p.getField(), p.getColor());
        }

        if (plot instanceof SplitMetadataPlot) {
            SplitMetadataPlot p = (SplitMetadataPlot) plot;
            SplitMetadataPlot newPlot = new SplitMetadataPlot(toBind, toBind, p.getField());
            newPlot.copyStyleFrom(p);
            return newPlot;
        }

        if (plot instanceof OpinionMetadataPlot) {
            OpinionMetadataPlot p = (OpinionMetadataPlot) plot;
            OpinionMetadataPlot newPlot = new OpinionMetadataPlot(toBind, toBind, p.getField());
            newPlot.copyStyleFrom(p);
            return newPlot;
        }

        if (plot instanceof DividendMetadataPlot) {
            DividendMetadataPlot p = (DividendMetadataPlot) plot;
            DividendMetadataPlot newPlot = new DividendMetadataPlot(toBind, toBind, p.getField());
            newPlot.copyStyleFrom(p);
            return newPlot;
        }

        if (plot instanceof EarningsMetadataPlot) {
            EarningsMetadataPlot p = (EarningsMetadataPlot) plot;
            EarningsMetadataPlot newPlot = new EarningsMetadataPlot(toBind, toBind, p.getField());
            newPlot.copyStyleFrom(p);
            return newPlot;
        }

        if (plot instanceof YearlyHighMetadataPlot) {
            YearlyHighMetadataPlot p = (YearlyHighMetadataPlot) plot;
            YearlyHighMetadataPlot newPlot = new YearlyHighMetadataPlot(toBind, toBind, p.getField());
            newPlot.copyStyleFrom(p);
            return newPlot;
        }

        if (plot instanceof YearlyLowMetadataPlot) {
            YearlyLowMetadataPlot p = (YearlyLowMetadataPlot) plot;
            YearlyLowMetadataPlot newPlot = new YearlyLowMetadataPlot(toBind, toBind, p.getField());
            newPlot.copyStyleFrom(p);
            return newPlot;
        }

        if (Debug.assertsEnabled) {
            Debug.assertTrue(false);
        }

        return null;
    }



    /**
     * Causes one to have all the same settings (i.e. colors) as the other.
     * 
     * @param  origObj - The original from which all settings will be applied.
     * @param  symbol - The object that the copy settings must be applied to.
     */
    private void copyPlotSettings(LayerObject origObj, LayerObject symbol) {
        // Objects with the same fields get copies of the original's plots.
        if ((origObj instanceof RawDataLayerObject) && (symbol instanceof RawDataLayerObject) && (ArrayUtil.sameElements(((RawDataLayerObject) origObj).getFields(), ((RawDataLayerObject) symbol).getFields()))
                || (origObj instanceof FunctionStudy) && (symbol instanceof FunctionStudy) && (ArrayUtil.sameElements(((FunctionStudy) origObj).getFields(), ((FunctionStudy) symbol).getFields()))) {
            // When both objects share the same fields, the new object gets copies of the old main
            // plot and, for raw data, of all extra plots.
            MainObject masterObj = (MainObject) origObj;
            MainObject slaveObj = (MainObject) symbol;

            slaveObj.setMainPlot(ChartPanel.copyPlot(slaveObj, masterObj.getMainPlot()));
            if (masterObj instanceof RawDataLayerObject && slaveObj instanceof RawDataLayerObject) {
                FastVector plots = ((RawDataLayerObject) masterObj).getPlots();
                Plot plot;

                for (int i = 0; i < plots.size(); i++) {
                    plot = (Plot) plots.elementAt(i);
                    plot = ChartPanel.copyPlot(slaveObj, plot);
                    ((RawDataLayerObject) slaveObj).addPlot(plot);
                }
            }
        }

        // Colors, extended colors, z-order and additional settings are copied in every case, so
        // objects with different fields still keep the old object's look.
        Plot sourcePlot = getMainPlotOf(origObj);
        Plot destPlot = getMainPlotOf(symbol);

        // Copy color settings from the source plot to the destination plot.
        if ((sourcePlot instanceof ColorPropertyOwner) && (destPlot instanceof ColorPropertyOwner)) {
            ColorPropertyOwner source = (ColorPropertyOwner) sourcePlot;
            ColorPropertyOwner dest = (ColorPropertyOwner) destPlot;
            dest.setColor(source.getColor());
        }

        if ((sourcePlot instanceof ExtendedColorPropertyOwner) && (destPlot instanceof ExtendedColorPropertyOwner)) {
            ExtendedColorPropertyOwner source = (ExtendedColorPropertyOwner) sourcePlot;
            ExtendedColorPropertyOwner dest = (ExtendedColorPropertyOwner) destPlot;
            dest.setSecondColor(source.getSecondColor());
            dest.setOutlineColor(source.getOutlineColor());
            dest.setSecondOutlineColor(source.getSecondOutlineColor());
        }

        if ((sourcePlot instanceof VisualObjectWithSettableZOrder) && (destPlot instanceof VisualObjectWithSettableZOrder)) {
            ((VisualObjectWithSettableZOrder) destPlot).setZOrderPreference(sourcePlot.getZOrderPreference());
        }

        this.copyAdditionalSettings(sourcePlot, destPlot);
    }



    /**
     * Copies any additional settings over to the given plot.
     * 
     * @param  obj - An object from which additional settings may be retrieved.
     * @param  plot - The plot to which the additional settings will be copied.
     */
    private void applyPlotSettings(VisualObject obj, Plot plot) {
        // Only a Plot can carry settings; any other visual object leaves the new plot untouched.
        if (obj instanceof Plot) {
            Plot srcPlot = (Plot) obj;
            this.copyAdditionalSettings(srcPlot, plot);
        }
    }



    private void copyAdditionalSettings(Plot sourcePlot, Plot destPlot) {
        // Copy plot settings that can be copied over to the Object.
        if ((sourcePlot instanceof WithAdditionalSettings) && (destPlot instanceof WithAdditionalSettings)) {
            WithAdditionalSettings source = (WithAdditionalSettings) sourcePlot;
            WithAdditionalSettings dest = (WithAdditionalSettings) destPlot;
            String[] settings = source.getAvailableSettings();

            for (int i = 0, n = settings.length; i < n; i++) {
                String name = settings[i];
                if (dest.supportsSetting(name)) {
                    dest.setSetting(name, source.getSetting(name));
                }
            }
        }
        else {
            // When either plot lacks additional settings, the destination gets the defaults for a
            // new object instead.
            this.setAdditionalSettingsForNewObject(destPlot);
        }
    }



    static private Plot getMainPlotOf(LayerObject obj) {
        // In debug builds only main objects are accepted; otherwise a non-main object gives null.
        if (Debug.assertsEnabled) {
            Debug.requireTrue(obj instanceof MainObject);
        }

        if (obj instanceof MainObject) {
            return ((MainObject) obj).getMainPlot();
        }

        return null;
    }




    /**
     * Converts the given description of a LayerObject into a LayerObject.
     *
     * @param  description - The description string that describes a LayerObject to
     * instantiate.  A description starting with "=" is evaluated as an
     * expression, any other is resolved as an identifier.
     */
    public final LayerObject parseLayerObject(String description) {
        // Null is treated as an empty description, and shortcuts are expanded before the
        // description is interpreted.
        LayerObject result;
        ChartProperties chartProperties = this.chartSpace.getChartProperties();

        if (description==null) {
            description = "";
        }

        // Interpret desired layer object from shortcut
        description = ExpressionShortcutsManager.expandShortcut(description);

        if (description.startsWith("=")) {
            try {
                // The expression, including its leading "=", is lexed and evaluated with
                // converters that turn identifiers into layer objects, data sources and
                // source-field pairs.
                StringLexer inputStream = new StringLexer(description);
                DataSourceExpressionInterpreter p = new DataSourceExpressionInterpreter();

                p.addImplicitConverter(new ConvertIdentifierToLayerObject(this.session, chartProperties));
                p.addImplicitConverter(new ConvertIdentifierToChartDataSource(this.session, chartProperties));
                p.addImplicitConverter(new ConvertIdentifierToDataSourceFieldPair(this.session, chartProperties));

                // An InterpreterException here results in an invalid layer
                // object.
                result = (LayerObject) p.evaluateAs(inputStream, LayerObject.class);

                // Ensure that the expression parsed completely; token type 4
                // marks the end of the input.
                if (inputStream.getCurrentTokenType() != 4) {
                    // Trailing input after a valid expression counts as a failure: the partial
                    // result is disposed and the exception leads to an invalid object.
                    result.dispose();
                    throw new InterpreterException("Unexpected input found", inputStream);
                }
            }
            catch (InterpreterException e) {
                // Any interpreter failure becomes an InvalidLayerObject carrying the expanded
                // description, so callers always get an object back.
                result = new InvalidLayerObject(description, this.chartSpace.getChartProperties());
            }
        }
        else {
            // Plain names are resolved as a single identifier with the same converters; this path
            // has no catch.
            DataSourceExpressionInterpreter p = new DataSourceExpressionInterpreter();
            p.addImplicitConverter(new ConvertIdentifierToLayerObject(this.session, chartProperties));
            p.addImplicitConverter(new ConvertIdentifierToChartDataSource(this.session, chartProperties));
            p.addImplicitConverter(new ConvertIdentifierToDataSourceFieldPair(this.session, chartProperties));
            result = (LayerObject) p.resolveIdentifier(description, LayerObject.class);
        }

        return result;
    }



    /**
     * Returns true if the chart footer is visible.
     */
    public boolean isChartFooterVisible() {
        // The footer counts as visible exactly when it is one of this panel's child panels.
        return this.containsPanel(this.chartFooter);
    }



    /**
     * Sets the visibility state of the chart footer within the chart space.
     * 
     * @param  showChartFooter - If this value is true, shows the chart footer,
     * if false hides it.
     */
    public void setChartFooterVisible(boolean showChartFooter) {
        if (showChartFooter == this.containsPanel(this.chartFooter)) {
            // Nothing to change.
            return;
        }

        if (showChartFooter) {
            this.addPanel(this.chartFooter);
        }
        else {
            this.removePanel(this.chartFooter);
        }

        // Relayout is needed because the footer's height moves the time scale and pane heights.
        this.layoutPanes();
        this.redraw();
    }



    public boolean isDataViewVisible() {
        return this.containsPanel(this.dataView);
    }


    public boolean isDataViewInLineMode() {
        // False when there is no data view.
        if (this.dataView != null) {
            return this.dataView.isLineMode();
        }

        return false;
    }



    public void setDataViewLineMode(boolean lineModeEnabled) {
        if (this.dataView != null) {
            this.dataView.setLineMode(lineModeEnabled);
        }
    }



    /**
     * Returns the data view associated with this chart panel.
     */
    public DataView getDataView() {
        return this.dataView;
    }

    public Point getDataViewPosition() {
        if (dataView != null) {
            return dataView.getLocation();
        } else {
            return null;
        }
    }

    public void setDataViewPosition(Point position) {
        if (dataView != null) {
            dataView.setLocation(position.x, position.y);
        }
    }

    public float getDataViewTransparency() {
        // 1.0 is reported when there is no data view; the popup menu keeps values between 0.2 and
        // 1.0.
        if (dataView != null) {
            return dataView.getTransparency();
        } else {
            return 1.0f;
        }
    }

    public void setDataViewTransparency(float transparency) {
        if (dataView != null) {
            dataView.setTransparency(transparency);
        }
    }

    public void setDataViewVisible(boolean b) {
        // No-op when already in the requested state; shown again, the view goes back to index 0
        // and the chart space is asked to update its footer content.
        if (b == containsPanel(dataView)) {
            return;
        }

        if (b) {
            addPanelAt(dataView, 0);
            chartSpace.postFooterUpdate();
        } else {
            removePanel(dataView);
            repaint2();
        }

        for (int i = 0, size = listeners.size(); i < size; i++) {
            listeners.get(i);
        }
    }

    public void setDataViewFont(Font font) {
        // Only name, style and size are copied, and nothing happens when the font equals the
        // current one.
        if (!font.equals(dataView.getFont())) {
            dataView.setFont(
                new Font(font.getName(), font.getStyle(), font.getSize()));
            chartSpace.postFooterUpdate();
        }
    }

    public void setDataViewFontSize(int fontSize) {
        Font f = dataView.getFont();
        if (f.getSize() != fontSize) {
            dataView.setFont(
                new Font(f.getName(), f.getStyle(), fontSize));
            chartSpace.postFooterUpdate();
        }
    }

    public final void addChartPanelListener(ChartPanelListener listener) {
        if (Debug.parametersChecked) {
            Debug.requireTrue(listener != null);
        }

        // Duplicates are ignored; a null listener is rejected only when parameter checks are on.
        if (!listeners.contains(listener)) {
            listeners.addElement(listener);
        }
    }

    public final void removeChartPanelListener(ChartPanelListener listener) {
        if (Debug.parametersChecked) {
            Debug.requireTrue(listener != null);
        }

        if (listeners.contains(listener)) {
            listeners.removeElement(listener);
        }
    }

    public void setCursorTracking(int i) {
        // The mode is always stored; it reaches the chart space at once only while the pointer is
        // inside and the current tool is a ManipulationTool, otherwise the next mouseEntered
        // applies it.
        cursorTracking = i;

        if (mouseInside && (getCurrentChartTool() instanceof ManipulationTool)) {
            chartSpace.setCursorTracking(i);
        }
    }

    public int getCursorTracking() {
        return cursorTracking;
    }

    public ChartProperties getChartProperties() {
        return chartSpace.getChartProperties();
    }

    /**
     * Get names of the tools that are available to user.
     *
     * @return String[] of tool names.
     */
    public String[] getAvailableTools() {
        // Names in chartTools order, with the default tool first.
        String[] tools = new String[chartTools.length];
        for (int i = 0; i < chartTools.length; i++) {
            tools[i] = chartTools[i].getName();
        }

        return tools;
    }

    public ChartTool[] getChartTools() {
        return chartTools;
    }

    public ChartTool getCurrentChartTool() {
        return chartSpace.getChartTool();
    }

    public void setChartTool(ChartTool tool) {
        if (tool != null) {
            chartSpace.setChartTool(tool);
        }
    }

    public ChartSpace getChartSpace() {
        return chartSpace;
    }

    /**
     * Return the longest name among the chart tools.
     *
     * @return String The tool name.
     */
    public String getLongestAnnotationName() {
        // Strictly longer names win, so among names of equal length the first one is kept; with no
        // tools the result is "".
        String longestName = "";
        for (int i = 0; i < chartTools.length; i++) {
            if (chartTools[i].getName().length() > longestName.length()) {
                longestName = chartTools[i].getName();
            }
        }

        return longestName;
    }

    /**
     * Gets the name of the current chart tool.
     *
     * @return String The name of the tool.
     */
    public String getCurrentTool() {
        return chartSpace.getChartTool().getName();
    }

    /**
     * Sets the current chart tool to a named tool.
     *
     * @param toolName String The name of a tool.
     */
    public void setTool(String toolName) {
        ChartTool tool = null;
        // Matches ignoring case and keeps the last match; unlike setChartTool, the result is
        // passed on even when no name matched.
        for (int i = 0; i < chartTools.length; i++) {
            if (chartTools[i].getName().equalsIgnoreCase(toolName)) {
                tool = chartTools[i];
            }
        }
        if (Debug.parametersChecked) {
            Debug.requireTrue(tool != null);
        }
        chartSpace.setChartTool(tool);
    }

    public final boolean hasStudiesOrAnnotations() {
        // True as soon as any layer's scale has a price level or any layer holds an annotation;
        // otherwise studies decide, where function studies do not count.
        for (int i = 0; i < layerGroups.size(); i++) {
            LayerGroup lg = (LayerGroup) layerGroups.elementAt(i);
            for (int j = 0; j < lg.getNumLayers(); j++) {
                Layer layer = lg.getLayer(j);
                if (layer == null) {
                    continue;
                } else if (layer.getVerticalScale().getPriceLevels().size() > 0) {
                    return true;
                } else {
                    Enumeration objs = layer.getLayerObjects();
                    while (objs.hasMoreElements()) {
                        Object obj = objs.nextElement();
                        if (obj instanceof Annotation) {
                            return true;
                        }
                    }
                }
            }
        }

        Study[] studies = getStudies();
        if (studies.length > 0) {
            return true;
        } else {
            return false;
        }
    }

    public final void reset() {
        // Refreshes all scales, resets pane weights to defaults, then relays out and repaints.
        this.refreshVerticalScales();
        resetLayout();
        this.rebuildChart(true);
    }

    public final void toggleDataView() {
        // Shows the view in box mode with tracking mode 2 when tracking is off or the view is
        // hidden; otherwise hides it and turns tracking off.
        if (cursorTracking == 0 || !this.isDataViewVisible()) {
            setCursorTracking(2);
            this.setDataViewVisible(true);
            this.setDataViewLineMode(false);
        } else {
            setCursorTracking(0);
            this.setDataViewVisible(false);
        }
    }

    public final StudyFactory[] getSelectedStudyFactories(
        boolean aggregationCompatibleOnly) {
        // Takes the chart space's selected proxiable source as input, with aggregation filtering
        // on.
        return getStudyFactories(true, chartSpace.getSelectedProxiableChartDataSource());
    }

    //get the list of available studies.
    //if provided, get the studies that are compatible with the sources.
    public final StudyFactory[] getStudyFactories(
        boolean aggregationCompatibleOnly, ProxiableChartDataSource source) {
        // Without a source only factories needing no source or working from the symbol name can
        // qualify.
        ChartDataSource cds[] = null;
        if (source != null) {
            cds = new ChartDataSource[] {source};
        }

        return getCompatibleStudyFactories(cds, aggregationCompatibleOnly);
    }

    private StudyFactory[] getStudyFactoriesForObject(
        LayerObject obj, boolean aggregationCompatibleOnly) {
        ChartDataSource cds[] = null;
        // Non-data-source objects, and null, count as having no source.
        if (obj != null && obj instanceof ChartDataSource) {
            cds = new ChartDataSource[] {(ChartDataSource) obj};
        }
        return getCompatibleStudyFactories(cds, aggregationCompatibleOnly);
    }

    private StudyFactory[] getCompatibleStudyFactories(
        ChartDataSource[] cds, boolean aggregationCompatibleOnly) {
        FastVector fv = new FastVector();
        // Factories are found by name through their position in the registry's names list and
        // checked in the order of the allowed names.
        List availableFactories = getAvailableFactories();

        for (int i = 0; i < availableFactories.size(); i++) {
            String readableName = (String) availableFactories.get(i);

            if (Debug.parametersChecked) {
                Debug.requireTrue(readableName != null);
            }
            int index = studyFactoryRegistry.names.indexOf(readableName);
            StudyFactory f = index != -1
                ? (StudyFactory) studyFactoryRegistry.factories.get(index) : null;

            if (aggregationCompatibleOnly) {
                getChartProperties().getAggregation();
                if (!f.isAggregationCompatible()) continue;
            }

            // Factories needing no source always qualify; single-source ones need a source and,
            // when filtering, must accept it; all others qualify only when a main symbol name
            // exists and they work from a string and the aggregation.
            if (f.getDataSourceCount() == 0) fv.append(f);
            else if (cds != null && f.getDataSourceCount() == 1) {
                if (!aggregationCompatibleOnly
                    || f.acceptsDataSources(cds)) fv.append(f);
            } else if (statusText.getString().length() != 0
                && f.isBasedOnStringAndAggregation())
                fv.append(f);
        }

        StudyFactory[] ret = new StudyFactory[fv.size()];
        fv.toArray(ret);
        return ret;
    }

    //create a study.  the caller must then add it to our chart.
    private Study createStudy(
        StudyFactory factory, String requiredSymbol, LayerObject obj) {
        // The object must be proxiable, since its proxy becomes the study's input.
        int length = factory.getDataSourceCount();

        ProxiableChartDataSource ds =
            (ProxiableChartDataSource) obj;
        ChartDataSourceProxy proxy = ds.getProxy();
        proxy.getProxiableName();

        ProxyingChartDataSourceProxy fwd = null;
        // Rewireable factories get a forwarding proxy between the source proxy and the study;
        // onMainObjectChanged later moves such forwarders to a new main object.
        if (factory.isRewireable()) {
            fwd = new ProxyingChartDataSourceProxy(proxy);
        }
        Study newStudy;
        if (factory.isBasedOnStringAndAggregation()) {
            newStudy = factory.createStudy(
                session, chartSpace.getChartProperties(), requiredSymbol);
        } else {
            // Studies that need no source get an empty source array.
            ChartDataSource cds[] = (length == 0) ? new ChartDataSource[0]
                : new ChartDataSource[] {fwd == null ? proxy : fwd};

            newStudy = factory.createStudyFromSources(
                cds, session, chartSpace.getChartProperties(),
                requiredSymbol);
        }
        // The study is registered as proxying its input, which keeps removeLayerObject from
        // disposing that input while the study exists.
        if (fwd == null) {
            proxy.addProxying(newStudy);
        } else {
            proxy.addProxying(fwd);
            fwd.addProxying(newStudy);
        }

        // A proxiable study gets its own proxy with an empty name so other studies can be built on
        // it; the caller still has to place the study.
        if (newStudy instanceof ProxiableChartDataSource) {
            ProxiableChartDataSource pcds =
                (ProxiableChartDataSource) newStudy;
            ChartDataSourceProxy additionalStudyProxy = new ChartDataSourceProxy();
            additionalStudyProxy.setDataSource((ChartDataSource) pcds);
            additionalStudyProxy.setProxiable(pcds);
            additionalStudyProxy.setProxiableName(new StringWithListener(""));
            proxies.add(additionalStudyProxy);
        }

        return newStudy;
    }

    /**
     * The layers array must have an entry for every layer object of the study; each object is
     * added to the layer at the same index.
     */
    public final void applyStudyColors(
        Study study, Layer[] layers, Color[] colors) {
        LayerObject[] lobjs = toLayerObjects(study);
        for (int i = 0; i < lobjs.length; i++) {
            layers[i].addLayerObject(lobjs[i]);
        }

        lobjs = toLayerObjects(study);
        // i advances once per color applied, and j picks the layer object examined next. Colors
        // go to the ColorPropertyOwner visual objects that object owns, in the layer's enumeration
        // order.
        int i = 0;
        // Example: with colors red, blue and green, an object whose layer shows two color-owning
        // plots of it gets red and blue, and the next object's first such plot gets green.
        for (int j = 0; j < lobjs.length && i < colors.length; j++) {
            LayerObject lo = lobjs[j];
            Layer layer = lo.getLayer();
            Enumeration visualObjects = layer.getVisualObjects();
            while (visualObjects.hasMoreElements() && i < colors.length) {
                VisualObject vo = (VisualObject) visualObjects.nextElement();
                if (vo.getOwner() == lo
                    && vo instanceof ColorPropertyOwner) {
                    ColorPropertyOwner cpo = (ColorPropertyOwner) vo;
                    cpo.setColor(colors[i++]);
                }
            }
        }
    }

    private void placeStudy(
        Study study, StudyFactory factory, LayerObject newStudyLayerObject) {
        // Same-layer studies join their source's layer; overlays get a new layer with an
        // autoscaled study scale in pane 0; multi-layer studies get a new pane with two layers;
        // anything else gets a new pane of its own.
        StudyPlacement sp = factory.getStudyPlacement();
        if (sp == StudyPlacement.SAME_LAYER) {
            Layer layer = newStudyLayerObject.getLayer();
            layer.addLayerObject((SingleLayerStudy) study);
            setLayerProperties(layer);
        } else if (sp == StudyPlacement.OVERLAY) {
            //set up for overlay addition
            LayerGroup group = this.getLayerGroup(0);
            Layer layer = this.addVerticalScaleForGroup(group);
            layer.addLayerObject((SingleLayerStudy) study);

            VerticalScaleControl vsc = layer.getVerticalScale();
            vsc.setStudyScale(true);
            vsc.autoScaleToData();

            setLayerProperties(layer);
            setVerticalScaleProperties(vsc);
        } else if (study.isMultiLayerStudy()) {
            // Same pane limit as addPane.
            if (layerGroups.size() == groupWeights.length) {
                throw new RuntimeException("Pane maximum reached.");
            }

            // the new pane shows headers if any existing pane does
            boolean symbolHeaders = false;
            boolean studyHeaders = false;
            for (int i = 0; i < layerGroups.size(); i++) {
                LayerGroup existing = getLayerGroup(i);
                symbolHeaders = symbolHeaders || existing.getSymbolHeadersDisplayed();
                studyHeaders = studyHeaders || existing.getStudyHeadersDisplayed();
            }
            LayerGroup newGroup = new LayerGroup();
            newGroup.setSymbolHeadersDisplayed(symbolHeaders);
            newGroup.setStudyHeadersDisplayed(studyHeaders);
            chartSpace.addLayerGroup(newGroup);

            // The two layers get scales built with different constructor arguments, and both
            // layers share the time scale.
            VerticalScaleControl leftScale = new VerticalScaleControl(0, 0.0);
            leftScale.setAutoScale(autoScale);
            leftScale.setOrnamentsDisplayed(ornamentsDisplayed);
            chartSpace.addVerticalScale(leftScale);
            Layer leftLayer = new Layer();
            newGroup.addLayer(leftLayer);
            newGroup.addVerticalScale(leftScale, leftLayer);

            VerticalScaleControl rightScale = new VerticalScaleControl(1);
            rightScale.setAutoScale(autoScale);
            rightScale.setOrnamentsDisplayed(ornamentsDisplayed);
            chartSpace.addVerticalScale(rightScale);
            Layer rightLayer = new Layer();
            newGroup.addLayer(rightLayer);
            newGroup.addVerticalScale(rightScale, rightLayer);

            leftLayer.setTimeScale(timeScale);
            leftLayer.setVerticalScale(leftScale);
            leftLayer.addLayerListener(layerListener);
            rightLayer.setTimeScale(timeScale);
            rightLayer.setVerticalScale(rightScale);
            rightLayer.addLayerListener(layerListener);
            newGroup.setDataBarColor(new Color(0, 128, 0));
            layerGroups.addElement(newGroup);
            verticalScales.addElement(leftScale);
            verticalScales.addElement(rightScale);
            addPanel(newGroup);
            addPanel(rightScale);
            addPanel(leftScale);

            // pane weights add up to 10000
            int paneCount = layerGroups.size();
            // Weights follow the same rules as addPane, so the numbers in its worked example apply
            // here too.
            if (preferredPaneHeights != null && preferredPaneHeights.length >= paneCount) {
                updatePaneHeights();
            } else if (paneCount == 1) {
                groupWeights[0] = 10000;
            } else {
                int total = 0;
                for (int i = 0; i < paneCount - 1; i++) {
                    groupWeights[i] = groupWeights[i] * (paneCount - 1) / paneCount;
                    total += groupWeights[i];
                }
                groupWeights[paneCount - 1] = 10000 - total;
                if (paneCount < 4) {
                    int excess = groupWeights[paneCount - 1] - 2500;
                    groupWeights[paneCount - 1] -= excess;
                    groupWeights[paneCount - 2] += excess;
                }
            }
            if (Debug.assertionsEnabled) {
                int total = 0;
                for (int i = 0; i < paneCount; i++) {
                    total += groupWeights[i];
                }
                Debug.assertTrue(total == 10000);
            }
            // Layout runs before the study objects are added so the new pane already has bounds.
            layoutPanes();

            // Layer objects go into the new pane's layers by index, so a study with more than two
            // layer objects has no layer for the extra ones.
            SingleLayerStudy[] studyLayers = ((MultiLayerStudy) study).getLayerObjects();
            LayerGroup layerGroup = getLayerGroup(getPaneCount() - 1);
            setLayerGroupProperties(layerGroup);
            for (int i = 0; i < studyLayers.length; i++) {
                Layer layer = layerGroup.getLayer(i);
                if (Debug.assertionsEnabled) {
                    Debug.assertTrue(layer != null);
                }
                setVerticalScaleProperties(layer.getVerticalScale());
                layer.addLayerObject(studyLayers[i]);
                setLayerProperties(layer);
            }
        } else {
            addPaneMatchingHeaders();
            // A symmetrical-pane study marks the newest scale as symmetrical and as a study scale.
            if (sp == StudyPlacement.SYMMETRICAL_PANE) {
                VerticalScaleControl symmetricalScale =
                    (VerticalScaleControl) verticalScales.lastElement();
                symmetricalScale.setSymmetrical(true);
                symmetricalScale.setStudyScale(true);

                setVerticalScaleProperties(symmetricalScale);
            }

            LayerGroup thisGroup = getLayerGroup(getPaneCount() - 1);
            Layer layer = thisGroup.getTopLayer();
            setLayerGroupProperties(thisGroup);
            setVerticalScaleProperties(layer.getVerticalScale());

            layer.addLayerObject((SingleLayerStudy) study);
            setLayerProperties(layer);
        }
    }

    public final void addStudy(StudyFactory factory, String requiredSymbol) {
        // The selected object is the source when it is proxiable; otherwise the main object is
        // used.
        LayerObject newStudyLayerObject = getChartSpace().getSelectedLayerObject();
        if (!(newStudyLayerObject instanceof ProxiableChartDataSource)) {
            newStudyLayerObject = chartFooterSource;
        }
        Study newStudy =
            createStudy(factory, requiredSymbol, newStudyLayerObject);
        if (newStudy instanceof LayerObject) {
            setAdditionalSettingsForNewObject((LayerObject) newStudy);
        }
        placeStudy(newStudy, factory, newStudyLayerObject);
    }

    public final Study addStudyToObject(StudyFactory factory, String requiredSymbol, LayerObject obj) {
        // Returns null, creating nothing, for a non-proxiable object.
        if (!(obj instanceof ProxiableChartDataSource)) {
            return null;
        }
        Study newStudy = createStudy(factory, requiredSymbol, obj);
        if (newStudy instanceof LayerObject) {
            setAdditionalSettingsForNewObject((LayerObject) newStudy);
        }
        placeStudy(newStudy, factory, obj);
        return newStudy;
    }

    /**
     * Always returns an array, empty for other study kinds.
     */
    public static LayerObject[] toLayerObjects(Study study) {
        if (study instanceof SingleLayerStudy) {
            SingleLayerStudy sls = (SingleLayerStudy) study;
            return new LayerObject[] {(LayerObject) sls};
        } else if (study instanceof MultiLayerStudy) {
            MultiLayerStudy mls = (MultiLayerStudy) study;
            return mls.getLayerObjects();
        } else {
            return new LayerObject[0];
        }
    }

    /**
     * The replacement takes the current object's style, settings, header position and footer role;
     * an object without a layer only has the main reference updated. The current object is
     * disposed in both cases.
     */
    private void replaceLayerObject(LayerObject current, LayerObject replacement) {
        Layer layer = current.getLayer();
        if (layer != null) {
            applyMainPlotStyle((MainObject) replacement, getMainPlotStyleId((MainObject) current), layer.getLayerGroup());
            copyPlotSettings(current, replacement);

            LayerGroup group = layer.getLayerGroup();
            int index = group.indexOfSymbolHeader(current);
            layer.replaceLayerObject(current, replacement);
            group.moveSymbolHeader(group.indexOfSymbolHeader(replacement), index);

            if (current == chartSpace.getChartFooterSource() || chartSpace.getChartFooterSource() == null) {
                chartSpace.setChartFooterSource(replacement);
            }
        }

        if (this.chartFooterSource == current) {
            this.chartFooterSource = replacement;
        }

        current.dispose();
    }

    public final void refreshProxies() {
        // Every proxy of a main object is rebound to a freshly parsed placeholder: an empty
        // description for raw data, the constant expression "=''+0" for others, replacing the old
        // object in its layer.
        LayerObject oldLayerObject;
        Iterator it = proxies.iterator();
        while (it.hasNext()) {
            ChartDataSourceProxy additionalProxy = (ChartDataSourceProxy) it.next();
            if ((additionalProxy.getProxiable()) instanceof MainObject) {
                oldLayerObject = (LayerObject) additionalProxy.getProxiable();
                LayerObject newLayerObject = parseLayerObject(oldLayerObject instanceof RawDataLayerObject ? "" : "=''+0");

                additionalProxy.setDataSource((ChartDataSource) newLayerObject);
                additionalProxy.setProxiable((ProxiableChartDataSource) newLayerObject);

                replaceLayerObject(oldLayerObject, newLayerObject);

            }
        }
    }

    public final void refreshLayers() {
        // Each main object's proxy is re-parsed from its own name, so changed shortcuts expand to
        // new objects; pane properties and metadata styles are then reapplied everywhere.
        LayerObject oldLayerObject;
        Iterator it = proxies.iterator();
        while (it.hasNext()) {
            ChartDataSourceProxy additionalProxy = (ChartDataSourceProxy) it.next();
            if ((additionalProxy.getProxiable()) instanceof MainObject) {
                oldLayerObject = (LayerObject) additionalProxy.getProxiable();
                LayerObject newLayerObject = parseLayerObject(additionalProxy.getProxiableName().getString());

                additionalProxy.setDataSource((ChartDataSource) newLayerObject);
                additionalProxy.setProxiable((ProxiableChartDataSource) newLayerObject);

                replaceLayerObject(oldLayerObject, newLayerObject);
            }
        }
        for (int i = 0; i < layerGroups.size(); i++) {
            LayerGroup group = ((LayerGroup) layerGroups.elementAt(i));
            setLayerGroupProperties(group);

            int layerCount = group.getNumLayers();
            for (int j = 0; j < layerCount; j++) {
                Layer layer = group.getLayer(j);
                Enumeration objects = layer.getLayerObjects();
                while (objects.hasMoreElements()) {
                    LayerObject obj = (LayerObject) objects.nextElement();
                    clearMetadataPlotColors(obj, displayProperties);
                }
            }
        }
    }

    //ExpressionShortcutGlobalListener implementation
    public void shortcutsChanged(Set shortcuts) {
        // Any change to the shortcut set re-parses every layer.
        refreshLayers();
    }

    public void setPassiveMainSymbol(String symbolName) {
        // Installs a new name object and gives it to the main object's proxy; with no main object
        // only the field changes.
        statusText = new StringWithListener(symbolName);
        if (chartFooterSource == null || !(chartFooterSource instanceof MainObject)) return;
        ((MainObject) chartFooterSource).getProxy().setProxiableName(statusText);
    }

    /**
     * Clear out the layers held in the groups of this ChartPanel.
     */
    public final void clearChart() {
        // Removes every pane after the first, then every layer of pane 0 after its first, then the
        // remaining objects; pane 0 and its first layer always remain.
        for (int i = getPaneCount() - 1; i > 0; i--) {
            removeLayerGroup(getLayerGroup(i));
        }

        LayerGroup initialGroup = getLayerGroup(0);
        for (int i = initialGroup.getNumLayers() - 1; i > 0; i--) {
            removeLayer2(initialGroup.getLayer(i));
        }

        Layer layer = initialGroup.getLayer(0);
        boolean f;
        do {
            f = false;
            Enumeration objects = layer.getLayerObjects();
            // The enumeration is restarted after each removal because removal changes it; the main
            // object is skipped here and removed last.
            while (objects.hasMoreElements()) {
                LayerObject obj = (LayerObject) objects.nextElement();
                if (obj != chartFooterSource) {
                    removeLayerObject(obj, true);
                    f = true;
                    break;
                }
            }
        } while (f);
        if (chartFooterSource != null) removeLayerObject(chartFooterSource, false);
        // Clearing the name also disables the annotation and price-level save and restore, which
        // return early on an empty name.
        statusText.setString("");
    }

    public final ChartModel createChartModel() {
        return new ChartModel(this);
    }

    public final void loadChartModel(ChartModel model) {
        final ChartPanel panel = this;
        final ChartModel model1 = model;
        final ChartSpace chartSpace = panel.getChartSpace();
        // Only grows the chart: panes and layers are added when missing and existing ones are
        // reused, never removed.
        for (int i = 0; i < model1.paneLayerModels.size(); i++)
        {
            final List layerModels = (List) model1.paneLayerModels.get(i);
            final ChartModel.LayerGroupModel groupModel = (ChartModel.LayerGroupModel) model1.layerGroupModels.get(i);
            final int[] permutation = groupModel.permutation;

            LayerGroup group;
            if (i >= panel.getPaneCount()) {
                group = panel.addPane(groupModel.showSymbolHeaders, groupModel.showStudyHeaders);
            } else {
                group = chartSpace.getLayerGroup(i);
                group.setSymbolHeadersDisplayed(groupModel.showSymbolHeaders);
                group.setStudyHeadersDisplayed(groupModel.showStudyHeaders);
            }

            for (int j = 0; j < layerModels.size(); j++)
            {
                // The permutation maps a layer position to a model index; an empty permutation
                // keeps model order. With [1,0], layer 0 takes the settings of model layer 1.
                final ChartModel.LayerModel layerModel = permutation.length == 0 ?
                    (ChartModel.LayerModel) layerModels.get(j) : (ChartModel.LayerModel) layerModels.get(permutation[j]);

                Layer layer;
                if (j >= group.getNumLayers()) {
                    layer = panel.addVerticalScaleForGroup(group);
                } else {
                    layer = group.getLayer(j);
                }

                final VerticalScaleControl vsc = layer.getVerticalScale();
                vsc.setAutoScale(layerModel.autoScale);

                layer.setIsRelativeStrength(layerModel.relativeStrength);
                layer.getVerticalScale().setLogarithmic(layerModel.logarithmic);
            }

            if (permutation.length > 0) group.setPermutation(permutation);
        }

    }

    public final void applyChartModel(ChartModel model) {
        List mainObjectsList = new ArrayList();
        List studiesLayerObjectsList = new ArrayList();
        for (ChartModel.MainObjectModel mainObjectModel : (List<ChartModel.MainObjectModel>) model.mainObjectModels) {
            // A model object with pane and layer set is placed and styled; one with -1 only gets a
            // proxy and is not made the main object.
            LayerObject mo = parseLayerObject(mainObjectModel.name);
            if (mainObjectModel.pane != -1 && mainObjectModel.layer != -1) {
                LayerGroup layerGroup = getLayerGroup(mainObjectModel.pane);
                addObject(layerGroup.getLayer(mainObjectModel.layer), mo, mainObjectModel.name);
                applyMainPlotStyle((MainObject) mo, mainObjectModel.plotStyle, null);
                setMainPlotSettings((MainObject) mo, mainObjectModel.addSettings);
                MainObject mainObject = (MainObject) mo;
                if (!mainObjectModel.visible) {
                    mainObject.setVisible(false);
                }
                Plot plot = mainObject.getMainPlot();
                String field = mainObjectModel.field;
                // The field is matched by name ignoring case against the data source's fields; no
                // match keeps the current field.
                if (field != null && plot instanceof SimplePlotBase) {
                    SimplePlotBase spb = (SimplePlotBase) plot;
                    TimeSeriesField[] fields = plot.getDataSource().getFields();
                    for (int i = 0, size = fields.length; i < size; i++) {
                        TimeSeriesField tsf = fields[i];
                        if (tsf.getName().equalsIgnoreCase(field)) {
                            spb.setField(tsf);
                            break;
                        }
                    }
                }
                // A z-order of -1 and null colors mean the plot keeps its current value.
                if (plot instanceof VisualObjectWithSettableZOrder && mainObjectModel.zOrder != -1) {
                    VisualObjectWithSettableZOrder zObj = (VisualObjectWithSettableZOrder) plot;
                    zObj.setZOrderPreference(mainObjectModel.zOrder);
                }
                if (plot instanceof ColorPropertyOwner && mainObjectModel.color != null) {
                    ColorPropertyOwner colorObj = (ColorPropertyOwner) plot;
                    colorObj.setColor(mainObjectModel.color);
                }
                if (plot instanceof ExtendedColorPropertyOwner) {
                    ExtendedColorPropertyOwner eObj = (ExtendedColorPropertyOwner) plot;
                    if (mainObjectModel.extColors[0] != null) {
                        eObj.setSecondColor(mainObjectModel.extColors[0]);
                    }
                    if (mainObjectModel.extColors[1] != null) {
                        eObj.setOutlineColor(mainObjectModel.extColors[1]);
                    }
                    if (mainObjectModel.extColors[2] != null) {
                        eObj.setSecondOutlineColor(mainObjectModel.extColors[2]);
                    }
                    if (mainObject instanceof RawDataLayerObject) {
                        RawDataLayerObject rdlo = (RawDataLayerObject) mainObject;
                        FastVector plots = rdlo.getPlots();
                        // The two extra colors apply only to raw-data objects holding exactly two
                        // extra plots.
                        if (plots.size() == 2) {
                            if (mainObjectModel.addColors[0] != null) {
                                ((ColorPropertyOwner) plots.get(0)).setColor(mainObjectModel.addColors[0]);
                            }
                            if (mainObjectModel.addColors[1] != null) {
                                ((ColorPropertyOwner) plots.get(1)).setColor(mainObjectModel.addColors[1]);
                            }
                        }
                    }
                }
            } else {
                addProxiableDataSource(mo, mainObjectModel.name, false);
            }
            mainObjectsList.add((MainObject) mo);
        }
        // Main objects and studies share one numbering: main objects first, then studies in model
        // order, so the first study gets the number after the last main object.
        int studyIndex = mainObjectsList.size() - 1;
        Set failedIndices = new HashSet();
        for (ChartModel.StudyModel studyModel : (List<ChartModel.StudyModel>) model.studyModels) {
            studyIndex++;
            int id = studyModel.input;
            // A study whose input failed is marked failed too and skipped.
            if (failedIndices.contains(id)) {
                // the input of this study failed, so record this one as failed too
                failedIndices.add(studyIndex);
                continue;
            }
            // for each index which failed beneath us, decrement us.
            int revisedId = id;
            for (Integer failedIndex : (Set<Integer>) failedIndices) {
                if (failedIndex < id) {
                    revisedId--;
                }
            }
            // The input number is lowered by every failed study below it, because failed studies
            // are missing from studiesLayerObjectsList. Example: 2 main objects and studies 2, 3,
            // 4 with study 2 failed; study 4 with input 3 gets 2, which is list entry 0, the
            // object for study 3.
            LayerObject dataSource = null;
            if (id >= mainObjectsList.size()) {
                dataSource = (LayerObject) studiesLayerObjectsList.get(revisedId - mainObjectsList.size());
            } else {
                dataSource = (LayerObject) mainObjectsList.get(revisedId);
            }
            try {
                Study study = parseStudy(studyModel.description, dataSource, false);
                if (study instanceof SingleLayerStudy) {
                    setStudyPlotSettings((SingleLayerStudy) study, studyModel.addSettings);
                }
                LayerObject[] layerObjects = toLayerObjects(study);
                for (int i = 0; i < studyModel.visibility.length; ++i) {
                    if (!studyModel.visibility[i]) {
                        layerObjects[i].setVisible(false);
                    }
                }

                // A -1 pane or layer for any layer object skips placement and coloring for the
                // whole study.
                Layer[] layers = new Layer[studyModel.layers.length];
                boolean failedLoadingColors = false;
                for (int i = 0; i < layers.length; ++i) {
                    if (studyModel.panes[i] == -1 || studyModel.layers[i] == -1) {
                        failedLoadingColors = true;
                        break;
                    }
                    layers[i] = getLayerGroup(studyModel.panes[i]).getLayer(studyModel.layers[i]);
                }
                if (!failedLoadingColors) {
                    applyStudyColors(study, layers, studyModel.colors);
                }
                studiesLayerObjectsList.add(study);
            } catch (Exception ex) {
                failedIndices.add(studyIndex);
            }
        }

        // Clears selection, lets the model restore layer state and permutations, then refreshes
        // the footer for its current source.
        getChartSpace().selectObject(null);
        model.restoreLayers(this);
        model.applyPermutations(this);
        chartSpace.refreshChartFooter(chartSpace.getChartFooterSource());
    }

    public final void restoreAnnotationsAndPriceLevels(ChartModel model) {
        // Only fills the off-screen stores; nothing appears until a restore for the matching key
        // runs.
        restoreAnnotations(model.annotationMappings);
        restorePriceLevelMap(model.priceLevelMappings);
    }

    final String describeAnnotations(Layer layer) {
        // Produces entries such as "[1,<code>]<annotation>" separated by ", ", with the pane index
        // of the layer and the chart's current aggregation label.
        String value = "";
        Enumeration objs = layer.getLayerObjects();
        while (objs.hasMoreElements()) {
            Object obj = objs.nextElement();
            if (obj instanceof Annotation) {
                Annotation anno = (Annotation) obj;
                if (value.length() > 0) {
                    value += ", ";
                }
                value += "[" + getPaneIndex2(layer) + "," +
                        aggregationLabel(
                                chartSpace.getChartProperties().getAggregation(),
                                chartSpace.getChartProperties().getIntradayAggregation()
                        ) +
                        "]" + anno.toFullString();
            }
        }
        return value;
    }

    Map getMappedAnnotations() {
        // Builds one description string per stored key, labelling every entry with the chart's
        // current aggregation; keys with no annotations are left out.
        Map value = new HashMap();
        Enumeration keys = annotationInfos.keys();
        while (keys.hasMoreElements()) {
            SymbolAndAggregation sa = (SymbolAndAggregation) keys.nextElement();
            FastVector vector = (FastVector) annotationInfos.get(sa);
            String s = "";
            for (int i = 0; i < vector.size(); i++) {
                AnnotationInfo info = (AnnotationInfo) vector.get(i);
                Object obj = info.getAnnotation();
                if (obj instanceof Annotation) {
                    Annotation anno = (Annotation) obj;
                    if (s.length() > 0) {
                        s += ", ";
                    }
                    s += "[" + info.getPaneIndex() + "," +
                            aggregationLabel(
                                    chartSpace.getChartProperties().getAggregation(),
                                    chartSpace.getChartProperties().getIntradayAggregation()
                            ) +
                            "]" + anno.toFullString();
                }
            }
            if (!"".equals(s)) {
                value.put(sa, s);
            }
        }
        return value;
    }

    final void restoreAnnotations(Map optsAnnotations) {
        // The aggregation text starts with a one-character code and, for intraday, may carry ":"
        // and a period; an annotation is kept when it names no aggregation or matches the chart's
        // aggregation, and for intraday also its period.
        for (Object o : optsAnnotations.keySet()) {
            SymbolAndAggregation symbolAndAggregation = (SymbolAndAggregation) o;
            String value = (String) optsAnnotations.get(symbolAndAggregation);
            if (!"".equals(value)) {
                AnnotationPropertiesParser parser = null;
                try {
                    parser = new AnnotationPropertiesParser(value);
                } catch (Exception ex) {
                    logger.error("Error while creating AnnotationPropertiesParser", ex);
                }
                if (parser != null) {
                    FastVector vector = new FastVector();
                    while (parser.hasMore()) {
                        String annoName = parser.getAnnotationName();
                        String annoProperties = parser.getParameters();
                        int paneIndex = parser.getPaneIndex();
                        String aggregation = parser.getAggregation();

                        if (Debug.parametersChecked) {
                            Debug.requireTrue(annoName != null);
                            Debug.requireTrue(annoProperties != null);
                        }
                        AnnotationFactory af = getAnnotationFactory(annoName);
                        if (af != null) {
                            try {
                                boolean applicable = true;
                                Aggregation agg = null;
                                if (!CommonUtils.isEmpty((Object) aggregation)) {
                                    agg = Aggregation.fromCode(aggregation.substring(0, 1));
                                    applicable = agg == chartSpace.getChartProperties().getAggregation();
                                    if (agg == Aggregation.intraday && applicable) {
                                        int interval = 0;
                                        if (aggregation.length() > 2 && ":".equals(aggregation.substring(1, 2))) {
                                            interval = Integer.parseInt(aggregation.substring(2));
                                        }
                                        applicable = interval == chartSpace.getChartProperties().getIntradayAggregation();
                                    }
                                }
                                if (agg == null || applicable) {
                                    Annotation anno = af.create(annoProperties);
                                    vector.add(new AnnotationInfo(paneIndex, anno));
                                }
                            } catch (Exception ex) {
                                logger.error("Error while adding anotation", ex);
                            }
                        } else {
                            logger.error("Invalid annotation name: " + annoName);
                        }
                    }
                    // Replaces any stored list for that key; keys that yield no annotations are
                    // not stored.
                    if (vector.size() > 0) {
                        annotationInfos.put(symbolAndAggregation, vector);
                    }
                }
            }
        }
    }

    final void addAnnotationsToLayer(Layer layer, String optsAnnotations) {
        // Same matching rules as restoreAnnotations, but matching annotations go straight into the
        // given layer and others are dropped.
        if (Debug.parametersChecked) {
            Debug.requireTrue(optsAnnotations != null);
        }
        AnnotationPropertiesParser parser = null;
        try {
            parser = new AnnotationPropertiesParser(optsAnnotations);
        } catch (Exception ex) {
            logger.error("Error while creating AnnotationPropertiesParser", ex);
        }
        if (parser == null) {
            return;
        }
        while (parser.hasMore()) {
            String annoName = parser.getAnnotationName();
            String annoProperties = parser.getParameters();

            if (Debug.parametersChecked) {
                Debug.requireTrue(annoName != null);
                Debug.requireTrue(annoProperties != null);
            }
            AnnotationFactory af = getAnnotationFactory(annoName);
            if (af != null) {
                try {
                    boolean applicable = true;
                    Aggregation agg = null;
                    String aggregation;
                    if (!CommonUtils.isEmpty((Object) (aggregation = parser.getAggregation()))) {
                        agg = Aggregation.fromCode(aggregation.substring(0, 1));
                        applicable = agg == chartSpace.getChartProperties().getAggregation();
                        if (agg == Aggregation.intraday && applicable) {
                            int interval = 0;
                            if (aggregation.length() > 2 && ":".equals(aggregation.substring(1, 2))) {
                                interval = Integer.parseInt(aggregation.substring(2));
                            }
                            applicable = interval == chartSpace.getChartProperties().getIntradayAggregation();
                        }
                    }
                    if (agg == null || applicable) {
                        layer.addLayerObject((LayerObject) af.create(annoProperties));
                    }
                } catch (Exception ex) {
                    logger.error("Error while adding anotation", ex);
                }
            } else {
                logger.error("Invalid annotation name: " + annoName);
            }
        }
    }

    static String describePriceLevels(Layer layer) {
        // Full descriptions of the layer's price levels joined with ", ", or "" when there are
        // none.
        String value = "";
        FastVector steps = layer.getVerticalScale().getPriceLevels();
        for (int i = 0; i < steps.size(); i++) {
            PriceLevel step = (PriceLevel) steps.get(i);
            value += (value.length() > 0 ? ", " : "") + step.toFullString();
        }
        return value;
    }

    Map getMappedPriceLevels() {
        // One description string per stored key, leaving out keys with empty lists.
        Map value = new HashMap();
        Enumeration keys = annotationTable.keys();
        while (keys.hasMoreElements()) {
            SymbolAndAggregation sa = (SymbolAndAggregation) keys.nextElement();
            FastVector vector = (FastVector) annotationTable.get(sa);
            String s = "";
            for (int i = 0; i < vector.size(); i++) {
                PriceLevel step = (PriceLevel) vector.get(i);
                s += (s.length() > 0 ? ", " : "") + step.toFullString();
            }
            if (!"".equals(s)) {
                value.put(sa, s);
            }
        }
        return value;
    }


    static void addPriceLevelsToLayer(Layer layer, String optsPriceLevels) {
        // A level that fails to parse is logged and the rest are still added.
        if (Debug.parametersChecked) {
            Debug.requireTrue(optsPriceLevels != null);
        }
        PriceLevelPropertiesParser parser = null;
        try {
            parser = new PriceLevelPropertiesParser(optsPriceLevels);
        } catch (Exception ex) {
            logger.error("Error while creating PriceLevelPropertiesParser", ex);
        }
        if (parser == null) {
            return;
        }
        VerticalScaleControl vsc = layer.getVerticalScale();
        while (parser.hasMore()) {
            try {
                vsc.addPriceLevel(parser.getResult());
            } catch (Exception ex) {
                logger.error("Error while creating Price Level", ex);
            }
        }
    }

    final void restorePriceLevelMap(Map optsPriceLevels) {
        // Fills annotationTable with parsed price levels per key; as with annotations, nothing is
        // shown until a matching restore.
        getLayerGroup(0).getTopLayer().getVerticalScale();
        for (Object o : optsPriceLevels.keySet()) {
            SymbolAndAggregation symbolAndAggregation = (SymbolAndAggregation) o;
            String value = (String) optsPriceLevels.get(symbolAndAggregation);
            if (!"".equals(value)) {
                PriceLevelPropertiesParser parser = null;
                try {
                    parser = new PriceLevelPropertiesParser(value);
                } catch (Exception ex) {
                    logger.error("Error while creating PriceLevelPropertiesParser", ex);
                }
                if (parser != null) {
                    FastVector vector = new FastVector();
                    while (parser.hasMore()) {
                        try {
                            vector.add(VerticalScaleControl.createPriceLevel(parser.getResult()));
                        } catch (Exception ex) {
                            logger.error("Error while creating mapped Price Level", ex);
                        }
                    }
                    if (vector.size() > 0) {
                        annotationTable.put(symbolAndAggregation, vector);
                    }
                }
            }
        }
    }

    public final String describeStudy(Study study) {
        // Returns the study's full description.
        int count = 1;
        return study.toFullString();
    }

    private Study parseStudy(String studyDescr, LayerObject dataSource, boolean foresight) {
        // Only the first study in the string is read; the name is matched ignoring case against
        // factories compatible with the data source, an unknown name throws ParseException, and an
        // empty string gives null.
        StudyStringParser parser = new StudyStringParser(studyDescr);
        StudyFactory[] factories = getStudyFactoriesForObject(dataSource, false);

        if (parser.hasMore()) {
            String studyName = parser.parseStudyName();
            String studyParameters = parser.parseStudyParameters();
            if (Debug.parametersChecked) {
                Debug.requireTrue(studyName != null);
                Debug.requireTrue(studyParameters != null);
            }
            for (int i = 0; i < factories.length; i++) {
                if (factories[i].getName().equalsIgnoreCase(studyName)) {
                    return (createStudy(factories[i], studyParameters, dataSource));
                }
            }
            throw new ParseException("Invalid study name: " + studyName);
        }
        return null;
    }

    List getDataSources() {
        // Returns the live proxies list, not a copy.
        return proxies;
    }

    public final void addStudiesFromString(String studies, boolean includeProxies) {
        StudyStringParser parser = new StudyStringParser(studies);
        // Names are matched against factories compatible with the main object; an unknown name
        // throws after the earlier studies in the string have already been added.
        StudyFactory[] factories = getCompatibleStudyFactories(chartFooterSource != null ?
                new ChartDataSource[]{(ChartDataSource) chartFooterSource} : null,
                false);
        while (parser.hasMore()) {
            String studyName = parser.parseStudyName();
            String studyParameters = parser.parseStudyParameters();
            if (Debug.parametersChecked) {
                Debug.requireTrue(studyName != null);
                Debug.requireTrue(studyParameters != null);
            }
            boolean match = false;
            for (int i = 0; i < factories.length; i++) {
                if (factories[i].getName().equalsIgnoreCase(studyName)) {
                    // addStudy takes the selected object as the source when it is proxiable, so
                    // the main object is only the fallback.
                    addStudy(factories[i], studyParameters);
                    match = true;
                    break;
                }
            }
            if (!match) {
                throw new ParseException("Invalid study name: " + studyName);
            }
        }
    }


    public Study[] getStudies() {
        // Walks every layer of every pane; a multi-layer study is listed once through its
        // StudyLayerObject, and function studies are left out.
        FastVector studyVector = new FastVector();
        for (int i = 0; i < layerGroups.size(); i++) {
            LayerGroup group = (LayerGroup) layerGroups.get(i);
            for (int j = 0; j < group.getNumLayers(); j++) {
                Layer layer = group.getLayer(j);
                Enumeration enumer = layer.getLayerObjects();
                if (enumer != null) {
                    while (enumer.hasMoreElements()) {
                        LayerObject obj = (LayerObject) enumer.nextElement();
                        if (obj instanceof Study) {
                            if (!(obj instanceof FunctionStudy)) {
                                if (((Study) obj).isMultiLayerStudy()) { //if the study is multi then get the multistudy
                                    StudyLayerObject slo = (StudyLayerObject) obj;
                                    MultiLayerStudy mlStudy = slo.getStudy();
                                    if (!studyVector.contains(mlStudy)) {
                                        studyVector.addElement(mlStudy);
                                    }
                                } else {
                                    studyVector.addElement(obj);
                                }
                            }
                        }
                    }
                }
            }
        }
        Study[] studies = new Study[studyVector.size()];
        for (int i = 0; i < studyVector.size(); i++) {
            studies[i] = (Study) studyVector.get(i);
        }
        return studies;
    }

    public final void refreshStudies() {
        refreshStudies(true);
    }

    private void refreshStudies(boolean waitable) {
        // Multi-layer studies go through removeStudy and single-layer ones through
        // refreshSingleStudy.
        Study[] studies = getStudies();
        for (int i = 0; i < studies.length; i++) {
            if (studies[i].isMultiLayerStudy()) {
                removeStudy((MultiLayerStudy) studies[i], waitable);
            } else {
                refreshSingleStudy((SingleLayerStudy) studies[i], waitable);
            }
        }
    }

    public final String describeStudies(boolean includeHidden) {
        // Full descriptions of all studies joined with ", ".
        String s = "";
        Study[] studies = getStudies();
        for (int i = 0; i < studies.length; i++) {
            if (i != 0) {
                s += ", ";
            }
            s += studies[i].toFullString();
        }
        return s;
    }

    public final void removeAnnotations() {
        for (int i = 0; i < layerGroups.size(); i++) {
            LayerGroup group = (LayerGroup) layerGroups.get(i);
            for (int j = 0; j < group.getNumLayers(); j++) {
                Layer layer = group.getLayer(j);
                Enumeration objs = layer.getLayerObjects();
                // After each removal the enumeration is restarted from the start of the layer,
                // since removal changes it.
                while (objs.hasMoreElements()) {
                    Object obj = objs.nextElement();
                    if (obj instanceof Annotation) {
                        removeLayerObject((LayerObject) obj, true);
                        objs = layer.getLayerObjects();
                    }
                }
            }
        }
    }

  /**
   * Loads the given annotation description and adds the annotations to the chart.
   * @param annotationList A description of the annotations to load into the chart.
   */
  public final void loadAnnotations(String annotationList) {
    // Null input is rejected only when parameter checks are on; a string the parser cannot read is
    // logged and ignored.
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

    if (parser==null) {
      return;
     }

    // Unknown or disallowed annotation names are logged and skipped without stopping the rest.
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

      if (factory==null) {
        logger.error("Invalid annotation name: "+annotationName);
        continue;
      }

      try {

        boolean storeForLater = false;

        // if the aggregation field is left off, the annotation is displayed in the current chart
        Aggregation aggregation = null;
        int intradayPeriod = 0;

        if (!CommonUtils.isEmpty((Object) aggregationStr)) {
          aggregation = Aggregation.fromCode(aggregationStr.substring(0,1));

          // we should store it for later only if the aggregation is different from the current one

          storeForLater = aggregation != chartSpace.getChartProperties().getAggregation();

          // The period after the colon is parsed for every intraday annotation. For
          // example, a string of the intraday code followed by ":15" gives period 15. Without a
          // colon the period stays 0 and is compared with the chart's intraday period.
          if (aggregation==Aggregation.intraday) {
            if (aggregationStr.length()>2 && ":".equals(aggregationStr.substring(1,2))) {
              intradayPeriod = Integer.parseInt(aggregationStr.substring(2));
            }

            storeForLater = storeForLater || intradayPeriod != chartSpace.getChartProperties().getIntradayAggregation();
          }

        }

        // Annotations for another aggregation or intraday period are stored under the main symbol
        // and that aggregation for later; those without aggregation or matching the chart are
        // added to the top layer of their pane.
        if (aggregation!=null && storeForLater) {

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

    // Starts with annotations in each pane's top layer, labelled with the current aggregation,
    // then adds stored annotations for other aggregations.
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

        annotationList = annotationList + "["+i+","+aggregationLabel(chartSpace.getChartProperties().getAggregation(), chartSpace.getChartProperties().getIntradayAggregation())+"]"+annotation.getPropertiesString();

      } // while()

    }

    // also query the annotation infos for annotation properties

    for (Enumeration e=annotationInfos.keys(); e.hasMoreElements(); ) {

      SymbolAndAggregation symbolAndAggregation = (SymbolAndAggregation)e.nextElement();
      // Stored keys matching the current aggregation are skipped, and intraday keys are skipped
      // only when the period also matches; stored lists for every symbol are included.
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


  private static String aggregationLabel(Aggregation aggregation, int intradayPeriod) {

    // The aggregation code, followed for intraday by ":" and the period, as in a code plus ":5";
    // loadAnnotations reads the same form back.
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

    // Levels go to the vertical scale of pane 0's top layer; a level that fails is logged and the
    // rest are still added.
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

    while (priceLevelParser.nextPriceLevel()) {

      try {
        vs.addPriceLevel(priceLevelParser.getResult());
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

    // Reads only pane 0's top-layer scale; levels on other scales are not included.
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
    // Asks each layer's scale to refresh; panes, weights and layout are not changed.
    for (int i=0; i < layerGroups.size(); i++) {
      LayerGroup layerGroup = (LayerGroup)layerGroups.elementAt(i);
      for (int j=0; j < layerGroup.getNumLayers(); j++) {
        Layer layer = layerGroup.getLayer(j);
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

    // Detaches the layer's scale from panels, lists and the group, disposes it, then removes the
    // layer; the pane and its weight stay even if it is now empty.
    LayerGroup layerGroup = layer.getLayerGroup();

    VerticalScaleControl vs = layer.getVerticalScale();

    removePanel((ChameleonPanel)vs);

    layer.removeLayerListener(layerListener);
    layer.detachTimeScale();
    layer.detachVerticalScale();


    // get rid of the vertical scale
    verticalScales.removeElement(vs);
    layerGroup.removeVerticalScale(vs, layer);
    vs.dispose2();


    // now make sure everything is refreshed
    validate2();

    layerGroup.removeLayer(layer);

  } // removeLayer()


  /**
   * Removes the pane (layer group) with the given index.
   * @param paneIndex The index of the pane to be removed.
   */
  public final void removePane(int paneIndex) {

    // The pane must already be empty of objects; the scales of its remaining layers are disposed
    // here.
    if (Debug.parametersChecked) {
      Debug.requireTrue(paneIndex>=0 && paneIndex<getPaneCount());
    }

    LayerGroup layerGroup = getLayerGroup(paneIndex);

    if (Debug.parametersChecked) {
      Debug.requireTrue(layerGroup.isEmpty());
    }

    FastVector layersToDelete = new FastVector();

    for (int i=layerGroup.getNumLayers()-1; i>=0; i--) {

      Layer layer = layerGroup.getLayer(i);

      VerticalScaleControl vs = layer.getVerticalScale();

      layer.removeLayerListener(layerListener);

      layersToDelete.addElement(layer.getVerticalScale());

      verticalScales.removeElement(vs);
      chartSpace.removeVerticalScale(vs);

      vs.dispose2();
      removePanel((ChameleonPanel) vs);

    } // for

    // Later weights move down one place, and the removed pane's weight goes to the new pane 0, so
    // the total stays 10000. Example: removing pane 1 from 5000/2500/2500 gives 7500/2500.
    int newWeight = groupWeights[paneIndex];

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

    // Focus is requested on the parent of the real panel, or on the real panel itself when it has
    // no parent.
    Container parent = getRealPanel();

    if (parent.getParent()!=null) {
      parent = parent.getParent();
    }

    parent.requestFocusInWindow();

    validate2();

  } // removePane()


  // returns the 0-based index of the layer group containing the given layer
  public final int getPaneIndex2(Layer layer) {

    // Throws IllegalArgumentException when the layer's group is not one of the panes, including a
    // detached layer whose group is null.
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

    throw new IllegalArgumentException();

  }

  /**
   * Gets the 0-based index of the given layer group's chart pane.
   * @param layerGroup A layer group in the chart.
   * @return The index of the layer group in the chart pane.
   */
  public final int getPaneIndex3(LayerGroup layerGroup) {

    // Finds the group by identity; throws IllegalArgumentException when it is not a pane.
    int numPanes = getPaneCount();

    for (int i = 0; i < numPanes; i++) {
      if (layerGroup == getLayerGroup(i)) {
        return i;
      }
    }

    throw new IllegalArgumentException();

  }

  private boolean isGroupAtPane(LayerGroup layerGroup, int paneIndex) {

    // True only when the group is currently at exactly that index.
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

    // With no focused plot both arguments are null and the chart space decides the result.
    VisualObject vo = getFocusedObject();

    LayerObject owner = (vo==null)?null:vo.getOwner();

    return chartSpace.getPlotStylesFor(vo, owner);

  }

  private boolean isPlotStyleApplicable(VisualObject focusedObject, LayerObject affectedObject, String plotStyleId) {

    // Compares each description with the id string through PlotStyleDescription.equals; a null
    // list means not applicable.
    PlotStyleDescription [] plotStyles = chartSpace.getPlotStylesFor(focusedObject, affectedObject);

    if (plotStyles==null) {
      return false;
    }

    for (PlotStyleDescription ps : plotStyles) {

      if (ps.equals(plotStyleId)) {
        return true;
      }

    }

    return false;

  }//isPlotStyleApplicable()

  public String getMainPlotStyle() {

    // Maps the main plot's type to a style id, testing level before line; returns null without a
    // main object or for any other plot type.
    if (chartFooterSource==null) {
      return null;
    }

    Plot plot = getMainPlotOf(chartFooterSource);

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

    // Null when the chart space knows no style for the object.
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

    // Uses the main object's own pane when choosing a replacement color; without a main object
    // nothing changes.
    if (chartFooterSource!=null) {
      applyMainPlotStyle((MainObject)chartFooterSource, plotStyleId, chartFooterSource.getLayer().getLayerGroup());
    }

  }

  public void setMainPlotStyle(PlotStyleDescription plotStyle) {
    setMainPlotStyle(plotStyle.getId());
  }

  public void setDesiredPlotStyle(String plotStyle) {
    // The stored id is used by refreshPlotStyles when the chart leaves tick aggregation, if the
    // style applies to the main object.
    defaultName = plotStyle;
  }

  /**
   * Replaces a plot with a new plot of the requested style and the same data source and owner;
   * inapplicable styles are logged and ignored, and a plot already of that style is left alone.
   */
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

    // Simple plots keep their field; raw-data owners of other plots use the default field;
    // otherwise the field stays null.
    if (oldPlot instanceof SimplePlotBase) {
      timeSeriesField = ((SimplePlotBase)oldPlot).getField();
    }
    else if (owner instanceof RawDataLayerObject) {
      timeSeriesField = StandardFields.defaultValue;
    }

    // Candlesticks have no single color to carry over, so the pane's least used color is used;
    // other plots keep their own color.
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

      // Candlesticks take the chart space's four up and down colors instead of the carried color.
      newPlot = new CandlestickPlot(cds, owner, chartSpace.decreaseColor, chartSpace.increaseColor, chartSpace.decreaseBorderColor, chartSpace.increaseBorderColor);
      applyPlotSettings(oldPlot, newPlot);

    }
    else {
      if (PlotStyleDescription.linePlot.equals(plotStyleId)) {

        // Level and histogram plots also match the LinePlot test, so they are excluded here and
        // can be turned into a plain line plot.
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

        // Level plots of raw-data objects use the raw-data level color.
        newPlot = new LevelPlot(cds, owner, timeSeriesField, (owner instanceof RawDataLayerObject) ? chartSpace.rawDataLevelColor : c);
        applyPlotSettings(oldPlot, newPlot);

      }
      else {

        if (Debug.assertsEnabled) {
          Debug.assertTrue(false);
        }
        return;

      }
    }

    // Selection is checked before the swap so it can be moved to the new plot afterwards.
    boolean wasSelected = (getSelectedObject()==oldPlot);

    if (owner instanceof RawDataLayerObject) {

      RawDataLayerObject rawDataLayerObject = (RawDataLayerObject)owner;

      rawDataLayerObject.setPlot(newPlot);

      // In tick aggregation a level style also adds bid and ask level plots, the pair applyColors
      // and applyChartModel look for.
      if (PlotStyleDescription.levelPlot.equals(plotStyleId) &&
          chartSpace.getChartProperties().getAggregation() == Aggregation.tick) {

        LevelPlot bidPlot = new LevelPlot(cds, owner, StandardFields.bid, chartSpace.studyLevelColor);
        LevelPlot askPlot = new LevelPlot(cds, owner, StandardFields.ask, chartSpace.defaultLineColor);

        rawDataLayerObject.addPlot(bidPlot);
        rawDataLayerObject.addPlot(askPlot);

      }

      // Metadata plots are added again after the swap.
      rawDataLayerObject.addMetadataPlots();

    }
    else {

      if (Debug.assertsEnabled) {
        Debug.assertTrue(owner instanceof Study);
      }

      // A non-raw-data owner is treated as a single-layer study: the plot is replaced in the study
      // and the old plot disposed.
      SingleLayerStudy study = (SingleLayerStudy)owner;

      study.replacePlot((Plot)oldPlot, newPlot);

      ((Plot)oldPlot).dispose();

    }

    if (wasSelected) {
      selectVisualObject(newPlot);
    }

 } // applyPlotStyle()


  public final void refreshMetadataPlots(LayerObject rawDataLayerObject) {

    // Does nothing in tick aggregation or for other objects.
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

      // Same rule as applyPlotColor's metadata branch: highlight only with the legend shown or
      // when the plot belongs to its pane's first main object.
      plot.setStyle((displayProperties.showLegend || isPlotOwner)?displayProperties.metadataPlots[plot.getId()].highlighted:false,
                    displayProperties.metadataPlots[plot.getId()].barColor,
                    displayProperties.metadataPlots[plot.getId()].textColor,
                    displayProperties.titleFont);

    } // for

  } // refreshMetadataPlots()

  /**
   * Change the main plot of the given object to the given plot type
   * @param layerObject The object whose main plot will be changed.
   * @param plotStyleId The id of the plot style to apply.
   * @param layerGroup The layer group used for choosing the plot color.
   */
  public final void applyMainPlotStyle(MainObject layerObject, String plotStyleId, LayerGroup layerGroup) {
    // Objects without a main plot are left unchanged.
    Plot oldPlot = layerObject.getMainPlot();
    if (oldPlot==null) {
      return;
    }
    applyPlotStyle(oldPlot, layerObject, plotStyleId, true, layerGroup);
  }


  public final void applyFocusedPlotStyle(String plotStyleId) {

    // With a focused plot its owner's pane supplies the color; with nothing focused the style goes
    // to the main object.
    VisualObject focusedObject = getFocusedObject();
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

    // Exactly eight series colors are copied from displayProperties, the other colors from props;
    // applyProperties passes displayProperties, so both agree there.
    for (int i=0; i<8; i++) {
      chartSpace.seriesColors[i] = displayProperties.plotColors[i];
    }

    chartSpace.increaseColor = props.positiveColor;
    chartSpace.decreaseColor = props.negativeColor;
    chartSpace.increaseBorderColor = props.increaseColor;
    chartSpace.decreaseBorderColor = props.decreaseColor;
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

    // Returns early when aggregation, stretch period and intraday period are all unchanged.
    if (aggregation==oldAgg && intradayAggregation==oldIntradayAgg && stretchPeriod==oldStretchPeriod) {
      return; // aggregation is unchanged
    }

    // Saving must come before configureAggregation because the storage key uses the current
    // aggregation; restoring after it reads the new aggregation's key.
    saveAnnotations();

    savePriceLevels();

    chartSpace.configureAggregation(aggregation, stretchPeriod, intradayAggregation);

    // Plot styles are recomputed whenever tick aggregation is entered or left, and all plots are
    // recolored for the same transition.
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

      // Non-main objects with a layer get level (raw data) or line (others) in tick aggregation,
      // colored from pane 0, and the per-layer style otherwise.
      if (mainObject != chartFooterSource) {
        if (mainObject.getLayer()==null) {
          continue;
        }
        if (aggregation==Aggregation.tick) {
          String plotStyleId = (mainObject instanceof RawDataLayerObject) ? PlotStyleDescription.levelPlot.getId() : PlotStyleDescription.linePlot.getId();
          applyMainPlotStyle(mainObject, plotStyleId, getLayerGroup(0));
        }
        else {
          PlotStyleDescription tmpS = getPlotStyleDescription(mainObject, mainObject.getLayer());
          applyMainPlotStyle(mainObject, tmpS.getId(), mainObject.getLayer().getLayerGroup());
        }
      }

    } // for()

    if (chartFooterSource==null) {
      return;
    }

    if (aggregation==Aggregation.tick) {

      // The main object's current style is remembered before it is forced to level or line.
      defaultName = getMainPlotStyleId((MainObject)chartFooterSource);
      String plotStyleId = (chartFooterSource instanceof RawDataLayerObject)? PlotStyleDescription.levelPlot.getId() : PlotStyleDescription.linePlot.getId();
      applyMainPlotStyle((MainObject)chartFooterSource, plotStyleId, getLayerGroup(0));

    }
    else {

      String tmpS = getPlotStyleDescription(chartFooterSource, chartFooterSource.getLayer()).getId();

      // Outside tick aggregation the remembered style is used when it applies, else the computed
      // default, and the style in use is remembered again.
      if (!isPlotStyleApplicable(((MainObject)chartFooterSource).getMainPlot(), (MainObject)chartFooterSource, defaultName)) {
        defaultName = tmpS;
      }

      applyMainPlotStyle((MainObject)chartFooterSource, (defaultName!=null)?defaultName:tmpS, getLayerGroup(0));

      // store the plot style now in use
      defaultName = getMainPlotStyleId((MainObject)chartFooterSource);

    }

  } // refreshPlotStyles()


  public void setShowAllSessions(boolean show) {

    // Same save and restore around the change as setAggregation; nothing happens when the value is
    // unchanged.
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

    // Same pattern: annotations and price levels are taken out before the change and put back
    // after.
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

  public void setTickFilterType(int tickFilterType)   {
    // Same pattern for the tick filter type.
    if (chartSpace.getChartProperties().getTickFilterType() == tickFilterType)   {
      return;
    }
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
    // The cached study names are rebuilt from the new registry on next use.
    this.studyFactoryRegistry = studyFactoryRegistry;
    this.availableStudies = null;    // re-load list of available studies
  }

  public void setAnnotationFactoryRegistry(AnnotationFactoryRegistry annotationFactoryRegistry)   {
    if (Debug.parametersChecked)   {
      Debug.requireTrue(annotationFactoryRegistry!=null);
    }
    // Clears the cached annotation names; the existing tools in chartTools are kept.
    this.annotationFactoryRegistry = annotationFactoryRegistry;
    this.annotationList = null;    // re-load list of available annotations
  }


  public String[] getSymbolPlotStyles()   {
    return chartSpace.getSymbolPlotStyles();
  }

  public String[] getExpressionPlotStyles()   {
    return chartSpace.getExpressionPlotStyles();
  }

  /**
   * Sets the bounds of every pane, scale, filler control, the time scale, aggregation label and
   * footer, with the same geometry paintLayout draws, using each control's needed size without a
   * Graphics.
   */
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
    // A panel smaller than the minimum is laid out at the minimum height, cutting off the bottom.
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
    // The height beyond the minimum, shared by the pane weights; each non-last pane gets 1 + extra
    // * weight / 10000 and the last takes the rest.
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
    // Filler controls from the last layout are removed and new ones built, so the list order
    // always matches the current layout.
    while (iterator.hasNext())   {
      EmptyVerticalScaleControl esc = (EmptyVerticalScaleControl)iterator.next();
      removePanel(esc);
    }
    emptyScaleControls.clear();

    for (int i=0;i<numLGs;i++)   {
      int lgHeight;
      if (i==numLGs-1)   {
        lgHeight = height-timeScaleHeight-chartFooterHeight - y;
      }   else
          lgHeight = 1 + (k1 * groupWeights[i]) / 10000;
      LayerGroup lg = getLayerGroup(i);

      int numOfVS = lg.getNumVerticalScales();

      int l2=-w;
      int l3=size.width;

      // first, add empty scale controls
      for (int j=maxNumOfVS-1;j>=numOfVS;j--)   {
        // One filler per unused scale column, from the highest column index down; even indices
        // stack inward from the right edge and odd ones inward from the left.
        EmptyVerticalScaleControl esc = new EmptyVerticalScaleControl(j, chartSpace);
        setEmptyScaleProperties(esc);

        int x;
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
      // The pane sits between the left and right scale columns: from width * (max / 2), over the
      // width minus all columns.
      lg.setBounds2(w*(maxNumOfVS/2),y,size.width-w*maxNumOfVS,lgHeight);
      y += lgHeight + 5;
    }

    int l2=-w;
    int l3=size.width;

    // empty scale controls beside the time scale
    for (int j=maxNumOfVS-1;j>=0;j--)   {
      // A filler goes under every scale column beside the time scale.
      EmptyVerticalScaleControl esc = new EmptyVerticalScaleControl(chartSpace);
      setEmptyScaleProperties(esc);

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

    // The aggregation label takes the right-most column of the time-scale row.
    aggregationInfo.setBounds2(size.width - w, height-aggregationHeight-chartFooterHeight, w, aggregationHeight);

    chartFooter.setBounds2(0, height-chartFooterHeight, size.width, chartFooterHeight);
  }

  private List getAvailableFactories()   {
    // Keeps registry order, drops duplicate names, and applies the restrictions' study list when
    // one exists.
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


  /**
   * Returns null for names not allowed by the restrictions, which callers log as invalid.
   */
  private AnnotationFactory getAnnotationFactory(String name)   {
    AnnotationFactory factory = null;
    if (getAvailableAnnotations().contains(name))   {
      factory = annotationFactoryRegistry.getFactory(name);
    }
    return factory;
  }


  private List getAvailableAnnotations()   {
    // The selection tool's name comes first, then every other registry name once, filtered by the
    // restrictions' tool list when one exists.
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
    // Applies a dropped description by target: the time scale makes a new pane, a main object is
    // replaced, a scale adds to its layer and a pane gets a new layer; other targets are ignored.
    Selectable s = getSelectableAt(p);
    MainObject mainObject = getChartSpace().findMainObject(s);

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
    // The time scale band is tested first with strict bounds; then the pane under the point
    // decides between symbol header, study cell, chart area and its scales, falling back to the
    // pane itself; separators and the footer give null.
    Dimension size = getSize();
    int chartFooterHeight = isChartFooterVisible() ? chartFooter.getNeededHeight() : 0;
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
    return null;
  }

  public void mouseWheelMoved(MouseWheelEvent e)  {
    // In the time-scale band wheel-up zooms out and wheel-down zooms in; over a pane's scale that
    // scale zooms; anywhere else the chart scrolls.
    int clicks = e.getUnitsToScroll();
    Dimension size = getSize();
    int chartFooterHeight = isChartFooterVisible() ? chartFooter.getNeededHeight() : 0;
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
          break;
        }
      }

      // scroll horizontally by about one percent of the width per unit
      int hp = (int)(-clicks*size.width*0.01/timeScale.getAverageBarWidth());
      if (hp==0)   {
        hp = clicks>0 ? -1 : 1;
      }
      if (ChartPermissions.scrollable)
      timeScale.scrollBars(hp);
    }
  }

  //Annotations Save and Restore Work
private void saveAnnotations() {
  // Needs a main symbol name; the default tool is restored before annotations are collected.
  if (statusText.getString().length() == 0) return;
  chartSpace.restoreDefaultChartTool();
  SymbolAndAggregation symbolAndAggregation = new SymbolAndAggregation(statusText.getString(),
                                                                       chartSpace.getChartProperties().getAggregation(),
                                                                       chartSpace.getChartProperties().getIntradayAggregation());


  // Save Standard Annotations Only
  FastVector annotationInfoCollection = new FastVector();
  Enumeration enumeration;
  Annotation annotation;
  // Only pane 0's top layer is read; symbol-context-free annotations stay in the chart, all others
  // are removed and stored with pane index 0.
  Layer topLayer = getLayerGroup(0).getTopLayer();

  enumeration = topLayer.getLayerObjects();
  while (enumeration.hasMoreElements()) {
    Object object = enumeration.nextElement();
    if (object instanceof Annotation) {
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


  // Replaces any earlier list for this key, so a later save always reflects the chart at that
  // moment.
  annotationInfos.put(symbolAndAggregation, annotationInfoCollection);
}

  private void restoreAnnotations() {
    // Only entries with pane index 0 are put back into pane 0's top layer; the list stays in the
    // map, so the next save for the key overwrites it.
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
        if (paneIndex==0) {
          Annotation annotation = (Annotation) annotationInfo.getAnnotation();
          topLayer.addLayerObject(annotation);
        }
      }
    }
  }

  private void savePriceLevels() {
    // The scale's levels are copied, the scale is cleared, and the copy is stored even when empty.
    if (statusText.getString().length() == 0) return;
    SymbolAndAggregation symbolAndAggregation = new SymbolAndAggregation(statusText.getString(), chartSpace.getChartProperties().getAggregation(), chartSpace.getChartProperties().getIntradayAggregation());
    FastVector priceLevels = new FastVector();

    VerticalScaleControl verticalScaleControl = getLayerGroup(0).getTopLayer().getVerticalScale();
    FastVector priceLevelCollection = verticalScaleControl.getPriceLevels();
    for (int i=0; i<priceLevelCollection.size(); i++) {
      priceLevels.add(priceLevelCollection.elementAt(i));
    }
    verticalScaleControl.removeAllPriceLevels();
    annotationTable.put(symbolAndAggregation, priceLevels);
  }

  private void restorePriceLevels() {
    if (statusText.getString().length() == 0) return;
    SymbolAndAggregation symbolAndAggregation = new SymbolAndAggregation(statusText.getString(), chartSpace.getChartProperties().getAggregation(), chartSpace.getChartProperties().getIntradayAggregation());

    // The stored vector itself is handed to the scale.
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
    // Paints the whole layout into an off-screen RGB image of the requested size without the print
    // frame, then writes it with the JPEG codec at full quality; any failure comes back as an
    // unchecked exception.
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
      throw rethrowUnchecked(thrown);
    }
  }

  public JComponent getComponent() {
    // Null when the real panel is not a Swing component.
    return getRealPanel() instanceof JComponent ? (JComponent) getRealPanel() : null;
  }

  public Dimension getComponentPrintSize() {
    Container c = getRealPanel();
    if (c==null || !(c instanceof JComponent)) return null;
    return ((JComponent)c).getSize();
  }

  public final void printComponent2(Graphics g, PrintingContext context, boolean smallFont)   {
    // The smallFont flag is passed on as paintLayout's print flag.
    paintLayout(g, context.getPrintDimension(), smallFont);
  }

  @Override
  public final void paintBackground(Graphics g) {
    // Paints the full layout at the panel's size with the print flag on, which also draws the
    // outer frame.
    paintLayout(g, getSize(), true);
  }

  public void setPrinterFriendly(boolean printerFriendly) {
    this.disposed = printerFriendly;
  }

  public boolean isPrinterFriendly() {
    return disposed;
  }

  private boolean reachesRootSource(ProxyingChartDataSource pcds) {
    // Follows input proxies upward from the given source and is true only when the chain reaches
    // the main object; false when there is no main object or the chain ends at a non-proxying
    // source.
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
   * True collects studies through the proxies' proxying lists, including those behind forwarding
   * proxies, keeping those whose chain reaches the main object; false walks the layers and orders
   * the result so inputs come first.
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
                continue;
              } else {
                uniqueStudies.add(study);
              }
            } else if (layerObject instanceof Study) {
              study = (Study) layerObject;
            }

            if (study !=null && !result.contains(study)) {
              ChartDataSourceProxy dataSourceProxy = study.getInputProxy();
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
                // Otherwise the input chain is inserted in front of it. Example: meeting B, built
                // on A built on the main object, first gives A then B.
                result.add(study);
                // insert the chain of input studies in front of this study
                int addingPos = result.size()-1;
                while (true) {
                  if (input==chartFooterSource) break;
                  result.add(addingPos, (Study) input);
                  ProxyingChartDataSource pcds = (ProxyingChartDataSource) input;
                  dataSourceProxy = pcds.getInputProxy();
                  input = dataSourceProxy.getProxiable();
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

	public LCSessionProperties getCurrentView()
	{
		// Returns null with no studies; otherwise writes "study-N.descr", ".clrdescr", ".input"
		// (only when the input is another study) and ".visible" (only when hidden), plus "count".
		List studies = getStudies2(false);

		if (studies == null || studies.size() == 0)
		{
			return(null);
		}

		LCSessionProperties props = new LCSessionProperties();

		int index = 0;

		Iterator studyIterator = studies.iterator();

		while (studyIterator.hasNext() == true)
		{
			Study study = (Study) studyIterator.next();
			ProxiableChartDataSource input = study.getInputProxy().getProxiable();

			if (input instanceof MainObject == false)
			{
				// Because inputs come before their users in the list, the index written is lower
				// than the study's own; an input not in the list gives -1.
				int studyIndex = studies.indexOf((Study) input);
				props.setInt("study-" + index + ".input", studyIndex);
			}

			String descr = CommonUtils.stringOrDefault((Object) study.describeWithPlots(), "");
			props.setProperty("study-" + index + ".descr", descr);

			String clrdescr = CommonUtils.stringOrDefault((Object) study.toFullString(), "");
			props.setProperty("study-" + index + ".clrdescr", clrdescr);

			// A multi-layer study reports its own visibility; a single-layer one counts as visible
			// while it sits in a layer.
			boolean visible = study.isMultiLayerStudy() ?
					((MultiLayerStudy) study).isVisible() :
					((SingleLayerStudy) study).getLayer() != null;

			if (visible == false)
			{
				props.setBoolean("study-" + index + ".visible", visible);
			}

			index++;
		}

		props.setInt("count", index);

		return(props);
	}

	public final void restoreCurrentView(LCSessionProperties props)
	{
		// Studies reaching the main object are removed first, then the saved ones are added in
		// order.
		List studies = getStudies2(true);

		if (studies == null)
		{
			return;
		}

		for (int index = 0; index < studies.size(); index++)
		{
			Study study = (Study) studies.get(index);

			if (study.isMultiLayerStudy() == true)
			{
				MultiLayerStudy multiStudy = (MultiLayerStudy) study;

				removeStudy(multiStudy, true);
			}
			else
			{
				SingleLayerStudy singleStudy = (SingleLayerStudy) study;

				removeStudy(singleStudy, true);
			}
		}

		int count = props.getInt("count", 0);

		List addedStudies = new ArrayList();
		List removedStudies = new ArrayList();

		for (int index = 0; index < count; index++)
		{
			String descr;

			// The colored description is preferred when views apply colors and it is present;
			// otherwise the plain one is used, and only its first line is read.
			if (ChartViews.getInstance().isApplyWithColors())
			{
				descr = props.getProperty("study-" + index + ".clrdescr", null);
				if (CommonUtils.isEmpty((Object) descr) == true)
				{
					descr = props.getProperty("study-" + index + ".descr", null);
				}
			}
			else
			{
				descr = props.getProperty("study-" + index + ".descr", null);
			}

			if (CommonUtils.isEmpty((Object) descr) == false)
			{
				LayerObject input = chartFooterSource;

				//
				// find out if there is an input
				//

				if (props.containsKey("study-" + index + ".input") == true)
				{
					// The input index counts studies added so far, so it matches the saved
					// numbering only when every earlier study was added; a multi-layer input falls
					// back to the main object.
					int inputIndex = props.getInt("study-" + index + ".input", -1);
					if (inputIndex >= 0 && inputIndex < addedStudies.size())
					{
						Study inputStudy = (Study) addedStudies.get(inputIndex);

						if (inputStudy.isMultiLayerStudy() == false)
						{
							input = (SingleLayerStudy) inputStudy;
						}
					}
				}

				boolean visible = props.getBoolean("study-" + index + ".visible", true);

				//
				// factories of the studies available for the input
				//
				StudyFactory[] studyFactories = getStudyFactoriesForObject(input, false);

				String[] lines = CommonUtils.split(descr, "\n");

				if (lines.length > 1)
				{
					descr = lines[0];
				}

				StudyStringParser studyString = new StudyStringParser(descr);

				if (studyString.isValid() == false)
				{
					continue;
				}

				String studyName = studyString.parseStudyName();
				String studyArgs = studyString.parseStudyParameters();

				if (CommonUtils.isEmpty((Object) studyArgs) == true)
				{
					studyArgs = null;
				}

				// Every factory matching the name ignoring case gets a study; empty arguments are
				// passed as null.
				for (StudyFactory factory : studyFactories)
				{
					if (factory.getName().equalsIgnoreCase(studyName))
					{
						Study study = addStudyToObject(factory, studyArgs, input);

						if (study != null)
						{
							addedStudies.add(study);

							if (visible == false)
							{
								removedStudies.add(study);
							}
						}
					}
				}
			}
		}

		// Hidden studies are added first and removed only at the end, so later studies could still
		// use them as inputs.
		for (Object removedStudy : removedStudies)
		{
			Study study = (Study) removedStudy;

			if (study.isMultiLayerStudy() == true)
			{
				MultiLayerStudy multiStudy = (MultiLayerStudy) study;

				removeStudy(multiStudy, true);
			}
			else
			{
				SingleLayerStudy singleStudy = (SingleLayerStudy) study;

				removeStudy(singleStudy, true);
			}
		}
	}

	public final void refreshRawDataLayers()
	{
		// Refreshes metadata styles of every raw-data object in every pane, then relays out.
		Enumeration layerGroupEnum = chartSpace.getLayerGroups();

		while (layerGroupEnum.hasMoreElements() == true)
		{
			LayerGroup layerGroup = (LayerGroup) layerGroupEnum.nextElement();
			layerGroup.getNumLayers();

			//
			// go through collection of layers, then go thru layers' layer objects
			//

			for (int i = 0; i < layerGroup.getNumLayers(); i++)
			{
				Layer layer = layerGroup.getLayer(i);

				LayerObject[] layerObjects = layer.getAllLayerObjects();
				for (int j = 0; j < layerObjects.length; j++)
				{
					LayerObject layerObject = layerObjects[j];
					if (layerObject instanceof RawDataLayerObject)
					{
						refreshMetadataPlots(layerObject);
						continue;
					}
				}
			}
		}

		layoutPanes();
	}

	/**
	 * builds the context menu of the data view
	 */
	static LCPopupMenu createDataViewPopupMenu(ChartPanel panel)
	{
		// The menu reflects state captured when it is built: mode, title flag and transparency.
		final ChartPanel chartPanel = panel;
		LCPopupMenu menu = new LCPopupMenu();

		final boolean lineMode = chartPanel.dataView.isLineMode();

		Command switchModeCommand = new Command()
		{
			public final void execute()
			{
				chartPanel.dataView.setLineMode(!lineMode);
				chartPanel.getChartSpace().refresh();
			}
		};

		menu.addMenuItem(languageManager.getString(lineMode ? "comp.chart.dataview.switchtobox" :
				"comp.chart.dataview.switchtoline"), null, -1, switchModeCommand);
		menu.addSeparator();

		if (lineMode == false)
		{
			Command showTitlesCommand = new Command()
			{
				public final void execute()
				{
					chartPanel.dataView.setUseTitles(!chartPanel.dataView.isUseTitles());
				}
			};

			menu.addCheckboxMenuItem(languageManager.getString("comp.chart.dataview.showtitles"), null, -1,
					chartPanel.dataView.isUseTitles(), showTitlesCommand);
			menu.addSeparator();
		}

		// Steps of 0.1 clamped to 0.2 through 1.0; from 0.25, more transparent gives 0.2, and the
		// items are disabled at the ends.
		final float transparency = chartPanel.dataView.getTransparency();
		final boolean canBeMoreTransparent = transparency > 0.2F;
		final boolean canBeMoreOpaque = transparency < 1.0F;

		Command moreTransparentCommand = new Command()
		{
			public final void execute()
			{
				if (canBeMoreTransparent == true)
				{
					chartPanel.dataView.setTransparency(Math.max(0.2F, transparency - 0.1F));
				}
			}
		};

		JMenuItem moreTransparentItem = menu.addMenuItem(languageManager.getString("comp.chart.dataview.moretrans"),
				null, -1, moreTransparentCommand);
		moreTransparentItem.setEnabled(canBeMoreTransparent);

		Command moreOpaqueCommand = new Command()
		{
			public final void execute()
			{
				if (canBeMoreOpaque == true)
				{
					chartPanel.dataView.setTransparency(Math.min(1.0F, transparency + 0.1F));
				}
			}
		};

		JMenuItem moreOpaqueItem = menu.addMenuItem(languageManager.getString("comp.chart.dataview.moreopaq"),
				null, -1, moreOpaqueCommand);
		moreOpaqueItem.setEnabled(canBeMoreOpaque);

		menu.addSeparator();

		Command hideCommand = new Command()
		{
			public final void execute()
			{
				chartPanel.setDataViewVisible(false);
			}
		};

		menu.addMenuItem(languageManager.getString("comp.chart.dataview.hide"), null, -1, hideCommand);

		// Only inside an LCChartPad is a display properties entry added, opening the dialog on its
		// "data" card.
		final LCChartPad pad = (LCChartPad) GuiUtil.findAncestorOfClassOrSubclass(chartPanel.getRealPanel(), LCChartPad.class, true);

		if (pad != null)
		{
			menu.addSeparator();
			menu.addDisplayPropsItem(pad, new Command()
			{
				public final void execute()
				{
					GridPanel.registerCardTitle(ChartPropertiesDialog.class, "data");
					pad.showProperties();
				}
			});
		}

		return(menu);
	}

	public static LayerObject getSelection(ChartPanel panel)
	{
		// Returns the main object.
		return(panel.chartFooterSource);
	}

	public static LayerObject clearSelection(ChartPanel panel, LayerObject object)
	{
		// Clears only the main reference; the object itself stays in its layer.
		panel.chartFooterSource = null;
		return(null);
	}

	public static StringWithListener getStatusText(ChartPanel panel)
	{
		// Returns the shared name object itself.
		return(panel.statusText);
	}

	/**
	 * Removes every study from the chart, single-layer and multi-layer alike.
	 */
	public final void clearStudies()
	{
		// Removes every study that getStudies finds, so function studies are kept.
		Study[] studies = getStudies();
		for (int i = 0; i < studies.length; i++)
		{
			if (studies[i].isMultiLayerStudy())
				removeStudy((MultiLayerStudy) studies[i], false);
			else
				removeStudy((SingleLayerStudy) studies[i], false);
		}
	}

	/**
	 * Takes a single-layer study out of its layer, detaches it from its input proxy and disposes
	 * of it, as removeStudy does for a multi-layer study.
	 */
	private static void removeStudy(SingleLayerStudy study, boolean called_recursively)
	{
		// The boolean is passed on as the layer's second removal argument, as in the multi-layer
		// version.
		Layer layer = study.getLayer();
		if (layer != null)
			layer.removeLayerObject(study, called_recursively);
		ChartDataSourceProxy proxy = study.getInputProxy();
		if (proxy != null)
			proxy.removeProxying(study);
		study.dispose();
	}

	/**
	 * Recomputes a single-layer study from its current properties and repaints its pane.
	 */
	private void refreshSingleStudy(SingleLayerStudy study, boolean waitable)
	{
		// The study's pane is repainted only when it is attached to a layer within a group.
		study.setProperties(study.getProperties());
		Layer layer = study.getLayer();
		if (layer != null && layer.getLayerGroup() != null)
			layer.getLayerGroup().repaint2();
	}

	/**
	 * Detaches a layer from its pane unless that has happened already: the layer listener detaches
	 * a layer by itself when its last object is removed.
	 */
	private void detachLayer(Layer layer)
	{
		// removeLayer2 calls this for the removed layer and then for every layer left empty.
		if (layer.getLayerGroup() != null)
			removeLayer(layer);
	}

	/**
	 * Passes the stored cursor tracking to the chart space only while the panel is active and the
	 * mouse is inside it; otherwise tracking is off.
	 */
	private void updateCursorMode(boolean active)
	{
		// dispose2 passes false, which resets mouseInside and switches tracking off.
		if (!active)
			mouseInside = false;
		chartSpace.setCursorTracking(active && mouseInside ? cursorTracking : 0);
	}

	// The separator bars are painted by paint(), so a new color only needs a repaint.
	private void refreshSeparators()
	{
		// Only repaints the panel itself.
		repaint2();
	}

	/**
	 * Repaints the panes, scales, footer and separators. Each part keeps its own image, so each
	 * one is asked to repaint.
	 */
	private void redraw()
	{
		// The footer is repainted only while visible.
		for (int i = 0; i < layerGroups.size(); i++)
			getLayerGroup(i).repaint2();
		for (int i = 0; i < verticalScales.size(); i++)
			getVerticalScale(i).repaint2();
		timeScale.repaint2();
		if (isChartFooterVisible())
			chartFooter.repaint2();
		repaint2();
	}

	// Asked by the chart space when an object (for example an annotation) changed its look.
	/**
	 * Drops stored pane heights and gives every pane after the first the share a new pane gets
	 * in addPane (at most a quarter); the first pane takes the rest of the 10000.
	 */
	private void resetLayout()
	{
		// Example: three panes give 5000/2500/2500, as addPane builds; five panes give a share of
		// 2000 each, leaving 2000 for pane 0.
		preferredPaneHeights = null;
		int paneCount = layerGroups.size();
		int share = Math.min(2500, 10000 / Math.max(1, paneCount));
		int total = 0;
		for (int i = 1; i < paneCount; i++)
		{
			groupWeights[i] = share;
			total += share;
		}
		groupWeights[0] = 10000 - total;
	}

	// Lays the panes out again when asked to, then repaints everything.
	private void rebuildChart(boolean relayout)
	{
		// Optionally recomputes layout, then revalidates and repaints all parts.
		if (relayout)
			layoutPanes();
		validate2();
		redraw();
	}

	/**
	 * Returns an unchecked exception for the caller to throw: a RuntimeException as it is, an
	 * Error is thrown at once, and a checked exception is wrapped.
	 */
	private static RuntimeException rethrowUnchecked(Throwable thrown)
	{
		// The return type lets callers write "throw rethrowUnchecked(x)" so the compiler sees the
		// method as always throwing.
		if (thrown instanceof RuntimeException)
			return (RuntimeException) thrown;
		if (thrown instanceof Error)
			throw (Error) thrown;
		return new RuntimeException(thrown);
	}

	/**
	 * Pairs an annotation with the pane index it belongs to, for annotations kept off-screen.
	 */
	public class AnnotationInfo
	{
		private int paneIndex;

		private Object annotation;

		public AnnotationInfo(final ChartPanel chartPanel, final int paneIndex,
							  final Object annotation)
		{
			this.paneIndex = paneIndex;
			this.annotation = annotation;
		}

		// The pane index and annotation of a saved annotation; the panel is this one.
		public AnnotationInfo(final int paneIndex, final Object annotation)
		{
			// Delegates with this panel as the first argument.
			this(ChartPanel.this, paneIndex, annotation);
		}

		public final int getPaneIndex()
		{
			return(paneIndex);
		}

		public final Object getAnnotation()
		{
			return(annotation);
		}

		/**
		 * Leaves the pane index at 0 and the annotation null.
		 */
		AnnotationInfo()
		{
		}

		/**
		 *
		 * @param log record that is read when instrumentDescriptor is null
		 * @param instrumentDescriptor preferred source of the symbol
		 * @return the interval code, or an empty string for other sources
		 */
		public static String getIntervalCode(ActiveRecord log, ErgonomicName instrumentDescriptor)
		{
			// The symbol comes from the descriptor's long name, upper-cased and trimmed, or else
			// from the record's symbol field.
			String metadataRic = null;
			if (instrumentDescriptor != null)
			{
				metadataRic = instrumentDescriptor.getLongName().toUpperCase().trim();
			}
			else
			{
				metadataRic = (String) log.readField(StandardActiveFields.SYMBOL);
			}

			int aiSource = log.readIntField(StandardActiveFields.TYPE);

			// only these sources carry interval codes
			if (aiSource != 11 &&
					aiSource != 14)
			{
				return("");
			}

			if (metadataRic.endsWith("D") == true || metadataRic.endsWith("W") == true ||
					metadataRic.endsWith("M") == true || metadataRic.endsWith("Y") == true)
			{
				int index = metadataRic.length() - 2;

				while (index >= 0 && Character.isDigit(metadataRic.charAt(index)) == true)
				{
					index--;
				}

				return(metadataRic.substring(index - 2, index + 1));
			}
			else
			{
				// no interval suffix: take the last three characters

				return(metadataRic.substring(metadataRic.length() - 3));
			}
		}
	}

	/**
	 * Listens on the panel's own surface to drag pane dividers; while dragging, the weights of the
	 * two panes beside the divider are recomputed and the layout redone.
	 */
	final class MyMouseListener extends UltimateMouseListener
	{
		private ChartPanel chartPanel;

		private boolean dragging = false;

		private int dragOffset;

		private int dividerIndex;

		private MyMouseListener()
		{
			chartPanel = ChartPanel.this;
		}

		@Override
		public final void mouseEntered(MouseEvent e)
		{
			chartPanel.setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
		}

		@Override
		public final void mouseExited(MouseEvent e)
		{
			if (dragging == false)
			{
				chartPanel.setCursor(Cursor.getDefaultCursor());
			}
		}

		@Override
		public final void mousePressed(MouseEvent e)
		{
			if ((e.getModifiers() & MouseEvent.BUTTON1_MASK) == 0)
			{
				return;
			}

			int mouseY = e.getY();
			int numPanes = chartPanel.layerGroups.getCount();

			//
			// look for pane divider
			//

			for (int i = 0; i < numPanes - 1; i++)
			{
				LayerGroup pane = chartPanel.getLayerGroup(i);
				Rectangle paneBounds = pane.getBounds();

				if (mouseY < paneBounds.y + paneBounds.height + 5)
				{
					dividerIndex = i;
					dragOffset = mouseY - paneBounds.y - paneBounds.height;
					dragging = true;
					return;
				}
			}

			if (Debug.assertsEnabled == true)
			{
				Debug.assertTrue(false);
			}
		}

		@Override
		public final void mouseReleased(MouseEvent e)
		{
			if (dragging == true)
			{
				handleDrag(e);
				dragging = false;
			}
		}

		@Override
		public final void mouseDragged(MouseEvent e)
		{
			if (dragging == true)
			{
				handleDrag(e);
			}
		}

		private void handleDrag(MouseEvent e)
		{
			int mouseY = e.getY();
			int dragY = mouseY - dragOffset;

			LayerGroup paneAbove = chartPanel.getLayerGroup(dividerIndex);
			Rectangle paneAboveBounds = paneAbove.getBounds();

			LayerGroup paneBelow = chartPanel.getLayerGroup(dividerIndex + 1);
			Rectangle paneBelowBounds = paneBelow.getBounds();

			//
			// don't allow dragging too far up
			//

			if (dragY < paneAboveBounds.y + 1)
			{
				return;
			}

			//
			// don't allow dragging too far down
			//

			if (paneBelowBounds.y + paneBelowBounds.height - 1 < dragY + 5)
			{
				return;
			}

			int paneAndDividerHeight = paneBelowBounds.y + paneBelowBounds.height -
									   paneAboveBounds.y - 5 - 2;

			int paneAboveHeight = dragY - paneAboveBounds.y - 1;

			int weightSum =
					(chartPanel.groupWeights[dividerIndex] + chartPanel.groupWeights[dividerIndex + 1]);

			chartPanel.groupWeights[dividerIndex] = weightSum * paneAboveHeight / paneAndDividerHeight;
			chartPanel.groupWeights[dividerIndex + 1] = weightSum - chartPanel.groupWeights[dividerIndex];

			chartPanel.layoutPanes();
			chartPanel.repaint2();
		}
	}

	/**
	 * Turns chart-space events into repaints, listener notifications, delete decisions and proxy
	 * rewiring when the main object changes.
	 */
	final class MyChartSpaceListener extends ChartSpaceListener
	{
		private ChartPanel chartPanel;

		private MyChartSpaceListener()
		{
			chartPanel = ChartPanel.this;
		}

		@Override
		public final void refreshRequested()
		{
			chartPanel.redraw();
		}

		@Override
		public final void annotationsChanged()
		{
			int listenerCount = chartPanel.listeners.getCount();

			for (int i = 0; i < listenerCount; i++)
			{
				chartPanel.listeners.get(i);
			}
		}

		@Override
		public final void chartSpaceUpdated()
		{
			int listenerCount = chartPanel.listeners.getCount();

			for (int i = 0; i < listenerCount; i++)
			{
				ChartPanelListener listener =
						(ChartPanelListener) chartPanel.listeners.get(i);

				listener.notifyChanged();
			}
		}

		@Override
		public final void selectionChanged(Selectable oldObject, Selectable newObject)
		{
			int listenerCount = chartPanel.listeners.getCount();

			for (int i = 0; i < listenerCount; i++)
			{
				ChartPanelListener listener =
						(ChartPanelListener) chartPanel.listeners.get(i);

				listener.onPairSelected(oldObject, newObject, chartPanel);
			}
		}

		@Override
		public final boolean canDelete(Selectable layerObject)
		{
			if (layerObject instanceof LayerGroup)
			{
				LayerGroup group = (LayerGroup) layerObject;
				if (chartPanel.getPaneCount() == 1)
				{
				}
				else
				{
					if (ChartPanel.getSelection(chartPanel) == null ||
							ChartPanel.getSelection(chartPanel).getLayer().getLayerGroup() != group)
					{
						return(true);
					}
				}

				layerObject = chartPanel.chartSpace.findVerticalScale(layerObject);
			}

			if (layerObject instanceof VerticalScaleControl)
			{
				VerticalScaleControl vScale = (VerticalScaleControl) layerObject;
				Layer layer = vScale.getLayer();
				LayerGroup group = layer.getLayerGroup();

				if (group.getNumLayers() == 1)
				{
					if (chartPanel.getPaneCount() == 1)
					{
					}
					else
					{
						if (ChartPanel.getSelection(chartPanel) == null ||
								ChartPanel.getSelection(chartPanel).getLayer().getLayerGroup() != group)
						{
							return(true);
						}
					}

					LayerObject layerObject2 = chartPanel.chartSpace.findLayerObject(layerObject);
					if (layerObject2 != null && layerObject2 != ChartPanel.getSelection(chartPanel))
					{
						return(true);
					}
				}
				else
				{
					if (ChartPanel.getSelection(chartPanel) == null ||
							ChartPanel.getSelection(chartPanel).getLayer() != layer)
					{
						return(true);
					}

					LayerObject layerObject2 = chartPanel.chartSpace.findLayerObject(layerObject);
					if (layerObject2 != null && layerObject2 != ChartPanel.getSelection(chartPanel))
					{
						return(true);
					}
				}
			}
			else
			{
				LayerObject layerObject2 = chartPanel.chartSpace.findLayerObject(layerObject);

				if (layerObject2 != null && layerObject2 != ChartPanel.getSelection(chartPanel))
				{
					return(true);
				}
			}

			return(false);
		}

		@Override
		public final void delete(Selectable layerObject)
		{
			chartPanel.chartSpace.selectObject(null);

			if (layerObject instanceof LayerGroup)
			{
				LayerGroup group = (LayerGroup) layerObject;
				if (chartPanel.getPaneCount() == 1)
				{
				}
				else
				{
					if (ChartPanel.getSelection(chartPanel) == null ||
							ChartPanel.getSelection(chartPanel).getLayer().getLayerGroup() != group)
					{
						chartPanel.removeLayerGroup(group);
						chartPanel.chartSpace.selectObject(null);
						return;
					}
				}

				layerObject = chartPanel.chartSpace.findVerticalScale(layerObject);
			}

			if (layerObject instanceof VerticalScaleControl)
			{
				VerticalScaleControl vScale = (VerticalScaleControl) layerObject;
				Layer layer = vScale.getLayer();
				LayerGroup group = layer.getLayerGroup();

				if (group.getNumLayers() == 1)
				{
					if (chartPanel.getPaneCount() == 1)
					{
					}
					else
					{
						if (ChartPanel.getSelection(chartPanel) == null ||
								ChartPanel.getSelection(chartPanel).getLayer().getLayerGroup() != group)
						{
							chartPanel.removeLayerGroup(group);
							chartPanel.chartSpace.selectObject(null);
							return;
						}
					}

					LayerObject layerObject2 = chartPanel.chartSpace.findLayerObject(layerObject);
					if (layerObject2 != null && layerObject2 != ChartPanel.getSelection(chartPanel))
					{
						chartPanel.removeLayerObject(layerObject2, true);
					}

					chartPanel.chartSpace.selectObject(null);
					return;
				}
				else
				{
					if (ChartPanel.getSelection(chartPanel) == null ||
							ChartPanel.getSelection(chartPanel).getLayer() != layer)
					{
						chartPanel.removeVerticalScaleLayer(vScale);
						chartPanel.chartSpace.selectObject(null);
						return;
					}

					LayerObject layerObject2 = chartPanel.chartSpace.findLayerObject(layerObject);
					if (layerObject2 != null && layerObject2 != ChartPanel.getSelection(chartPanel))
					{
						chartPanel.removeLayerObject(layerObject2, true);
					}

					chartPanel.chartSpace.selectObject(null);
					return;
				}
			}

			LayerObject layerObject2 = chartPanel.chartSpace.findLayerObject(layerObject);

			if (layerObject2 != null && layerObject2 != ChartPanel.getSelection(chartPanel))
			{
				chartPanel.removeLayerObject(layerObject2, true);
			}

			chartPanel.chartSpace.selectObject(null);
			return;
		}

		@Override
		public final void onMainObjectChanged(MainObject newMainObject)
		{
			List proxyingProxies = new ArrayList();

			//
			// find all proxying proxies and switch them from their old proxy to the new main object's proxy
			//

			if (newMainObject instanceof ProxiableChartDataSource == false)
			{
				return;
			}

			ChartDataSourceProxy newProxyProxy = newMainObject.getProxy();

			Iterator proxyIterator = chartPanel.proxies.iterator();
			while (proxyIterator.hasNext() == true)
			{
				ChartDataSourceProxy dataSourceProxy = (ChartDataSourceProxy) proxyIterator.next();
				List<ProxyingChartDataSource> proxying = dataSourceProxy.getProxyingList();

				for (ProxyingChartDataSource proxyingDataSource : proxying)
				{
					if (proxyingDataSource instanceof ProxyingChartDataSourceProxy == true)
					{
						ProxyingChartDataSourceProxy proxyingProxy =
								(ProxyingChartDataSourceProxy) proxyingDataSource;

						proxyingProxies.add(proxyingProxy);
					}
				}
			}

			proxyIterator = proxyingProxies.iterator();
			while (proxyIterator.hasNext() == true)
			{
				ProxyingChartDataSourceProxy proxyingProxy = (ProxyingChartDataSourceProxy)
						proxyIterator.next();
				ChartDataSourceProxy proxiedProxy = proxyingProxy.getInputProxy();

				// remove it from original

				proxiedProxy.removeProxying(proxyingProxy);

				// put in the new

				newProxyProxy.addProxying(proxyingProxy);

				proxyingProxy.setDataSource(newProxyProxy);

				if (proxiedProxy.isBeingProxied() == false)
				{
					if (proxiedProxy.isProxiableReady() == false)
					{
						chartPanel.disposeProxy(proxiedProxy);
					}
				}
			}
		}
	}

	/**
	 * Storage key for annotations and price levels: symbol, aggregation and intraday period, with
	 * the period forced to 1 for non-intraday aggregations and for non-positive values, so daily
	 * keys match whatever period was passed and intraday 0 equals intraday 1.
	 */
	static final class SymbolAndAggregation
	{
		private String symbol;

		private Aggregation aggregation;

		private int intradayAggregation;

		public SymbolAndAggregation(String symbol, Aggregation aggregation, int intradayAggregation)
		{
			this.symbol = symbol;
			this.aggregation = aggregation;
			this.intradayAggregation = intradayAggregation;

			if (this.aggregation != Aggregation.intraday)
			{
				this.intradayAggregation = 1;
			}

			if (this.intradayAggregation <= 0)
			{
				this.intradayAggregation = 1;
			}
		}

		@Override
		public final int hashCode()
		{
			int code = 0;

			if (aggregation == Aggregation.tick)
			{
				code = 1;
			}

			else if (aggregation == Aggregation.intraday)
			{
				code = 2;
			}

			else if (aggregation == Aggregation.daily)
			{
				code = 3;
			}

			else if (aggregation == Aggregation.weekly)
			{
				code = 4;
			}

			else if (aggregation == Aggregation.monthly)
			{
				code = 5;
			}

			return(symbol.hashCode() + code * 10000 + intradayAggregation);
		}

		@Override
		public final boolean equals(Object object)
		{
			if (object instanceof SymbolAndAggregation == true)
			{
				SymbolAndAggregation symbolAndAggregation = (SymbolAndAggregation) object;

				if (symbol.equals(symbolAndAggregation.getSymbol()) == true &&
						aggregation == symbolAndAggregation.getAggregation() &&
						intradayAggregation == symbolAndAggregation.getIntradayAggregation())
				{
					return(true);
				}
				else
				{
					return(false);
				}
			}
			else
			{
				return(false);
			}
		}

		public final String getSymbol()
		{
			return(symbol);
		}

		public final Aggregation getAggregation()
		{
			return(aggregation);
		}

		public final int getIntradayAggregation()
		{
			return(intradayAggregation);
		}
	}
}
