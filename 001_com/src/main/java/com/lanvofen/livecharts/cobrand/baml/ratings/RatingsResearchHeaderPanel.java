package com.lanvofen.livecharts.cobrand.baml.ratings;

import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.ComasFormatter;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.livecharts.applets.ActiveFieldFormatter;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.runtime.symbolactions.SymbolActionPanel;
import com.lanvofen.livecharts.runtime.symbolactions.SymbolActionPanelListener;
import com.lanvofen.livecharts.runtime.symbolactions.SymbolActionProvider;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.SwingConstants;

/**
 * This panel is used when the Ratings pad is in detail mode, with a specific symbol.
 * In this mode, the header contains some quote information such as price, change
 * and percent change.  It also has the symbol action panel.
 */
public final class RatingsResearchHeaderPanel extends RatingsResearchBasePanel implements SymbolActionPanelListener {

    // Master list of relevant fields
    private static final ActiveField[] relevantFields = new ActiveField[]{
            StandardActiveFields.symbol, StandardActiveFields.last,
            StandardActiveFields.change, StandardActiveFields.percentChange,
            StandardActiveFields.lastTradeTime
    };

    /** Symbol info panel, contains the symbol, name and symbol buttons. */
    private SymbolActionPanel symbolPanel;

    /** Width of title */
    private int titleWidth;

    /** Width of subtitle */
    private int subtitleWidth;

    /** Width of trade date */
    private int tradeTimeWidth;


    /** Whether to display price as small quote or not */
    private boolean smallPrice = false;

    /**
     * Creates a new Header panel that displays quote information relevant to the
     * <code>forSymbol</code>.
     *
     * @param model      the base ratings model
     * @param properties the properties to use
     * @param forSymbol  the symbol to display info about
     */
    protected RatingsResearchHeaderPanel(RatingsResearchModel model,
                                         RatingsResearchProperties properties,
                                         String forSymbol) {
        super(model, properties);
        if (forSymbol != null)
            symbolPanel = new SymbolActionProvider(forSymbol, model).createPanel(SwingConstants.LEFT, SwingConstants.CENTER, false);
        else {
            symbolPanel = null;
        }
        resetSizes();
    }

     /**
      * Returns the size the header needs for the current record, or 0x0 when there is no record or
      * its status is not 0. The three width fields only ever grow here, via Math.max, so the
      * layout stays stable as prices tick; resetSizes or reset clears them. paintBackground reads
      * titleWidth, so this must run before painting.
      */
     protected final Dimension getNeededSize() {

        ActiveRecord rec;
        if((rec = model.getActiveRecord()) == null ||
            rec.getStatus() != 0) {
            // kick back a zero size panel
            return new Dimension(0, 0);
        }
        int width = 0;
        int height = 0;
        LiveChartState state = LiveChartState.getInstance();
        String value;
        String exValue;
        String label;

        // format the last value
        if(!CommonUtils.isEmpty((value = formatField(state, StandardActiveFields.last, model, properties)))) {
            value = value.trim();
            FontMetrics fm ;
            // These fonts must match the ones set in paintBackground, or the measured widths will
            // not fit the drawn text.
            if(smallPrice) {
               fm = getFontMetrics(properties.font.deriveFont(Font.BOLD));
            } else {
               // The large price is 2.5 times the base size, e.g. a 12pt font gives 30pt.
               fm = getFontMetrics(properties.font.deriveFont((float) (properties.font.getSize() * 2.5)));
            }
            titleWidth = Math.max(titleWidth, fm.stringWidth(value));
            // First row is the price line plus a 2px gap; paintBackground starts the trade time
            // row at this same offset.
            height = 0 + fm.getHeight() + 2;
            fm = getFontMetrics(properties.font);
            // Change and percent change share the price row, so they add width but no height. The
            // percent is only appended when the change itself is present.
            if(!CommonUtils.isEmpty((exValue = formatField(state, StandardActiveFields.change, model, properties)))) {
                value = exValue.trim();
                if(!CommonUtils.isEmpty((exValue = formatField(state, StandardActiveFields.percentChange, model, properties)))) {
                    value = value + " (" + exValue.trim() + ")";
                }
                subtitleWidth = Math.max(subtitleWidth, fm.stringWidth(value));
            }
            if(!CommonUtils.isEmpty((exValue = formatField(state, StandardActiveFields.lastTradeTime, model, properties)))) {
                value = exValue.trim();
                label = languageManager.getString("comp.detquote.tradetime");
                // Label, a 2px gap, then the value, the same spacing that paintBackground draws.
                tradeTimeWidth = Math.max(tradeTimeWidth, fm.stringWidth(label) + 2 + fm.stringWidth(value));
                height += fm.getHeight() + 2;
            }

            // The price and change sit on one row with a 20px gap, and the trade time row sits
            // below it. For example, title 80 and subtitle 60 give 160; a trade time row of 120
            // leaves 160.
            width = Math.max(titleWidth + subtitleWidth + 20, tradeTimeWidth);

            if(symbolPanel != null) {
                // The symbol panel is stacked below the text rows, so its height adds and its
                // width only counts if it is wider.
                Dimension size =  symbolPanel.getSize();
                height += size.height;
                width = Math.max(width, size.width);
            }
            // 12 covers the 6px horizontal inset used in paintBackground on both sides, so 160
            // becomes 172.
            width += 12;

        }

        return new Dimension(width, height);
    }

