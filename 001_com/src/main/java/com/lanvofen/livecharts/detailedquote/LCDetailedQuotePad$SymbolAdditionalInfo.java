package com.lanvofen.livecharts.detailedquote;

import com.lanvofen.jmaf.StatusSource;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.jmaf.util.CEFMapper;
import com.lanvofen.jmaf.util.ETFMapper;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.runtime.SymbolRecord;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.SynchronizedTimer;
import com.lanvofen.util.SynchronizedTimerListener;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.border.LineBorder;

/**
 * The label at the right end of the detailed quote's titlebar; it opens a popup listing the symbols
 * related to the current ETF or CEF symbol together with their last values.
 */
final class LCDetailedQuotePad$SymbolAdditionalInfo extends LCLabel implements SynchronizedTimerListener {
    // timeout until the popup pane will be shown, if the user leaves the mouse over the text instead of clicking it
    SynchronizedTimer timer = new SynchronizedTimer(1000L, 1);
    MySymbolRecord[] records;
    private LCPopupMenu popupMenu;
    final LCDetailedQuotePad pad;

    /**
     * Hover colors
     */
    private Color normalColor;
    private Color hoverColor;

    /**
     * Ignores foreground changes from outside; the label sets its own colors.
     */
    @Override
    public final void setForeground(Color fg) {
        // do nothing
    }

    /**
     * Calls super because this class's own setForeground does nothing.
     */
    void applyHoverColor() {
        super.setForeground(hoverColor);
    }

    void restoreNormalColor() {
        super.setForeground(normalColor);
    }

    public LCDetailedQuotePad$SymbolAdditionalInfo(LCDetailedQuotePad l, String s) {
        super(s);
        pad = l;
        // The label starts hidden until the pad calls setAdditionalInfoVisible(true).
        super.setVisible(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        normalColor = LCProperties.getInstance().getColor("TITLEBAR_COLOR");
        hoverColor = GuiUtil.shiftColor(normalColor, 128);

        addMouseListener(new MouseAdapter() {
            @Override
            public final void mouseEntered(MouseEvent e) {
                applyHoverColor();
                // Hovering for 1000 ms opens the popup through onTimerTick.
                timer.addListener(LCDetailedQuotePad$SymbolAdditionalInfo.this, 1000L);
            }

            @Override
            public final void mouseExited(MouseEvent e) {
                timer.removeListener(LCDetailedQuotePad$SymbolAdditionalInfo.this);
                restoreNormalColor();
            }

            @Override
            public final void mouseClicked(MouseEvent e) {
                // The pending hover timer is cancelled so a click does not open the popup a second
                // time.
                timer.removeListener(LCDetailedQuotePad$SymbolAdditionalInfo.this);
                showPopup();
            }

        });
    }

    public final void deactivateRecords() {
        if (records != null)
            for (MySymbolRecord record : records)
                record.stop();
    }

    /**
     * Acts only while a popup exists. Stops the record feeds and clears records and metrics, so
     * the next showPopup rebuilds the list for the current symbol.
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
        // The timer is used once per hover, so the listener is removed on its first tick.
        timer.removeListener(this);
        showPopup();
    }

    public final void setProperties(LCSessionProperties properties) {
        // Without an "fg" or "over" key the colors stay unchanged.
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

    private LCDetailedQuotePad$SymbolAdditionalInfo$MyPanel panel;
    int symbolWidth;
    private int valueWidth;
    int lineHeight, ascent;

    /**
     * Requires records and panel to be set, as showPopup does before calling this.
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
        // When every value is empty, an 8 px column is kept instead of ": " plus text.
        if (valueWidth > 0)
            valueWidth += fm.stringWidth(": ");
        else
            valueWidth = 8;
        lineHeight = fm.getAscent() + fm.getDescent();
        ascent = fm.getAscent();
        // The width adds 2 px of margin on each side. The height is a 2 px gap above each line and
        // one below the last; for example, 3 lines of 14 px give 42 + (4 << 1) = 50.
        final Dimension d = new Dimension(4 + symbolWidth + valueWidth, (records.length * lineHeight) + ((records.length + 1) << 1));

        // The panel is resized only when its size actually changes.
        if (!d.equals(panel.getSize())) {
            panel.setPreferredSize(d);
            panel.setMinimumSize(d);
            panel.setMaximumSize(d);
            panel.setSize(d);
        }
    }

    void showPopup() {

        final DetailedQuoteProperties props = pad.detailedQuotePanel.getDetailedQuoteProperties();

        // The symbol list is built once per popup, and re-showing it reuses the existing records.
        // hidePopup resets this.
        if (popupMenu == null) {
            popupMenu = new LCPopupMenu();
            popupMenu.removeAll();

            panel = new LCDetailedQuotePad$SymbolAdditionalInfo$MyPanel(this);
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
            // For any other category the list is empty and the popup shows no lines (height 2).
            records = new MySymbolRecord[v.size()];
            for (int i = 0; i < records.length; i++)
                records[i] = new MySymbolRecord(v.get(i));
        }

        // size the popup panel to the records
        updateSize();

        popupMenu.setBorder(new LineBorder(props.symbolColor, 1));
        popupMenu.show(this, 0, this.getHeight());
    }

    final class MySymbolRecord extends SymbolRecord {

        public String formattedValue;

        public MySymbolRecord(String symbol) {
            super(symbol);
            // Each record starts its feed as soon as it is created. A NaN last value formats as an
            // empty string.
            start();
            formatValue();
        }

        private void formatValue() {
            double val = activeRecord.readDoubleField(StandardActiveFields.last);

            final DetailedQuoteProperties props = pad.detailedQuotePanel.getDetailedQuoteProperties();

            formattedValue = Double.isNaN(val) ? "" : getFormattedValueWithOptions(StandardActiveFields.last, props.showFullPrec, props.showFullPricePrec).trim();
        }

        @Override
        public final void onFieldsChanged(ActiveRecord record, ActiveField[] aFields) {
            super.onFieldsChanged(record, aFields);
            formatValue();
            updateSize();
            // Packing after updateSize lets the popup follow the new panel size when a value's
            // width changes.
            popupMenu.pack();
            popupMenu.repaint();
        }

        @Override
        public final void onStatusChanged(StatusSource src, int oldStatus, int newStatus) {
            super.onStatusChanged(src, oldStatus, newStatus);
            // A status change switches a line between its icon and its value, so the size is
            // recomputed.
            updateSize();
            popupMenu.pack();
            popupMenu.repaint();
        }
    }
}
