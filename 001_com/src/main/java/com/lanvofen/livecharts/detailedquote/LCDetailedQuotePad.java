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

/**
 * Pad showing the detailed quote of a symbol, optionally with a titlebar label listing related ETF or CEF symbols.
 */
public class LCDetailedQuotePad extends LCPad {

    /**
     * Created before the constructor body runs, so it exists when it is added to the layout and
     * when setProperties and the other methods below use it.
     */
    protected DetailedQuotePanel detailedQuotePanel = new DetailedQuotePanel(true, this);

    public LCDetailedQuotePad(LiveChartState chartState, LCSessionProperties sessionProperties) {
        this(chartState, Messages2.getString("comp.detquote.title"), sessionProperties, true);
    }

    protected LCDetailedQuotePad(final LiveChartState chartState, String title,
                                 LCSessionProperties sessionProperties, boolean addAdditionalInfo) {
        super(chartState, title, sessionProperties);
        add(detailedQuotePanel, BorderLayout.CENTER);

        // additionalInfo stays null when this flag is false, so every later use of it checks for
        // null first.
        if (addAdditionalInfo) {
            final TitlebarPanel titlebar = getTitlebarPanel();
            additionalInfo = new LCDetailedQuotePad$SymbolAdditionalInfo(this, "");
            titlebar.add(new LCLabel("  "));
            titlebar.add(additionalInfo);
        }

        // The stored symbol is the one restored by activate().
        hibernatedSymbol = sessionProperties.getProperty("symbol");

        setProperties(sessionProperties);

        addSelfDropTarget();

    }

    private String hibernatedSymbol;

    @Override
    public final void hibernate() {

        super.hibernate();

        // The current symbol is kept before setSymbol(null) clears the panel, so activate() can
        // restore it.
        hibernatedSymbol = detailedQuotePanel.getSymbol();

        setSymbol(null);

        detailedQuotePanel.releaseImage();
        if (additionalInfo != null)
            additionalInfo.deactivateRecords();
    }

    @Override
    public final boolean activate() {
        if (!super.activate())
            return false;

        // Only a non-empty saved symbol is restored; otherwise the panel stays without a symbol.
        if (!CommonUtils.isEmpty(hibernatedSymbol))
            setSymbol(hibernatedSymbol);

        // records is non-null only while the popup exists; this restarts the feeds that
        // hibernate() stopped.
        if (additionalInfo != null && additionalInfo.records != null) {
            for (LCDetailedQuotePad$SymbolAdditionalInfo.MySymbolRecord record : additionalInfo.records) {
                record.start();
            }
        }

        return true;
    }

    @Override
    public final void dispose() {
        super.dispose();
        detailedQuotePanel.releaseResources();
        if (additionalInfo != null)
            additionalInfo.hidePopup();
    }

    @Override
    public LCSessionProperties getProperties() {
        LCSessionProperties sessionProperties = super.getProperties();
        String symbol = detailedQuotePanel.getSymbol();
        // While hibernated the panel holds no symbol, so the saved one is written instead. The
        // property is always a string, never null.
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
        LCSessionProperties sessionProperties = super.getSavableProperties();
        detailedQuotePanel.writeFieldSettings(sessionProperties);
        // The "instrument" key is dropped from what gets saved.
        sessionProperties.remove("instrument");
        return sessionProperties;
    }

    @Override
    public void setProperties(LCSessionProperties sessionProperties) {
        super.setProperties(sessionProperties);
        detailedQuotePanel.setProperties(sessionProperties);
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
        // A banned pad ignores every symbol change, including the null set by hibernate().
        if (isBanned())
            return;

        super.setSymbol(symbol);
        detailedQuotePanel.setSymbol(symbol);
    }

    @Override
    protected void setHibernatedSymbol(String hibernatedSymbol) {
        this.hibernatedSymbol = hibernatedSymbol;
    }

    @Override
    public void onTimeZoneChange(LiveChartState chartState) {
        detailedQuotePanel.requestRepaint();
    }

    @Override
    public boolean isLinkable() {
        return true;
    }

    @Override
    public final void printPad() {
        BorderPrintInfo borderPrintInfo = new BorderPrintInfo();
        borderPrintInfo.setHeaderTitle(getPadInfo().getLabel());

        printWithInfo(detailedQuotePanel, borderPrintInfo);
    }

    @Override
    public final void showProperties() {
        detailedQuotePanel.showPropertiesDialog();
    }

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
            // The text is set before the visibility changes. Hiding a visible label also closes
            // its popup; see SymbolAdditionalInfo.setVisible.
            additionalInfo.setVisible(visible);
        }
    }

    private LCDetailedQuotePad$SymbolAdditionalInfo additionalInfo;
}