    /**
     * Update our size to match current needs.
     *
     * @return true if the size was changed as a result of this
     */
    private boolean updateSize() {
        // Returns true only when a new size was applied, so refreshData can skip its own repaint.
        Dimension neededSize = getNeededSize();
        Dimension mySize = getSize();
        if (neededSize.height != mySize.height ||
                neededSize.width != mySize.width) {
            applySize(new Dimension(neededSize.width, neededSize.height));
            return true;
        }
        return false;
    }

    /**
     * Sets both the preferred and the actual size, then lays out the parent at once so siblings
     * move to fit.
     */
    private void applySize(Dimension size) {
        setPreferredSize(size);
        setSize(size);
        Container parent = getParent();
        if (parent != null && parent.getLayout() != null) {
            parent.getLayout().layoutContainer(parent);
        }
    }


    /**
     * Collapses to 0x0 and clears the accumulated widths, so the next measurement can shrink as
     * well as grow.
     */
    private void resetSizes() {
        applySize(new Dimension(0, 0));
        titleWidth = 0;
        subtitleWidth = 0;
        tradeTimeWidth = 0;
    }

    protected final void reset() {
        if(symbolPanel != null) {
            symbolPanel.setLabelsFont(properties.font);
            symbolPanel.attach(this);
        }
        // Unlike resetSizes, this clears the widths without first collapsing the panel to 0x0.
        titleWidth = subtitleWidth = tradeTimeWidth = 0;

        updateSize();
    }

    @Override
    protected final void unregisterFromModel() {
        super.unregisterFromModel();
        if (symbolPanel != null) {
            symbolPanel.detach(this);
        }
    }


    /**
     * Returns an array of relevant fields that this data listener really wants
     * to receive update information for.
     */
    @Override
    protected final ActiveField[] getRelevantFields() {
        return RatingsResearchHeaderPanel.relevantFields;
    }

    /**
     * A new or cleared record may need a smaller header, so remeasure from zero.
     */
    public final void onRecordRefreshed() {
        resetSizes();
        updateSize();
    }

    /**
     * Called when the data of the record has changed.  Resizes the panel if
     * needed, otherwise just repaints it.
     */
    @Override
    protected final void refreshData() {
        // A size change already lays out the parent; only an unchanged size needs an explicit
        // repaint.
        if (!updateSize()) {
            repaint();
        }
    }

