/*
 * Draws one vertical bar per time-series point, from the zero line to the field's value, between
 * start and end. The bars can be colored by movement: a close above the comparison value uses the
 * up color and a close below it uses the down color. The comparison value is the bar's own open,
 * or the previous bar's close when the "usespc" setting is on. updateMinMax widens the data range
 * so the bars have a baseline. hitTest accepts only a point at the exact step under x whose bar
 * spans y. HistogramPropertyPanel edits the colors, field and setting, and applyChanges writes
 * them back through the plot's setters.
 */
package com.lanvofen.jmaf.charts.plot;

import com.lanvofen.jmaf.charts.BarWidthSupplier2;
import com.lanvofen.jmaf.charts.ChartDataSource;
import com.lanvofen.jmaf.charts.LayerObject;
import com.lanvofen.jmaf.charts.MinMaxFinder;
import com.lanvofen.jmaf.charts.StandardFields;
import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.jmaf.charts.TimeSeriesIterator;
import com.lanvofen.jmaf.charts.XCoordinateMapper;
import com.lanvofen.jmaf.charts.YCoordinateMapper;
import com.lanvofen.jmaf.property.PropertyEditor;
import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.livecharts.applets.BarWidthCalculator;
import com.lanvofen.livecharts.chart.ChartObjectPropertiesPanel;
import com.lanvofen.livecharts.common.ColorPicker;
import com.lanvofen.livecharts.common.LCCheckBox;
import com.lanvofen.livecharts.common.LCComboBox;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.util.ArrayUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.Objects;

/**
 * Draws histogram bars for a time series field, optionally colored by up/down movement.
 */

public class HistogramPlot extends LinePlot implements WithAdditionalSettings {
    /**
     * May be null, in which case draw fills it lazily with the main color the first time an up bar
     * is painted.
     */
    private Color upColor;
    private Color downColor;
    /**
     * Turned on only by the constructor taking up and down colors, or copied from another plot; it
     * controls both bar coloring and which property editor is returned.
     */
    private boolean useUpDownColors = false;
    /**
     * When true, a bar is compared against the previous bar's close; otherwise against its own
     * open.
     */
    private boolean usingPrevClose = false;

    public HistogramPlot(ChartDataSource dataSource0, LayerObject owner0, TimeSeriesField f) {
        super(dataSource0, owner0, f);
    }

    public HistogramPlot(ChartDataSource dataSource0, LayerObject owner0, TimeSeriesField f, Color color, Color upColor0,
                         Color downColor0) {
        super(dataSource0, owner0, f, color);
        upColor = upColor0;
        downColor = downColor0;
        useUpDownColors = true;
    }

    public HistogramPlot(ChartDataSource dataSource0, LayerObject owner0, TimeSeriesField f, Color color) {
        super(dataSource0, owner0, f, color);
    }

    /**
     * Copies colors, the coloring flag and the previous-close setting to a plot with a new owner;
     * setUsingPrevClose also triggers a refreshLayer.
     */
    public HistogramPlot(HistogramPlot hp, LayerObject newOwner) {
        super(hp.getDataSource(), newOwner, hp.getField(), hp.getColor());
        upColor = hp.getUpColor();
        downColor = hp.getDownColor();
        useUpDownColors = hp.useUpDownColors;
        setUsingPrevClose(hp.getUsingPrevClose());
    }

    /**
     * Requires the owner to have a layer with a vertical scale.
     */
    @Override
    public final void updateMinMax(MinMaxFinder it, DateTime start, DateTime end) {
        super.updateMinMax(it, start, end);

        // A log scale cannot reach zero, so an all-positive range is stretched down instead: min
        // 10 becomes 2, and an all-negative max of -10 becomes -2, giving the smallest bar a
        // visible height.
        if (getOwner().getLayer().getVerticalScale().isLogarithmic())
        {
            double min = it.getMin();
            double max = it.getMax();

            if (min > 0) {
                it.updateMin(min/5);
            }

            if (max < 0) {
                it.updateMax(max/5);
            }
        }
        else
        {
            // On a linear scale, adding 0 to the range keeps the zero baseline of every bar on
            // screen.
            it.updateMax(0.0);
            it.updateMin(0.0);
        }
    }

