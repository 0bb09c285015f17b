/*
 * Snapshots a chart panel's layout into plain model objects, turns them into flat session
 * properties, and rebuilds the models from those properties. The panel constructor walks panes and
 * layers, then main objects, then resolves studies through a queue of proxy outputs. getProperties
 * writes every value under indexed keys, with a count key first, and the properties constructor
 * reads the same keys back with defaults. restoreLayers and applyPermutations push saved layer
 * state back onto a panel by pane and layer position, so the chart space must by then hold the
 * recorded panes and layers. Studies point at their input by index, counting main objects first
 * and studies after them.
 */
package com.lanvofen.livecharts.chart.morpheus;

import com.lanvofen.jmaf.charts.Aggregation;
import com.lanvofen.jmaf.charts.ChartDataSourceProxy;
import com.lanvofen.jmaf.charts.ChartSpace;
import com.lanvofen.jmaf.charts.Layer;
import com.lanvofen.jmaf.charts.LayerGroup;
import com.lanvofen.jmaf.charts.LayerObject;
import com.lanvofen.jmaf.charts.MainObject;
import com.lanvofen.jmaf.charts.ProxiableChartDataSource;
import com.lanvofen.jmaf.charts.ProxyingChartDataSource;
import com.lanvofen.jmaf.charts.ProxyingChartDataSourceProxy;
import com.lanvofen.jmaf.charts.RawDataLayerObject;
import com.lanvofen.jmaf.charts.VisualObject;
import com.lanvofen.jmaf.charts.VisualObjectWithSettableZOrder;
import com.lanvofen.jmaf.charts.plot.Plot;
import com.lanvofen.jmaf.charts.plot.SimplePlotBase;
import com.lanvofen.jmaf.charts.study.SingleLayerStudy;
import com.lanvofen.jmaf.charts.study.Study;
import com.lanvofen.util.FastVector;
import com.lanvofen.util.beans.ColorPropertyOwner;
import com.lanvofen.util.beans.ExtendedColorPropertyOwner;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * Both constructors fill all six collections; the other methods only read them.
 */
public final class ChartModel {
    /**
     * One inner list per pane, in layer-group enumeration order, holding a LayerModel per layer by
     * layer index; restoreLayers and applyPermutations rely on these two positions to find the
     * same layer again.
     */
    final List paneLayerModels; // <List<LayerModel>>
    /**
     * Parallel to paneLayerModels: entry p holds the header flags and pane permutation of pane p.
     */
    final List layerGroupModels; // <LayerGroupModel>
    /**
     * Main objects that passed the readiness check, in data-source order; a StudyModel input below
     * this list's size is an index into it.
     */
    public final List mainObjectModels; // <MainObjectModel>
    /**
     * When built from a panel, in the order studies were resolved, so a study that feeds another
     * always comes before it.
     */
    final List studyModels; // <StudyModel>
    /**
     * Maps ChartPanel.SymbolAndAggregation keys to annotation strings; on load, entries whose
     * aggregation code cannot be resolved are left out.
     */
    final Map annotationMappings; // <SymbolAndAggregation, String>
    /**
     * Same keying as annotationMappings, with price-level strings as values.
     */
    final Map priceLevelMappings; // <SymbolAndAggregation, String>