    /**
     * Paints the price, change, trade time and symbol panel of the header.
     *
     * @param g            the graphics object to use for drawing
     * @param width        the width of the rectangle to paint the background for
     * @param height       the height of the rectangle to paint the background for
     * @param printerFriendly set to <code>true</code> if we are printing; together
     *                     with {@link #isPrinterFriendly()} this selects plain
     *                     print colors instead of the screen colors.
     */
    @Override
    protected final void paintBackground(Graphics g, int width, int height,
                                         boolean printerFriendly) {
        // The drawing positions here mirror getNeededSize; change one and the other must follow.
        super.paintBackground(g, width, height, printerFriendly);
        ActiveRecord rec;
        if ((rec = model.getActiveRecord()) != null) {

            LiveChartState state = LiveChartState.getInstance();
            Graphics2D g2d;
            GuiUtil.setActiveTextAntialiasing(g2d = (Graphics2D) g);
            // Black print colors are used only when the caller asks for printer-friendly output
            // and the panel is printer friendly.
            boolean printing = printerFriendly && isPrinterFriendly();

            String value;
            String exValue;
            String label;

            // format the last value
            if(!CommonUtils.isEmpty((value = formatField(state, StandardActiveFields.last, model, properties)))) {
                value = value.trim();
                g2d.setColor(printing ? PrintUtils.black :
                        properties.foregroundColor);
                if(smallPrice) {
                    g2d. setFont(properties.font.deriveFont(Font.BOLD));
                } else {
                    g2d.setFont(properties.font.deriveFont((float) (properties.font.getSize() * 2.5)));
                }
                FontMetrics fm = g2d.getFontMetrics();

                int horizInset = 6;
                // Baseline that centres a line of fm.getHeight() pixels. For example, height 36,
                // max ascent 28 and max descent 8 give (36 + 28 - 8) / 2 = 28.
                int vertInset = (fm.getHeight() +fm.getMaxAscent() - fm.getMaxDescent()) / 2;
                g2d.drawString(value, horizInset, vertInset);

                g2d.setFont(properties.font);
                // The next row's top is taken from the large price font, before fm switches to the
                // base font.
                int y = 0 + fm.getHeight() + 2;
                fm = g2d.getFontMetrics(properties.font);
                if(!CommonUtils.isEmpty((exValue = formatField(state, StandardActiveFields.change, model, properties)))) {
                    value = exValue.trim();
                    if(!CommonUtils.isEmpty((exValue = formatField(state, StandardActiveFields.percentChange, model, properties)))) {
                        value = value + " (" + exValue.trim() + ")";
                    }
                    // Uses the accumulated titleWidth rather than this price's width, so the
                    // change text keeps its place as the price width varies.
                    int x = horizInset +titleWidth + 20;
                    g2d.setColor(model.getDirectionColor());
                    g2d.drawString(value, x, vertInset);
                }
                if(!CommonUtils.isEmpty((exValue = formatField(state, StandardActiveFields.lastTradeTime, model, properties)))) {
                    value = exValue.trim();
                    label = languageManager.getString("comp.detquote.tradetime");
                    // Same centring formula, applied to a base-font row starting at y.
                    int yloc = y + (fm.getHeight() +fm.getMaxAscent() - fm.getMaxDescent()) / 2;
                    g2d.setColor(printing ? PrintUtils.black :
                        properties.labelColor);
                    g2d.drawString(label, horizInset, yloc);
                    g2d.setColor(printing ? PrintUtils.black :
                        properties.foregroundColor);
                    g2d.drawString(value, horizInset + fm.stringWidth(label) + 2, yloc);
                    y += fm.getHeight() + 2;
                }

                if(symbolPanel != null) {
                    Color color = printing ? PrintUtils.black :
                            properties.symbolColor;
                    // Places the symbol panel below the last text row drawn.
                    symbolPanel.applyStyle(color, properties.font,
                            horizInset, y);
                    symbolPanel.getSize();
                }
            }
        }
    }

    public final void onPanelChanged() {
        if (symbolPanel != null) {
            // Only the symbol panel area needs redrawing.
            repaint(symbolPanel.getBounds());
        }
    }



    /**
     * Returns "" for a null field or model, and may return null when neither formatter yields text
     * and no format definition is available. Callers check the result with CommonUtils.isEmpty
     * before trimming it.
     */
    private static String formatField(LiveChartState state, ActiveField field,
                                      RatingsResearchModel model,
                                      RatingsResearchProperties properties) {
        if (field == null || model == null) {
            return "";
        }

        String formatted;
        // The fuller formatting through the format definition is only tried when this first
        // formatter returns null.
        if(properties.showFullPrec) {
            formatted = ComasFormatter.formatWithCommas(model.getActiveRecord(), field);
        } else {
            formatted = ActiveFieldFormatter.formatNumber(
                model.getActiveRecord(), field);
        }
        if (formatted == null) {
            FormatDefinition formatDefinition = null;

            try {
                // getLiveFormatDef returns null before a symbol is set and after the model
                // releases its resources.
                formatDefinition = model.getLiveFormatDef().getFormatDefinition();
            } catch (NullPointerException ex) {
                // no format definition available yet
            }

            if (formatDefinition != null) {
                formatted = ActiveFieldFormatter.formatFieldFully(
                    model.getActiveRecord(), field, model.getErgonomicName(),
                    formatDefinition, true, true, true, false, false,
                    state.getTimeZone(), model.getTimeZoneOffset(), properties.showFullPricePrec);

            }
        }
        return formatted;
    }
    
    public final void setIsSmallPrice(boolean small) {
        // The small and large price fonts measure differently, so a change collapses the panel and
        // remeasures it; an unchanged flag does nothing.
        if(smallPrice != small) {
            smallPrice = small;
            resetSizes();
            updateSize();
            revalidate();
        }
    }
}
