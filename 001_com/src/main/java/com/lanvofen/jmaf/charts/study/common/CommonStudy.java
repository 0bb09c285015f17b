/*
 * A study whose settings live in a table of typed property infos and whose single output series is
 * produced by a pluggable calculator and wrapped in a proxy. Property strings arrive either as
 * "__V2|name=value|" pairs or as an older comma-separated list mapped by position through a
 * bracketed template. Both forms are parsed into typed values, stored by property name, and each
 * store notifies listeners. Field-typed properties are kept as names until outputs are computed,
 * when they are resolved against the input series fields. Outputs are built lazily by
 * getOutputSeries, and recalculate tears down plots and series and rebuilds them through the
 * calculator factory and the plot factory, which recalculate needs to have been set.
 * setPropertyInfos must run before any property string is applied, because names without a
 * registered info are dropped.
 */
package com.lanvofen.jmaf.charts.study.common;

import com.lanvofen.jmaf.CompoundErgonomicName;
import com.lanvofen.jmaf.LiveFormatDef;
import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.SimpleErgonomicName;
import com.lanvofen.jmaf.SymbolPropertiesSession;
import com.lanvofen.jmaf.TimeZoneOffset;
import com.lanvofen.jmaf.charts.ChartDataSource;
import com.lanvofen.jmaf.charts.ChartDataSourceID;
import com.lanvofen.jmaf.charts.ChartDataSourceProxy;
import com.lanvofen.jmaf.charts.ChartProperties;
import com.lanvofen.jmaf.charts.ChartSession;
import com.lanvofen.jmaf.charts.ProxiableChartDataSource;
import com.lanvofen.jmaf.charts.StandardFields;
import com.lanvofen.jmaf.charts.TimeSeries;
import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.jmaf.charts.plot.Plot;
import com.lanvofen.jmaf.charts.study.MultiLayerStudy;
import com.lanvofen.jmaf.charts.study.SingleLayerStudy;
import com.lanvofen.jmaf.charts.study.StudyDefinition;
import com.lanvofen.jmaf.charts.study.common.calc.StudyCalculator;
import com.lanvofen.jmaf.charts.study.common.plots.CommonStudyPlotFactory;
import com.lanvofen.jmaf.charts.study.common.plots.CommonStudyPlotType;
import com.lanvofen.jmaf.charts.util.TimeSeriesProxy;
import com.lanvofen.jmaf.property.PropertyEditor;
import com.lanvofen.jmaf.property.PropertyEditorCollection;
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.jmaf.util.CompositeStatus;
import com.lanvofen.livecharts.chart.CommonStudyPropertyPanel;
import com.lanvofen.livecharts.common.LineStrokeDef;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.Pair;
import com.lanvofen.util.StringToColor;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * This class represents a common properties based implementation of the study.
 */
public class CommonStudy extends SingleLayerStudy implements ChartDataSource, ProxiableChartDataSource, CommonStudyCalcErrorHandler, PropertyEditorCollection {

    private static final Logger logger = Logger.getLogger(CommonStudy.class);

    /**
     * One static ID shared by every instance; getChartDataSources always reports just this one.
     */
    private static final ChartDataSourceID dataSourceId = new ChartDataSourceID("Data_Source");

    private ChartDataSourceProxy dataSourceProxy;

    /**
     * Created on the first compute and installed as the only output series; later computes
     * retarget it instead of replacing it. While it is null, computeOutputSeries also resolves
     * field name bindings.
     */
    private TimeSeriesProxy seriesProxy;

    private String studyName;

    private StudyDefinition studyDefinition;

    /**
     * Keyed by property name. Insertion order is kept, so getPropertyInfos returns infos in the
     * order setPropertyInfos received them.
     */
    private Map propertyInfoMap = new LinkedHashMap();

    private String[] propertyInfoLayoutDesc;

    /**
     * The raw string given to the constructor. It is applied last in setPropertyInfos, so it
     * overrides the defaults and the theme.
     */
    private String studyProperties;

    /**
     * Maps a property info to the field name parsed for it. The name becomes a TimeSeriesField
     * value only in computeOutputSeries, once the input fields are known.
     */
    private Map fieldNameBindings = new HashMap();

    /**
     * Keyed by property name and holding typed values checked against each info's class. It also
     * holds unchecked "__dynamic." entries, which serialize writes out like the others. As a
     * HashMap it gives no order to serialized output.
     */
    private Map propertyValues = new HashMap();