    /**
     * Reads the live panel in three passes: layer groups and layers, then main objects with their
     * plot colors and settings, then studies drawn from the proxying outputs of each data source.
     */
    public ChartModel(ChartPanel panel) {
        ChartSpace chartSpace = panel.getChartSpace();
        // Panes and layers.
        layerGroupModels = new ArrayList();
        paneLayerModels = new ArrayList();
        // The enumeration position becomes the pane index p that getProperties writes and that
        // restoreLayers later passes to chartSpace.getLayerGroup.
        for (Enumeration paneEnum = chartSpace.getLayerGroups(); paneEnum.hasMoreElements();) {
            LayerGroup layerGroup = (LayerGroup) paneEnum.nextElement();
            layerGroupModels.add(new LayerGroupModel(
                    layerGroup.getSymbolHeadersDisplayed(),
                    layerGroup.getStudyHeadersDisplayed(),
                    layerGroup.getPermutation()));
            List layers = new ArrayList();
            for (int l = 0; l < layerGroup.getNumLayers(); l++) {
                Layer layer = layerGroup.getLayer(l);
                // Annotations and price levels are kept as the panel's description strings, to be
                // handed back to it by restoreLayers.
                layers.add(new LayerModel(
                    layer.getVerticalScale().getAutoScale(),
                    layer.isRelativeStrength(),
                    panel.describeAnnotations(layer),
                    ChartPanel.describePriceLevels(layer),
                    layer.getVerticalScale().isLogarithmic(),
                    layer.getPermutation()));
            }
            paneLayerModels.add(layers);
        }

        // Main objects and studies.
        mainObjectModels = new ArrayList();
        studyModels = new ArrayList();
        // First, collect all main objects.
        List dataSources = panel.getDataSources();
        List mainObjects = new ArrayList();
        List studies = new ArrayList();
        // Holds the proxying outputs of every processed data source; studies are resolved from it
        // only after all main objects are known, because a study's input must match an entry of
        // mainObjects.
        Queue study2proxyOut = new LinkedList();
        // Number of outputs re-queued since a study was last recorded.
        int requeued = 0;
        for (Iterator dsOuterI = dataSources.iterator(); dsOuterI.hasNext();) {
            ChartDataSourceProxy dataSourceProxy = (ChartDataSourceProxy)dsOuterI.next();
            ProxiableChartDataSource dataSource;
            // A source is skipped only when it has a proxiable that is neither being proxied nor
            // ready. A proxy whose proxiable is null is not skipped: dataSource stays null, the
            // main-object branch is passed over, but its outputs are still queued below.
            if ((dataSource = dataSourceProxy.getProxiable()) != null && !dataSourceProxy.isBeingProxied() && !dataSourceProxy.isProxiableReady()) {
                // Skip data sources that are not ready yet.
                continue;
            }
            if (dataSource instanceof MainObject) {
                // Main object.
                MainObject mainObject = (MainObject)dataSource;
                mainObjects.add(mainObject);
                Layer layer = mainObject.getLayer();
                // These defaults survive when the main object has no layer: pane, layer and zOrder
                // stay -1, and the field and colors stay null, which getProperties then omits.
                int pane     = -1;
                int layerIdx = -1;
                Color colorPrefs = null;
                int zOrder = -1;
                // Slots 0 to 2 hold the second, outline and second-outline colors, written as
                // extcolor0 to extcolor2.
                Color[] extraColors = new Color[3];
                // Filled only for a raw-data object with exactly two plots, from the colors of
                // plot 0 and plot 1; any other plot count leaves both slots null.
                Color[] addColors = new Color[2];
                String field = null;

                boolean visible = mainObject.isVisible();

                if (layer != null) {
                    LayerGroup layerGroup = layer.getLayerGroup();
                    layerIdx = layerGroup.getLayerIndex(layer);
                    pane  = panel.getPaneIndex3(layerGroup);
                    Plot plot = mainObject.getMainPlot();
                    if (plot instanceof VisualObjectWithSettableZOrder) {
                        zOrder = ((VisualObjectWithSettableZOrder)plot).getZOrderPreference();
                    }
                    if (plot instanceof SimplePlotBase) {
                        field = ((SimplePlotBase)plot).getField().getName();
                    }
                    if (plot instanceof ColorPropertyOwner) {
                        colorPrefs = ((ColorPropertyOwner)plot).getColor();
                    }
                    if (plot instanceof ExtendedColorPropertyOwner) {
                        ExtendedColorPropertyOwner extOwner = (ExtendedColorPropertyOwner)plot;
                        extraColors[0] = extOwner.getSecondColor();
                        extraColors[1] = extOwner.getOutlineColor();
                        extraColors[2] = extOwner.getSecondOutlineColor();
                    }
                    if (mainObject instanceof RawDataLayerObject) {
                        RawDataLayerObject  rawObj = (RawDataLayerObject)mainObject;
                        FastVector rawObjPlots = rawObj.getPlots();
                        if (rawObjPlots.size() == 2) {
                            addColors[0] = ((ColorPropertyOwner)rawObjPlots.elementAt(0)).getColor();
                            addColors[1] = ((ColorPropertyOwner)rawObjPlots.elementAt(1)).getColor();
                        }
                    }
                }
                // Plot style, settings and name are read whether or not the main object has a
                // layer.
                String plotStyle = panel.getMainPlotStyleId(mainObject);
                String[] plotAddSettings = panel.getMainPlotSettings(mainObject);
                String name = dataSourceProxy.getProxiableName().getString();

                mainObjectModels.add(new MainObjectModel(
                    name,
                    pane,
                    layerIdx,
                    plotStyle,
                    field,
                    colorPrefs,
                    extraColors,
                    addColors,
                    plotAddSettings,
                    visible,
                    zOrder));
            }
            // Outputs are queued for every source that passed the check, not only for main
            // objects.
            for (Iterator proxies = dataSourceProxy.getProxyingList().iterator(); proxies.hasNext();) {
                ProxyingChartDataSource proxyOut = (ProxyingChartDataSource)proxies.next();
                study2proxyOut.add(proxyOut);
            }
        }

        // Now, collect all studies which proxy the main object.
        for (ProxyingChartDataSource proxyOut; (proxyOut=(ProxyingChartDataSource)study2proxyOut.poll()) != null;) {
            ChartDataSourceProxy inputProxy;
            // Outputs without an input proxy, and outputs that are neither a Study nor a
            // ProxyingChartDataSourceProxy, are dropped without being recorded or re-queued.
            if ((inputProxy = proxyOut.getInputProxy()) == null) {
                continue;
            }
            // For a ProxyingChartDataSourceProxy, the first entry of its proxying list is treated
            // as the study. Outputs whose input is neither a collected main object nor a collected
            // study go back to the tail of the queue, until a whole pass records no study. This
            // lets a study fed by another study wait until that study has been recorded.
            if (proxyOut instanceof Study || proxyOut instanceof ProxyingChartDataSourceProxy) {
                // Some study
                Study study = proxyOut instanceof Study ? (Study)proxyOut : (Study)((ProxyingChartDataSourceProxy)proxyOut).getProxyingList().get(0);
                ProxiableChartDataSource proxiable;
                // Direct input: the proxiable must be one of the main objects collected above,
                // matched through List.contains, so it is found by equals.
                if ((proxiable = inputProxy.getProxiable()) instanceof MainObject && mainObjects.contains((MainObject)proxiable)) {
                    // Main object.
                    ChartDataSourceProxy studyProxy; // Don't save the study not ready yet.
                    // A study is recorded when its output is not a ProxiableChartDataSource, has
                    // no proxy, or has a proxy that is being proxied or ready. A study that fails
                    // this test is dropped, not re-queued, and outputs fed by it then stay
                    // unresolved until the re-queue limit drops them.
                    if (!(proxyOut instanceof ProxiableChartDataSource) ||
                       (studyProxy = ((ProxiableChartDataSource)proxyOut).getProxy()) == null ||
                        studyProxy.isBeingProxied() || studyProxy.isProxiableReady()) {
                        studies.add(study);
                        // Progress was made, so the re-queue budget starts over and outputs
                        // waiting on this study get a fresh pass.
                        requeued = 0;
                        LayerObject[] layerObjects = ChartPanel.toLayerObjects(study);
                        int[] panes = new int[layerObjects.length];
                        int[] layers = new int[layerObjects.length];
                        boolean[] visibility = new boolean[layerObjects.length];
                        // Colors of all layer objects go into one flat list, in layer-object then
                        // visual-object order; only color-owning visual objects on a layer
                        // contribute, so the count need not match the number of layer objects.
                        List colors = new ArrayList();
                        for (int l = 0; l < layerObjects.length; l++) {
                            LayerObject layerObject = layerObjects[l];
                            Layer layer = layerObject.getLayer();
                            visibility[l] = layerObject.isVisible();
                            if (layer != null) {
                                LayerGroup layerGroup = layer.getLayerGroup();
                                layers[l] = layerGroup.getLayerIndex(layer);
                                panes[l]  = panel.getPaneIndex3(layerGroup);
                                VisualObject[] visualObjects = layerObject.getVisualObjects();
                                for (int v = 0, vn = visualObjects.length; v < vn; v++) {
                                    VisualObject visualObject = visualObjects[v];
                                    if (visualObject instanceof ColorPropertyOwner) {
                                        colors.add(((ColorPropertyOwner)visualObject).getColor());
                                    }
                                }
                            }
                            else {
                                // -1 in both arrays marks a layer object that has no layer.
                                panes[l] = -1;
                                layers[l] = -1;
                            }
                        }
                        String description = panel.describeStudy(study);
                        // Only a SingleLayerStudy has plot settings; other studies get an empty
                        // array, saved as numaddsettings 0.
                        String[][] settings = study instanceof SingleLayerStudy ? panel.getStudyPlotSettings((SingleLayerStudy)study) : new String[0][0];
                        // Input index for a main-object feed, e.g. 1 for the second collected main
                        // object.
                        int input = mainObjects.indexOf((MainObject)proxiable);
                        studyModels.add(new StudyModel(
                            description,
                            panes,
                            layers,
                            input,
                            (Color[])colors.toArray(new Color[0]),
                            settings,
                            visibility));
                    }
                }
                else if (proxiable instanceof ProxyingChartDataSource && studies.contains((Study)proxiable)) {
                    // Study.
                    ChartDataSourceProxy studyProxy; // Don't save the study not ready yet.
                    // Same readiness test as for a study fed by a main object.
                    if (!(proxyOut instanceof ProxiableChartDataSource) ||
                       (studyProxy = ((ProxiableChartDataSource)proxyOut).getProxy()) == null ||
                        studyProxy.isBeingProxied() || studyProxy.isProxiableReady()) {
                        studies.add(study);
                        requeued = 0;
                        LayerObject[] layerObjects = ChartPanel.toLayerObjects(study);
                        int[] panes = new int[layerObjects.length];
                        int[] layers = new int[layerObjects.length];
                        boolean[] visibility = new boolean[layerObjects.length];
                        List colors = new ArrayList();
                        for (int l = 0; l < layerObjects.length; l++) {
                            LayerObject layerObject = layerObjects[l];
                            Layer layer = layerObject.getLayer();
                            visibility[l] = layerObject.isVisible();
                            if (layer != null) {
                                LayerGroup layerGroup = layer.getLayerGroup();
                                layers[l] = layerGroup.getLayerIndex(layer);
                                panes[l]  = panel.getPaneIndex3(layerGroup);
                                VisualObject[] visualObjects = layerObject.getVisualObjects();
                                for (int v = 0, vn = visualObjects.length; v < vn; v++) {
                                    VisualObject visualObject = visualObjects[v];
                                    if (visualObject instanceof ColorPropertyOwner) {
                                        colors.add(((ColorPropertyOwner)visualObject).getColor());
                                    }
                                }
                            }
                            else {
                                panes[l] = -1;
                                layers[l] = -1;
                            }
                        }
                        String description = panel.describeStudy(study);
                        String[][] settings = study instanceof SingleLayerStudy ? panel.getStudyPlotSettings((SingleLayerStudy)study) : new String[0][0];
                        // Study inputs are offset past the main objects: with 2 main objects and
                        // the input at index 1 of studies, input is 2 + 1 = 3.
                        int input = mainObjects.size() + studies.indexOf((Study)proxiable);
                        studyModels.add(new StudyModel(
                            description,
                            panes,
                            layers,
                            input,
                            (Color[])colors.toArray(new Color[0]),
                            settings,
                            visibility));
                    }
                }
                else if (requeued++ < study2proxyOut.size()) {
                    // Maybe, a transitive study. Add as a next candidate for study resolution.
                    study2proxyOut.add(proxyOut);
                }
            }
        }

        this.annotationMappings = panel.getMappedAnnotations();
        this.priceLevelMappings = panel.getMappedPriceLevels();
    }

