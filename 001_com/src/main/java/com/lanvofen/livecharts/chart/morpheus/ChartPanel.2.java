package com.lanvofen.livecharts.chart.morpheus;

import com.lanvofen.jmaf.charts.Aggregation;
import com.lanvofen.jmaf.charts.AggregationInfo;
import com.lanvofen.jmaf.charts.BaseRenderingContext;
import com.lanvofen.jmaf.charts.ChartDataSource;
import com.lanvofen.jmaf.charts.ChartDataSourceProxy;
import com.lanvofen.jmaf.charts.ChartFooter;
import com.lanvofen.jmaf.charts.ChartSpace;
import com.lanvofen.jmaf.charts.EmptyVerticalScaleControl;
import com.lanvofen.jmaf.charts.Layer;
import com.lanvofen.jmaf.charts.LayerGroup;
import com.lanvofen.jmaf.charts.LayerObject;
import com.lanvofen.jmaf.charts.MainObject;
import com.lanvofen.jmaf.charts.ProxiableChartDataSource;
import com.lanvofen.jmaf.charts.RawDataLayerObject;
import com.lanvofen.jmaf.charts.TimeScaleControl;
import com.lanvofen.jmaf.charts.VerticalScaleControl;
import com.lanvofen.jmaf.charts.VisualObject;
import com.lanvofen.jmaf.charts.plot.Plot;
import com.lanvofen.jmaf.charts.plot.WithAdditionalSettings;
import com.lanvofen.jmaf.charts.plot.metadata.MetadataPlotBase;
import com.lanvofen.jmaf.charts.study.SingleLayerStudy;
import com.lanvofen.jmaf.util.StringWithListener;
import com.lanvofen.livecharts.expressionshortcuts.ExpressionShortcutGlobalListener;
import com.lanvofen.livecharts.print.component.PrintableComponent;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.FastVector;
import com.lanvofen.util.awt.ChameleonPanel;
import com.lanvofen.util.beans.ColorPropertyOwner;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class ChartPanel extends ChameleonPanel implements ExpressionShortcutGlobalListener, PrintableComponent,
        MouseWheelListener {
    private static final Logger LOG = Logger.getLogger(ChartPanel.class);
    private static LanguageManager languageManager = LanguageManager.getInstance();
    private int mode = 2;
    //relative pane heights, in units of 1/10000
    private int[] groupWeights = new int[100];
    private FastVector layerGroups = new FastVector();
    private FastVector verticalScales = new FastVector();
    private List emptyScaleControls = new ArrayList<>();
    private TimeScaleControl timeScale;
    private ChartFooter chartFooter;
    private AggregationInfo aggregationInfo;
    private ChartSpace chartSpace;
    private boolean initialized = false;
    private boolean active = true;
    private LayerObject chartFooterSource = null;
    private StringWithListener statusText = new StringWithListener("");
    private FastVector objectList = new FastVector();
    private ChartDisplayProperties displayProperties;
    private Color separatorColor;
    private List savedItems = null;
    private boolean pending;
    private Restrictions restrictions;
    private List proxies = new ArrayList<>();
    private boolean disposed = false;

    public final void applyProperties(ChartDisplayProperties p_props,
                                      boolean p_allPlots) {
        // Null falls back to default properties. A copy is stored, so later changes to the
        // caller's object do not reach the chart.
        if (p_props == null) {
            displayProperties = new ChartDisplayProperties();
        } else {
            displayProperties = (ChartDisplayProperties) p_props.clone();
        }

        setFont(new Font(displayProperties.font.getFontName(),
                displayProperties.font.getStyle(),
                displayProperties.font.getSize()));
        setBackground(displayProperties.backgroundColor);

        chartSpace.setShowDescriptionInHeader(displayProperties.showMarkers);

        Enumeration timeScales = chartSpace.getTimeScales();
        // A time scale that throws while being styled is skipped, and the remaining ones are still
        // updated.
        while (timeScales.hasMoreElements()) {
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

        setPlotColors(displayProperties);

        for (int lgi = 0; lgi < layerGroups.size(); lgi++) {
            LayerGroup lg = getLayerGroup(lgi);
            setLayerGroupProperties(lg);

            // Series colors restart at the first entry in every group. The index advances only
            // when a color was actually applied, and it wraps around the palette.
            int colorIndex = 0;

            final int layerCount = lg.getNumLayers();
            for (int layerIndex = 0; layerIndex < layerCount; layerIndex++) {
                Layer layer = lg.getLayer(layerIndex);
                setLayerProperties(layer);
                VisualObject[] visualObjects = layer.getAllVisualObjects();
                for (final VisualObject visualObject : visualObjects) {
                    // Without p_allPlots, only metadata plots are recolored. Other plots keep
                    // their current colors.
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
        // Layout is recomputed last, after fonts that affect scale and footer sizes have changed.
        layoutPanes();
    }

    public void setSeparatorColor(Color p_color) {
        separatorColor = p_color;
        refreshSeparators();
    }

    public Color getSeparatorColor() {
        return separatorColor;
    }

    public Restrictions getRestrictions() {
        return restrictions;
    }

    /**
     * True only when every group shows symbol headers. This is also true when there are no groups.
     */
    public boolean getChartSymbolHeaderVisibility() {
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
        if (getChartSymbolHeaderVisibility() == flag)
            return;
        for (int i = 0; i < layerGroups.size(); i++) {
            getLayerGroup(i).setSymbolHeadersDisplayed(flag);
        }
    }

    /**
     * Null means no group is selected, which is why a Boolean is returned.
     */
    public Boolean getCurrentSymbolHeaderVisibility() {
        LayerGroup g;
        if ((g = chartSpace.getSelectedLayerGroup()) == null)
            return null;
        else
            return g.getSymbolHeadersDisplayed();
    }

    public void setCurrentSymbolHeaderVisibility(boolean flag) {
        LayerGroup g;
        if ((g = chartSpace.getSelectedLayerGroup()) == null)
            return;
        g.setSymbolHeadersDisplayed(flag);
    }

    public boolean getChartStudyHeaderVisibility() {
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


    private void paintLayout(Graphics g, Dimension size, boolean p_forPrint) {
        // The shared print color cache is cleared before and after painting, and only when
        // printing a panel that has already been disposed.
        boolean needsCacheClearance = p_forPrint && disposed;

        final int numLayerGroups = layerGroups.size();

        final int timeScaleHeight = timeScale.neededHeightFor(g);
        final int chartFooterHeight = isChartFooterVisible() ?
                chartFooter.computeHeight(g.getFontMetrics(chartFooter.getFont())) : 0;

        // Fixed height is the time scale, the footer, a 5-pixel gap between adjacent panes and 1
        // pixel per pane. For example, 3 groups with a 30-pixel time scale and a 20-pixel footer
        // need 30+20+10+3 = 63.
        int panesHeight = timeScaleHeight +
                +chartFooterHeight
                + 5 * (numLayerGroups - 1) + 1 * numLayerGroups;

        // If the component is shorter than the fixed parts, layout uses the fixed height instead,
        // so panes get no spare height rather than a negative one.
        panesHeight = Math.max(size.height, panesHeight);

        int verticalScaleWidth = 0;
        for (int i = 0; i < verticalScales.size(); i++) {
            VerticalScaleControl vsc = getVerticalScale(i);
            int neededWidth = vsc.neededWidthFor(g);
            verticalScaleWidth = Math.max(verticalScaleWidth, neededWidth);
        }


        // Height left for the panes themselves. For example, with a 600-pixel panel and the 63
        // fixed pixels above, this is 537.
        int distributableHeight = panesHeight - timeScaleHeight -
                5 * (numLayerGroups - 1) - 1 * numLayerGroups - chartFooterHeight;

        int maxVerticalScales = 0;
        for (int i = 0; i < numLayerGroups; i++) {
            LayerGroup lg = getLayerGroup(i);
            maxVerticalScales = Math.max(maxVerticalScales, lg.getNumVerticalScales());
        }

        //time scale
        if (needsCacheClearance) {
            PrintUtils.clearColorCache();
        }
        // Scales alternate sides, with even slots on the right and odd slots on the left, so max/2
        // columns sit on the left. For example, max 3 gives slots 0 and 2 on the right and slot 1
        // on the left, and the plot area is shifted right by one scale width.
        int extraVerticalScales = maxVerticalScales / 2;
        Rectangle timeScaleRect = new Rectangle(extraVerticalScales * verticalScaleWidth,
                panesHeight - timeScaleHeight - chartFooterHeight,
                size.width - maxVerticalScales * verticalScaleWidth, timeScaleHeight);
        // Each component paints in its own local coordinates. Every translate is undone right
        // after, so the next rectangle is relative to the panel origin again.
        g.translate(timeScaleRect.x, timeScaleRect.y);
        g.setFont(timeScale.getFont());
        timeScale.printTo(new BaseRenderingContext(g, timeScaleRect.getSize(), needsCacheClearance));
        g.translate(-timeScaleRect.x, -timeScaleRect.y);

        Rectangle r;

        //vertical scales and layer groups
        int vsc = 0;
        int y = 0;
        // Each pane gets 1 + its share of distributableHeight, with weights in 1/10000. For
        // example, weight 5000 of 537 gives 1 + 268 = 269. The last pane takes whatever height
        // remains, so integer rounding never leaves a gap above the time scale.
        for (int lgi = 0; lgi < numLayerGroups; lgi++) {
            //compute group height
            int groupHeight = lgi == numLayerGroups - 1 ?
                    panesHeight - timeScaleHeight - chartFooterHeight - y :
                    1 + distributableHeight * groupWeights[lgi] / 10000;

            //paint vertical scales
            LayerGroup lg = getLayerGroup(lgi);
            // These start one width outside each edge, so the first left scale lands at x = 0 and
            // the first right scale lands flush with the right edge. Later scales step inward.
            int vertScaleLeft = -verticalScaleWidth;
            int vertScaleRight = size.width;
            // A group with fewer scales than the widest group fills its outer slots with empty
            // controls, so every pane's plot area has the same left edge and width. Fillers are
            // taken in order from emptyScaleControls through a counter shared with the time-scale
            // row below. That list therefore needs at least sum(max - groupScales) + max entries,
            // in that order.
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
            // Real scales take the inner slots, walked from the highest index down. The same
            // even-right/odd-left rule keeps them aligned with the fillers placed above.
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
                vsc2.printScale(g, timeScaleRect.getSize(), r.getSize(), needsCacheClearance);
                g.translate(-r.x, -r.y);
            }

            //paint group
            r = new Rectangle(
                    extraVerticalScales * verticalScaleWidth, y,
                    size.width - maxVerticalScales * verticalScaleWidth, groupHeight);

            g.translate(r.x, r.y);
            lg.paintForPrint(new BaseRenderingContext(g, r.getSize(), needsCacheClearance));
            g.translate(-r.x, -r.y);

            // The 5 matches the per-gap allowance counted in panesHeight.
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
        // Fillers for the time-scale row, one per slot, continuing the shared counter from the
        // panes.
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

            // The filler in the bottom-right slot is not drawn, so it does not paint over the
            // aggregation info. It still consumes a list entry.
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

        r = new Rectangle(0,
                panesHeight - chartFooterHeight,
                size.width, chartFooterHeight);
        g.translate(r.x, r.y);
        chartFooter.paintFooter(
                new BaseRenderingContext(g, r.getSize(), needsCacheClearance));
        g.translate(-r.x, -r.y);

        // Printed output gets a 1-pixel black frame inside the page bounds.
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
        // A zero-sized panel is not laid out. One-time initialization waits for the first refresh
        // with a real size.
        if (d.width <= 0 || d.height <= 0) return;
        layoutPanes();
        if (!initialized) {
            // Requires at least one layer group.
            LayerGroup lg = getLayerGroup(0);
            lg.updateCursor(0, 0);
            initialized = true;
        }
    }

    /**
     * Only proxiable objects get a proxy. The first one added with p_setDefaultName while no
     * footer source exists becomes the footer source and shares statusText. Later changes to
     * statusText then rename it, while other proxies get their own fixed name.
     */
    private void addProxiableDataSource(LayerObject p_lo, String p_name, boolean p_setDefaultName) {
        if (p_lo instanceof ProxiableChartDataSource) {
            ChartDataSourceProxy proxy = new ChartDataSourceProxy();

            proxies.add(proxy);

            proxy.setDataSource((ChartDataSource) p_lo);
            proxy.setProxiable((ProxiableChartDataSource) p_lo);

            if (chartFooterSource != null) {
                proxy.setProxiableName(new StringWithListener(p_name));
            } else if (p_setDefaultName) {
                // The current field is passed as the old source, which here is always null.
                setChartFooterSource(chartFooterSource, p_lo);
                statusText.setString(p_name);
                proxy.setProxiableName(statusText);
            } else {
                proxy.setProxiableName(new StringWithListener(p_name));
            }
        }
    }

    private void setChartFooterSource(LayerObject p_oldSource, LayerObject p_newSource) {
        chartFooterSource = p_newSource;
        // The chart space's footer source is replaced only if it still shows the previous source
        // or has none.
        if (p_oldSource == chartSpace.getChartFooterSource() ||
                chartSpace.getChartFooterSource() == null) {
            chartSpace.setChartFooterSource(chartFooterSource);
        }
    }

    private void applyColors(LayerObject p_lo, LayerGroup p_lg) {
        Plot p = getMainPlotOf(p_lo);

        // Raw data in tick aggregation uses fixed level colors. When there are exactly two plots,
        // the first gets the study level color and the second the default line color.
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
            // Otherwise the group's least used color is applied, but only to plots the chart space
            // treats as color-adjustable.
            if (chartSpace.isColorAdjustable(p)) {
                ColorPropertyOwner cpo = (ColorPropertyOwner) p;
                cpo.setColor(chartSpace.leastUsedColor(p_lg));
            }
        }

        if (p_lo instanceof RawDataLayerObject) {
            refreshMetadataPlots(p_lo);
        }
    }

    private void setAdditionalSettingsForNewObject(LayerObject lo) {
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
        // Only plots that declare a "usespc" setting receive the autoScale flag, stored as its
        // string form.
        if (!(p instanceof WithAdditionalSettings)) return;
        WithAdditionalSettings was = (WithAdditionalSettings) p;
        if (!was.hasSetting("usespc")) return;
        was.setSetting("usespc", String.valueOf(displayProperties.autoScale));
    }

    public final String[] getMainPlotSettings(MainObject p_object) {
        Plot mainPlot = p_object.getMainPlot();
        return getPlotSettings(mainPlot);
    }

    public final String[][] getStudyPlotSettings(SingleLayerStudy p_object) {
        List result = new ArrayList();
        Enumeration plots = p_object.getPlots();
        while (plots.hasMoreElements()) {
            Plot p = (Plot) plots.nextElement();
            String[] ps = getPlotSettings(p);
            result.add(ps);
        }
        return (String[][]) result.toArray(new String[0][]);
    }

    /**
     * Values follow the order of getAvailableSettings(). A plot without settings yields an empty
     * array.
     */
    private static String[] getPlotSettings(Plot p) {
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
        Plot mainPlot = p_mo.getMainPlot();
        setPlotSettings(mainPlot, p_settings);
    }

    public final void setStudyPlotSettings(SingleLayerStudy p_sls, String[][] p_settings) {
        Enumeration plots = p_sls.getPlots();
        int plotIndex = 0;
        // Stops at whichever runs out first, the plots or the settings rows. Plots beyond the last
        // row keep their settings.
        while (plots.hasMoreElements() && plotIndex < p_settings.length) {
            Plot p = (Plot) plots.nextElement();
            String[] ps = p_settings[plotIndex++];
            setPlotSettings(p, ps);
        }
    }

    /**
     * Settings are matched by position to getAvailableSettings(). p_settings must not be longer
     * than that list.
     */
    private static void setPlotSettings(Plot p, String[] p_settings) {
        if (!(p instanceof WithAdditionalSettings)) return;
        WithAdditionalSettings was = (WithAdditionalSettings) p;
        String[] as = was.getAvailableSettings();
        for (int index = 0; index < p_settings.length; index++) {
            was.setSetting(as[index], p_settings[index]);
        }
    }

    public final void addObject(Layer layer, LayerObject p_mo, String p_dataSourceName) {
        //add data source
        addProxiableDataSource(p_mo, p_dataSourceName, true);

        //setup colors
        applyColors(p_mo, layer.getLayerGroup());

        //add object
        int shIndex1 = layer.getLayerGroup().findSymbolHeaderIndex(layer);
        layer.addLayerObject(p_mo);
        int shIndex2 = layer.getLayerGroup().indexOfSymbolHeader(p_mo);

        if (shIndex1 != -1 && shIndex2 != -1) {
            layer.getLayerGroup().moveSymbolHeader(shIndex2, shIndex1 + 1);
        }
    }

    private void applyPlotStyle(LayerObject p_lo, Layer p_dest) {
        PlotStyleDescription psd = getPlotStyleDescription(p_lo, p_dest);
        applyMainPlotStyle((MainObject) p_lo,
                psd.getId(), p_dest.getLayerGroup());
    }

    private PlotStyleDescription getPlotStyleDescription(final LayerObject p_lo,
                                                         final Layer p_dest) {
        PlotStyleDescription psd;
        // Relative-strength layers always use a line plot, whatever the object type.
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
        for (String symbol : p_symbols) {
            addSymbol(symbol, p_dest, true);
        }
        chartSpace.selectObject(p_dest.getVerticalScale());
        p_dest.setIsRelativeStrength(true);
    }

    public final void addMainObjectWithSymbols(MainObject p_object, String[] p_symbols) {
        // A null or empty symbol list adds nothing. The first symbol names p_object's own data
        // source, and the rest join its layer.
        if (p_symbols == null || p_symbols.length <= 0) return;

        Layer l = p_object.getLayer();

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

    private void addSymbol(String p_symbol, Layer p_layer, boolean p_separateScales) {
        LayerObject lo = parseLayerObject(p_symbol);

        //add data source
        addProxiableDataSource(lo, p_symbol, true);

        //setup colors
        applyColors(lo, p_layer.getLayerGroup());

        //apply style
        if (p_separateScales) {
            // With separate scales, tick aggregation gets a level plot and other aggregations get
            // a line plot.
            PlotStyleDescription psd;
            if (chartSpace.getChartProperties().getAggregation() == Aggregation.tick) {
                psd = PlotStyleDescription.levelPlot;
            } else {
                psd = PlotStyleDescription.linePlot;
            }
            applyMainPlotStyle((MainObject) lo,
                    psd.getId(), p_layer.getLayerGroup());
        } else {
            // In a shared scale under tick aggregation, the object keeps the style it was created
            // with.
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
        if (!p_separateScales) {
            // The new plot is selected only when it shares a scale. With separate scales, callers
            // select the layer's vertical scale instead.
            chartSpace.selectObject(((MainObject) lo).getMainPlot());
        }
    }

    /**
     * p_symbols must not be empty, because the first symbol creates the layer and the rest join
     * it.
     */
    public final void addSymbolsToGroup(String[] p_symbols, LayerGroup p_layerGroup) {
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

    public final Layer addSymbolToNewLayer(String p_ticker, LayerGroup p_layerGroup, boolean p_separateScales) {
        LayerObject lo = parseLayerObject(p_ticker);

        //add data source
        addProxiableDataSource(lo, p_ticker, true);

        //setup colors
        applyColors(lo, p_layerGroup);

        //get new layer
        Layer l = addVerticalScaleForGroup(p_layerGroup);
        getProperties();
        // Scale properties are applied to the new layer's scale before the plot style is chosen.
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
            if (chartSpace.getChartProperties().getAggregation() != Aggregation.tick) {
                // A shared-scale style follows the group's first layer, so a relative-strength
                // first layer forces a line plot.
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

    /**
     * p_symbols must not be empty. The first symbol creates the layer and the rest are added with
     * separate scales.
     */
    public final void addSymbolsToNewLayer(String[] p_symbols) {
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
        return createLayer(p_ticker, false);
    }

}
