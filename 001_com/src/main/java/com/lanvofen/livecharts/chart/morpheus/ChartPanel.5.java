package com.lanvofen.livecharts.chart.morpheus;
import com.lanvofen.jmaf.charts.Aggregation;
import com.lanvofen.jmaf.charts.AggregationInfo;
import com.lanvofen.jmaf.charts.ChartDataSource;
import com.lanvofen.jmaf.charts.ChartFooter;
import com.lanvofen.jmaf.charts.ChartSpace;
import com.lanvofen.jmaf.charts.Layer;
import com.lanvofen.jmaf.charts.LayerGroup;
import com.lanvofen.jmaf.charts.LayerObject;
import com.lanvofen.jmaf.charts.MainObject;
import com.lanvofen.jmaf.charts.PriceLevel;
import com.lanvofen.jmaf.charts.PriceLevelPropertiesParser;
import com.lanvofen.jmaf.charts.RawDataLayerObject;
import com.lanvofen.jmaf.charts.TimeScaleControl;
import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.jmaf.charts.VerticalScaleControl;
import com.lanvofen.jmaf.charts.VisualObjectWithSettableZOrder;
import com.lanvofen.jmaf.charts.annotation.Annotation;
import com.lanvofen.jmaf.charts.annotation.AnnotationFactory;
import com.lanvofen.jmaf.charts.annotation.AnnotationPropertiesParser;
import com.lanvofen.jmaf.charts.plot.Plot;
import com.lanvofen.jmaf.charts.plot.SimplePlotBase;
import com.lanvofen.jmaf.charts.study.FunctionStudy;
import com.lanvofen.jmaf.charts.study.MultiLayerStudy;
import com.lanvofen.jmaf.charts.study.SingleLayerStudy;
import com.lanvofen.jmaf.charts.study.Study;
import com.lanvofen.jmaf.charts.study.StudyFactory;
import com.lanvofen.jmaf.charts.study.StudyLayerObject;
import com.lanvofen.jmaf.charts.study.StudyStringParser;
import com.lanvofen.jmaf.lang.ParseException;
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.livecharts.expressionshortcuts.ExpressionShortcutGlobalListener;
import com.lanvofen.livecharts.print.component.PrintableComponent;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.Debug;
import com.lanvofen.util.FastVector;
import com.lanvofen.util.awt.ChameleonPanel;
import com.lanvofen.util.beans.ColorPropertyOwner;
import com.lanvofen.util.beans.ExtendedColorPropertyOwner;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChartPanel extends ChameleonPanel implements ExpressionShortcutGlobalListener, PrintableComponent, MouseWheelListener {
    private static final Logger logger = Logger.getLogger(ChartPanel.class);
    private static LanguageManager languageManager = LanguageManager.getInstance();
    private int cursorTracking = 2;
    private int[] groupWeights = new int[100];
    private FastVector layerGroups = new FastVector();
    private FastVector verticalScales = new FastVector();
    private List emptyScaleControls = new ArrayList();
    private TimeScaleControl timeScale;
    private ChartFooter chartFooter;
    private AggregationInfo aggregationInfo;
    private ChartSpace chartSpace;
    private Session session;
    private boolean autoScale = true;

    private String defaultName = null;
    private LayerObject chartFooterSource = null;
    private FastVector listeners = new FastVector();
    private List proxies = new ArrayList();

    /**
     * annotationInfos maps SymbolAndAggregation to a FastVector of AnnotationInfo. annotationTable
     * maps SymbolAndAggregation to a FastVector of PriceLevel, as filled by restorePriceLevelMap.
     */
    private Hashtable annotationInfos = new Hashtable();
    private Hashtable annotationTable = new Hashtable();

    /**
     * Rebuilds the chart from a model. Main objects are placed first, then studies in model order,
     * because a study's input must already exist.
     */
    public final void applyChartModel(ChartModel model) {
        List mainObjectsList = new ArrayList();
        List studiesLayerObjectsList = new ArrayList();
        for (ChartModel.MainObjectModel mainObjectModel : (List<ChartModel.MainObjectModel>) model.mainObjectModels) {
            LayerObject mo = parseLayerObject(mainObjectModel.name);
            // A pane or layer of -1 means the object is not drawn. It is kept only as a proxiable
            // data source, but it still takes an index in mainObjectsList.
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
                if (field != null && plot instanceof SimplePlotBase) {
                    SimplePlotBase spb = (SimplePlotBase) plot;
                    TimeSeriesField[] fields = plot.getDataSource().getFields();
                    for (int i = 0, size = fields.length; i < size; i++) {
                        TimeSeriesField tsf = fields[i];
                        // Field names match case-insensitively and the first match wins. If
                        // nothing matches, the plot keeps its current field.
                        if (tsf.getName().equalsIgnoreCase(field)) {
                            spb.setField(tsf);
                            break;
                        }
                    }
                }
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
                    // extColors is read by position: 0 is the second color, 1 the outline and 2
                    // the second outline. A null entry leaves that color unchanged.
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
                        // addColors are applied only when the raw-data object has exactly two
                        // plots, one color per plot.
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
            // Every parsed object must be a MainObject, placed or not, or this cast throws.
            mainObjectsList.add((MainObject) mo);
        }
        // Studies share one index space with the main objects: main objects take 0 to n-1 and the
        // first study takes n. A study's input id refers to a position in that space.
        int studyIndex = mainObjectsList.size() - 1;
        Set failedIndices = new HashSet();
        for (ChartModel.StudyModel studyModel : (List<ChartModel.StudyModel>) model.studyModels) {
            studyIndex++;
            int id = studyModel.input;
            // Failure cascades. A study whose input failed is marked failed itself, so anything
            // built on it is skipped in turn.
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
            LayerObject dataSource = null;
            // Main objects never enter failedIndices, so for an id below the main-object count
            // revisedId equals id. The branch can therefore test the unrevised id.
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
                // visibility runs parallel to the study's layer objects and must not be longer
                // than that array.
                for (int i = 0; i < studyModel.visibility.length; ++i) {
                    if (!studyModel.visibility[i]) {
                        layerObjects[i].setVisible(false);
                    }
                }

                Layer[] layers = new Layer[studyModel.layers.length];
                boolean failedLoadingColors = false;
                for (int i = 0; i < layers.length; ++i) {
                    // If any pane or layer is -1, the study is still kept but its colors are not
                    // applied.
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

        // Order matters. The selection is cleared before layers and permutations are restored, and
        // the footer is refreshed only once all objects are in place.
        getChartSpace().selectObject(null);
        model.restoreLayers(this);
        model.applyPermutations(this);
        chartSpace.refreshChartFooter(chartSpace.getChartFooterSource());
    }

    public final void restoreAnnotationsAndPriceLevels(ChartModel model) {
        restoreAnnotations(model.annotationMappings);
        restorePriceLevelMap(model.priceLevelMappings);
    }

    final String describeAnnotations(Layer layer) {
        String value = "";
        Enumeration objs = layer.getLayerObjects();
        while (objs.hasMoreElements()) {
            Object obj = objs.nextElement();
            if (obj instanceof Annotation) {
                Annotation anno = (Annotation) obj;
                if (value.length() > 0) {
                    value += ", ";
                }
                // Each entry has the form "[pane,label]" followed by the annotation's full string,
                // with entries separated by ", ". The label comes from the chart's current
                // aggregation, not from the annotation.
                value += "[" + paneIndexOf(layer) + "," +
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
            // Keys whose vectors hold no Annotation are left out of the returned map.
            if (!"".equals(s)) {
                value.put(sa, s);
            }
        }
        return value;
    }

    final void restoreAnnotations(Map optsAnnotations) {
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
                                // The aggregation text starts with a one-character Aggregation
                                // code. For intraday it may carry ":N", so a code followed by
                                // ":15" gives interval 15. Without the colon the interval is 0. An
                                // empty aggregation makes the annotation apply to every chart.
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
                                // An annotation saved for another aggregation or intraday interval
                                // is dropped without a log entry. Failures while creating a single
                                // annotation are logged and the rest continue.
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
                    // Only keys that yield at least one annotation are stored, and each one
                    // replaces any earlier entry for that key.
                    if (vector.size() > 0) {
                        annotationInfos.put(symbolAndAggregation, vector);
                    }
                }
            }
        }
    }

    final void addAnnotationsToLayer(Layer layer, String optsAnnotations) {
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
                    // Same aggregation rules as restoreAnnotations, but matching annotations go
                    // straight onto the given layer instead of into annotationInfos.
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

    /**
     * Returns the scale's price levels as full strings joined by ", ", or "" when there are none.
     */
    static String describePriceLevels(Layer layer) {
        String value = "";
        FastVector steps = layer.getVerticalScale().getPriceLevels();
        for (int i = 0; i < steps.size(); i++) {
            PriceLevel step = (PriceLevel) steps.get(i);
            value += (value.length() > 0 ? ", " : "") + step.toFullString();
        }
        return value;
    }

    /**
     * Reads annotationTable, which holds price levels rather than annotations.
     */
    Map getMappedPriceLevels() {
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
        // Each price level that fails to parse is logged and skipped. The others are still added.
        while (parser.hasMore()) {
            try {
                vsc.addPriceLevel(parser.getResult());
            } catch (Exception ex) {
                logger.error("Error while creating Price Level", ex);
            }
        }
    }

    final void restorePriceLevelMap(Map optsPriceLevels) {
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
                            // Price levels are created detached from any scale and only stored per
                            // symbol and aggregation.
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
        int count = 1;
        return study.toFullString();
    }

    /**
     * Only the first study in the description is read. An empty description returns null, and a
     * name with no factory for this data source throws ParseException.
     */
    private Study parseStudy(String studyDescr, LayerObject dataSource, boolean foresight) {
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
        return proxies;
    }

    public final void addStudiesFromString(String studies, boolean includeProxies) {
        StudyStringParser parser = new StudyStringParser(studies);
        // Factories are limited to those compatible with the chart footer source, or to those
        // chosen for null when there is no source.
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
                    addStudy(factories[i], studyParameters);
                    match = true;
                    break;
                }
            }
            // Throws at the first unknown name. Studies parsed before it have already been added.
            if (!match) {
                throw new ParseException("Invalid study name: " + studyName);
            }
        }
    }


    public Study[] getStudies() {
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
                            // Function studies are never returned.
                            if (!(obj instanceof FunctionStudy)) {
                                // A multi-layer study shows up on several layers as
                                // StudyLayerObjects. It is listed once, by its owning
                                // MultiLayerStudy.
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
        // Order follows pane, then layer, then object order within the layer.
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
                while (objs.hasMoreElements()) {
                    Object obj = objs.nextElement();
                    if (obj instanceof Annotation) {
                        removeLayerObject((LayerObject) obj, true);
                        // Removing an object changes the layer's contents, so the enumeration is
                        // restarted after each removal.
                        objs = layer.getLayerObjects();
                    }
                }
            }
        }
    }
}