    /**
     * Re-adds each saved layer's annotation and price-level strings to layer l of layer group p;
     * the panel must already have at least the recorded panes and layers, since they are looked up
     * only by position.
     */
    public final void restoreLayers(ChartPanel panel) {
        ChartSpace chartSpace = panel.getChartSpace();
        for (int p = 0; p < paneLayerModels.size(); p++) {
            List layerModels = (List)paneLayerModels.get(p);
            LayerGroup layerGroup = chartSpace.getLayerGroup(p);
            for (int l = 0; l < layerModels.size(); l++) {
                LayerModel layerModel = (LayerModel)layerModels.get(l);
                Layer layer = layerGroup.getLayer(l);
                panel.addAnnotationsToLayer(layer, layerModel.annotation);
                ChartPanel.addPriceLevelsToLayer(layer, layerModel.priceLevels);
            }
        }
    }

    /**
     * Applies each saved layer permutation to the layer at the same pane and layer position; a
     * zero-length permutation, as read back when permsize is missing, leaves the layer unchanged.
     */
    public final void applyPermutations(ChartPanel panel) {
        for (int p = 0; p < paneLayerModels.size(); p++) {
            List layerModels = (List)paneLayerModels.get(p);
            LayerGroup layerGroup = panel.getChartSpace().getLayerGroup(p);
            for (int l = 0; l < layerModels.size(); l++) {
                LayerModel layerModel = (LayerModel)layerModels.get(l);
                Layer layer = layerGroup.getLayer(l);
                if (layerModel.permutation.length > 0) {
                    layer.applyPermutation(layerModel.permutation);
                }
            }
        }
    }