    private IStudyCalculatorFactory calculatorFactory;

    private CommonStudyPlotFactory plotFactory;

    private Session session;

    private ChartDataSource inputDataSource;

    private ChartProperties chartProperties;

    private String ergonomicNameTemplate;

    /**
     * Set by the first template-based name build. After that, stored color values rebuild the name
     * at once.
     */
    private boolean ergonomicNameSet;

    private Collection propertyListeners = new LinkedList();

    /**
     * A bracketed template such as "[period],[field]". It feeds buildDescription and maps legacy
     * comma-separated property strings by position.
     */
    private String serializedDescTemplate = null;

    /**
     * Passed to nonEmptyStringOrDefault ahead of serializedDescTemplate when a legacy string is
     * parsed with defaultValuesOnly set.
     */
    private String defaultsDescTemplate = null;

    /**
     * Makes output computation lazy. It is cleared only by recalculate, and computeOutputSeries
     * sets it even when the calculation failed.
     */
    private boolean outputsBuilt = false;

    /**
     * When true, computeOutputSeries leaves the format definition alone but still takes the time
     * zone from the first dependant symbol.
     */
    private boolean keepOriginalFormatDef = false;


    /**
     * @param session         Session
     * @param inputDataSource ChartDataSource This is output of other study (or formula) or formula
     * @param formatDef       LiveFormatDef Format Definition of this formula or study
     * @param timeZoneOffset  TimeZoneOffset Possible timezone offset of this formula or study
     * @param chartProperties ChartProperties Properties of the chart
     * @param properties      The set of properties to initialize this formula
     * @param layer           Parent multi-layer study, may be null
     */
    public CommonStudy(Session session, ChartDataSource inputDataSource, LiveFormatDef formatDef,
                       TimeZoneOffset timeZoneOffset, ChartProperties chartProperties, String properties, MultiLayerStudy layer) {
        // Starts with an empty ergonomic name. The real one is built by updateErgonomicName once a
        // template is set and a compute or recalculate runs.
        super(formatDef, new SimpleErgonomicName("", "", 0), timeZoneOffset, layer);
        this.session = session;
        this.inputDataSource = inputDataSource;
        this.chartProperties = chartProperties;
        // Only stored here. No property infos exist yet, so parsing now would drop every name;
        // setPropertyInfos applies it.
        studyProperties = properties;
    }

    /**
     * @param session         Session
     * @param inputDataSource ChartDataSource This is output of other study (or formula) or formula
     * @param formatDef       LiveFormatDef Format Definition of this formula or study
     * @param timeZoneOffset  TimeZoneOffset Possible timezone offset of this formula or study
     * @param chartProperties ChartProperties Properties of the chart
     * @param properties      The set of properties to initialize this formula
     */
    public CommonStudy(Session session, ChartDataSource inputDataSource, LiveFormatDef formatDef,
                       TimeZoneOffset timeZoneOffset, ChartProperties chartProperties, String properties) {
        this(session, inputDataSource, formatDef, timeZoneOffset, chartProperties, properties, null);
    }

    /**
     * Returns the time series. Important, we always return a new copy
     *
     * @return the time series for this datasource
     */
    public TimeSeries getTimeSeries() {
        // Goes through getOutputSeries, so the first call triggers the lazy compute.
        return (TimeSeries) getOutputSeries()[0].clone();
    }

    public ChartDataSourceID[] getChartDataSources() {
        return new ChartDataSourceID[]{dataSourceId};
    }

    public TimeSeriesField[] getInputFields() {
        // Returns null when there is no input source, for example when the calculator works from
        // symbols alone.
        if (inputDataSource != null)
            return inputDataSource.getTimeSeries().getFields();
        else
            return null;
    }

    public TimeSeriesField[] getFields() {
        return getOutputSeries()[0].getFields();
    }

    public TimeSeriesField getDefaultField() {
        return getOutputSeries()[0].getDefaultField();
    }

    public void setProxy(ChartDataSourceProxy proxy) {
        dataSourceProxy = proxy;
    }

    public ChartDataSourceProxy getProxy() {
        return dataSourceProxy;
    }

    public final boolean isProxyable() {
        // Proxyable only when the study belongs to a multi-layer study.
        return layer != null ? true : false;
    }

