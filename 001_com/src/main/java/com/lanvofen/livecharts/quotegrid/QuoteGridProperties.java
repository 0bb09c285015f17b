/*
 * Holds the quote grid's display settings as public mutable fields: font, colours, padding, flags,
 * the layout of view sections and a matrix of extra quote fields. The view layout is a string made
 * of the letters H, B and F, which the has* methods test and getActiveSectionInfo matches against
 * a fixed list of ViewSectionInfo orderings. The field matrix feeds the row and column counts and
 * the set of fields the grid needs. The constructor reads default external-data properties through
 * the LiveChartState singleton, so that state must be set up before an instance is created.
 */
package com.lanvofen.livecharts.quotegrid;

import com.lanvofen.jmaf.defaultproperties.DefaultProperties;
import com.lanvofen.jmaf.genericchart.ChartProperties;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.jmaf.tuple.StatusFlags;
import com.lanvofen.livecharts.quotes.FieldHighlightPolicy;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.Color;
import java.awt.Font;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

public final class QuoteGridProperties {
    /**
     * Shared by every ViewSectionInfo to turn section letters into localized names.
     */
    protected static final LanguageManager languageManager = LanguageManager.getInstance();

    public Font                     font;
    public Color                    background;
    public Color                    foreground;
    public Color                    headerForeground;
    public Color                    candleForeground;
    public Color                    fieldForeground;
    public Color                    headerBackground;
    public Color                    altBackground;
    public Color                    disabledText;
    public Color                    linkColor;
    public int                      gridPadding;
    public int                      flashDuration;
    public Color                    upColor;
    public Color                    downColor;
    public Color                    unchangedColor;
    public Color                    lastColor;
    public Color                    closeColor;
    public Color                    upHighlight;
    public Color                    downHighlight;
    public boolean                  showGridLines;
    /**
     * Each letter turns one section on, and their order is the order of the sections. The default
     * "FB" shows fields and candle but no header.
     */
    public String                   viewSection;
    /**
     * The orderings that can be chosen. getActiveSectionInfo finds the active one by exact string
     * match.
     */
    public final ViewSectionInfo[]  viewSections;
    public boolean                  showSummaryRow;
    public boolean                  compactMode;
    public boolean                  showTooltips;
    public int                      rowLimit;
    public ChartProperties          chartProperties;
    /**
     * Holds one array per group of fields; null arrays and null slots are allowed and ignored by
     * the counting methods.
     */
    public ActiveField[][]   activeFields;
    public FieldHighlightPolicy     highlightPolicy;
    public FieldHighlightPolicy     altHighlightPolicy;
    public DefaultProperties        externalDataProperties;
    public boolean autoResize;
    public Color[] indicatorColors;
    /**
     * A TreeSet, so the Integer indexes stay sorted.
     */
    public Set        flaggedIndexes; // Set<Integer>

    public QuoteGridProperties() {
        this.font = new Font("Tahoma", Font.PLAIN, 11);
        this.background = Color.white;
        this.foreground = Color.black;
        this.headerForeground = Color.black;
        this.candleForeground = Color.black;
        this.fieldForeground = Color.black;
        this.headerBackground = new Color(64, 64, 64);
        this.altBackground = Color.white;
        this.disabledText = new Color(169, 169, 169);
        this.linkColor = Color.blue;
        this.gridPadding = 3;
        this.flashDuration = 5;
        this.upColor = new Color(0, 192, 0);
        this.downColor = new Color(192, 0, 0);
        this.unchangedColor = Color.black;
        this.lastColor = Color.black;
        this.closeColor = Color.black;
        this.upHighlight = new Color(0, 128, 0);
        this.downHighlight = new Color(255, 0, 0);
        this.showGridLines = true;
        this.viewSection = "FB";
        this.viewSections = new ViewSectionInfo[] { new ViewSectionInfo(this, "H"), new ViewSectionInfo( this, "HB"), new ViewSectionInfo( this, "HBF"), new ViewSectionInfo( this, "HF"),
                new ViewSectionInfo(this, "HFB"), new ViewSectionInfo(this, "BH"), new ViewSectionInfo( this, "BHF"), new ViewSectionInfo(this, "BF"),
                new ViewSectionInfo(this, "BFH"), new ViewSectionInfo(this, "F"), new ViewSectionInfo(this, "FB")};
        this.showSummaryRow = false;
        this.compactMode = false;
        this.showTooltips = true;
        this.rowLimit = 100;
        this.chartProperties = new ChartProperties();
        this.activeFields = new ActiveField[][] {
                new ActiveField[] { StandardActiveFields.high, StandardActiveFields.low, StandardActiveFields.volume,
                                  StandardActiveFields.lastTradeTime },
                new ActiveField[] { StandardActiveFields.fiftyTwoWeekHigh, StandardActiveFields.fiftyTwoWeekLow, StandardActiveFields.pe,
                                  StandardActiveFields.marketCap } };
        this.highlightPolicy = new FieldHighlightPolicy("netchange", "symbol");
        this.altHighlightPolicy = null;
        this.autoResize = true; 

        // The default flagged indexes are 0, 2, 4 and 5.
        this.flaggedIndexes = new TreeSet();
        // Sized to the number of status indicators and filled with black, so no slot is left null.
        this.indicatorColors = new Color[StatusFlags.getNumberOfIndicators()];
        this.flaggedIndexes.add(Integer.valueOf(0));
        this.flaggedIndexes.add(Integer.valueOf(2));
        this.flaggedIndexes.add(Integer.valueOf(4));
        this.flaggedIndexes.add(Integer.valueOf(5));
        for (int i = 0; i < this.indicatorColors.length; i++)
            this.indicatorColors[i] = Color.black;
        // Fails if the singleton's container chain isn't ready when an instance is created.
        this.externalDataProperties = LiveChartState.getInstance().getLcPadContainer().getMonsoonFactory().getExternalDataPanelFactory().getDefaultProperties();
        return;
    }