    /**
     * Writes every model value under a flat, indexed key, each group preceded by its count key so
     * the properties constructor knows how many entries to read.
     */
    public final LCSessionProperties getProperties() {
        LCSessionProperties sessionProperties = new LCSessionProperties();
        // Panes and layers
        sessionProperties.setInt("numPanes", paneLayerModels.size());
        for (int p = 0; p < paneLayerModels.size(); p++) {
            // Keys are prefixed by pane and then layer, e.g. pane 1, layer 0 gives
            // pane-1.layer-0.autoscale.
            String propPrefix    = "pane-" + p + '.';
            LayerGroupModel layerGroupModel = (LayerGroupModel)layerGroupModels.get(p);
            List layerModels = (List)paneLayerModels.get(p);
            sessionProperties.setInt(propPrefix + "numLayers", layerModels.size());
            sessionProperties.setBoolean(propPrefix + "symbolHeaders", layerGroupModel.showSymbolHeaders);
            sessionProperties.setBoolean(propPrefix + "studyHeaders", layerGroupModel.showStudyHeaders);
            int[] layerGroupPermutation = layerGroupModel.permutation;
            // permsize precedes the entries, e.g. {2,0,1} is written as permsize 3, perm-0 2,
            // perm-1 0, perm-2 1.
            sessionProperties.setInt(propPrefix + "permsize", layerGroupPermutation.length);
            for (int i = 0; i < layerGroupPermutation.length; i++) {
                sessionProperties.setInt(propPrefix + "perm-" + i, layerGroupPermutation[i]);
            }
            for (int l = 0; l < layerModels.size(); l++) {
                String propPrefix3   = propPrefix + "layer-" + l + '.';
                LayerModel layerModel = (LayerModel)layerModels.get(l);
                sessionProperties.setBoolean(propPrefix3 + "autoscale", layerModel.autoScale);
                sessionProperties.setBoolean(propPrefix3 + "relstrength", layerModel.relativeStrength);
                sessionProperties.setProperty(propPrefix3 + "annot", layerModel.annotation);
                sessionProperties.setProperty(propPrefix3 + "pricelevels", layerModel.priceLevels);
                sessionProperties.setBoolean(propPrefix3 + "logarithmic", layerModel.logarithmic);
                int[] layerPermutation = layerModel.permutation;
                sessionProperties.setInt(propPrefix3 + "permsize", layerPermutation.length);
                for (int i = 0; i < layerPermutation.length; i++) {
                    sessionProperties.setInt(propPrefix3 + "perm-" + i, layerPermutation[i]);
                }
            }
        }

        // Main objects & studies
        sessionProperties.setInt("numMainObjects", mainObjectModels.size());
        for (int m = 0; m < mainObjectModels.size(); m++) {
            String propPrefix    = "mainobj-" + m + '.';
            MainObjectModel mainObjectModel = (MainObjectModel)mainObjectModels.get(m);
            sessionProperties.setProperty(propPrefix + "name", mainObjectModel.name);
            sessionProperties.setInt(propPrefix + "pane", mainObjectModel.pane);
            sessionProperties.setInt(propPrefix + "layer", mainObjectModel.layer);
            sessionProperties.setProperty(propPrefix + "plotstyle", mainObjectModel.plotStyle);
            // The field and each color are written only when non-null; the properties constructor
            // reads absent keys back as null.
            if (mainObjectModel.field != null) {
                sessionProperties.setProperty(propPrefix + "field", mainObjectModel.field);
            }
            // zop is always written, -1 by default when the main object had no layer or its plot
            // is not a VisualObjectWithSettableZOrder.
            sessionProperties.setInt(propPrefix + "zop", mainObjectModel.zOrder);
            if (mainObjectModel.color != null) {
                sessionProperties.setColor(propPrefix + "color", mainObjectModel.color);
            }
            if (mainObjectModel.extColors[0] != null) {
                sessionProperties.setColor(propPrefix + "extcolor0", mainObjectModel.extColors[0]);
            }
            if (mainObjectModel.extColors[1] != null) {
                sessionProperties.setColor(propPrefix + "extcolor1", mainObjectModel.extColors[1]);
            }
            if (mainObjectModel.extColors[2] != null) {
                sessionProperties.setColor(propPrefix + "extcolor2", mainObjectModel.extColors[2]);
            }
            if (mainObjectModel.addColors[0] != null) {
                sessionProperties.setColor(propPrefix + "addcolor0", mainObjectModel.addColors[0]);
            }
            if (mainObjectModel.addColors[1] != null) {
                sessionProperties.setColor(propPrefix + "addcolor1", mainObjectModel.addColors[1]);
            }
            // A null settings array writes nothing here; on load numaddsettings then defaults to
            // 0, giving an empty array instead of null.
            if (mainObjectModel.addSettings != null) {
                sessionProperties.setInt(propPrefix + "numaddsettings", mainObjectModel.addSettings.length);
                for (int i = 0; i < mainObjectModel.addSettings.length; i++) {
                    sessionProperties.setProperty(propPrefix + "addsetting-" + i, mainObjectModel.addSettings[i]);
                }
            }
            sessionProperties.setBoolean(propPrefix + "visible", mainObjectModel.visible);
        }
        sessionProperties.setInt("numStudies", studyModels.size());
        for (int s = 0; s < studyModels.size(); s++) {
            String          propPrefix       = "study-" + s + '.';
            StudyModel      studyModel       = (StudyModel)studyModels.get(s);
            // When the description splits on newlines into more than one piece, the first piece
            // goes to props and the second to descr; the properties constructor uses props as the
            // description whenever it is non-empty, and descr otherwise.
            String[] props = CommonUtils.splitWithDelimiters(studyModel.description, "\n", true, false);
            if (props.length > 1) {
                sessionProperties.setProperty(propPrefix + "props", props[0]);
                sessionProperties.setProperty(propPrefix + "descr", props[1]);
            }
            else {
                sessionProperties.setProperty(propPrefix + "descr", studyModel.description);
            }
            sessionProperties.setInt(propPrefix + "input",       studyModel.input);
            // Per-layer-object arrays are saved as ',' separated lists and split on ',' when read
            // back, each entry going through CommonUtils.toInt with -1 as fallback.
            sessionProperties.setProperty(propPrefix + "panes",  CommonUtils.join(studyModel.panes, ','));
            sessionProperties.setProperty(propPrefix + "layers", CommonUtils.join(studyModel.layers, ','));
            // Colors are written without a null check, under color-0, color-1 and so on.
            sessionProperties.setInt(propPrefix + "numcolors",   studyModel.colors.length);
            for (int c = 0; c < studyModel.colors.length; c++) {
                sessionProperties.setColor(propPrefix + "color-" + c, studyModel.colors[c]);
            }
            if (studyModel.addSettings != null) {
                sessionProperties.setInt(propPrefix + "numaddsettings", studyModel.addSettings.length);
                for (int i = 0; i < studyModel.addSettings.length; i++) {
                    // Each row of the 2D settings array gets its own count, numaddsettings-i,
                    // followed by its addsetting-i-j entries.
                    sessionProperties.setInt(propPrefix + "numaddsettings-" + i, studyModel.addSettings[i].length);
                    for (int j = 0; j < studyModel.addSettings[i].length; j++) {
                        sessionProperties.setProperty(propPrefix + "addsetting-" + i + '-' + j, studyModel.addSettings[i][j]);
                    }
                }
            }
            sessionProperties.setInt(propPrefix + "numVisible", studyModel.visibility.length);
            for (int i = 0; i < studyModel.visibility.length; i++) {
                sessionProperties.setBoolean(propPrefix + "visible-" + i, studyModel.visibility[i]);
            }
        }
        // Mapping indexes follow the map's iteration order, so the index carries no meaning of its
        // own; each entry stores the key's symbol, aggregation code and intraday value plus the
        // string.
        sessionProperties.setInt("numAnnotMappings", annotationMappings.size());
        int i = 0;
        for (Iterator iterator = annotationMappings.keySet().iterator(); iterator.hasNext(); i++) {
            String propPrefix = "annotmapping-" + i + '.';
            ChartPanel.SymbolAndAggregation key = (ChartPanel.SymbolAndAggregation)iterator.next();
            String annotation = (String)annotationMappings.get(key);
            sessionProperties.setProperty(propPrefix + "symbol", key.getSymbol());
            sessionProperties.setProperty(propPrefix + "agg", key.getAggregation().getCode());
            sessionProperties.setInt(propPrefix + "int", key.getIntradayAggregation());
            sessionProperties.setProperty(propPrefix + "annot", annotation);
        }
        sessionProperties.setInt("numPriceLevelMappings", priceLevelMappings.size());
        int j = 0;
        for (Iterator iterator = priceLevelMappings.keySet().iterator(); iterator.hasNext(); j++) {
            String propPrefix = "pricelevelmapping-" + j + '.';
            ChartPanel.SymbolAndAggregation key = (ChartPanel.SymbolAndAggregation)iterator.next();
            String priceLevels = (String)priceLevelMappings.get(key);
            sessionProperties.setProperty(propPrefix + "symbol", key.getSymbol());
            sessionProperties.setProperty(propPrefix + "agg", key.getAggregation().getCode());
            sessionProperties.setInt(propPrefix + "int", key.getIntradayAggregation());
            sessionProperties.setProperty(propPrefix + "pricelevel", priceLevels);
        }
        return sessionProperties;
    }

