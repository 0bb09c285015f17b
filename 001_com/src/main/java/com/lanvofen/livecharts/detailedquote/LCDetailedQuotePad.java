/*
 * Puts a DetailedQuotePanel in the pad's centre and passes symbol, property, print and repaint
 * requests on to it. When built with additional info, a clickable titlebar label opens a popup
 * listing symbols related to the current symbol. Each popup row is backed by a live record that
 * keeps its last value formatted and resizes the popup when its data or status changes.
 * Hibernating saves the panel's symbol, clears it and stops the popup records; activating restores
 * the symbol and restarts them. The saved symbol also answers getProperties while the pad is
 * hibernated and the panel holds no symbol.
 */
package com.lanvofen.livecharts.detailedquote;

import com.lanvofen.livecharts.applets.LCPad;
import com.lanvofen.livecharts.applets.TitlebarPanel;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.print.border.BorderPrintInfo;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.BorderLayout;
import java.awt.Image;
import com.lanvofen.jmaf.StatusSource;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.jmaf.util.CEFMapper;
import com.lanvofen.jmaf.util.ETFMapper;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.runtime.SymbolRecord;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.SynchronizedTimer;
import com.lanvofen.util.SynchronizedTimerListener;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import javax.swing.border.LineBorder;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.ImageObserver;
import javax.swing.JPanel;

/**
 * Pad showing the detailed quote of a symbol, optionally with a titlebar label listing related ETF or CEF symbols.
 */
public class LCDetailedQuotePad extends LCPad {

    /**
     * Field initializers run before the constructor body, so the panel already exists when the
     * constructor adds it to the layout.
     */
    protected DetailedQuotePanel detailedQuotePanel = new DetailedQuotePanel(true, this);

    /**
     * Uses the localized title and always enables the related-symbols titlebar label.
     */
    public LCDetailedQuotePad(LiveChartState chartState, LCSessionProperties sessionProperties) {
        this(chartState, Messages2.getString("comp.detquote.title"), sessionProperties, true);
    }

    /**
     * The label is created before setProperties runs because setProperties forwards its colours
     * only when additionalInfo is non-null. The stored "symbol" is only remembered here; activate
     * applies it.
     */
    protected LCDetailedQuotePad(final LiveChartState chartState, String title,
                                 LCSessionProperties sessionProperties, boolean addAdditionalInfo) {
        super(chartState, title, sessionProperties);
        add(detailedQuotePanel, BorderLayout.CENTER);

        if (addAdditionalInfo) {
            final TitlebarPanel titlebar = getTitlebarPanel();
            // Starts empty and hidden; setAdditionalInfoVisible supplies its text and visibility.
            additionalInfo = new SymbolAdditionalInfo(this, "");
            titlebar.add(new LCLabel("  "));
            titlebar.add(additionalInfo);
        }

        // Read back from the "symbol" key that getProperties writes.
        hibernatedSymbol = sessionProperties.getProperty("symbol");

        setProperties(sessionProperties);

        addSelfDropTarget();

    }

    /**
     * Symbol that activate restores; set from session properties at construction, from the panel
     * in hibernate, or through setHibernatedSymbol.
     */
    private String hibernatedSymbol;

    @Override
    public final void hibernate() {

        super.hibernate();

        // Must be read before setSymbol(null) clears the panel, or the symbol to restore would be
        // lost.
        hibernatedSymbol = detailedQuotePanel.getSymbol();

        setSymbol(null);

        detailedQuotePanel.releaseImage();
        // Stops the records but keeps the array, so activate can restart the same rows.
        if (additionalInfo != null)
            additionalInfo.deactivateRecords();
    }

    @Override
    public final boolean activate() {
        // When the superclass refuses activation, neither the symbol nor the records are restored.
        if (!super.activate())
            return false;

        if (!CommonUtils.isEmpty(hibernatedSymbol))
            setSymbol(hibernatedSymbol);

        // records is null when the popup was never opened or was closed by hidePopup.
        if (additionalInfo != null && additionalInfo.records != null) {
            for (SymbolAdditionalInfo.MySymbolRecord record : additionalInfo.records) {
                record.start();
            }
        }

        return true;
    }

    @Override
    public final void dispose() {
        super.dispose();
        detailedQuotePanel.releaseResources();
        // hidePopup also stops and drops the records; it does nothing if the popup was never
        // built.
        if (additionalInfo != null)
            additionalInfo.hidePopup();
    }

