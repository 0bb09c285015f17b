/*
 * Draws the detailed-quote header: the last price in a font 2.5 times the base size, change and
 * percent change beside it in the direction color, the last trade time below, then an optional
 * symbol action panel and external data panel, and for header types 3 and 4 a small daily chart.
 * All field text comes from the formatter set by setFieldFormatter, so that call must come before
 * configure or any paint with a record. Widths measured in getNeededSize only grow until
 * resetSizes clears them, and resizeToContent fits one dimension of the panel to them. The chart
 * is fed by a TimeSeriesDataTransformer and drawn from a cached image that is cleared when data,
 * symbol or configuration change.
 */
package com.lanvofen.livecharts.detailedquotenew;

import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.charts.Aggregation;
import com.lanvofen.jmaf.charts.ChartProperties;
import com.lanvofen.jmaf.charts.SessionChartDataSource;
import com.lanvofen.jmaf.genericchart.Chart;
import com.lanvofen.jmaf.genericchart.TimeSeriesDataTransformer;
import com.lanvofen.jmaf.genericchart.TimeSeriesDataTransformerListener;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.livecharts.applets.ExternalDataPanel;
import com.lanvofen.livecharts.expressionshortcuts.ExpressionShortcutsManager;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.runtime.symbolactions.SymbolActionPanel;
import com.lanvofen.livecharts.runtime.symbolactions.SymbolActionPanelListener;
import com.lanvofen.livecharts.runtime.symbolactions.SymbolActionProvider;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public final class DetailQuoteHeaderPanel extends DetailQuoteBasePanel implements TimeSeriesDataTransformerListener,
        SymbolActionPanelListener {

    /**
     * Only updates touching these fields reach onRelevantChange; the base class drops the rest.
     */
    private static final ActiveField[] relevantFields = new ActiveField[] {StandardActiveFields.symbol,
            StandardActiveFields.last, StandardActiveFields.change, StandardActiveFields.percentChange,
            StandardActiveFields.lastTradeTime};
    private Chart chart = null;
    private TimeSeriesDataTransformer dataTransformer = new TimeSeriesDataTransformer();
    /**
     * Screen rendering of the chart at its last size; null forces a fresh render on the next
     * paint.
     */
    private BufferedImage cachedImage;
    /**
     * False for formula-like or shortcut symbols, which makes paintContent draw no chart.
     */
    private boolean chartDataEnabled;

    private IDetailedQuoteFieldFormatter fieldFormatter;
    private SymbolActionPanel symbolActionPanel;
    /**
     * Widest values seen since the last resetSizes; screen painting places the change text by
     * titleWidth so it matches the measured size.
     */
    private int titleWidth;
    private int labelWidth;
    private int tradeTimeWidth;
    private ExternalDataPanel externalDataPanel;

    protected DetailQuoteHeaderPanel(DetailedQuoteModel model, DetailedQuoteProperties properties, String securityId) {
        super(model, properties);

        dataTransformer.addListener(this);
        chart = new Chart(dataTransformer);
        // The chart's own properties object is stored in the shared properties, so later edits
        // made through properties, as in configure, reach the chart.
        this.properties.chartProperties = chart.getChartProperties();
        this.properties.chartProperties.labelPadding = 8; // title position: top left
        this.properties.chartProperties.labelSpacing = this.properties.cellPadding;
        chart.setTitle(languageManager.getText("comp.detquote.charttitle"));
        chart.setTitleFromPoints(true);
        chart.setDownloadingMessage(languageManager.getCommonText("downloading").concat("..."));
        chart.setErrorMessage(languageManager.getCommonText("errdling"));

        // Without a security id there is no symbol action panel, and every later use checks for
        // null.
        if (securityId != null) {
            SymbolActionProvider symbolActionsProvider = new SymbolActionProvider(securityId, model);
            symbolActionPanel = symbolActionsProvider.createPanel(2, 0, false);
        } else {
            symbolActionPanel = null;
        }
        if (properties.extDataPanel) {
            createExternalDataPanel();
        }
        // Starts at zero size; configure sets the real size through resizeToContent.
        resetSizes();

    }

    private void createExternalDataPanel() {
        // Only header type 3 gets an external data panel, and the factory may return null, which
        // leaves the field null.
        if (properties.headerType == 3) {
            externalDataPanel = LiveChartState.getInstance().getLcPadContainer().getMonsoonFactory()
                    .getExternalDataPanelFactory().createPanel(properties.externalDataProperties);
            if (externalDataPanel != null) {
                externalDataPanel.setSymbol(model.getSymbol());
                // Registers this header with the panel so configure or detach can later remove it.
                externalDataPanel.addComponent(this);
                externalDataPanel.setUseParentBackground(true);
            }
        }
    }

    private void loadChartData() {
        String securityId = model.getSymbol();
        // An empty symbol or a header type other than 3 or 4 clears any cached chart and its data
        // and loads nothing.
        if (CommonUtils.isEmpty(securityId) || properties.headerType != 4
                && properties.headerType != 3) {
            cachedImage = null;
            dataTransformer.release();
            chart.refreshData();
            return;
        }

        // Same symbol and same bar limit as already loaded: nothing to reload and the cached image
        // stays.
        if (securityId.equals(dataTransformer.getSymbol())
                && properties.pointLimit == dataTransformer.getMaxBarCount()) {
            return;
        }

        // Old data and image are dropped before loading so the previous symbol's chart is never
        // shown for the new one.
        cachedImage = null;
        dataTransformer.release();
        chart.refreshData();

        // Symbols starting with # or =, or naming an expression shortcut in upper case, get no
        // chart data.
        if (securityId.startsWith("#") || securityId.startsWith("=")
                || ExpressionShortcutsManager.getInstance().isShortcutName(securityId.toUpperCase())) {
            chartDataEnabled = false;
            return;
        }

        chartDataEnabled = true;
        // Daily bars for the symbol from the current session; the transformer keeps at most
        // pointLimit points and starts loading.
        SessionChartDataSource chartDataSource = new SessionChartDataSource(new RawSymbolName(securityId),
                LiveChartState.getInstance().getSession(), new ChartProperties(Aggregation.daily, 0, false, false, 0));

        dataTransformer.configure(securityId, chartDataSource.getTimeSeries(), properties.pointLimit);
        dataTransformer.start();
    }

    /**
     * Gives 0 by 0 with no record or when the last price formats empty. Width is max(titleWidth +
     * labelWidth + 20, tradeTimeWidth), widened by the action panel, plus 2 * cellPadding: title
     * 100, label 80 and trade 150 give 200, plus 8 at padding 4 is 208. Height adds the big line,
     * the trade-time line and the panels, each with padding.
     */
    protected final Dimension getNeededSize() {
        ActiveRecord record = model.getActiveRecord();
        if (record == null) {
            return new Dimension(0, 0);
        }
        LiveChartState state = LiveChartState.getInstance();
        int width = 0, height = 0;
        String numberStr;

        numberStr = fieldFormatter.format(state, StandardActiveFields.last, model, properties);
        if (!CommonUtils.isEmpty(numberStr)) {
            numberStr = numberStr.trim();
            // Same derived font as paintContent; a base size of 12 gives 30.
            FontMetrics fm = getFontMetrics(properties.font.deriveFont((float) (properties.font.getSize() * 2.5)));
            // Math.max keeps the width from shrinking as quotes change, until resetSizes clears
            // it.
            titleWidth = Math.max(titleWidth, fm.stringWidth(numberStr));
            height += fm.getHeight() + properties.cellPadding;

            fm = getFontMetrics(properties.font);
            numberStr = fieldFormatter.format(state, StandardActiveFields.change, model, properties);
            if (!CommonUtils.isEmpty(numberStr)) {
                numberStr = numberStr.trim();
                String changePercentStr = fieldFormatter.format(state, StandardActiveFields.percentChange, model,
                        properties);
                if (!CommonUtils.isEmpty(changePercentStr)) {
                    // The percent is added in parentheses after the change, matching the text
                    // paintContent draws.
                    numberStr += " (" + changePercentStr.trim() + ")";
                }
                labelWidth = Math.max(labelWidth, fm.stringWidth(numberStr));
            }
            numberStr = fieldFormatter.format(state, StandardActiveFields.lastTradeTime, model, properties);
            if (!CommonUtils.isEmpty(numberStr)) {
                numberStr = numberStr.trim();
                String text = languageManager.getText("comp.detquote.tradetime");
                tradeTimeWidth = Math.max(tradeTimeWidth, fm.stringWidth(text) + properties.cellPadding
                        + fm.stringWidth(numberStr));
                height += fm.getHeight() + properties.cellPadding;
            }
            width = Math.max(titleWidth + labelWidth + 20, tradeTimeWidth);

            if (symbolActionPanel != null) {
                Dimension panelSize = symbolActionPanel.getSize();
                height += panelSize.height;
                width = Math.max(width, panelSize.width);
            }
            width += 2 * properties.cellPadding;
            // Counted only for header type 3 with the panel enabled, the same test paintContent
            // uses before drawing it.
            if (externalDataPanel != null && properties.headerType == 3
                    && properties.extDataPanel) {
                Dimension panelSize = externalDataPanel.getPanel().getSize();
                height += panelSize.height + properties.cellPadding;
                width = Math.max(width, panelSize.width + properties.cellPadding);
            }
        }

        return new Dimension(width, height);
    }

    /**
     * Header types 4 and 2 fit only the height and type 3 only the width; other types are never
     * resized. Returns true when a new size was applied.
     */
    private boolean resizeToContent() {
        Dimension neededSize = getNeededSize();
        Dimension actualSize = getSize();
        if (properties.headerType == 4) {
            if (neededSize.height != actualSize.height) {
                applySize(new Dimension(actualSize.width, neededSize.height));
                return true;
            }
        } else if (properties.headerType == 3) {
            if (neededSize.width != actualSize.width) {
                applySize(new Dimension(neededSize.width, actualSize.height));
                return true;
            }
        } else if (properties.headerType == 2) {
            if (neededSize.height != actualSize.height) {
                applySize(new Dimension(actualSize.width, neededSize.height));
                return true;
            }
        }
        return false;
    }

    /**
     * Sets both preferred and actual size so the change takes effect with or without a parent
     * layout; a parent with a layout is revalidated and repainted.
     */
    private void applySize(Dimension neededSize) {
        setPreferredSize(neededSize);
        setSize(neededSize);
        Container parent = getParent();
        if (parent != null && parent.getLayout() != null) {
            getParent().validate();
            getParent().repaint();
        }
    }

    /**
     * Clearing the widths lets the next measurement shrink the panel, for example after a symbol
     * change.
     */
    private void resetSizes() {
        applySize(new Dimension(0, 0));
        titleWidth = 0;
        labelWidth = 0;
        tradeTimeWidth = 0;
    }

    public final boolean resetAndResize() {
        resetSizes();
        return resizeToContent();

    }

    /**
     * Must be set before configure or a paint with a record, since both call format on it.
     */
    protected final void setFieldFormatter(IDetailedQuoteFieldFormatter fieldFormatter) {
        this.fieldFormatter = fieldFormatter;
    }

    @Override
    protected final void setProperties(LCSessionProperties sessionProps) {
        // Without the key the current bar limit stays; chart settings are read from keys prefixed
        // "chart.".
        if (sessionProps.containsKey("headerbars")) {
            this.properties.pointLimit = sessionProps.getInt("headerbars", this.properties.pointLimit);
        }
        chart.setProperties(sessionProps.getSubProperties("chart."));
    }

    @Override
    protected final void saveProperties(LCSessionProperties sessionProps) {
        // Writes the same keys setProperties reads, so a saved session restores the bar limit and
        // chart settings.
        LCSessionProperties chartProps = chart.getProperties();
        sessionProps.addAllWithPrefix(chartProps, "chart.");
        sessionProps.setInt("headerbars", properties.pointLimit);
    }

    /**
     * Applies the current properties: chart colors and layout, attaching the action panel for
     * header types 2 to 4, creating or dropping the external panel as extDataPanel now says, then
     * reloading chart data and fitting the size. The cached image is cleared because colors or
     * layout may have changed.
     */
    protected final void configure() {
        properties.chartProperties.backgroundColor = properties.background;
        properties.chartProperties.labelSpacing = properties.cellPadding;
        FontMetrics fm = getFontMetrics(properties.font);
        // The first value is one text line plus padding above and below: line height 15 and
        // padding 4 give 23.
        chart.resetLayout(fm.getHeight() + (2 * properties.cellPadding), 0, 10, 0);
        chart.refresh();
        cachedImage = null;
        if (symbolActionPanel != null) {
            if (properties.headerType == 4
                    || properties.headerType == 3
                    || properties.headerType == 2) {
                symbolActionPanel.attach(this);
            } else {
                symbolActionPanel.detach(this);
            }
        }
        if (externalDataPanel != null) {
            if (!properties.extDataPanel) {
                externalDataPanel.removeComponent(this);
                externalDataPanel = null;
            } else {
                externalDataPanel.refresh();
            }
        } else if (properties.extDataPanel) {
            createExternalDataPanel();
        }

        loadChartData();
        resizeToContent();

    }

    @Override
    protected final void detach() {
        // Besides the model listeners, this disposes the transformer and unregisters from the
        // chart and both side panels.
        super.detach();
        if (chart != null) {
            chart.detachModel();
        }
        if (dataTransformer != null) {
            dataTransformer.dispose();
        }

        if (symbolActionPanel != null) {
            symbolActionPanel.detach(this);
        }

        if (externalDataPanel != null) {
            externalDataPanel.removeComponent(this);
        }

    }

    /**
     * Widths are cleared before the reload so the new symbol's values set the size; loadChartData
     * skips work when symbol and bar limit match.
     */
    public final void onSymbolChanged() {
        if (externalDataPanel != null) {
            externalDataPanel.setSymbol(model.getSymbol());
        }

        resetSizes();
        loadChartData();
    }

    @Override
    protected final ActiveField[] getRelevantFields() {
        return relevantFields;
    }

    @Override
    protected final void onRelevantChange() {
        // When the size changed, applySize has already revalidated and repainted a parent with a
        // layout; otherwise only a repaint is needed.
        if (!resizeToContent()) {
            repaint();
        }
    }

    @Override
    public final void setPrinterFriendly(boolean printerFriendly) {
        super.setPrinterFriendly(printerFriendly);
        chart.setPrinterFriendly(printerFriendly);
        if (externalDataPanel != null) {
            externalDataPanel.setPrinterFriendly(printerFriendly);
        }
    }

    @Override
    protected final void paintContent(Graphics g, int width, int height, boolean printer) {
        super.paintContent(g, width, height, printer);
        ActiveRecord record = model.getActiveRecord();
        if (record == null) {
            return;
        }
        LiveChartState state = LiveChartState.getInstance();
        Graphics2D g2 = (Graphics2D) g;
        GuiUtil.setActiveTextAntialiasing(g2);
        boolean friendlyPrinting = printer && isPrinterFriendly();
        int cellPadding = properties.cellPadding;
        int y = 0;
        int lastWidth = 0, lastInfoWidth = 0, lastTradeInfoWidth = 0;
        String numberStr;

        numberStr = fieldFormatter.format(state, StandardActiveFields.last, model, properties);
        if (!CommonUtils.isEmpty(numberStr)) {
            numberStr = numberStr.trim();
            g2.setColor(friendlyPrinting ? PrintUtils.black : properties.foreground);
            Font font = properties.font.deriveFont((float) (properties.font.getSize() * 2.5));
            g2.setFont(font);
            FontMetrics fm = g2.getFontMetrics();
            int numberX = cellPadding;
            // Centers the baseline in the big line; the change text reuses this baseline, so both
            // sit on one line.
            int numberY = (fm.getHeight() + fm.getMaxAscent() - fm.getMaxDescent()) / 2;
            g2.drawString(numberStr, numberX, numberY);
            g2.setFont(properties.font);
            if (printer) {
                lastWidth = fm.stringWidth(numberStr);
            }
            y += cellPadding + fm.getHeight();
            fm = g2.getFontMetrics(properties.font);

            numberStr = fieldFormatter.format(state, StandardActiveFields.change, model, properties);
            if (!CommonUtils.isEmpty(numberStr)) {
                numberStr = numberStr.trim();
                String changePercentStr = fieldFormatter.format(state, StandardActiveFields.percentChange, model,
                        properties);
                if (!CommonUtils.isEmpty(changePercentStr)) {
                    numberStr += " (" + changePercentStr.trim() + ")";
                }

                if (printer) {
                    // Same 20-pixel gap after the last price that getNeededSize adds.
                    numberX = cellPadding + lastWidth + 20;
                } else {
                    numberX = cellPadding + titleWidth + 20;
                }
                g2.setColor(friendlyPrinting ? PrintUtils.black : model.getDirectionColor());
                g2.drawString(numberStr, numberX, numberY);
                if (printer) {
                    lastInfoWidth = fm.stringWidth(numberStr);
                }
            }
            numberStr = fieldFormatter.format(state, StandardActiveFields.lastTradeTime, model, properties);
            if (!CommonUtils.isEmpty(numberStr)) {
                numberStr = numberStr.trim();
                String text = languageManager.getText("comp.detquote.tradetime");
                numberX = cellPadding;
                // The trade-time line starts at y, below the big line and its padding.
                numberY = y + (fm.getHeight() + fm.getMaxAscent() - fm.getMaxDescent()) / 2;
                g2.setColor(friendlyPrinting ? PrintUtils.black : properties.labelColor);
                g2.drawString(text, numberX, numberY);
                numberX += fm.stringWidth(text) + properties.cellPadding;
                g2.setColor(friendlyPrinting ? PrintUtils.black : properties.foreground);
                g2.drawString(numberStr, numberX, numberY);
                y += fm.getHeight() + properties.cellPadding;
                if (printer) {
                    lastTradeInfoWidth = fm.stringWidth(text) + properties.cellPadding + fm.stringWidth(numberStr);
                }
            }

            int sw;
            if (printer) {
                // sw is the width of the text column that the chart is placed beside or below.
                sw = Math.max(lastWidth + lastInfoWidth + 20, lastTradeInfoWidth);
            } else {
                sw = Math.max(titleWidth + labelWidth + 20, tradeTimeWidth);
            }

            if (symbolActionPanel != null) {
                int w = properties.cellPadding;
                symbolActionPanel.applyStyle(friendlyPrinting ? PrintUtils.black : properties.symbolColor,
                        properties.font, w, y);
                Dimension dim = symbolActionPanel.getSize();
                y += dim.height;
                sw = Math.max(sw, dim.width);
            }

            if (externalDataPanel != null && properties.headerType == 3
                    && properties.extDataPanel) {
                Dimension dim = externalDataPanel.getPanel().getSize();
                // Flags are drawn 3 pixels left of the padding edge, below the text and the action
                // panel.
                externalDataPanel.paintFlags(g, properties.cellPadding - 3, y + properties.cellPadding, dim.width,
                        dim.height, printer);
                y += dim.height + properties.cellPadding;
            }

            // without chart data the layout falls back to type 2, which draws no chart
            int headerType = chartDataEnabled ? properties.headerType : 2;

            int chartX = 0, chartY = 0, chartWidth = 0, chartHeight = 0;
            // Type 4 puts the chart right of the text column, as tall as the text block, with its
            // width capped at four times its height: a height of 56 limits the width to 224.
            if (headerType == 4) {
                chartX = 2 * cellPadding + sw;
                chartY = cellPadding;
                chartWidth = width - chartX - 2 * cellPadding;
                chartHeight = y - cellPadding;
                if (chartHeight * 4 < chartWidth) {
                    chartWidth = chartHeight * 4;
                }
            } else if (headerType == 3) {
                chartX = cellPadding;
                chartY = cellPadding + y + cellPadding;
                chartWidth = sw;
                chartHeight = height - chartY - cellPadding;
                if (chartWidth < chartHeight) {
                    chartHeight = chartWidth;
                }
            }
            paintChart(chartX, chartY, chartWidth, chartHeight, g2, printer);
        }
    }

    private void paintChart(int x, int y, int w, int h, Graphics2D g2, boolean printing) {
        // Zero size draws nothing; negative sizes draw nothing and, on screen, also drop the
        // cached image.
        if (w == 0 || h == 0) {
            return;
        }

        if (w > 0 && h > 0) {
            if (printing) {
                // Printing renders into a temporary image at print size and restores the chart's
                // size afterwards, leaving the screen cache untouched.
                BufferedImage printImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                int chartSizeW = chart.getWidth();
                int chartSizeH = chart.getHeight();
                chart.setSize(w, h);
                chart.print(printImage.getGraphics());
                g2.drawImage(printImage, x, y, this);
                chart.setSize(chartSizeW, chartSizeH);
            } else {
                // The chart is rendered again only when the cache was cleared or the requested
                // size differs.
                if (cachedImage == null || cachedImage.getWidth() != w || cachedImage.getHeight() != h) {
                    cachedImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                    chart.setSize(w, h);
                    chart.paint(cachedImage.getGraphics());
                }
                g2.drawImage(cachedImage, x, y, this);
            }
        } else if (!printing) {
            cachedImage = null;
        }
    }

    /**
     * Dropping the cached image makes the next paint render the chart from the new data.
     */
    public final void onDataChanged2() {
        cachedImage = null;
        repaint();
    }

    /**
     * Repaints only the action panel's area, not the whole header.
     */
    public final void onPanelChanged() {
        if (symbolActionPanel != null) {
            repaint(symbolActionPanel.getBounds());
        }
    }

}