    /**
     * Rebuilds the models from keys written by getProperties; every count defaults to 0, so
     * missing sections give empty lists and an empty property set gives an empty model.
     */
    public ChartModel(LCSessionProperties sessionProperties) {
        // Panes and layers.
        int numPanes = sessionProperties.getInt("numPanes", 0);
        layerGroupModels = new ArrayList(numPanes);
        paneLayerModels = new ArrayList(numPanes);
        for (int p = 0; p < numPanes; p++) {
            // Keys for one pane are read through the sub-properties for the pane-p. prefix, so the
            // lookups below use the short names getProperties appended.
            LCSessionProperties lp = sessionProperties.getSubProperties("pane-" + p + '.');
            int[] perm = new int[lp.getInt("permsize", 0)];
            for (int i = 0; i < perm.length; i++) {
                // A missing perm-i entry defaults to i, so a gap falls back to the identity
                // position.
                perm[i] = lp.getInt("perm-" + i, i);
            }
            layerGroupModels.add(new LayerGroupModel(
                lp.getBoolean("symbolHeaders", true),
                lp.getBoolean("studyHeaders", true),
                perm));
            int numLayers = lp.getInt("numLayers", 0);
            List layers = new ArrayList(numLayers);
            for (int l = 0; l < numLayers; l++) {
                LCSessionProperties ll = lp.getSubProperties("layer-" + l + '.');
                int[] lperm = new int[ll.getInt("permsize", 0)];
                for (int i = 0; i < lperm.length; i++) {
                    lperm[i] = ll.getInt("perm-" + i, i);
                }
                // autoscale and relstrength use getBoolean without a default, unlike logarithmic,
                // which defaults to false.
                layers.add(new LayerModel(
                    ll.getBoolean("autoscale"),
                    ll.getBoolean("relstrength"),
                    ll.getProperty("annot"),
                    ll.getProperty("pricelevels"),
                    ll.getBoolean("logarithmic", false),
                    lperm));
            }
            paneLayerModels.add(layers);
        }
        int numMainObjects = sessionProperties.getInt("numMainObjects", 0);
        mainObjectModels = new ArrayList(numMainObjects);
        for (int m = 0; m < numMainObjects; m++) {
            LCSessionProperties lp = sessionProperties.getSubProperties("mainobj-" + m + '.');
            // Missing field and color keys stay null, matching what the panel constructor saves
            // for a main object without a layer.
            String field = lp.getProperty("field", null);
            Color color = lp.getColor("color", (Color) null);
            Color[] extColors = new Color[3];
            extColors[0] = lp.getColor("extcolor0", null);
            extColors[1] = lp.getColor("extcolor1", null);
            extColors[2] = lp.getColor("extcolor2", null);
            Color[] addColors = new Color[2];
            addColors[0] = lp.getColor("addcolor0", null);
            addColors[1] = lp.getColor("addcolor1", null);
            int numAddSettings = lp.getInt("numaddsettings", 0);
            String addSettings[] = new String[numAddSettings];
            for (int i = 0; i < numAddSettings; i++) {
                addSettings[i] = lp.getProperty("addsetting-" + i);
            }
            // pane and layer default to -1, visible to true and zop to -1.
            mainObjectModels.add(new MainObjectModel(
                lp.getProperty("name"),
                lp.getInt("pane", -1),
                lp.getInt("layer", -1),
                lp.getProperty("plotstyle"),
                field,
                color,
                extColors,
                addColors,
                addSettings,
                lp.getBoolean("visible", true),
                lp.getInt("zop", -1)));
        }
        int numStudies = sessionProperties.getInt("numStudies", 0);
        studyModels = new ArrayList(numStudies);
        for (int s = 0; s < numStudies; s++) {
            LCSessionProperties lp = sessionProperties.getSubProperties("study-" + s + '.');
            // panes and layers are parallel, with one entry per layer object of the study.
            String[] paneStrIDs  = CommonUtils.split(lp.getProperty("panes"), ",");
            String[] layerStrIDs = CommonUtils.split(lp.getProperty("layers"), ",");
            int[]    panes    = new int[paneStrIDs.length];
            for (int i = 0; i < panes.length; i++) {
                panes[i] = CommonUtils.toInt(paneStrIDs[i], -1);
            }
            int[]    layers    = new int[layerStrIDs.length];
            for (int i = 0; i < layers.length; i++) {
                layers[i] = CommonUtils.toInt(layerStrIDs[i], -1);
            }
            int numColors = lp.getInt("numcolors", 0);
            Color[] colors = new Color[numColors];
            for (int c = 0; c < colors.length; c++) {
                // A missing study color falls back to black.
                colors[c] = lp.getColor("color-" + c, Color.black);
            }
            int numAddSettings = lp.getInt("numaddsettings", 0);
            String[][] addSettings = new String[numAddSettings][];
            for (int i = 0; i < numAddSettings; i++) {
                int numAddSubSettings = lp.getInt("numaddsettings-" + i, 0);
                addSettings[i] = new String[numAddSubSettings];
                for (int j = 0; j < numAddSubSettings; j++) {
                    addSettings[i][j] = lp.getProperty("addsetting-" + i + '-' + j);
                }
            }
            int numVisible = lp.getInt("numVisible", 0);
            boolean[] visibility = new boolean[numVisible];
            for (int i = 0; i < visibility.length; i++) {
                // Missing visibility entries default to visible.
                visibility[i] = lp.getBoolean("visible-" + i, true);
            }
            // props takes priority over descr as the study description; see getProperties for how
            // a description is split.
            String name = lp.getProperty("props");
            if (CommonUtils.isEmpty(name)) {
                name = lp.getProperty("descr");
            }
            // input defaults to -1 when absent.
            studyModels.add(new StudyModel(
                name,
                panes,
                layers,
                lp.getInt("input", -1),
                colors,
                addSettings,
                visibility));
        }
        // Annotation mappings.
        int numAnnotMappings = sessionProperties.getInt("numAnnotMappings", 0);
        // The map is presized with the stored count but may end up smaller, since entries are
        // skipped when Aggregation.fromCode returns null for the stored code.
        annotationMappings = new HashMap(numAnnotMappings);
        for (int a = 0; a < numAnnotMappings; a++) {
            LCSessionProperties lp = sessionProperties.getSubProperties("annotmapping-" + a + '.');
            String symbol = lp.getProperty("symbol");
            String agg = lp.getProperty("agg");
            int intra = lp.getInt("int", 0);
            Aggregation aggInstance;
            if ((aggInstance = Aggregation.fromCode(agg)) != null) {
                ChartPanel.SymbolAndAggregation key = new ChartPanel.SymbolAndAggregation(symbol, aggInstance, intra);
                annotationMappings.put(key, lp.getProperty("annot"));
            }
        }
        // Price level mappings.
        int numPriceLevelMappings = sessionProperties.getInt("numPriceLevelMappings", 0);
        // Built the same way as the annotation mappings, reading pricelevel instead of annot.
        priceLevelMappings = new HashMap(numPriceLevelMappings);
        for (int a = 0; a < numPriceLevelMappings; a++) {
            LCSessionProperties lp = sessionProperties.getSubProperties("pricelevelmapping-" + a + '.');
            String symbol = lp.getProperty("symbol");
            String agg = lp.getProperty("agg");
            int intra = lp.getInt("int", 0);
            Aggregation aggInstance;
            if ((aggInstance = Aggregation.fromCode(agg)) != null) {
                ChartPanel.SymbolAndAggregation key = new ChartPanel.SymbolAndAggregation(symbol, aggInstance, intra);
                priceLevelMappings.put(key, lp.getProperty("pricelevel"));
            }
        }
    }