    @Override
    public final void draw(Graphics g, final XCoordinateMapper xCoor, final YCoordinateMapper yCoor,
                           ConstDateTime start, ConstDateTime end, BarWidthSupplier2 supplier,
                           FormatDefinition format, int mode, Color color, Color xorColor) {
        // Draws nothing when the plot's field is no longer among the series' fields.
        if (!ArrayUtil.containsElement(timeSeries.getFields(), getField())) {
            return;
        }

        final Graphics2D g2 = (Graphics2D)g;
        final int w = 1; // border unit around each bar
        DateTime p = new DateTime();
        // Starts at the last point at or before start, and each seekTo copies the current point's
        // time into p.
        TimeSeriesIterator it = getTimeSeries().getSmallerOrEqualIterator(start);
        it.seekTo(p);
        double lastValue = Double.NaN;
        // If that point lies before start, or there is no point, step forward to the first point
        // to draw, first saving the earlier close as the previous close; with no next point
        // nothing is drawn.
        if (p.millis < start.millis || it.isAtHead()) {
            if (useUpDownColors) {
                lastValue = it.isAtHead() ? Double.NaN : it.getDoubleValue(StandardFields.close);
            }
            if (!it.moveForward()) {
                return;
            }
            it.seekTo(p);
            if (useUpDownColors) {
                // With no earlier point, the first bar's own open is used as its previous close.
                if (Double.isNaN(lastValue)) {
                    lastValue = it.getDoubleValue(StandardFields.open);
                }
            }
        }
        else if (useUpDownColors) {
            // The point is exactly at start, so step back once to read the preceding close, then
            // return to it.
            it.moveBackward();
            lastValue = it.isAtHead() ? Double.NaN : it.getDoubleValue(StandardFields.close);
            it.moveForward();
        }

        boolean doHighlight = (mode == 2 || mode == 3);

        if (mode == 4) {
            g2.setXORMode(xorColor);
        }

        // Screen y of value 0, the fixed end of every bar.
        int zero = yCoor.valueToY(0.0);

        while (p.millis <= end.millis) {
            double value = it.getDoubleValue(getField());
            // These stay 0 without up/down coloring, so the color comparison below is skipped.
            double open = 0, close = 0, previous = 0;
            if (useUpDownColors) {
                open = it.getDoubleValue(StandardFields.open);
                close = it.getDoubleValue(StandardFields.close);
                previous = usingPrevClose ? lastValue : open;
            }

            if (!Double.isNaN(value)) {
                int yr;
                // top is the larger screen y and bot the smaller; a value at y 40 with zero at y
                // 100 gives bot 40, top 100 and height 62, since w adds 1 pixel at each end.
                int top = (yr = yCoor.valueToY(value)) > zero ? yr : zero;
                int bot = yr > zero ? zero : yr;
                int d = supplier.barWidthFor(p);
                BasicStroke bs;
                // A positive explicit stroke width narrower than the bar replaces the bar width.
                int stroke_width = ((bs = getStroke()) != null) ? (int) bs.getLineWidth() : 0;
                int height = top - bot + 2 * w;
                d = BarWidthCalculator.getUsefulBarWidth(d);

                int xr = xCoor.dateToX(p);
                int barLeft, barWidth;
                if (stroke_width > 0 && stroke_width < d) {
                    barWidth = stroke_width;
                    // Centers the narrow bar and puts the odd pixel on the left: with d 9 and
                    // width 4, the offset is 5 / 2 + 5 % 2 = 3.
                    barLeft = xr +
                                           (d - barWidth)/2 + (d - barWidth) % 2;

                }
                else {
                    barLeft = xr;
                    barWidth = d;
                }

                // The highlight rectangle extends 3 pixels beyond the bar on each side, so it
                // shows as a frame around it.
                if (doHighlight) {
                    g2.setColor(color);
                    g2.fillRect(barLeft - w - 2 * w, bot - w - 2 * w, barWidth + 6 * w,
                                height + 6 * w);
                }

                {
                    Color c = getColor();

                    if (useUpDownColors) {
                        // An equal or NaN comparison keeps the main color, and a null up or down
                        // color is replaced permanently by the main color.
                        if (close > previous) {
                            if (upColor == null)
                                upColor = getColor();
                            c = upColor;
                        }
                        else if (close < previous) {
                            if (downColor == null)
                                downColor = getColor();
                            c = downColor;
                        }
                    }
                    // Mode 5 converts the chosen color through PrintUtils.
                    if (mode == 5) {
                        c = PrintUtils.toPrinterFriendlyColor(c);
                    }
                    g2.setColor(c);
                }

                g2.fillRect(barLeft, bot, barWidth, height);
            }

            // The loop stops at the series end; otherwise this bar's close becomes the next bar's
            // previous close, even when this bar was skipped for a NaN value.
            if (!it.moveForward()) {
                break;
            }
            lastValue = close;
            it.seekTo(p);
        }

        // Restores normal painting after an XOR draw in mode 4.
        if (mode == 4) {
            g.setPaintMode();
        }
    }

    @Override
    public final boolean hitTest(int x, int y,
                                 XCoordinateMapper xCoor, YCoordinateMapper yCoor, BarWidthSupplier2 barWidthSupplier,
                                 FormatDefinition format) {
        // Maps x to a step time; the point found must have exactly that time, so x between points
        // never hits.
        DateTime p = new DateTime();
        xCoor.stepToX(x, p);

        TimeSeriesIterator it = getTimeSeries().getSmallerOrEqualIterator(p);
        if (it.isAtHead()) {
            return false;
        }

        DateTime q = new DateTime();
        it.seekTo(q);
        if (p.millis != q.millis) {
            return false;
        }

        double c = it.getDoubleValue(getField());
        double top = c;
        double bot = c;
        if (Double.isNaN(c)) {
            return false;
        }

        int yr = yCoor.valueToY(c);
        int zero = yCoor.valueToY(0.0);

        // The two branches accept y anywhere from the value's y to the zero line inclusive,
        // whichever side of zero the bar lies on.
        if (yr < zero) {
            if (yr <= y && y <= zero) {
                return true;
            }
            else {
                return false;
            }
        }
        else {
            if (zero <= y && y <= yr) {
                return true;
            }
            else {
                return false;
            }
        }
    }