    @Override
    public LCSessionProperties getProperties() {
        LCSessionProperties sessionProperties = super.getProperties();
        String symbol = detailedQuotePanel.getSymbol();
        // Order of preference: the panel's symbol; if that is empty and the pad is hibernated, the
        // saved symbol, or "" when it is null; otherwise "". The "symbol" key is therefore always
        // written.
        if (CommonUtils.isEmpty(symbol))
            if (isHibernated())
                symbol = CommonUtils.stringOrDefault(hibernatedSymbol, "");
            else
                symbol = "";

        sessionProperties.setProperty("symbol", symbol);
        detailedQuotePanel.writeProperties(sessionProperties);
        return sessionProperties;
    }

    @Override
    public final LCSessionProperties getSavableProperties() {
        // Adds the panel's field settings and removes any "instrument" entry from the superclass
        // result.
        LCSessionProperties sessionProperties = super.getSavableProperties();
        detailedQuotePanel.writeFieldSettings(sessionProperties);
        sessionProperties.remove("instrument");
        return sessionProperties;
    }

    @Override
    public void setProperties(LCSessionProperties sessionProperties) {
        super.setProperties(sessionProperties);
        detailedQuotePanel.setProperties(sessionProperties);
        // Only the entries under the "etfinfo." prefix reach the label, which looks for "fg" and
        // "over".
        if (additionalInfo != null)
            additionalInfo.setProperties(sessionProperties.getSubProperties("etfinfo."));
    }

    @Override
    public Image getImage() {
        return ResourceManager.detailedQuotePadImage;
    }

    @Override
    public final boolean isPrintable() {
        return true;
    }

    @Override
    public void setSymbol(String symbol) {
        // A banned pad ignores symbol changes completely; neither the superclass nor the panel is
        // updated.
        if (isBanned())
            return;

        super.setSymbol(symbol);
        detailedQuotePanel.setSymbol(symbol);
    }

    @Override
    protected void setHibernatedSymbol(String hibernatedSymbol) {
        // Replaces the symbol that the next activate will restore.
        this.hibernatedSymbol = hibernatedSymbol;
    }

    @Override
    public void onTimeZoneChange(LiveChartState chartState) {
        // A time zone change only alters how values are displayed, so a repaint is enough.
        detailedQuotePanel.requestRepaint();
    }

    @Override
    public boolean isLinkable() {
        return true;
    }

    @Override
    public final void printPad() {
        // The printed header is the pad's label and the printed component is the quote panel
        // alone.
        BorderPrintInfo borderPrintInfo = new BorderPrintInfo();
        borderPrintInfo.setHeaderTitle(getPadInfo().getLabel());

        printWithInfo(detailedQuotePanel, borderPrintInfo);
    }

    @Override
    public final void showProperties() {
        detailedQuotePanel.showPropertiesDialog();
    }

    /**
     * The text depends on the panel's symbol category. For any other category the text is empty,
     * yet the label still becomes visible when visible is true. Hiding the label through its
     * setVisible override also closes an open popup.
     */
    public final void setAdditionalInfoVisible(boolean visible) {
        if (additionalInfo != null) {
            if (visible) {
                final int category = detailedQuotePanel.getSymbolCategory();
                // 34: ETF, 37: CEF
                if (category == 34)
                    additionalInfo.setText(Messages2.getString("comp.detquote.etfsymbols"));
                else if (category == 37)
                    additionalInfo.setText(Messages2.getString("comp.detquote.cefsymbols"));
                else
                    additionalInfo.setText("");
            } else
                additionalInfo.setText("");
            additionalInfo.setVisible(visible);
        }
    }

    /**
     * Null when the pad was built with addAdditionalInfo false; every use checks for that.
     */
    private SymbolAdditionalInfo additionalInfo;

    /**
     * The label at the right end of the detailed quote's titlebar; it opens a popup listing the symbols
     * related to the current ETF or CEF symbol together with their last values.
     */
    static final class SymbolAdditionalInfo extends LCLabel implements SynchronizedTimerListener {
        // timeout until the popup pane will be shown, if the user leaves the mouse over the text instead of clicking it
        SynchronizedTimer timer = new SynchronizedTimer(1000L, 1);
        /**
         * Created on the first showPopup and set back to null by hidePopup; MyPanel.paint and
         * updateSize read it.
         */
        MySymbolRecord[] records;
        /**
         * Non-null means the popup and its records have been built; showPopup reuses them.
         */
        private LCPopupMenu popupMenu;
        /**
         * Owning pad; supplies the quote panel's display properties, symbol category and current
         * symbol.
         */
        final LCDetailedQuotePad pad;

        /**
         * Hover colors
         */
        private Color normalColor;
        /**
         * By default derived from the titlebar colour with GuiUtil.shiftColor(normalColor, 128).
         */
        private Color hoverColor;

        /**
         * Ignores foreground changes from outside; the label sets its own colors.
         */
        @Override
        public final void setForeground(Color fg) {
            // do nothing
        }

        /**
         * Calls super because this class's own setForeground ignores every call.
         */
        void applyHoverColor() {
            super.setForeground(hoverColor);
        }

