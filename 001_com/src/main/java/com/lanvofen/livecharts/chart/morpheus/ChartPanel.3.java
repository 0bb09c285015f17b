package com.lanvofen.livecharts.chart.morpheus;
import com.lanvofen.jmaf.charts.Aggregation;
import com.lanvofen.jmaf.charts.ChartDataSource;
import com.lanvofen.jmaf.charts.ChartDataSourceProxy;
import com.lanvofen.jmaf.charts.ChartFooter;
import com.lanvofen.jmaf.charts.ChartProperties;
import com.lanvofen.jmaf.charts.ChartSpace;
import com.lanvofen.jmaf.charts.DataView;
import com.lanvofen.jmaf.charts.InvalidLayerObject;
import com.lanvofen.jmaf.charts.Layer;
import com.lanvofen.jmaf.charts.LayerGroup;
import com.lanvofen.jmaf.charts.LayerObject;
import com.lanvofen.jmaf.charts.MainObject;
import com.lanvofen.jmaf.charts.ProxiableChartDataSource;
import com.lanvofen.jmaf.charts.ProxyingChartDataSource;
import com.lanvofen.jmaf.charts.ProxyingChartDataSourceProxy;
import com.lanvofen.jmaf.charts.RawDataLayerObject;
import com.lanvofen.jmaf.charts.TimeScaleControl;
import com.lanvofen.jmaf.charts.VerticalScaleControl;
import com.lanvofen.jmaf.charts.VisualObject;
import com.lanvofen.jmaf.charts.VisualObjectWithSettableZOrder;
import com.lanvofen.jmaf.charts.annotation.AnnotationFactoryRegistry;
import com.lanvofen.jmaf.charts.plot.AreaPlot;
import com.lanvofen.jmaf.charts.plot.CandlestickPlot;
import com.lanvofen.jmaf.charts.plot.HistogramPlot;
import com.lanvofen.jmaf.charts.plot.LevelPlot;
import com.lanvofen.jmaf.charts.plot.LinePlot;
import com.lanvofen.jmaf.charts.plot.Plot;
import com.lanvofen.jmaf.charts.plot.StandardBarPlot;
import com.lanvofen.jmaf.charts.plot.WithAdditionalSettings;
import com.lanvofen.jmaf.charts.plot.metadata.DividendMetadataPlot;
import com.lanvofen.jmaf.charts.plot.metadata.EarningsMetadataPlot;
import com.lanvofen.jmaf.charts.plot.metadata.MetadataPlotBase;
import com.lanvofen.jmaf.charts.plot.metadata.OpinionMetadataPlot;
import com.lanvofen.jmaf.charts.plot.metadata.SplitMetadataPlot;
import com.lanvofen.jmaf.charts.plot.metadata.YearlyHighMetadataPlot;
import com.lanvofen.jmaf.charts.plot.metadata.YearlyLowMetadataPlot;
import com.lanvofen.jmaf.charts.study.FunctionStudy;
import com.lanvofen.jmaf.charts.study.MultiLayerStudy;
import com.lanvofen.jmaf.charts.study.SingleLayerStudy;
import com.lanvofen.jmaf.charts.study.StudyFactoryRegistry;
import com.lanvofen.jmaf.charts.study.StudyLayerObject;
import com.lanvofen.jmaf.lang.expression.ConvertIdentifierToChartDataSource;
import com.lanvofen.jmaf.lang.expression.ConvertIdentifierToDataSourceFieldPair;
import com.lanvofen.jmaf.lang.expression.ConvertIdentifierToLayerObject;
import com.lanvofen.jmaf.lang.expression.DataSourceExpressionInterpreter;
import com.lanvofen.jmaf.lang.expression.InterpreterException;
import com.lanvofen.jmaf.lang.expression.StringLexer;
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.jmaf.util.StringWithListener;
import com.lanvofen.livecharts.expressionshortcuts.ExpressionShortcutGlobalListener;
import com.lanvofen.livecharts.expressionshortcuts.ExpressionShortcutsManager;
import com.lanvofen.livecharts.print.component.PrintableComponent;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.ArrayUtil;
import com.lanvofen.util.Debug;
import com.lanvofen.util.FastVector;
import com.lanvofen.util.awt.ChameleonPanel;
import com.lanvofen.util.beans.ColorPropertyOwner;
import com.lanvofen.util.beans.ExtendedColorPropertyOwner;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.Color;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the actual graphical user interface of a Morpheus stock chart.
 */