    public void setStudyDefinition(int study) {
        studyDefinition = new StudyDefinition(study);
    }

    public void setStudyDefinition(StudyDefinition definition) {
        studyDefinition = definition;
    }

    @Override
    public StudyDefinition getStudyDefinition() {
        return studyDefinition;
    }

    public void setName(String name) {
        studyName = name;
    }

    @Override
    public String getName() {
        return studyName;
    }

    @Override
    public String getParameters() {
        return null;
    }

    @Override
    public String getNonColorProperties() {
        return null;
    }

    @Override
    public void setProperties(String properties) {
        // The prefix makes a bare pair list take the V2 path rather than the comma template, so
        // "period=14|" is parsed as "__V2|period=14|".
        if ((properties != null) && !properties.startsWith("__V2|"))
            properties = "__V2|" + properties;
        setStudyProperties(properties);
    }

    /**
     * Applies the default properties for the formula
     */
    public final void applyDefaultProperties() {
        // The theme key is built from the lowercased name; for a study named "RSI" the key is
        // "std.rsi".
        setProperties(defaultProperties.getTheme("std." + getName().toLowerCase()));
    }

    /**
     * Colors become "(r;g;b)" with the given delimiter, fields become their name, plot types
     * become their enum name, and null becomes "". For example, red with "," gives "(255,0,0)".
     */
    private static String formatValue(Object value, String valDelimiter) {
        if (value instanceof Color) {
            Color color = (Color) value;
            return "(" + color.getRed() + valDelimiter + color.getGreen() + valDelimiter + color.getBlue() + ")";
        } else if (value instanceof TimeSeriesField) {
            TimeSeriesField field = (TimeSeriesField) value;
            return field.getName();
        } else if (value instanceof CommonStudyPlotType) {
            CommonStudyPlotType plotType = (CommonStudyPlotType) value;
            return plotType.name();
        } else {
            return value != null ? value.toString() : "";
        }
    }

    /**
     * Replaces each bracketed name in the template with its current value and passes other text
     * through. For name "RSI", template "[period],[field]", period 14 and field Close, it builds
     * "RSI(14,Close)". Colors use ";" so their commas do not clash with the separators. It returns
     * null when no template is set.
     */
    private String buildDescription() {
        if (serializedDescTemplate != null) {
            StringBuilder builder = new StringBuilder(getName() + "(");
            StringTokenizer tokens = new StringTokenizer(serializedDescTemplate, "[]", true);
            boolean inBrackets = false;
            while (tokens.hasMoreTokens()) {
                String token = tokens.nextToken();
                if (inBrackets) {
                    builder.append(formatValue(propertyValues.get(token), ";"));
                } else {
                    if (!"[".equals(token) && !"]".equals(token))
                        builder.append(token);
                }
                // This is true only for the token right after "[", so that token is looked up as a
                // name while "[" and "]" themselves are never appended.
                inBrackets = "[".equals(token);
            }

            builder.append(")");
            return builder.toString();
        }

        return null;
    }

    @Override
    public final String toFullString() {
        return serialize(propertyValues, true);
    }

    /**
     * With appendName and values period=14 and color=red, it produces
     * "RSI(__V2|period=14|color=(255,0,0)|)", then a newline and the description when a template
     * exists. The description is always built from the stored values, not from the map argument,
     * which shadows the field here.
     */
    public final String serialize(Map propertyValues, boolean appendName) {
        StringBuilder builder = new StringBuilder();
        if (appendName) builder.append(getName()).append("(");
        builder.append("__V2|");
        for (Object o : propertyValues.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            builder.append((String) entry.getKey()).append("=").
                    append(formatValue(entry.getValue(), ",")).append("|");
        }
        if (appendName) builder.append(")");
        String desc = buildDescription();
        if (desc != null) {
            builder.append("\n").append(desc);
        }

        return builder.toString();
    }

    @Override
    public final String describeWithPlots() {
        // Uses the same V2 encoding as serialize, but skips color values and appends no
        // description line.
        StringBuilder builder = new StringBuilder();
        builder.append(getName()).append("(");
        builder.append("__V2|");
        for (Object o : propertyValues.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            Object value = entry.getValue();
            if (!(value instanceof Color)) {
                builder.append((String) entry.getKey()).append("=").
                        append(formatValue(value, ",")).append("|");
            }
        }
        builder.append(")");
        return builder.toString();
    }