        void restoreNormalColor() {
            super.setForeground(normalColor);
        }

        /**
         * Hovering registers a 1000 ms timer listener and leaving cancels it. A click cancels the
         * timer and opens the popup at once, so it opens on either a click or a long hover.
         */
        public SymbolAdditionalInfo(LCDetailedQuotePad l, String s) {
            super(s);
            pad = l;
            super.setVisible(false);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

            normalColor = LCProperties.getInstance().getColor("TITLEBAR_COLOR");
            hoverColor = GuiUtil.shiftColor(normalColor, 128);

            addMouseListener(new MouseAdapter() {
                @Override
                public final void mouseEntered(MouseEvent e) {
                    applyHoverColor();
                    timer.addListener(SymbolAdditionalInfo.this, 1000L);
                }

                @Override
                public final void mouseExited(MouseEvent e) {
                    timer.removeListener(SymbolAdditionalInfo.this);
                    restoreNormalColor();
                }

                @Override
                public final void mouseClicked(MouseEvent e) {
                    timer.removeListener(SymbolAdditionalInfo.this);
                    showPopup();
                }

            });
        }

        /**
         * Only stops the live records; the array stays so they can be restarted.
         */
        public final void deactivateRecords() {
            if (records != null)
                for (MySymbolRecord record : records)
                    record.stop();
        }

        /**
         * Resetting everything makes the next showPopup rebuild the records from the pad's symbol
         * at that moment. Does nothing when no popup exists.
         */
        public final void hidePopup() {
            if (popupMenu != null) {
                popupMenu.setVisible(false);
                popupMenu = null;
                deactivateRecords();
                records = null;
                symbolWidth = 0;
                valueWidth = 0;
                lineHeight = 0;
                ascent = 0;
            }
        }

        @Override
        public final void setVisible(boolean visible) {
            // Only a change from visible to hidden closes the popup.
            if (isVisible() && !visible)
                hidePopup();
            super.setVisible(visible);
        }

        public final void onTimerTick() {
            // The listener is removed first so the popup opens once per hover and not on every
            // tick.
            timer.removeListener(this);
            showPopup();
        }

        public final void setProperties(LCSessionProperties properties) {
            // Nothing changes unless one of the two keys is present; a missing key keeps the
            // current colour. The label keeps its hover colour unless it currently matches the old
            // normal colour exactly (tolerance 0).
            if (properties.containsKey("fg") || properties.containsKey("over")) {
                final Color oldNormalColor = normalColor;
                normalColor = properties.getColor("fg", normalColor);
                hoverColor = properties.getColor("over", hoverColor);
                // keep the hover state unless the label currently shows the normal color
                if (GuiUtil.isCloseTo(getForeground(), oldNormalColor, 0))
                    super.setForeground(normalColor);
                else
                    super.setForeground(hoverColor);
            }
        }

        /**
         * Drawing surface inside the popup; replaced each time the popup is rebuilt.
         */
        private MyPanel panel;
        /**
         * Layout metrics filled by updateSize and read by MyPanel.paint.
         */
        int symbolWidth;
        private int valueWidth;
        int lineHeight, ascent;

        /**
         * Width is 4 + widest symbol + widest value, where the value width includes ": ". If every
         * value is empty, a fixed 8 is used instead. Height gives 2 px above, between and below
         * rows: 3 records with lineHeight 14 give 3*14 + 4*2 = 50. A 30 px symbol and a 40 px
         * value give 74 px wide. The size is set only when it changes, and preferred, minimum and
         * maximum are pinned so the popup cannot stretch the panel.
         */
        private void updateSize() {
            final DetailedQuoteProperties props = pad.detailedQuotePanel.getDetailedQuoteProperties();
            final FontMetrics fm = getFontMetrics(props.font);
            symbolWidth = 0;
            valueWidth = 0;
            for (int i = 0; i < records.length; i++) {
                symbolWidth = Math.max(symbolWidth, fm.stringWidth(records[i].getSymbol()));
                valueWidth = Math.max(valueWidth, fm.stringWidth(records[i].formattedValue));
            }
            if (valueWidth > 0)
                valueWidth += fm.stringWidth(": ");
            else
                valueWidth = 8;
            lineHeight = fm.getAscent() + fm.getDescent();
            ascent = fm.getAscent();
            final Dimension d = new Dimension(4 + symbolWidth + valueWidth, (records.length * lineHeight) + ((records.length + 1) << 1));

            if (!d.equals(panel.getSize())) {
                panel.setPreferredSize(d);
                panel.setMinimumSize(d);
                panel.setMaximumSize(d);
                panel.setSize(d);
            }
        }