    public final boolean hasCandleSection() {
        // Checks only whether the letter is present, not its position; viewSection must be
        // non-null.
        return this.viewSection.indexOf("B") >= 0;
    }

    public final boolean hasHeaderSection() {
        return this.viewSection.indexOf("H") >= 0;
    }

    public final boolean hasFieldsSection() {
        return this.viewSection.indexOf("F") >= 0;
    }

    public final ViewSectionInfo getActiveSectionInfo() {
        ViewSectionInfo infos[] = this.viewSections;
        for (int i = 0, end = infos.length; i < end; i++) {
            ViewSectionInfo currInfo = infos[i];
            if (currInfo.getParts().equals(this.viewSection))
                return currInfo;
        }
        // Returned when viewSection matches none of the listed orderings, including when it is
        // null.
        return null;
    }

    public final int getActiveFieldRowCount() {
        int rows = 0;
        if (this.activeFields != null) {
            ActiveField fieldMatrix[][] = this.activeFields;
            for (int i = 0, end = fieldMatrix.length; i < end; i++) {
                ActiveField fieldList[] = this.activeFields[i];
                if (fieldList == null)
                    continue;
                // Trailing nulls are trimmed, so {a, null, b, null} counts as 3. The result is the
                // longest inner array, which is 4 for the defaults.
                int fieldCount;
                // skip trailing empty slots
                for (fieldCount = fieldList.length; fieldCount > 0 && fieldList[fieldCount - 1] == null; fieldCount--)
                    ;
                rows = Math.max(rows, fieldCount);
            }

        }
        return rows;
    }

    public final int getActiveFieldColumnCount() {
        int rows = 0;
        if (this.activeFields != null) {
            ActiveField fieldMatrix[][] = this.activeFields;
            for (int i = 0, end = fieldMatrix.length; i < end; i++) {
                ActiveField fieldList[] = this.activeFields[i];
                if (fieldList == null)
                    continue;
                ActiveField rowFields[] = fieldList;
                // Counts the inner arrays with at least one non-null field. The defaults give 2.
                for (int j = 0, n = rowFields.length; j < n; j++) {
                    ActiveField field = rowFields[j];
                    if (field != null) {
                        rows++;
                        break;
                    }
                }

            }

        }
        return rows;
    }

    public final Set getRelevantFieldSet() {
        // Seven base fields are always included, and every non-null active field is added. The set
        // removes duplicates, so with the defaults high and low appear once and the result holds
        // 13 fields.
        Set fields = new HashSet();
        fields.add(StandardActiveFields.symbol);
        fields.add(StandardActiveFields.description);
        fields.add(StandardActiveFields.last);
        fields.add(StandardActiveFields.change);
        fields.add(StandardActiveFields.high);
        fields.add(StandardActiveFields.low);
        fields.add(StandardActiveFields.open);
        if (this.activeFields != null) {
            ActiveField fieldMatrix[][] = this.activeFields;
            for (int i = 0, end = fieldMatrix.length; i < end; i++) {
                ActiveField fieldList[] = this.activeFields[i];
                if (fieldList == null)
                    continue;
                ActiveField rowFields[] = fieldList;
                for (int j = 0, n = rowFields.length; j < n; j++) {
                    ActiveField field = rowFields[j];
                    if (field != null)
                        fields.add(field);
                }

            }

        }
        return fields;
    }

    public static final class ViewSectionInfo {
        private String parts;

        /**
         * Only the letter string is kept; the properties argument is not stored.
         */
        ViewSectionInfo(QuoteGridProperties properties, String parts) {
            this.parts = parts;
        }

        @Override
        public final String toString() {
            // Joins the localized names of the letters with " + " in string order, so "HB" gives
            // the header name, then " + ", then the candle name. A letter other than H, B or F
            // adds no text, but its separator is still appended.
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < this.parts.length(); i++) {
                if (i > 0)
                    buffer.append(" + ");
                switch (this.parts.charAt(i)) {
                    case 72: // 'H'
                        buffer.append(QuoteGridProperties.languageManager.getText("comp.quotegrid.header"));
                        break;

                    case 66: // 'B'
                        buffer.append(QuoteGridProperties.languageManager.getText("comp.quotegrid.candle"));
                        break;

                    case 70: // 'F'
                        buffer.append(QuoteGridProperties.languageManager.getText("comp.quotegrid.fields"));
                        break;
                }
            }

            return buffer.toString();
        }

        public final String getParts() {
            return this.parts;
        }
    }

}