public class ChartPanel extends ChameleonPanel implements ExpressionShortcutGlobalListener, PrintableComponent, MouseWheelListener {

    private static final Logger logger = Logger.getLogger(ChartPanel.class);

    private static LanguageManager languageManager = LanguageManager.getInstance();
    

    private int cursorTracking = 2;


    private FastVector layerGroups = new FastVector();

    private FastVector verticalScales = new FastVector();

    private TimeScaleControl timeScale;

    private ChartFooter chartFooter;

    private ChartSpace chartSpace;

    private Session session;

    private DataView dataView = new DataView(this);

    /**
     * The main layer object of this ChartPanel, or null if there is none.
     */
    private LayerObject chartFooterSource = null;

    /**
     * The description string of the main object of this ChartPanel.
     */
    private StringWithListener statusText = new StringWithListener("");

    private FastVector listeners = new FastVector();

    private Color separatorColor;

    private List availableStudies = null;

    private StudyFactoryRegistry studyFactoryRegistry;
    

    private List annotationList = null;
    private AnnotationFactoryRegistry annotationFactoryRegistry;

    private List proxies = new ArrayList();
    

    /**
     * Builds a new pane holding the parsed object on the first layer of that pane's group, styles
     * it, and returns that layer. When isMainSymbol is false, the object is cast to MainObject
     * before it is selected, so only main objects can be added that way.
     */
    private Layer createLayer(String layerObjectDescription, boolean isMainSymbol) {
        LayerObject newLayerObject = this.parseLayerObject(layerObjectDescription);

        // The data source is registered before any styling so that later steps see the object with
        // its proxy in place.
        this.addProxiableDataSource(newLayerObject, layerObjectDescription, true);
        this.applyColors(newLayerObject, (LayerGroup)null);

        // A fresh pane is created for every call; layer 0 of its group is where the new object
        // goes.
        LayerGroup firstGroupWithSameAxisOrdinality = addPaneMatchingHeaders();
        Layer layer = firstGroupWithSameAxisOrdinality.getLayer(0);

        this.getProperties();
        this.applyPropertiesToLayer(layer);

        this.getProperties();
        this.applyPropertiesToVerticalScale(layer.getVerticalScale());

        if (isMainSymbol) {
            PlotStyleDescription defltStyle;

            // Tick data gets a level plot by default and every other aggregation a line plot.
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

        // The object joins the layer only after its style and additional settings are set, so the
        // group properties applied next cover the finished object.
        layer.addLayerObject(newLayerObject);

        this.getProperties();
        this.applyPropertiesToGroup(firstGroupWithSameAxisOrdinality);

        // Reset the colors of the metadata plots of the new object.
        this.clearMetadataPlotColors(newLayerObject, this.getProperties());

        if (!isMainSymbol) {
            // Selecting the new object's main plot makes it the current selection.
            this.chartSpace.fireObjectSelectedEvent(((MainObject) newLayerObject).getMainPlot());
        }

        return layer;
    }



    /**
     * Clears the plot color of every metadata plot of the given layer object.
     */
    private void clearMetadataPlotColors(LayerObject newObj, ChartDisplayProperties props) {
        // Only metadata plots are reset; the object's other plots keep their colors.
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
        this.removeLayer(scale.getLayer());
    }



    /**
     * Removes a Layer object from the LayerGroup object that owns it.
     * Emptied LayerGroups are also removed.
     */
    private void removeLayer(Layer layer) {
        // The pane index is captured before anything is removed, because removing objects can move
        // or remove this group's pane.
        LayerGroup parentGroup = layer.getLayerGroup();
        int paneIndex = this.getPaneIndex(parentGroup);

        // Removes all study layer objects from the Layer object, one after
        // the other.
        StudyLayerObject studyLayerObject;
        // This loop ends only because removeStudy takes each study's objects out of their layers.
        // Otherwise the same study would be returned forever.
        while ((studyLayerObject = layer.getFirstStudyLayerObject()) != null) {
            this.removeStudy(studyLayerObject.getStudy(), false);
        }

        // A copy of the array is taken first because removeLayerObject changes the layer's own
        // list while the loop runs.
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
            this.removePane(this.getPaneIndex(parentGroup));
        }
    }