        /**
         * Only the first call after hidePopup reads the pad's symbol and builds records; later
         * calls reuse them and just resize and reshow. A category with no mapping gives zero rows.
         */
        void showPopup() {

            final DetailedQuoteProperties props = pad.detailedQuotePanel.getDetailedQuoteProperties();

            if (popupMenu == null) {
                popupMenu = new LCPopupMenu();
                popupMenu.removeAll();

                panel = new MyPanel(this);
                // Null layout: the panel has no children and paints everything itself.
                panel.setLayout(null);
                panel.setOpaque(false);
                popupMenu.add(panel);

                final int category = pad.detailedQuotePanel.getSymbolCategory();
                final List<String> v;
                // 34: ETF, 37: CEF
                if (category == 34)
                    v = ETFMapper.getRelatedSymbols(pad.getSymbol());
                else if (category == 37)
                    v = CEFMapper.expandCefs(pad.getSymbol());
                else
                    v = new ArrayList<String>();
                records = new MySymbolRecord[v.size()];
                for (int i = 0; i < records.length; i++)
                    records[i] = new MySymbolRecord(v.get(i));
            }

            // size the popup panel to the records
            updateSize();

            popupMenu.setBorder(new LineBorder(props.symbolColor, 1));
            // Opens directly below the label, aligned with its left edge.
            popupMenu.show(this, 0, this.getHeight());
        }

        /**
         * Starts its live subscription in the constructor, so rows update as soon as they are
         * created.
         */
        final class MySymbolRecord extends SymbolRecord {

            public String formattedValue;

            public MySymbolRecord(String symbol) {
                super(symbol);
                start();
                formatValue();
            }

            /**
             * A NaN last value becomes "", which updateSize measures as zero width. Otherwise the
             * value is formatted with the panel's precision options and trimmed.
             */
            private void formatValue() {
                double val = activeRecord.readDoubleField(StandardActiveFields.last);

                final DetailedQuoteProperties props = pad.detailedQuotePanel.getDetailedQuoteProperties();

                formattedValue = Double.isNaN(val) ? "" : getFormattedValueWithOptions(StandardActiveFields.last, props.showFullPrec, props.showFullPricePrec).trim();
            }

            /**
             * Each update reformats the value, recomputes the size and repacks, so the popup
             * widens to the longest value.
             */
            @Override
            public final void onFieldsChanged(ActiveRecord record, ActiveField[] aFields) {
                super.onFieldsChanged(record, aFields);
                formatValue();
                updateSize();
                popupMenu.pack();
                popupMenu.repaint();
            }

            /**
             * A status change can switch a row between a status icon and its value, so the size is
             * recomputed.
             */
            @Override
            public final void onStatusChanged(StatusSource src, int oldStatus, int newStatus) {
                super.onStatusChanged(src, oldStatus, newStatus);
                updateSize();
                popupMenu.pack();
                popupMenu.repaint();
            }
        }

        /**
         * Implements ImageObserver so it can pass itself to GuiUtil.drawStatusIcon.
         */
        static final class MyPanel extends JPanel implements ImageObserver {

            private SymbolAdditionalInfo owner;

            MyPanel(SymbolAdditionalInfo info) {
                this.owner = info;
            }

            /**
             * Rows follow updateSize's layout: the first baseline is at 2 + ascent and each row
             * moves down lineHeight + 2. Values start at 2 + symbolWidth. A non-zero record status
             * draws an icon 2 px further right, its top at the row top (yPos - ascent), in place
             * of the value.
             */
            @Override
            public final void paint(Graphics graphics) {
                DetailedQuoteProperties properties = this.owner.pad.detailedQuotePanel.getDetailedQuoteProperties();
                Graphics2D graphics2D = (Graphics2D) graphics;
                graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                graphics2D.setColor(properties.backgroundColor);
                graphics2D.fillRect(0, 0, this.getWidth(), this.getHeight());
                graphics2D.setFont(properties.font);
                int yPos = 2 + this.owner.ascent;
                SymbolAdditionalInfo.MySymbolRecord[] records = this.owner.records;
                int count = records.length;
                int index = 0;
                while (index < count) {
                    SymbolAdditionalInfo.MySymbolRecord record = records[index];
                    graphics2D.setColor(properties.symbolColor);
                    graphics2D.drawString(record.getSymbol(), 2, yPos);
                    int j = 2 + this.owner.symbolWidth;
                    int status = record.getRecordStatus();
                    if (status != 0) {
                        GuiUtil.drawStatusIcon(graphics2D, j + 2, yPos - this.owner.ascent, status, this);
                    } else {
                        if (record.formattedValue != null) {
                            graphics2D.setColor(properties.foregroundColor);
                            graphics2D.drawString(": " + record.formattedValue, j, yPos);
                        }
                    }
                    yPos += this.owner.lineHeight + 2;
                    ++index;
                }
            }


        }
    }
}
