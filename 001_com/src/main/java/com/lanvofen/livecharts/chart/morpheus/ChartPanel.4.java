package com.lanvofen.livecharts.chart.morpheus;
import com.lanvofen.jmaf.charts.AggregationInfo;
import com.lanvofen.jmaf.charts.ChartDataSource;
import com.lanvofen.jmaf.charts.ChartDataSourceProxy;
import com.lanvofen.jmaf.charts.ChartFooter;
import com.lanvofen.jmaf.charts.ChartProperties;
import com.lanvofen.jmaf.charts.ChartSpace;
import com.lanvofen.jmaf.charts.DataView;
import com.lanvofen.jmaf.charts.Layer;
import com.lanvofen.jmaf.charts.LayerGroup;
import com.lanvofen.jmaf.charts.LayerListener;
import com.lanvofen.jmaf.charts.LayerObject;
import com.lanvofen.jmaf.charts.MainObject;
import com.lanvofen.jmaf.charts.ProxiableChartDataSource;
import com.lanvofen.jmaf.charts.ProxyingChartDataSourceProxy;
import com.lanvofen.jmaf.charts.RawDataLayerObject;
import com.lanvofen.jmaf.charts.TimeScaleControl;
import com.lanvofen.jmaf.charts.VerticalScaleControl;
import com.lanvofen.jmaf.charts.VisualObject;
import com.lanvofen.jmaf.charts.annotation.Annotation;
import com.lanvofen.jmaf.charts.study.MultiLayerStudy;
import com.lanvofen.jmaf.charts.study.SingleLayerStudy;
import com.lanvofen.jmaf.charts.study.Study;
import com.lanvofen.jmaf.charts.study.StudyFactory;
import com.lanvofen.jmaf.charts.study.StudyFactoryRegistry;
import com.lanvofen.jmaf.charts.study.StudyPlacement;
import com.lanvofen.jmaf.charts.tool.ChartTool;
import com.lanvofen.jmaf.charts.tool.ManipulationTool;
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.jmaf.util.StringWithListener;
import com.lanvofen.livecharts.expressionshortcuts.ExpressionShortcutGlobalListener;
import com.lanvofen.livecharts.print.component.PrintableComponent;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.Debug;
import com.lanvofen.util.FastVector;
import com.lanvofen.util.awt.ChameleonPanel;
import com.lanvofen.util.beans.ColorPropertyOwner;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ChartPanel extends ChameleonPanel implements ExpressionShortcutGlobalListener, PrintableComponent, MouseWheelListener {
    private static final Logger logger = Logger.getLogger(ChartPanel.class);

    private static LanguageManager languageManager = LanguageManager.getInstance();
    private static final int PANE_MAX = 100;

    private int cursorTracking = 2;

    /**
     * One weight per pane, kept summing to 10000 when panes are added.
     */
    private int[] groupWeights = new int[PANE_MAX];

    /**
     * LayerGroups in this ChartPanel.
     */
    private FastVector layerGroups = new FastVector();
    /**
     * VerticalScales in this ChartPanel.
     */
    private FastVector verticalScales = new FastVector();

    private List emptyScaleControls = new ArrayList();

    private TimeScaleControl timeScale;

    private ChartFooter chartFooter;

    private AggregationInfo aggregationInfo;

    /**
     * ChartSpace in this ChartPanel.
     */
    private ChartSpace chartSpace;
    /**
     * The session associated with this ChartPanel.
     */
    private Session session;

    private DataView dataView = new DataView(this);

    private boolean autoScale = true;

    private String defaultName = null;

    private LayerObject chartFooterSource = null;

    /**
     * Its text backs the passive main symbol, and factories based on string and aggregation are
     * offered only while it is non-empty.
     */
    private StringWithListener statusText = new StringWithListener("");

    private FastVector listeners = new FastVector();
    private ChartDisplayProperties displayProperties;

    private Color separatorColor;

    private StudyFactoryRegistry studyFactoryRegistry;

    private boolean ornamentsDisplayed;

    private boolean mouseInside = false;
    private ChartTool[] chartTools;

    private LayerListener layerListener = new LayerListener(this, null);

    /**
     * Extra proxies for studies that are themselves data sources.
     */
    private List proxies = new ArrayList();

    private int[] preferredPaneHeights = null;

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
        if (dataView != null) {
            return dataView.getTransparency();
        } else {
            // Without a data view this reports fully opaque.
            return 1.0f;
        }
    }

    public void setDataViewTransparency(float transparency) {
        if (dataView != null) {
            dataView.setTransparency(transparency);
        }
    }

    public void setDataViewVisible(boolean b) {
        // Already in the requested state: nothing is added, removed or repainted.
        if (b == containsPanel(dataView)) {
            return;
        }

        if (b) {
            // The data view goes in at index 0, and the footer is updated because its layout
            // depends on it.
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
        // Only name, style and size are copied into a new Font. Equal fonts cause no footer
        // update.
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

        // Duplicates are ignored. Null is rejected only when parameter checks are enabled.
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
        cursorTracking = i;

        // The value is always stored but reaches the chart space only while the mouse is inside
        // and a ManipulationTool is active.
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
        String longestName = "";
        for (int i = 0; i < chartTools.length; i++) {
            // A strictly longer name is needed to replace the current one, so ties keep the
            // earlier tool. With no tools the result is "".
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
        for (int i = 0; i < chartTools.length; i++) {
            // Matching ignores case and the last match wins. With parameter checks off, an unknown
            // name passes null on, unlike setChartTool, which ignores null.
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
        // Vertical scales are refreshed before the layout is reset and the chart rebuilt.
        this.refreshVerticalScales();
        resetLayout();
        this.rebuildChart(true);
    }

    public final void toggleDataView() {
        // Toggling pairs tracking 2 with a visible data view and tracking 0 with a hidden one.
        // Either trigger, tracking 0 or a hidden view, switches it back on.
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
        return getStudyFactories(true, chartSpace.getSelectedProxiableChartDataSource());
    }

    //get the list of available studies.
    //if provided, get the studies that are compatible with the sources.
    public final StudyFactory[] getStudyFactories(
        boolean aggregationCompatibleOnly, ProxiableChartDataSource source) {
        ChartDataSource cds[] = null;
        if (source != null) {
            cds = new ChartDataSource[] {source};
        }

        return getCompatibleStudyFactories(cds, aggregationCompatibleOnly);
    }

    private StudyFactory[] getStudyFactoriesForObject(
        LayerObject obj, boolean aggregationCompatibleOnly) {
        ChartDataSource cds[] = null;
        if (obj != null && obj instanceof ChartDataSource) {
            cds = new ChartDataSource[] {(ChartDataSource) obj};
        }
        return getCompatibleStudyFactories(cds, aggregationCompatibleOnly);
    }

    private StudyFactory[] getCompatibleStudyFactories(
        ChartDataSource[] cds, boolean aggregationCompatibleOnly) {
        FastVector fv = new FastVector();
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

            // Source-free factories are always offered. Single-source factories need a source and,
            // only when aggregationCompatibleOnly is set, must also accept it. String-based
            // factories appear only while statusText is non-empty.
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
        int length = factory.getDataSourceCount();

        // obj must be a ProxiableChartDataSource; addStudy and addStudyToObject ensure this, the
        // former by falling back to chartFooterSource.
        ProxiableChartDataSource ds =
            (ProxiableChartDataSource) obj;
        ChartDataSourceProxy proxy = ds.getProxy();
        proxy.getProxiableName();

        // Rewireable factories get an extra proxy between the source proxy and the study, so the
        // chain runs proxy -> fwd -> study; otherwise the study hangs directly off the source
        // proxy.
        ProxyingChartDataSourceProxy fwd = null;
        if (factory.isRewireable()) {
            fwd = new ProxyingChartDataSourceProxy(proxy);
        }
        Study newStudy;
        if (factory.isBasedOnStringAndAggregation()) {
            newStudy = factory.createStudy(
                session, chartSpace.getChartProperties(), requiredSymbol);
        } else {
            // Factories that take no data source get an empty array, not a null one.
            ChartDataSource cds[] = (length == 0) ? new ChartDataSource[0]
                : new ChartDataSource[] {fwd == null ? proxy : fwd};

            newStudy = factory.createStudyFromSources(
                cds, session, chartSpace.getChartProperties(),
                requiredSymbol);
        }
        if (fwd == null) {
            proxy.addProxying(newStudy);
        } else {
            proxy.addProxying(fwd);
            fwd.addProxying(newStudy);
        }

        // A study that is itself a data source gets its own proxy with an empty name. Only here is
        // anything added to proxies, which refreshProxies and refreshLayers later walk.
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

    public final void applyStudyColors(
        Study study, Layer[] layers, Color[] colors) {
        LayerObject[] lobjs = toLayerObjects(study);
        // layers needs at least as many entries as the study has layer objects; entry i receives
        // layer object i.
        for (int i = 0; i < lobjs.length; i++) {
            layers[i].addLayerObject(lobjs[i]);
        }

        lobjs = toLayerObjects(study);
        // i advances once per color applied and also picks the layer object examined next. Colors
        // go to the ColorPropertyOwner visual objects that object owns, in the layer's enumeration
        // order.
        int i = 0;
        while (i < colors.length) {
            LayerObject lo = lobjs[i];
            Layer layer = lo.getLayer();
            Enumeration visualObjects = layer.getVisualObjects();
            while (visualObjects.hasMoreElements()) {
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
            vsc.resetRange();

            setLayerProperties(layer);
            setVerticalScaleProperties(vsc);
        } else if (study.isMultiLayerStudy()) {
            // groupWeights has one slot per pane, so at PANE_MAX panes no slot is left. The check
            // runs before any group or scale is added to the chart.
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

            VerticalScaleControl leftScale = new VerticalScaleControl(0, 0.0);
            leftScale.setAutoScale(autoScale);
            leftScale.setOrnamentsDisplayed(ornamentsDisplayed);
            chartSpace.addVerticalScale(leftScale);
            Layer leftLayer = new Layer();
            newGroup.addLayer(leftLayer);
            newGroup.attachVerticalScale(leftScale, leftLayer);

            VerticalScaleControl rightScale = new VerticalScaleControl(1);
            rightScale.setAutoScale(autoScale);
            rightScale.setOrnamentsDisplayed(ornamentsDisplayed);
            chartSpace.addVerticalScale(rightScale);
            Layer rightLayer = new Layer();
            newGroup.addLayer(rightLayer);
            newGroup.attachVerticalScale(rightScale, rightLayer);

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
            // Stored preferred heights are used only when they cover every pane, including the one
            // just added.
            if (preferredPaneHeights != null && preferredPaneHeights.length >= paneCount) {
                applyPreferredPaneHeights();
            } else if (paneCount == 1) {
                groupWeights[0] = 10000;
            } else {
                int total = 0;
                for (int i = 0; i < paneCount - 1; i++) {
                    groupWeights[i] = groupWeights[i] * (paneCount - 1) / paneCount;
                    total += groupWeights[i];
                }
                groupWeights[paneCount - 1] = 10000 - total;
                // With fewer than four panes the new pane is pinned to 2500 and the difference
                // goes to the pane before it. Above, 834 moves across, giving 5000/2500/2500;
                // going from one pane to two, 5000/5000 becomes 7500/2500.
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
            layoutPanes();

            // Study layer i goes into group layer i of the group just appended. That group has two
            // layers, so the assertion below fails for a study with more layer objects.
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
            if (sp == StudyPlacement.SYMMETRICAL_PANE) {
                // Relies on addPaneMatchingHeaders having appended the new pane's scale last in
                // verticalScales.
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

    private void replaceLayerObject(LayerObject current, LayerObject replacement) {
        Layer layer = current.getLayer();
        if (layer != null) {
            applyMainPlotStyle((MainObject) replacement, getMainPlotStyleId((MainObject) current), layer.getLayerGroup());
            copyPlotSettings(current, replacement);

            LayerGroup group = layer.getLayerGroup();
            // The header position is read before the replacement so the new object can be moved
            // back into the same slot.
            int index = group.indexOfSymbolHeader(current);
            layer.replaceLayerObject(current, replacement);
            group.moveSymbolHeader(group.indexOfSymbolHeader(replacement), index);

            // The replacement becomes the footer source if it replaces the current one or if none
            // is set yet.
            if (current == chartSpace.getChartFooterSource() || chartSpace.getChartFooterSource() == null) {
                chartSpace.setChartFooterSource(replacement);
            }
        }

        if (this.chartFooterSource == current) {
            this.chartFooterSource = replacement;
        }

        // current is disposed only after every reference to it has been moved to the replacement.
        current.dispose();
    }

    public final void refreshProxies() {
        LayerObject oldLayerObject;
        Iterator it = proxies.iterator();
        while (it.hasNext()) {
            ChartDataSourceProxy additionalProxy = (ChartDataSourceProxy) it.next();
            if ((additionalProxy.getProxiable()) instanceof MainObject) {
                oldLayerObject = (LayerObject) additionalProxy.getProxiable();
                // RawDataLayerObject entries are reparsed from an empty expression, all other main
                // objects from a fixed expression. Only entries whose proxiable is a MainObject
                // are rebuilt.
                LayerObject newLayerObject = parseLayerObject(oldLayerObject instanceof RawDataLayerObject ? "" : "=''+0");

                additionalProxy.setDataSource((ChartDataSource) newLayerObject);
                additionalProxy.setProxiable((ProxiableChartDataSource) newLayerObject);

                replaceLayerObject(oldLayerObject, newLayerObject);

            }
        }
    }

    public final void refreshLayers() {
        LayerObject oldLayerObject;
        Iterator it = proxies.iterator();
        while (it.hasNext()) {
            ChartDataSourceProxy additionalProxy = (ChartDataSourceProxy) it.next();
            if ((additionalProxy.getProxiable()) instanceof MainObject) {
                oldLayerObject = (LayerObject) additionalProxy.getProxiable();
                // Each main object is rebuilt from its proxy's stored name, so changed expression
                // shortcuts take effect. Plot metadata colors are then cleared on every layer.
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
        refreshLayers();
    }

    public void setPassiveMainSymbol(String symbolName) {
        // statusText is replaced rather than updated. The same object becomes the footer source
        // proxy's name, so the setString("") in clearChart reaches that proxy too.
        statusText = new StringWithListener(symbolName);
        if (chartFooterSource == null || !(chartFooterSource instanceof MainObject)) return;
        ((MainObject) chartFooterSource).getProxy().setProxiableName(statusText);
    }

    /**
     * Clear out the layers held in the groups of this ChartPanel.
     */
    public final void clearChart() {
        // Panes and layers are removed from the end down to index 1, so the first pane and its
        // first layer always remain.
        for (int i = getPaneCount() - 1; i > 0; i--) {
            removeLayerGroup(getLayerGroup(i));
        }

        LayerGroup initialGroup = getLayerGroup(0);
        for (int i = initialGroup.getNumLayers() - 1; i > 0; i--) {
            removeLayer2(initialGroup.getLayer(i));
        }

        Layer layer = initialGroup.getLayer(0);
        boolean f;
        // The enumeration is restarted after each removal, so it never continues over a collection
        // it has just changed. The footer source is skipped here and removed last, with a
        // different flag.
        do {
            f = false;
            Enumeration objects = layer.getLayerObjects();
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
        statusText.setString("");
    }

    public final ChartModel createChartModel() {
        return new ChartModel(this);
    }

    public final void loadChartModel(ChartModel model) {
        final ChartPanel panel = this;
        final ChartModel model1 = model;
        final ChartSpace chartSpace = panel.getChartSpace();
        for (int i = 0; i < model1.paneLayerModels.size(); i++)
        {
            final List layerModels = (List) model1.paneLayerModels.get(i);
            final ChartModel.LayerGroupModel groupModel = (ChartModel.LayerGroupModel) model1.layerGroupModels.get(i);
            final int[] permutation = groupModel.permutation;

            LayerGroup group;
            // Panes and layers the chart lacks are created; existing ones are reused and only have
            // their settings overwritten.
            if (i >= panel.getPaneCount()) {
                group = panel.addPane(groupModel.showSymbolHeaders, groupModel.showStudyHeaders);
            } else {
                group = chartSpace.getLayerGroup(i);
                group.setSymbolHeadersDisplayed(groupModel.showSymbolHeaders);
                group.setStudyHeadersDisplayed(groupModel.showStudyHeaders);
            }

            for (int j = 0; j < layerModels.size(); j++)
            {
                // An empty permutation keeps model order. Otherwise slot j takes model
                // permutation[j]; for example {1,0} puts the second model on the first layer.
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

            // The permutation is applied to the group only after all its layers exist.
            if (permutation.length > 0) group.setPermutation(permutation);
        }

    }
}