    /**
     * Only plots with up/down coloring get the panel with color pickers; others use the LinePlot
     * editor.
     */
    @Override
    public PropertyEditor getPropertyEditor() {
        if (useUpDownColors) {
            return new HistogramPropertyPanel(this);
        }
        else {
            return super.getPropertyEditor();
        }
    }

    /**
     * Objects.equals lets null colors compare without error, and equal colors skip the event and
     * refresh.
     */
    public void setUpColor(Color upColor0) {
        if (Objects.equals(upColor, upColor0)) {
            return;
        }

        Color oldColor = upColor;
        upColor = upColor0;
        firePropertyChange("upcolor", oldColor, upColor);
        refreshLayer();
    }

    public void setDownColor(Color downColor0) {
        if (Objects.equals(downColor, downColor0)) {
            return;
        }

        Color oldColor = downColor;
        downColor = downColor0;
        firePropertyChange("downcolor", oldColor, downColor);
        refreshLayer();
    }

    public Color getUpColor() {
        return upColor;
    }

    public Color getDownColor() {
        return downColor;
    }

    /**
     * Only "usespc" is known; any other key returns null.
     */
    public final String getSetting(String key) {
        if ("usespc".equals(key)) {
            return Boolean.toString(getUsingPrevClose());
        }
        else {
            return null;
        }
    }

    public final void setSetting(String key, String value) {
        if ("usespc".equals(key)) {
            // Boolean.valueOf is true only for "true" in any letter case, so any other text,
            // including null, turns the setting off.
            setUsingPrevClose(Boolean.valueOf(value));
        }
    }

    public String[] getAvailableSettings() {
        return new String[] {"usespc"};
    }

    public final boolean isSettingSupported(String key) {
        return "usespc".equals(key);
    }

    public boolean getUsingPrevClose() {
        return usingPrevClose;
    }

    /**
     * Refreshes on every call, even with the same value, and fires no property change.
     */
    public void setUsingPrevClose(boolean u) {
        this.usingPrevClose = u;
        refreshLayer();
    }

    /**
     * Property editor for a histogram plot's colors, field and previous-close setting.
     */
    static final class HistogramPropertyPanel extends ChartObjectPropertiesPanel
    {
        /**
         * Builds a single "main" panel with five rows in grid order: main color, up color, down
         * color, field, and the previous-close check box.
         */
        HistogramPropertyPanel(HistogramPlot plot)
        {
            super();
            this.plot = plot;
            colorPicker = new ColorPicker(plot.getColor());
            upColorPicker = new ColorPicker(plot.getUpColor());
            downColorPicker = new ColorPicker(plot.getDownColor());
            fieldComboBox = new LCComboBox(plot.getAvailableFields());
            fieldComboBox.setSelectedItem(plot.field);
            usePrevCloseCheckBox = new LCCheckBox(UiStrings.getString("comp.chart.pd.usepc"), plot.getUsingPrevClose());
            String s = "main";
            createPanel(s, 0, 0, 1, 1);
            addFlowRow(s, new Component[] {
                new LCLabel(UiStrings.getString("comp.chart.pd.dcol").concat(":")), colorPicker
            }, 0, 0, 1, 1, 0, true);
            addFlowRow(s, new Component[] {
                new LCLabel(UiStrings.getString("comp.chart.pd.ucolor")), upColorPicker
            }, 0, 1, 1, 1, 0, true);
            addFlowRow(s, new Component[] {
                new LCLabel(UiStrings.getString("comp.chart.pd.dcolor").concat(":")), downColorPicker
            }, 0, 2, 1, 1, 0, true);
            addFlowRow(s, new Component[] {
                new LCLabel(UiStrings.getString("comp.chart.pd.aspect").concat(":")), fieldComboBox
            }, 0, 3, 1, 1, 0, true);
            addComponentRowAligned(s, new Component[] {
                usePrevCloseCheckBox
            }, 0, 4, 1, 1, 0);
        }

        /**
         * Pushes every edited value back through the plot's setters; the up and down color setters
         * skip unchanged values, while setUsingPrevClose refreshes every time.
         */
        public final void applyChanges()
        {
            plot.setColor(colorPicker.getColor());
            plot.setUpColor(upColorPicker.getColor());
            plot.setDownColor(downColorPicker.getColor());
            plot.setField((TimeSeriesField)fieldComboBox.getSelectedItem());
            plot.setUsingPrevClose(usePrevCloseCheckBox.isSelected());
        }

        @Override
        public final boolean canClose()
        {
            return false;
        }

        private ColorPicker colorPicker;
        private ColorPicker upColorPicker;
        private ColorPicker downColorPicker;
        private LCComboBox fieldComboBox;
        private LCCheckBox usePrevCloseCheckBox;
        private HistogramPlot plot;
    }
}