    public final void addPropertyListener(IStudyPropertyListener listener) {
        // Duplicates are detected with equals, so each listener is notified once per change.
        if (!propertyListeners.contains(listener))
            propertyListeners.add(listener);
    }

    public final CommonStudyPropertyInfo getPropertyInfo(String name) {
        return (CommonStudyPropertyInfo) propertyInfoMap.get(name);
    }

    public CommonStudyPropertyInfo[] getPropertyInfos() {
        return (CommonStudyPropertyInfo[]) propertyInfoMap.values().toArray(new CommonStudyPropertyInfo[propertyInfoMap.size()]);
    }

    /**
     * Builds values in layers, each overriding the one before per property: the info defaults,
     * then the theme, then the class defaults, then the constructor string.
     */
    public void setPropertyInfos(CommonStudyPropertyInfo[] infos) {
        propertyInfoMap.clear();
        if (infos != null) {
            for (CommonStudyPropertyInfo info : infos) {
                propertyInfoMap.put(info.getName(), info);
                // The info is registered before its default is stored because storePropertyValue
                // rejects infos not in the map. A null default is logged and skipped.
                storePropertyValue(info, info.getDefaultValue());
            }
        }
        // Goes through setProperties, so getName must already return a non-null name here.
        applyDefaultProperties();
        String classProperties = defaultProperties.getDefault(studyName);
        // defaultValuesOnly only changes which template maps a comma-separated default string.
        if (!CommonUtils.isEmpty(classProperties)) applyStudyProperties(classProperties, true);
        setStudyProperties(studyProperties);
    }

    public void setPropertyInfoLayoutDesc(String[] desc) {
        propertyInfoLayoutDesc = desc;
    }

    public String[] getPropertyInfoLayoutDesc() {
        return propertyInfoLayoutDesc;
    }

    public void setStudyProperties(String studyProperties) {
        applyStudyProperties(studyProperties, false);
    }

    /**
     * Values are stored in HashMap order, and each store notifies the listeners separately.
     */
    private void applyStudyProperties(String studyProperties, boolean defaultValuesOnly) {
        for (Object o : parseProperties(studyProperties, defaultValuesOnly).entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            CommonStudyPropertyInfo info = (CommonStudyPropertyInfo) entry.getKey();
            storePropertyValue(info, entry.getValue());
        }
    }

    /**
     * Returns typed values keyed by info without storing them. As a side effect, field-typed
     * properties are not returned but recorded in fieldNameBindings.
     */
    public final Map parseProperties(String studyProperties, boolean defaultValuesOnly) {
        Map values = new HashMap();

        // Properties in the "__V2|" format
        if ((studyProperties == null) || studyProperties.startsWith("__V2|")) {
            if (studyProperties != null)
                studyProperties = studyProperties.substring("__V2|".length());
        } else {
            // Check if older 3.5 desc is used.
            List infos = new ArrayList();
            String desc = defaultValuesOnly ? CommonUtils.nonEmptyStringOrDefault(defaultsDescTemplate, serializedDescTemplate) : serializedDescTemplate;
            for (String token : CommonUtils.split(desc, ",")) {
                if (token.startsWith("[") && token.endsWith("]"))
                    infos.add(propertyInfoMap.get(token.substring(1, token.length() - 1)));
                else
                    infos.add(null);
            }
            StringBuilder builder = new StringBuilder();
            String[] propertyTokens = CommonUtils.split(studyProperties, ",");
            for (int i = 0; i < propertyTokens.length; i++) {
                String token = propertyTokens[i];
                CommonStudyPropertyInfo info = null;
                if (i < infos.size())
                    info = (CommonStudyPropertyInfo) infos.get(i);
                if (info != null) {
                    builder.append(info.getName()).append("=").append(token).append("|");
                }
            }
            studyProperties = builder.toString();
        }
        // A token without "=" gets an empty value. A token with more than one "=", such as
        // "a=b=c", is skipped.
        for (String tok : CommonUtils.split(studyProperties, "|")) {
            String[] pv = CommonUtils.split(tok, "=");
            if (pv.length <= 0 || pv.length > 2) continue;
            String name = pv[0];
            CommonStudyPropertyInfo info = (CommonStudyPropertyInfo) propertyInfoMap.get(name);
            if (info != null) {
                String value = pv.length > 1 ? pv[1] : "";
                Object valueObj = null;
                // Values are converted by the info's declared class. A failed conversion, such as
                // non-numeric text for an Integer or an unparsable color, leaves valueObj null.
                // The property then keeps whatever value was stored before.
                if (Color.class.isAssignableFrom(info.getClazz())) {
                    try {
                        valueObj = StringToColor.parseColor(value);
                    }
                    catch (Exception e) {
                        logger.error("Error parsing color value: " + value);
                    }
                } else if (Integer.class.isAssignableFrom(info.getClazz())) {
                    if (CommonUtils.isInteger(value) == true) {
                        valueObj = CommonUtils.toInt(value, 0);
                    }
                } else if (Double.class.isAssignableFrom(info.getClazz())) {
                    if (CommonUtils.isDouble(value) == true) {
                        valueObj = CommonUtils.toDouble(value, 0.0);
                    }
                } else if (String.class.isAssignableFrom(info.getClazz())) {
                    valueObj = value;
                } else if (StringBuffer.class.isAssignableFrom(info.getClazz())) {
                    valueObj = new StringBuffer(value);
                } else if (Boolean.class.isAssignableFrom(info.getClazz())) {
                    valueObj = CommonUtils.toBoolean(value, false);
                } else if (TimeSeriesField.class.isAssignableFrom(info.getClazz())) {
                    // Only the name is kept here because the input's fields are looked up later,
                    // in computeOutputSeries.
                    if (fieldNameBindings != null)
                        fieldNameBindings.put(info, value);
                } else if (CommonStudyPlotType.class.isAssignableFrom(info.getClazz())) {
                    valueObj = CommonStudyPlotType.valueOf(value);
                } else if (LineStrokeDef.class.isAssignableFrom(info.getClazz()))
                    valueObj = new LineStrokeDef(value);
                else if (RawSymbolName.class.isAssignableFrom(info.getClazz()))
                    valueObj = new RawSymbolName(value);

                if (valueObj != null) values.put(info, valueObj);
            }
        }
        return values;
    }