    /**
     * Header flags and layer-group permutation for one pane, stored by getProperties under pane-p.
     * keys.
     */
    final class LayerGroupModel {
        final boolean showSymbolHeaders;
        final boolean showStudyHeaders;
        final int[]   permutation;

        LayerGroupModel(boolean showSymbolHeaders, boolean showStudyHeaders, int[] permutation) {
            this.showSymbolHeaders = showSymbolHeaders;
            this.showStudyHeaders  = showStudyHeaders;
            this.permutation       = permutation;
        }
    }

    /**
     * Saved state of one layer; annotation and priceLevels are the panel's description strings,
     * handed back to it by restoreLayers, and permutation is applied by applyPermutations when
     * non-empty.
     */
    final class LayerModel {
        final boolean autoScale;
        final boolean relativeStrength;
        final String  annotation;
        final String  priceLevels;
        final boolean logarithmic;
        final int[]   permutation;

        LayerModel(boolean autoScale, boolean relativeStrength, String annotation, String priceLevels, boolean logarithmic, int[] permutation) {
            this.autoScale        = autoScale;
            this.relativeStrength = relativeStrength;
            this.annotation       = annotation;
            this.priceLevels      = priceLevels;
            this.logarithmic      = logarithmic;
            this.permutation      = permutation;
        }
    }

