/*
 * Holds the shared display settings of the detailed quote panels as public, mutable fields with
 * their default values; DetailedQuotePanel reads and writes these fields directly when it restores
 * and stores session properties. The constructor fills the starting field indexes and indicator
 * colors and fetches default external data settings through LiveChartState, so that state must
 * already be available.
 */
package com.lanvofen.livecharts.detailedquotenew;

import com.lanvofen.jmaf.defaultproperties.DefaultProperties;
import com.lanvofen.jmaf.genericchart.ChartProperties;
import com.lanvofen.jmaf.tuple.StatusFlags;
import com.lanvofen.livecharts.quotes.FieldHighlightPolicy;
import com.lanvofen.livecharts.runtime.LiveChartState;

import java.awt.Color;
import java.awt.Font;
import java.util.Set;
import java.util.TreeSet;

public final class DetailedQuoteProperties extends DefaultProperties {
    public Color background = Color.WHITE;
    public Color foreground = Color.BLACK;
    public Color labelColor = new Color(120, 120, 120);

    /**
     * Plain, 11 point.
     */
    public Font font = new Font("Tahoma", Font.PLAIN, 11);
    public Color symbolColor = Color.BLACK;
    public Color aiColor = new Color(255, 0, 0);

    public Color posChangeColor = new Color(0, 128, 0);
    public Color negChangeColor = new Color(128, 0, 0);
    public Color zeroChangeColor = Color.BLACK;
    public FieldHighlightPolicy coloring = new FieldHighlightPolicy("netchange", "change");
    /**
     * When false, DetailedQuotePanel.setProperties forces showMonthName off and ignores the
     * showmonthname key.
     */
    public boolean enableShowMonth = true;
    public boolean showMonthName = true;
    public boolean showFullPrec = false;
    public boolean showFullPricePrec = true;
    public boolean showShortField = false;
    public boolean showInstrumentFields = false;
    public boolean keepFieldPos = false;
    public boolean rightAlignVal = false;
    public int cellPadding = 2;
    public boolean showLabels = true;
    public boolean showGrid = false;
    public Color gridColor = new Color(192, 192, 192);
    public Color selectBg = new Color(169, 178, 202);
    public Color selectFg = Color.BLACK;

    /**
     * A raw set of Integer indexes that the TreeSet keeps in ascending order; it starts with 0, 2,
     * 4 and 5.
     */
    public Set fieldIndexes = new TreeSet();
    /**
     * One color per indicator, sized from StatusFlags, and all set to black by the constructor.
     */
    public Color[] indicatorColors = new Color[StatusFlags.getNumberOfIndicators()];
    /**
     * Type 3 makes refreshLayout place the header panel on the west side; without a header panel,
     * only types 0 and 1 are kept.
     */
    public int headerType = 3;
    public ChartProperties chartProperties = null;
    public int pointLimit = 100;
    /**
     * Off by default; DetailedQuotePanel turns it on when it builds its own default properties.
     */
    public boolean scrollBarEnabled = false;
    public boolean tableLook = false;
    public DefaultProperties externalDataProperties;
    public boolean extDataPanel = true;

    public DetailedQuoteProperties() {
        this.fieldIndexes.add(Integer.valueOf(0));
        this.fieldIndexes.add(Integer.valueOf(2));
        this.fieldIndexes.add(Integer.valueOf(4));
        this.fieldIndexes.add(Integer.valueOf(5));

        for (int index = 0; index < this.indicatorColors.length; index++) {
            this.indicatorColors[index] = Color.BLACK;
        }
        this.externalDataProperties = LiveChartState.getInstance().getLcPadContainer().getMonsoonFactory().getExternalDataPanelFactory().getDefaultProperties();
    }
}