    /**
     * Three guards each log and return without storing anything: a null value, an info not
     * registered in the map (found by a scan of its values), and a value not of the declared
     * class. For example, an Integer offered to a Double property is rejected.
     */
    private void storePropertyValue(CommonStudyPropertyInfo info, Object value) {
        if (value == null) {
            logger.error("Trying to assign null value to the study property " + info);
            return;
        }
        if (propertyInfoMap.containsValue(info) == false) {
            logger.error("Invalid property info: " + info);
            return;
        }
        if (info.getClazz().isAssignableFrom(value.getClass()) == false) {
            logger.error("Trying to assign invalid value type " + value.getClass() + " to the property " +
                    info + "! Expected type is " + info.getClazz());
            return;
        }
        String name = info.getName();
        propertyValues.put(name, value);
        // Only color changes rebuild the name here, since the template can embed colors through
        // "intcolor." tokens. Other changes reach the name on the next recalculate or first
        // compute.
        if (ergonomicNameSet && Color.class.isAssignableFrom(
                info.getClazz()) && (value instanceof Color)) updateErgonomicName();
        // Listeners are called synchronously after the value is stored, even when it equals the
        // old one.
        for (Object property : propertyListeners) {
            IStudyPropertyListener listener = (IStudyPropertyListener) property;
            listener.onPropertyChanged(name, value);
        }
    }

    /**
     * Names without a registered info are ignored silently.
     */
    public final void setPropertyValue(String name, Object value) {
        CommonStudyPropertyInfo info = (CommonStudyPropertyInfo) propertyInfoMap.get(name);
        if (info != null) {
            storePropertyValue(info, value);
        }
    }

    /**
     * Stored under the prefixed key without type checks or listener calls, so readers must ask for
     * "__dynamic." plus the name.
     */
    public final void setDynamicProperty(String name, Object value) {
        propertyValues.put("__dynamic." + name, value);
    }

    public final Object getPropertyValue(String name) {
        return propertyValues.get(name);
    }

    /**
     * This getter and the next one cast directly and take no default: they return null when the
     * property is absent and throw ClassCastException on another type.
     */
    public final String getStringProperty(String name) {
        return (String) propertyValues.get(name);
    }

    public final StringBuffer getStringBufferProperty(String name) {
        return (StringBuffer) propertyValues.get(name);
    }