    /**
     * One main object's placement and plot appearance; pane and layer are -1 when it had no layer,
     * and extColors and addColors have 3 and 2 slots as built by both constructors.
     */
    public final class MainObjectModel {
        /**
         * The only public, non-final field, so it can be changed after construction.
         */
        public  String name;
        final int pane;
        final int layer;
        final String plotStyle;
        final String field;
        final Color color;
        final Color[] extColors;
        final Color[] addColors;
        final String[] addSettings;
        final boolean visible;
        final int zOrder;

        MainObjectModel(String name, int pane, int layer, String plotStyle, String field, Color color, Color[] extColors, Color[] addColors, String[] addSettings, boolean visible, int zOrder) {
            this.name            = CommonUtils.stringOrDefault(name, "");
            this.pane            = pane;
            this.layer           = layer;
            this.plotStyle       = plotStyle;
            this.field           = field;
            this.color           = color;
            this.extColors       = extColors;
            this.addColors       = addColors;
            this.addSettings     = addSettings;
            this.visible         = visible;
            this.zOrder          = zOrder;
        }
    }

    /**
     * One study's placement and appearance; panes, layers and visibility are parallel arrays with
     * one slot per layer object.
     */
    final class StudyModel {
        final String description;
        final int[]  panes;
        final int[]  layers;
        /**
         * A value below the number of main objects selects a main object, a larger value minus
         * that number selects an earlier study, and -1 comes from properties without an input key.
         */
        final int    input;
        final Color[] colors;
        final String[][] addSettings;
        final boolean[] visibility;

        StudyModel(String description, int[] panes, int[] layers, int input, Color[] colors, String[][] addSettings, boolean[] visibility) {
            this.description = description;
            this.panes       = panes;
            this.layers      = layers;
            this.input       = input;
            this.colors      = colors;
            this.addSettings = addSettings;
            this.visibility  = visibility;
        }
    }
}