    /**
     * Removes all studies and layers of a LayerGroup, and then its pane.
     */
    public final void removeLayerGroup(LayerGroup g) {
        // Remove all studies from the group first.
        StudyLayerObject sLayObj;
        // As in removeLayer, the loop depends on removeStudy taking the study's objects out of the
        // group.
        while ((sLayObj = g.getFirstStudyLayerObject()) != null) {
            removeStudy(sLayObj.getStudy(), false);
        }

        // Remove the layers from the last one backwards, as long as the group
        // is still at its pane.
        int paneIndex = this.getPaneIndex(g);
        // removeLayer can remove the pane itself once the group is empty. The position is
        // re-checked on every pass so the loop stops as soon as that happens.
        while (this.isGroupAtPane(g, paneIndex) && g.getNumLayers() > 0) {
            this.removeLayer(g.getLayer(g.getNumLayers() - 1));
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
        // An object that is no longer in a layer is still disposed below. Only the removal from
        // its layer is skipped.
        if (layObj.getLayer() != null) {
            layObj.getLayer().removeLayerObject(layObj, isSubscribed);
        }

        boolean disposeLayerObject = false;

        if (layObj instanceof ProxiableChartDataSource) {
            ProxiableChartDataSource pcds = (ProxiableChartDataSource) layObj;
            ChartDataSourceProxy proxy = pcds.getProxy();

            // A proxy that other data sources still read from is kept, together with its object.
            // The object is disposed only when nothing depends on it.
            if (!proxy.isBeingProxied()) {
                proxies.remove(proxy);

                // The proxy is cut loose from its data source and listeners before disposal so it
                // cannot forward data to a disposed object.
                proxy.dataSource = null;
                proxy.detach();
                proxy.clear();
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
            // For a study layer object the study itself is the proxying source, not the single
            // layer object.
            pcds = (layObj instanceof StudyLayerObject) ? ((StudyLayerObject) layObj).getStudy() : (ProxyingChartDataSource) layObj;
            ChartDataSourceProxy proxy = pcds.getInputProxy();

            if (proxy != null) {
                proxy.removeProxying(pcds);

                // A proxying proxy is itself detached from its own input
                // proxy, which then takes its place below.
                if (proxy instanceof ProxyingChartDataSourceProxy) {
                    ProxyingChartDataSourceProxy subProxy = (ProxyingChartDataSourceProxy) proxy;

                    // After this step proxy names the real input proxy, so the next check looks
                    // one level further up the chain.
                    proxy = subProxy.getInputProxy();
                    proxy.removeProxying(subProxy);

                    subProxy.clear();
                    subProxy.dispose();
                }

                // If the proxied object is not in use anymore, then remove it
                // and its proxy.
                if (!proxy.isBeingProxied() && !proxy.isProxiableReady()) {
                    layObj.dispose();

                    // The object is disposed here, and the flag is cleared so the dispose below
                    // does not run a second time.
                    disposeLayerObject = false;

                    this.disposeProxy(proxy);
                }
            }
        }

        this.setChartFooterSource(layObj, this.chartFooterSource);

        if (disposeLayerObject == true) {
            layObj.dispose();
        }

        // If the removed object was the main object, the footer source is cleared so the panel
        // holds no reference to a disposed object.
        if (layObj == this.chartFooterSource) {
            this.setChartFooterSource(this.chartFooterSource, (LayerObject) null);
        }
    }



    /**
     * Helps the method that removes LayerObject instances to recursively
     * dispose of proxies and proxied objects.
     */
    private void disposeProxy(ChartDataSourceProxy ancestor) {
        ProxiableChartDataSource layScDataSrc = ancestor.getProxiable();
        LayerObject layObj = (LayerObject) layScDataSrc;
        proxies.remove(ancestor);
        ancestor.dataSource = null;
        ancestor.detach();
        ancestor.clear();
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
                    subProxy.clear();
                    subProxy.dispose();
                }

                // If the proxied object is not in use anymore, then remove it
                // and its proxy.
                if (!proxy.isBeingProxied() && !proxy.isProxiableReady()) {
                    // The recursion ends at the first input proxy still in use.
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
            // The new object takes over the old object's proxy, so studies and other sources
            // reading through it keep their input without being rebuilt.
            ChartDataSourceProxy proxy = oldMainObject.getProxy();
            proxy.setDataSource((ChartDataSource) newLayerObject);
            proxy.setProxiable((ProxiableChartDataSource) newLayerObject);
            proxy.setProxiableName(new StringWithListener(newValue));

            // Annotations and price levels belong to the main object. They are saved before it is
            // replaced and restored once the new object is the main one.
            if (this.chartFooterSource == oldMainObject) {
                saveAnnotations();
                savePriceLevels();
            }

            // Saves former Layer value.
            Layer oldLayer = oldMainObject.getLayer();

            // Clears the selection while the object is replaced.
            this.chartSpace.fireObjectSelectedEvent(null);

            MainObject oldObj = oldMainObject;
            MainObject newObj = (MainObject) newLayerObject;
            ChartPanel cP = this;

            // Copy plot settings and replace the object.
            cP.copyPlotSettings(oldObj, newObj);
            LayerGroup lGroup = oldObj.getLayer().getLayerGroup();
            // The header position is recorded before the replace, so the new object's header can
            // be moved back into the old slot.
            int symbolHeaderIndex = lGroup.indexOfSymbolHeader(oldObj);

            oldObj.getLayer().replaceLayerObject(oldObj, newObj);
            lGroup.moveSymbolHeader(lGroup.indexOfSymbolHeader(newObj), symbolHeaderIndex);

            // The chart space footer moves to the new object if it showed the old one or showed
            // nothing.
            if (oldObj == cP.chartSpace.getChartFooterSource() || cP.chartSpace.getChartFooterSource() == null) {
                cP.chartSpace.setChartFooterSource(newObj);
            }

            // The style is applied after the object has been replaced.
            if (noRecalcScaleFlag) {
                PlotStyleDescription defltStyle;

                if (this.chartSpace.getChartProperties().getAggregation() == Aggregation.tick) {
                    defltStyle = PlotStyleDescription.levelPlot;
                }
                else {
                    defltStyle = PlotStyleDescription.linePlot;
                }

                this.applyMainPlotStyle((MainObject) newObj, defltStyle.getId(), oldLayer.getLayerGroup());
            }

            if (this.chartFooterSource == oldMainObject) {
                // Saves off the new value.
                this.chartFooterSource = newObj;
                this.statusText.setString(newValue);

                this.restoreAnnotations();
                this.restorePriceLevels();
            }

            // Selects the main plot of the new object.
            this.chartSpace.fireObjectSelectedEvent(newObj.getMainPlot());

            this.getProperties();
            this.applyPropertiesToLayer(newObj.getLayer());

            // The old object is disposed last, after every step that reads its layer or proxy.
            oldMainObject.dispose();
        }
        // Objects that cannot be proxied are discarded.
        else {
            // If the new object cannot be proxied, the old main object stays in place unchanged.
            newLayerObject.dispose();
        }
    }



    /**
     * Changes the main symbol for this ChartPanel. Does nothing if the given
     * symbol equals the current one, ignoring case.
     */
    public void setMainObject(String newSymbol) {
        // The match ignores case, so changing only the case of the symbol does nothing. A null
        // symbol is not caught here and goes on to be parsed as an empty description.
        if (newSymbol != null && newSymbol.equalsIgnoreCase(this.statusText.getString())) {
            return;
        }

        if (this.chartFooterSource == null) {
            // With no main object yet, the symbol goes into layer 0 of group 0, so the chart space
            // must already hold at least one group with one layer.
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
            // With false, the new main object keeps the old plot settings instead of getting the
            // default style.
            boolean noScaleRecalc = false;
            this.replaceMainObjectInternal((MainObject) this.chartFooterSource, newSymbol, noScaleRecalc);
        }
    }



    /**
     * Returns the text currently set as the name of the main symbol for this
     * chart panel.
     *  
     */
    public String getMainObject() {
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
        // The first matching type wins, so a plot type that extends another listed type must be
        // tested before its supertype.
        if (plot instanceof HistogramPlot) {
            HistogramPlot p = (HistogramPlot) plot;
            return new HistogramPlot(toBind, (MainObject) toBind, p.getField(), p.getColor());
        }

        if (plot instanceof LevelPlot) {
            LevelPlot p = (LevelPlot) plot;
            return new LevelPlot(toBind, (MainObject) toBind, p.getField(), p.getColor());
        }

        if (plot instanceof LinePlot) {
            LinePlot p = (LinePlot) plot;
            return new LinePlot(toBind, (MainObject) toBind, p.getField(), p.getColor());
        }

        if (plot instanceof CandlestickPlot) {
            CandlestickPlot p = (CandlestickPlot) plot;
            return new CandlestickPlot(toBind, (MainObject) toBind, p.getColor(), p.getSecondColor(), p.getOutlineColor(), p.getSecondOutlineColor());
        }

        if (plot instanceof StandardBarPlot) {
            StandardBarPlot p = (StandardBarPlot) plot;
            return new StandardBarPlot(toBind, (MainObject) toBind, p.getColor());
        }

        if (plot instanceof AreaPlot) {
            AreaPlot p = (AreaPlot) plot;
            return new AreaPlot(toBind, (MainObject) toBind, p.getField(), p.getColor());
        }

        // Metadata plots keep their field and copy the rest of their style from the original,
        // instead of taking colors as constructor arguments.
        if (plot instanceof SplitMetadataPlot) {
            SplitMetadataPlot p = (SplitMetadataPlot) plot;
            SplitMetadataPlot newPlot = new SplitMetadataPlot(toBind, (MainObject) toBind, p.getField());
            newPlot.copyStyleFrom(p);
            return newPlot;
        }

        if (plot instanceof OpinionMetadataPlot) {
            OpinionMetadataPlot p = (OpinionMetadataPlot) plot;
            OpinionMetadataPlot newPlot = new OpinionMetadataPlot(toBind, (MainObject) toBind, p.getField());
            newPlot.copyStyleFrom(p);
            return newPlot;
        }

        if (plot instanceof DividendMetadataPlot) {
            DividendMetadataPlot p = (DividendMetadataPlot) plot;
            DividendMetadataPlot newPlot = new DividendMetadataPlot(toBind, (MainObject) toBind, p.getField());
            newPlot.copyStyleFrom(p);
            return newPlot;
        }

        if (plot instanceof EarningsMetadataPlot) {
            EarningsMetadataPlot p = (EarningsMetadataPlot) plot;
            EarningsMetadataPlot newPlot = new EarningsMetadataPlot(toBind, (MainObject) toBind, p.getField());
            newPlot.copyStyleFrom(p);
            return newPlot;
        }

        if (plot instanceof YearlyHighMetadataPlot) {
            YearlyHighMetadataPlot p = (YearlyHighMetadataPlot) plot;
            YearlyHighMetadataPlot newPlot = new YearlyHighMetadataPlot(toBind, (MainObject) toBind, p.getField());
            newPlot.copyStyleFrom(p);
            return newPlot;
        }

        if (plot instanceof YearlyLowMetadataPlot) {
            YearlyLowMetadataPlot p = (YearlyLowMetadataPlot) plot;
            YearlyLowMetadataPlot newPlot = new YearlyLowMetadataPlot(toBind, (MainObject) toBind, p.getField());
            newPlot.copyStyleFrom(p);
            return newPlot;
        }

        // An unlisted plot type fails the assertion when assertions are enabled, and otherwise
        // yields null.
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

        // Both objects are expected to be main objects. Otherwise these are null and the color
        // copies below are skipped.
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
                    // Only settings that the destination supports are copied. Others are dropped
                    // without notice.
                    dest.setSetting(name, source.getSetting(name));
                }
            }
        }
        else {
            this.setAdditionalSettingsForNewObject(destPlot);
        }
    }



    static private Plot getMainPlotOf(LayerObject obj) {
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
        LayerObject result;
        ChartProperties chartProperties = this.chartSpace.getChartProperties();

        // A null description is handled the same as an empty one.
        if (description==null) {
            description = "";
        }

        // Interpret desired layer object from shortcut
        description = ExpressionShortcutsManager.resolveShortcut(description);

        if (description.startsWith("=")) {
            try {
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
                    // The partial result is disposed before the exception is thrown. The catch
                    // below then turns it into an InvalidLayerObject like any other parse error.
                    result.dispose();
                    throw new InterpreterException("Unexpected input found", inputStream);
                }
            }
            catch (InterpreterException e) {
                // A description that fails to parse still yields an object, which keeps the text,
                // so callers never get null from this branch.
                result = new InvalidLayerObject(description, this.chartSpace.getChartProperties());
            }
        }
        else {
            // Identifiers are resolved without a catch, so exceptions from resolveIdentifier reach
            // the caller.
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
        return this.containsPanel(this.chartFooter);
    }



    /**
     * Sets the visibility state of the chart footer within the chart space.
     * 
     * @param  showChartFooter - If this value is true, shows the chart footer,
     * if false hides it.
     */
    public void setChartFooterVisible(boolean showChartFooter) {
        // Returning early avoids adding the footer twice and skips a needless layout and redraw.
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

        this.layoutPanes();
        this.redraw();
    }



    public boolean isDataViewVisible() {
        return this.containsPanel(this.dataView);
    }


    public boolean isDataViewInLineMode() {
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

}