    /**
     * The typed getters return defValue when the value is absent or of another type. The number
     * getters accept any Number, so a stored Integer 14 reads as 14.0 through getDoubleProperty.
     */
    public final boolean getBooleanProperty(String name, boolean defValue) {
        Object value = propertyValues.get(name);
        if (value instanceof Boolean)
            return ((Boolean) value).booleanValue();
        else
            return defValue;
    }

    public final int getIntProperty(String name, int defValue) {
        Object value = propertyValues.get(name);
        if (value instanceof Number)
            return ((Number) value).intValue();
        else
            return defValue;
    }

    public final double getDoubleProperty(String name, double defValue) {
        Object value = propertyValues.get(name);
        if (value instanceof Number)
            return ((Number) value).doubleValue();
        else
            return defValue;
    }

    public final Color getColorProperty(String name, Color defValue) {
        Object value = propertyValues.get(name);
        if (value instanceof Color)
            return (Color) value;
        else
            return defValue;
    }

    public final TimeSeriesField getFieldProperty(String name, TimeSeriesField defValue) {
        Object value = propertyValues.get(name);
        if (value instanceof TimeSeriesField)
            return (TimeSeriesField) value;
        else
            return defValue;
    }

    public final CommonStudyPlotType getPlotTypeProperty(String name, CommonStudyPlotType defValue) {
        Object value = propertyValues.get(name);
        if (value instanceof CommonStudyPlotType)
            return (CommonStudyPlotType) value;
        else
            return defValue;
    }

    public final LineStrokeDef getLineStrokeProperty(String name, LineStrokeDef defValue) {
        Object value = propertyValues.get(name);
        if (value instanceof LineStrokeDef)
            return (LineStrokeDef) value;
        else
            return defValue;
    }

    public final RawSymbolName getSymbolProperty(String name, RawSymbolName defValue) {
        Object value = propertyValues.get(name);
        if (value instanceof RawSymbolName)
            return (RawSymbolName) value;
        else
            return defValue;
    }

    public void setStudyCalculatorFactory(IStudyCalculatorFactory factory) {
        calculatorFactory = factory;
    }

    public void setPlotFactory(CommonStudyPlotFactory factory) {
        // Plots are created and added as soon as the factory is set. recalculate later uses this
        // same factory to replace them.
        plotFactory = factory;
        for (Plot p : plotFactory.createPlots(this))
            addPlot(p);
    }

    @Override
    public TimeSeries[] getOutputSeries() {
        // A failed compute still sets outputsBuilt, so it is not retried here until recalculate
        // clears the flag.
        if (!outputsBuilt)
            computeOutputSeries();
        return super.getOutputSeries();
    }

    public void setErgonomicNameTemplate(String nameTemplate) {
        ergonomicNameTemplate = nameTemplate;
    }

    public void setSerializedDesc35Template(String desc35Template) {
        serializedDescTemplate = desc35Template;
    }

    public void setDefaultsDesc35Template(String defaults35Template) {
        defaultsDescTemplate = defaults35Template;
    }

