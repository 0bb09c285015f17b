/*
 * Draws candlesticks for a chart layer. Each call to drawBar paints one bar from values already
 * mapped to pixels, choosing between a first and a second colour set for that bar. The four
 * colours (fill and outline for each set) live in the base class. The usingPrevClose flag decides
 * which drawBar argument selects the second set. The flag can be changed through the usespc string
 * setting or through the property panel, and each change fires a property change and refreshes the
 * layer. matches and the copy constructor copy all five settings from another candlestick plot.
 */
package com.lanvofen.jmaf.charts.plot;

import com.lanvofen.jmaf.charts.ChartDataSource;
import com.lanvofen.jmaf.charts.LayerObject;
import com.lanvofen.jmaf.property.PropertyEditor;
import com.lanvofen.jmaf.util.Price;
import com.lanvofen.livecharts.applets.BarWidthCalculator;
import com.lanvofen.livecharts.chart.ChartObjectPropertiesPanel;
import com.lanvofen.livecharts.common.ColorPicker;
import com.lanvofen.livecharts.common.LCCheckBox;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.utils.PrintUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.Box;

public final class CandlestickPlot extends CommonPlotBase
    implements WithAdditionalSettings {
    /**
     * When true, drawBar picks the colour set from its prevClose argument; when false, it uses
     * botValue.
     */
    private boolean usingPrevClose = false;

    public CandlestickPlot(ChartDataSource chartdatasource, LayerObject layerobject) {
        super(chartdatasource, layerobject);
    }

    /**
     * The second fill defaults to white, and the next constructor makes each outline equal to its
     * fill.
     */
    public CandlestickPlot(ChartDataSource chartdatasource, LayerObject layerobject, Color color) {
        this(chartdatasource, layerobject, color, Color.white);
    }

    /**
     * Outlines reuse the fills: the first outline is color and the second is color1.
     */
    public CandlestickPlot(ChartDataSource chartdatasource, LayerObject layerobject, Color color, Color color1) {
        this(chartdatasource, layerobject, color, color1, color, color1);
    }

    public CandlestickPlot(ChartDataSource chartdatasource, LayerObject layerobject, Color color, Color color1,
                           Color color2, Color color3) {
        super(chartdatasource, layerobject);
        setColor(color);
        setSecondColor(color1);
        setOutlineColor(color2);
        setSecondOutlineColor(color3);
    }

    /**
     * Copies the data source, the four colours and usingPrevClose from another plot, but attaches
     * the copy to the given layer.
     */
    public CandlestickPlot(CandlestickPlot candlestickplot, LayerObject layerobject) {
        this(candlestickplot.getDataSource(), layerobject, candlestickplot.getColor(),
             candlestickplot.getSecondColor(), candlestickplot.getOutlineColor(), candlestickplot.getSecondOutlineColor());
        setUsingPrevClose(candlestickplot.getUsingPrevClose());
    }

    @Override
    public final PropertyEditor getPropertyEditor() {
        return new CandlestickPlotPropertyPanel();
    }

    @Override
    protected final void drawBar(Graphics g, int topValue, int botValue,
            int prevClose, int high, int low, int close, int x, int width, int type) {
        // The bar width is narrowed to its usable part, and arm is the wick's offset from x; for
        // example, a usable width of 9 gives arm 4.
        int barWidth = BarWidthCalculator.getUsefulBarWidth(width);
        int arm = barWidth / 2;
        boolean flag;

        // The second colour set is used when the chosen argument equals 1; any other value keeps
        // the first set.
        if (usingPrevClose) {
            flag = prevClose == 1;
        } else {
            flag = botValue == 1;
        }
        // A wick needs both high and low defined, and a body needs topValue and close; either part
        // may be drawn without the other.
        boolean flag1 = Price.isDefined(high) && Price.isDefined(low);
        boolean flag2 = Price.isDefined(topValue) && Price.isDefined(close);
        // k is the larger and k1 the smaller of topValue and close, so the body spans from k1 down
        // to k in pixels. For example, topValue 40 and close 25 give k1 25, k 40 and a fill 16
        // pixels high. Without a body, both are 0.
        int k = (!flag2) ? 0 : ((topValue <= close) ? close : topValue);
        int k1 = (!flag2) ? 0 : ((topValue >= close) ? close : topValue);
        Color wickColor = (flag) ? getSecondOutlineColor() : getOutlineColor();
        Color barColor = (flag) ? getSecondColor() : getColor();
        Color barOutlineColor = (flag) ? getSecondOutlineColor() : getOutlineColor();

        // type 5 draws with colours converted through PrintUtils
        if (type != 5) {
            if (flag1) {
                g.setColor(wickColor);
                g.drawLine(x + arm, high, x + arm, low);

                // For type 3, a second wick line one pixel to the right thickens the wick, but
                // only when the arm stays inside the bar and the bar is narrower than the full
                // slot.
                if (type == 3 && arm < barWidth && barWidth < width) {
                    g.drawLine(x + arm + 1, high, x + arm + 1, low);
                }
            }
            // Without a body there is nothing to fill or outline, so only the wick is drawn.
            if (!flag2) {
                return;
            }
            // The body is filled over the middle of the wick, which is why the wick can be drawn
            // full length above.
            g.setColor(barColor);
            g.fillRect(x, k1, barWidth, (k - k1) + 1);
        } else {
            // In printer mode, colours pass through PrintUtils and the wick is split around the
            // body instead of being covered by it.
            Color wickColor1 = PrintUtils.toPrinterFriendlyColor(wickColor);
            Color barColor1 = PrintUtils.toPrinterFriendlyColor(barColor);
            Color barOutlineColor1 = PrintUtils.toPrinterFriendlyColor(barOutlineColor);

            if (flag1) {
                g.setColor(wickColor1);
                if (flag2) {
                    // Only the parts of the wick above and below the body are drawn, because a
                    // second-colour body is left unfilled and a full wick would show through it.
                    if (high < k1) {
                        g.drawLine(x + arm, high, x + arm, k1);
                    }
                    if (low > k) {
                        g.drawLine(x + arm, k, x + arm, low);
                    }
                } else {
                    g.drawLine(x + arm, high, x + arm, low);
                }
            }
            if (flag2) {
                // Second-colour bodies stay hollow in this mode, so only the outline marks them.
                if (!flag) {
                    g.setColor(barColor1);
                    g.fillRect(x, k1, barWidth, (k - k1) + 1);
                }
                g.setColor(barOutlineColor1);
                g.drawRect(x, k1, barWidth - 1, (k - k1) + 1);
            }
            return;
        }

        // The outline is drawn last so it sits on top of the fill; drawRect spans one pixel more
        // than its width argument, hence barWidth - 1.
        g.setColor(barOutlineColor);
        g.drawRect(x, k1, barWidth - 1, (k - k1) + 1);
    }

    /**
     * Only the usespc key is known; any other key gives null.
     */
    public final String getSetting(String s) {
        if ("usespc".equals(s)) {
            return Boolean.toString(getUsingPrevClose());
        }

        return null;
    }

    public final void setSetting(String s, String s1) {
        if ("usespc".equals(s)) {
            // Boolean.valueOf gives true only for the text true in any letter case, so null or any
            // other text turns the flag off.
            setUsingPrevClose(Boolean.valueOf(s1));
        }
    }

    public final String[] getAvailableSettings() {
        return new String[] {
            "usespc"
        };
    }

    public final boolean supportsSetting(String s) {
        return "usespc".equals(s);
    }

    public final boolean getUsingPrevClose() {
        return usingPrevClose;
    }

    /**
     * Tells listeners that the colour rule changed and repaints.
     */
    private void fireChanged() {
        // The old value is reported as the negation of the new one, because setUsingPrevClose has
        // already overwritten the field.
        firePropertyChange("usingPrevClose", !usingPrevClose, usingPrevClose);
        refreshLayer();
    }

    public final void setUsingPrevClose(boolean flag) {
        usingPrevClose = flag;
        fireChanged();
    }

    /**
     * Copies all five settings from another candlestick plot and returns true; any other plot type
     * leaves this one unchanged and returns false.
     */
    public final boolean matches(Plot plot) {
        if (plot instanceof CandlestickPlot) {
            CandlestickPlot candlestickplot = (CandlestickPlot) plot;

            setColor(candlestickplot.getColor());
            setSecondColor(candlestickplot.getSecondColor());
            setOutlineColor(candlestickplot.getOutlineColor());
            setSecondOutlineColor(candlestickplot.getSecondOutlineColor());
            setUsingPrevClose(candlestickplot.getUsingPrevClose());
            return true;
        } else {
            return false;
        }
    }

    /**
     * Edits the enclosing plot: the pickers start from its current colours, and nothing is written
     * back until applyChanges.
     */
    final class CandlestickPlotPropertyPanel extends ChartObjectPropertiesPanel {
        private ColorPicker barColorPicker;
        private ColorPicker outlineColorPicker;
        private ColorPicker secondColorPicker;
        private ColorPicker secondOutlineColorPicker;
        private LCCheckBox usingPrevCloseBox;
        private CandlestickPlot plot;

        public CandlestickPlotPropertyPanel()
        {
            plot = CandlestickPlot.this;
            barColorPicker = new ColorPicker(plot.getColor());
            outlineColorPicker = new ColorPicker(plot.getOutlineColor());
            secondColorPicker = new ColorPicker(plot.getSecondColor());
            secondOutlineColorPicker = new ColorPicker(plot.getSecondOutlineColor());
            usingPrevCloseBox = new LCCheckBox(UiStrings.getText("comp.chart.pd.usepc"),
                                               plot.getUsingPrevClose());
            // The grid has four rows: a header row, the first-colour row, the second-colour row
            // and the checkbox alone; null cells stay empty.
            Object aobj[][] = new Object[4][3];

            aobj[0] = new Object[] {
                null, new LCLabel(UiStrings.getCommonText("color")),
                Box.createRigidArea(new Dimension(1, 5)),
                new LCLabel(UiStrings.getText("comp.chart.outline"))
            };
            aobj[1] = new Object[] {
                new LCLabel(UiStrings.getText("comp.chart.fcand").concat(":")),
                barColorPicker, null, outlineColorPicker
            };
            aobj[2] = new Object[] {
                new LCLabel(UiStrings.getText("comp.chart.hcand").concat(":")),
                secondColorPicker, null, secondOutlineColorPicker
            };
            aobj[3] = new Object[] {
                usingPrevCloseBox, null, null, null
            };
            createPanel("main", 0, 0, 1, 1);
            addGrid("main", aobj, 0, 0, 1, 1, 0);
        }

        public final void applyChanges()
        {
            plot.setColor(barColorPicker.getColor());
            plot.setSecondColor(secondColorPicker.getColor());
            plot.setOutlineColor(outlineColorPicker.getColor());
            plot.setSecondOutlineColor(secondOutlineColorPicker.getColor());
            // setUsingPrevClose refreshes the layer even when the flag is unchanged, so the colour
            // changes above get repainted.
            plot.setUsingPrevClose(usingPrevCloseBox.isSelected());
        }

        @Override
        public final boolean canClose() {
            return false;
        }
    }
}
