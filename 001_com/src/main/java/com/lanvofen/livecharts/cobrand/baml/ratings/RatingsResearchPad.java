/*
 * Shows a ratings research panel in a scroll pane and keeps the pad's chrome in step with the
 * panel's model. Symbol, property and time zone changes pass from the pad to the panel, and model
 * status changes pass back to the pad's status message and footer. The symbol is kept in the
 * "symbol" session property. Hibernate saves the panel's current symbol and clears it, and
 * activate restores it. A titlebar button asks the model to query its research again.
 */
package com.lanvofen.livecharts.cobrand.baml.ratings;

import com.lanvofen.jmaf.StatusListener;
import com.lanvofen.jmaf.StatusSource;
import com.lanvofen.livecharts.cobrand.baml.applets.BamlPad;
import com.lanvofen.livecharts.common.LCScrollPane;
import com.lanvofen.livecharts.common.SmallButton;
import com.lanvofen.livecharts.print.border.BorderPrintInfo;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Pad that displays and updates detailed ratings panels for a symbol.
 */
public class RatingsResearchPad extends BamlPad implements StatusListener  {

    /**
     * Properties that determine the look and feel and other attributes
     * of the pad.
     */
    private RatingsResearchProperties properties;

    /** Panel that displays all the ratings updates */
    RatingsResearchPanel panel3;

    /** Scroll pane for the notes and ratings display */
    private LCScrollPane scrollPane;

    /** Symbol we are hibernating */
    private String hibernatedSymbol;
    private SmallButton refreshButton;


    public RatingsResearchPad(LiveChartState state, LCSessionProperties sp) {
        this(state, Messages2.getString("comp.ratings.title"), sp);
    }

    public RatingsResearchPad(LiveChartState state, String id, LCSessionProperties sp) {
        super(state, id, sp);
        refreshButton = new SmallButton(ResourceManager.refreshStateIcon);
        refreshButton.setToolTipText(Messages2.getString("common.refresh"));
        // The listener reads panel3 when the button is clicked, not when it is built, so the panel
        // created further down is already in place. requestData(true) sends a realtime research
        // query and sets the model's research status to pending (1).
        refreshButton.addActionListener(new ActionListener() {
                public final void actionPerformed(ActionEvent e) {
                    RatingsResearchModel rm = RatingsResearchPad.this.panel3.getModel();
                    rm.requestData(true);
                }
            }
        );
        titlebarPanel.add(refreshButton);

        properties = new RatingsResearchProperties();

        // The panel must exist before setProperties and the status subscription below, because
        // both go through panel3.
        panel3 = new RatingsResearchPanel(properties);

        scrollPane = new LCScrollPane(panel3);
        scrollPane.setOpaque(false);
        scrollPane.getViewport().setOpaque(false);

        add(scrollPane, BorderLayout.CENTER);

        // The symbol is only remembered here; it is applied when activate runs, so a pad created
        // from saved properties starts with no subscription.
        hibernatedSymbol = sp.getProperty("symbol");

        this.setProperties(sp);
        refreshChrome();
        panel3.getModel().addStatusListener(this);
    }

    /**
     * Return true if the pad must be linkable to accounts, otherwise
     *         false
     */
    @Override
    public boolean isAccountLinkable() {
        return false;
    }

    public final boolean isPersistent() {
        return true;
    }

    @Override
    public final void refresh(boolean b) {
    }

    @Override
    public final void showProperties() {
        panel3.onAction();
    }

    /**
     * Activates the pad, if not already activated, and restores the
     * hibernated symbol.
     *
     * @return false if the pad could not be activated
     */
    @Override
    public final boolean activate() {
        if (!super.activate()) {
            return false;
        }

        // If no symbol was saved, the panel keeps whatever symbol it has.
        if (!CommonUtils.isEmpty(hibernatedSymbol)) {
            this.setSymbol(hibernatedSymbol);
        }
        return true;
    }

    @Override
    public final void hibernate() {
        super.hibernate();
        // The symbol is read before it is cleared, because setSymbol(null) makes the model release
        // its record and research subscriptions, and the name would otherwise be lost.
        this.hibernatedSymbol = panel3.getSymbol();
        RatingsResearchPad pad = this;
        pad.setSymbol(null);
    }

    /**
     * Disposes the applet resources so that the component can be
     * released from memory.
     */
    @Override
    public final void dispose() {
        super.dispose();
        // The status listener is removed before the panel is disposed, so the model stops calling
        // handleStatus on this pad.
        panel3.getModel().removeStatusListener(this);
        panel3.dispose();
    }

    @Override
    public LCSessionProperties getProperties() {
        LCSessionProperties sp = super.getProperties();
        String symbol;
        // The order of choice is the panel's live symbol, then the saved symbol only while
        // hibernated, then an empty string, so the property is never null.
        if(CommonUtils.isEmpty(symbol = panel3.getSymbol())) {
            symbol = isHibernated() ? CommonUtils.stringOrDefault(hibernatedSymbol, "") : "";
        }
        sp.setProperty("symbol", symbol);
        panel3.writeProperties(sp);
        return sp;
    }
    
    /**
     * Returns a set of properties for the pad that can be persisted.
     *
     * @return a set of properties for the pad that can be persisted
     */
    @Override
    public final LCSessionProperties getSavableProperties() {
        LCSessionProperties properties = super.getSavableProperties();
        panel3.saveProperties(properties);
        return properties;
    }

    @Override
    public void setProperties(LCSessionProperties props) {
        super.setProperties(props);
        panel3.setProperties(props);
    }

    @Override
    public void setSymbol(String symbol) {
        // While the pad is banned, symbol changes are dropped for both the pad and the panel.
        if(!isBanned()) {
            super.setSymbol(symbol);
            panel3.setSymbol(symbol);
        }
    }

    @Override
    protected void setHibernatedSymbol(String symbolName) {
        this.hibernatedSymbol = symbolName;
        super.setHibernatedSymbol(symbolName);
    }

    @Override
    public boolean isLinkable() {
        return true;
    }

    @Override
    public void onTimeZoneChange(LiveChartState state) {
        super.onTimeZoneChange(state);
        panel3.repaintPanel();
    }

    @Override
    public final void printPad() {
        BorderPrintInfo info = new BorderPrintInfo();
        info.setHeaderTitle(getPadInfo().getLabel());
        printBordered(panel3, info);
    }

    public final void onStatusSet(StatusSource source, int status) {
        handleStatus(source, status);
    }

    public final void onStatusCleared(StatusSource source, int status) {
        handleStatus(source, status);
    }

    public final void onStatusChanged(StatusSource source, int oldStatus, int newStatus) {
        handleStatus(source, newStatus);
    }

    private void handleStatus(StatusSource source, int newStatus) {
        String desc = null;
        if (source.getStatusDescription() != null) {
            desc = source.getStatusDescription().toString();
        }
        super.showStatusMessage(newStatus, desc);

        // The model's research source sets status 2 when the reply is an error. In that case the
        // update panel is hidden instead of showing an update time.
        if (newStatus == 2) {
            hideUpdatePanel();
        } else if (panel3 != null) {
                setFooterUpdateDateTime(panel3.getModel().getRatingResearchUpdateTime());
        }
    }
}