    /**
     * Does nothing without a template, so ergonomicNameSet stays false. Bracketed tokens expand as
     * follows: n is the study name, in is the input's ergonomic name, p.x is the value of x, d.x
     * is the value of x replaced by its info's description when non-empty, s.x is a symbol's
     * ergonomic name, and intcolor.x is a color's hash. Other text is kept as is. For
     * "[n]([p.period])" the items are "RSI", "(", 14, ")".
     */
    private void updateErgonomicName() {
        if (ergonomicNameTemplate != null) {
            SymbolPropertiesSession sps = (SymbolPropertiesSession) session.getFacet(SymbolPropertiesSession.class);
            StringTokenizer tokens = new StringTokenizer(ergonomicNameTemplate, "[]", true);
            boolean inBrackets = false;
            List items = new LinkedList();
            while (tokens.hasMoreTokens()) {
                String token = tokens.nextToken();
                if (inBrackets) {
                    if (token.equals("n")) { // The name
                        items.add(getName());
                    } else if (token.equals("in")) { // The name of the input
                        if (inputDataSource != null) {
                            items.add(inputDataSource.getErgonomicName());
                        }
                    } else if (token.startsWith("p.")) {
                        Object val = getPropertyValue(token.substring(2));
                        // A property holding StandardFields.defaultValue is left out, together
                        // with a "." directly before it. With "[in].[p.field]" and the default
                        // field, only the input name remains.
                        if (val == StandardFields.defaultValue) { // Special case: removing dots before the omitted entity
                            int numItems = items.size();
                            if ((numItems > 0) && ".".equals(items.get(numItems - 1))) {
                                items.remove(numItems - 1);
                            }
                        } else {
                            items.add(val);
                        }
                    } else if (token.startsWith("d.")) {
                        String name = token.substring(2);
                        Object value = getPropertyValue(name);
                        CommonStudyPropertyInfo info = getPropertyInfo(name);
                        String desc;
                        if ((info != null) && !CommonUtils.isEmpty(desc = info.lookupDesc(value)))
                            value = desc;
                        items.add(value);
                    } else if (token.startsWith("s.")) {
                        // Symbol tokens use the SymbolPropertiesSession facet fetched at the top
                        // of this method; an absent symbol adds nothing.
                        RawSymbolName sym = getSymbolProperty(token.substring(2), null);
                        if (sym != null) {
                            items.add(sps.getErgonomicNameFor(sym));
                        }
                    } else {
                        Color color;
                        // java.awt.Color's hash is its packed RGB value, so different colors give
                        // different name parts.
                        if (token.startsWith("intcolor.") && ((color = getColorProperty(token.substring(9), null)) != null)) {
                            items.add(color.hashCode());
                        }
                    }
                } else {
                    if (!"[".equals(token) && !"]".equals(token)) {
                        items.add(token);
                    }
                }
                // The bracket tracking works the same way as in buildDescription.
                inBrackets = "[".equals(token);
            }
            setErgonomicName(new CompoundErgonomicName(items.toArray()));
            ergonomicNameSet = true;
        }
    }

    /**
     * Rebuilds the output series and the plots.
     */
    public final void recalculate() {
        // Plot positions in the layer are taken before removal so the rebuilt plots return to the
        // same slots. New plots beyond the old count, or plots with no layer, get -1.
        Collection plotsToRemove = new LinkedList(plots);
        int[] plotColors = new int[plotsToRemove.size()];
        int index = 0;
        for (Object aPlotsToRemove : plotsToRemove) {
            Plot plot = (Plot) aPlotsToRemove;
            plotColors[index++] = layer != null ? layer.indexOfPlot(plot) : -1;
        }
        removeAllPlots();
        for (Object aPlotsToRemove : plotsToRemove) {
            ((Plot) aPlotsToRemove).dispose();
        }
        TimeSeries[] seriesToRemove;
        // If outputs were never built, this call computes them first, only for them to be disposed
        // just below.
        if ((seriesToRemove = getOutputSeries()) != null) {
            for (TimeSeries ts : seriesToRemove) {
                ts.removeObserver(this);
                ts.removeStatusListener(this);
                ts.dispose();
            }
        }
        // Cleared so the compute below runs in full.
        outputsBuilt = false;
        // The name is refreshed before the compute so it reflects the current property values.
        updateErgonomicName();
        computeOutputSeries();
        // Adding observers
        if ((seriesToRemove = getOutputSeries()) != null) {
            for (TimeSeries ts : seriesToRemove) {
                ts.addObserver(this);
            }
        }
        index = 0;
        for (Plot plot : plotFactory.createPlots(this)) {
            addPlotAt(plot, index < plotColors.length ? plotColors[index] : -1);
            index++;
        }
    }

    public boolean isKeepOriginalFormatDef() {
        return keepOriginalFormatDef;
    }

    public void setKeepOriginalFormatDef(boolean keepOriginalFormatDef) {
        this.keepOriginalFormatDef = keepOriginalFormatDef;
    }

    /**
     * Resolves pending field bindings, creates a calculator and series, and installs the result in
     * the proxy. Without an input, it also takes the format and time zone from the first dependant
     * symbol.
     */
    private void computeOutputSeries() {
        // Dropping a previous custom error and restoring the saved status
        CompositeStatus compositeStatus = status;
        // Restoring happens only when both a custom error and a saved description exist. The saved
        // fields are then cleared, so the restore runs once.
        if (compositeStatus.customError != null && compositeStatus.statusDescription != null) {
            compositeStatus.customError = null;
            compositeStatus.simpleSource.setStatusWithDescription(compositeStatus.status, compositeStatus.statusDescription);
            compositeStatus.status = 0;
            compositeStatus.statusDescription = null;
        }
        TimeSeries timeSeries = inputDataSource != null ? inputDataSource.getTimeSeries() : null;
        // Bindings are resolved only while no proxy exists, that is, on the first compute after
        // construction or after dispose. Later recalculations keep the field values already
        // stored.
        if (seriesProxy == null) {
            if ((fieldNameBindings != null) && (fieldNameBindings.size() > 0)) {
                // Each binding is matched by exact name against the input fields, and the first
                // match is stored. For binding "Close" and fields Open, High, Low, Close, the
                // Close field object becomes the value. With no match, the earlier value stays.
                if (timeSeries != null) {
                    TimeSeriesField[] fields = timeSeries.getFields();
                    for (Object o : fieldNameBindings.entrySet()) {
                        Map.Entry entry = (Map.Entry) o;
                        if (fields != null) {
                            String fieldName = (String) entry.getValue();
                            for (TimeSeriesField f : fields) {
                                if (f.getName().equals(fieldName)) {
                                    storePropertyValue((CommonStudyPropertyInfo) entry.getKey(), f);
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    // Without an input, the field is looked for among the info's custom values,
                    // whose first element may be a TimeSeriesField with the wanted name.
                    for (Object o : fieldNameBindings.entrySet()) {
                        Map.Entry entry = (Map.Entry) o;
                        String fieldName = (String) entry.getValue();
                        CommonStudyPropertyInfo info = (CommonStudyPropertyInfo) entry.getKey();
                        if (info != null) {
                            Pair[] customValues = info.getCustomValues();
                            if (customValues != null) {
                                for (Pair p : customValues) {
                                    Object value = p.getA();
                                    if (value instanceof TimeSeriesField && ((TimeSeriesField) value).getName().equals(fieldName)) {
                                        storePropertyValue((CommonStudyPropertyInfo) entry.getKey(), value);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Run after binding so that "[p.x]" tokens see resolved field objects rather than
            // defaults.
            updateErgonomicName();
        }
        try {
            // Any exception from creating the calculator or the series, including a missing
            // factory, is turned into a calc error status.
            StudyCalculator calculator = calculatorFactory.createCalculator();
            CommonStudySeries studySeries = new CommonStudySeries(timeSeries, (ChartSession) session.getFacet(ChartSession.class),
                    chartProperties, calculator, this);
            if (seriesProxy == null) {
                // On later computes only the wrapped series changes, so observers registered on
                // the proxy stay attached.
                seriesProxy = new TimeSeriesProxy(studySeries);
                setOutputSeries(new TimeSeries[]{seriesProxy});
            } else {
                seriesProxy.setTimeSeries(studySeries);
            }
            // Without input series the format and time zone come from the first dependant symbol
            if (timeSeries == null) {
                String firstSymbol = studySeries.getFirstDependantSymbol();
                if (!CommonUtils.isEmpty(firstSymbol)) {
                    SymbolPropertiesSession sps = (SymbolPropertiesSession) session.getFacet(SymbolPropertiesSession.class);
                    RawSymbolName symbolName = new RawSymbolName(firstSymbol);
                    // keepOriginalFormatDef guards only the format definition; the time zone below
                    // is always replaced.
                    if (!keepOriginalFormatDef)
                        setLiveFormatDef(sps.getFormatDefinitionFor(symbolName));
                    setTimeZoneOffset(sps.getTimeZoneOffsetFor(symbolName));
                }
            }
        }
        catch (Exception e) {
            handleCalcError(CommonUtils.getErrorMessage(e));
        }
        // Set after the try, so a failed calculation also counts as built.
        outputsBuilt = true;
    }

    public PropertyEditor getPropertyEditor() {
        // A new panel is created on every call.
        return new CommonStudyPropertyPanel(this);
    }

    @Override
    public void dispose() {
        // The proxy is cleared to null, so a later compute would create a new one and resolve
        // field bindings again.
        super.dispose();
        if (seriesProxy != null) {
            seriesProxy.dispose();
            seriesProxy = null;
        }
        propertyListeners.clear();
    }

    /**
     * Interface to handle error coming from study calculator.
     *
     * @param errMsg Error Message
     */
    public final void handleCalcError(String errMsg) {
        // computeOutputSeries calls this for exceptions it catches, and it checks for a custom
        // error again at its next start.
        setStatus(2);
        status.setCustomError(errMsg);
    }

}
