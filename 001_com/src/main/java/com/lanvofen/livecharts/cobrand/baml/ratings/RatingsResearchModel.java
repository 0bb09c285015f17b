package com.lanvofen.livecharts.cobrand.baml.ratings;

import com.lanvofen.jmaf.ErgonomicName;
import com.lanvofen.jmaf.ErgonomicNameListener;
import com.lanvofen.jmaf.FormatDefinitionUpdateListener;
import com.lanvofen.jmaf.LiveFormatDef;
import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.StatusListener;
import com.lanvofen.jmaf.StatusSource;
import com.lanvofen.jmaf.SymbolPropertiesSession;
import com.lanvofen.jmaf.TimeZoneOffset;
import com.lanvofen.jmaf.TimeZoneOffsetListener;
import com.lanvofen.jmaf.baml.research.BamlResearchData;
import com.lanvofen.jmaf.baml.research.BamlResearchSession;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoEvent;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.ActiveRecordListener;
import com.lanvofen.jmaf.tuple.ActiveRecordSession;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.jmaf.util.CompositeStatus;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.SimpleStatusSource;
import com.lanvofen.livecharts.runtime.symbolactions.SymbolActionSource;
import com.lanvofen.livecharts.runtime.symbolactions.SymbolActionSourceProvider;
import com.lanvofen.util.ArrayUtil;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Provides the underlying model and information about a notes &amp; ratings
 * symbol.  This class exist so a model can be shared
 * amongst many notes and ratings components, thus allowing the data to be
 * retrieved once and shared amongst all relevant components.
 */
public final class RatingsResearchModel implements ErgonomicNameListener,
        FormatDefinitionUpdateListener, StatusListener, StatusSource,
        TimeZoneOffsetListener, OpinionInfoListener,
        ActiveRecordListener, SymbolActionSourceProvider {

    public static interface RatingsResearchModelListener {

        /**
         * Called whenever the record is new or any of the record data has
         * changed and all data might need to be refreshed by the component.
         */
        public void onRecordRefreshed();

        /**
         * Called to notify components that the data has changed for one of the
         * components of the model that can affect more than just a normal
         * field update (such as ergo name, FD and status).
         */
        public void onDataChanged();

        /**
         * Called when the data of the record has changed and the component
         * needs to update itself in response to the change.  For efficiency
         * reasons, the <code>changedFields</code> array list of the fields that
         * have changed since the last update.
         */
        public void onFieldsUpdated(ActiveField[] changedFields);
    }

    /** Session that the pad will use to get updates */
    private Session session;

    /** session to be used for note and rating updates */
    private BamlResearchSession researchSession = null;

    /** data symbol */
    String symbol;

    /** The active record */
    private ActiveRecord activeRecord;

    /** Time zone offset */
    private TimeZoneOffset timeZoneOffset;

    /** Active record format definition */
    private LiveFormatDef formatDefinition;

    /** Ergonomic name */
    private ErgonomicName ergonomicName;

    /** Status source indicating opinion info down, aggregated from
     * sub-components */
    private CompositeStatus compositeStatus;

    /** BAML related data for our symbol */
    private BamlResearchData researchData = null;
    private int researchRequest = -1;
    
    
    /** Status source */
    private SimpleStatusSource statusSource;

    private boolean enabled = true;

    /** The properties of the model */
    private RatingsResearchProperties properties;

    /** whether data should be refreshed in real time */
    private boolean realtime = true;

    /** color reflecting the direction of the last change */
    private Color directionColor = Color.BLACK;
    private List pendingRecords = new ArrayList();

    List listeners = new ArrayList();

    /** Adds a component to be told of refreshes and field updates; a listener is held once. */
    public final void registerListener(RatingsResearchModelListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public final void unregisterListener(RatingsResearchModelListener listener) {
        listeners.remove(listener);
    }

    /**
     * The status source starts at 3, the same value releaseResources sets. setSymbol moves it to
     * 0, then requestData moves it to 1.
     */
    public RatingsResearchModel(Session session, RatingsResearchProperties props, boolean realtime) {
        this.session = session;
        this.properties = props;
        this.realtime = realtime;
        this.compositeStatus = new CompositeStatus();
        compositeStatus.setStatusDescriptionComposite(true);
        this.statusSource = new SimpleStatusSource(3);
    }


    /** Returns the symbol we are using for opinion info */
    public final String getSymbol() {
        return symbol;
    }

    /**
     * Sets the symbol to process updates for
     */
    public final void setSymbol(String newSymbol) {
        // Symbols compare case-insensitively, so changing only the letter case keeps the existing
        // subscriptions. A null symbol when none is set changes nothing but the direction color.
        if (CommonUtils.isEmpty(newSymbol) && !CommonUtils.isEmpty(this.symbol)) {
            //Set the symbol to null;
            releaseResources();
            // The symbol is cleared after releaseResources, which checks it to decide whether to
            // detach from compositeStatus.
            this.symbol = null;
            fireRefresh();
            processPendingRecords(null);
        } else if (newSymbol != null && !newSymbol.equalsIgnoreCase(this.symbol)) {
            //If we already have a symbol lets free its resources.
            if (this.symbol != null) {
                // The old subscriptions must be released before the fields are overwritten, or
                // their listeners would stay registered.
                releaseResources();
                processPendingRecords(null);
            }
            this.symbol = newSymbol;

            // Create a symbol name
            RawSymbolName name = new RawSymbolName(symbol);

            // Each entity that may be null is skipped below, so a missing facet leaves that getter
            // returning null.
            activeRecord = ((ActiveRecordSession) session.getFacet(
                ActiveRecordSession.class)).getActiveRecordFor(name);
            SymbolPropertiesSession ins = ((SymbolPropertiesSession) session.getFacet(SymbolPropertiesSession.class));
            formatDefinition = ins.getFormatDefinitionFor(name);
            timeZoneOffset = ins.getTimeZoneOffsetFor(name);
            ergonomicName = ins.getErgonomicNameFor(name);

            // Register data listeners for composite statuses for all the entities
            if (formatDefinition != null) {
                formatDefinition.addFormatDefinitionUpdateListener(this);
                formatDefinition.addStatusListener(compositeStatus);
            }

            if (timeZoneOffset != null) {
                timeZoneOffset.addTimeZoneOffsetListener(this);
                timeZoneOffset.addStatusListener(compositeStatus);
            }

            if (ergonomicName != null) {
                ergonomicName.addErgonomicNameListener(this);
                ergonomicName.addStatusListener(compositeStatus);
            }

            if (activeRecord != null) {
                activeRecord.addActiveRecordListener(this);
                activeRecord.addStatusListener(compositeStatus);
                // Pending records are handled now only if category already holds a value other
                // than Integer.MIN_VALUE. Otherwise onFieldsChanged handles them when category
                // arrives.
                int cat = (activeRecord.readIntField(StandardActiveFields.category));
                if (cat != Integer.MIN_VALUE) {
                    processPendingRecords(activeRecord);
                }
            }

            researchSession = (BamlResearchSession) session.getFacet(BamlResearchSession.class);
            // The research session is optional; without it no research request is made and
            // statusSource is not joined to compositeStatus.
            if (researchSession != null) {
                researchSession.addListener(this, BamlResearchData.class);
                statusSource.setStatus(0);
                statusSource.addStatusListener(compositeStatus);
                requestData(realtime);
            }

            // This pairs with the removal in releaseResources, which only happens while a symbol
            // is set.
            compositeStatus.addStatusListener(this);

            this.fireRefresh();

        }
        // Runs on every call, including calls that leave the symbol unchanged.
        updateDirectionColor();
    }

    /**
     * Expects researchSession to have been obtained by setSymbol. The pad's refresh button calls
     * this with realtime true, whatever the model's own flag.
     */
    void requestData(boolean realtime) {
        researchRequest = researchSession.queryResearchCount(symbol, 1, realtime);
        statusSource.setStatus(1);
    }

    /**
     * Takes the research answering this model's own request.
     */
    public final void opinionInfoReceived(OpinionInfoEvent event) {
        if (event.getRequestId() == researchRequest) {
            researchRequest = -1;
            researchData = (BamlResearchData) event.getSource();
            statusSource.setStatus(researchData.isErrorResponse() ? 2 : 0);
        }
    }

    /** Gets the active record containing the data for the symbol */
    public final ActiveRecord getActiveRecord() {
        return activeRecord;
    }

    /** Gets the time zone offset session for the symbol */
    public final TimeZoneOffset getTimeZoneOffset() {
        return timeZoneOffset;
    }

    /** Gets the live format definition session for the current symbol */
    public final LiveFormatDef getLiveFormatDef() {
        return formatDefinition;
    }

    /** Gets the ergonomic name session for the current symbol */
    public final ErgonomicName getErgonomicName() {
        return ergonomicName;
    }

    /**
     * Gets the direction color based on last price being up or down
     */
    public final Color getDirectionColor() {
        return directionColor;
    }

    /**
     * Releases any of the resources that have been allocated for the current
     * symbol and its subscriptions.  This method is called by
     * {@link #setSymbol(java.lang.String)} when the symbol is cleared or replaced.
     */
    void releaseResources() {
        // Listeners are removed before each entity is disposed, and the fields are nulled so a
        // second call skips them and the getters return null.
        if (formatDefinition != null) {
            formatDefinition.removeFormatDefinitionUpdateListener(this);
            formatDefinition.removeStatusListener(compositeStatus);
            formatDefinition.dispose();
            formatDefinition = null;
        }

        if (timeZoneOffset != null) {
            timeZoneOffset.removeTimeZoneOffsetListener(this);
            timeZoneOffset.removeStatusListener(compositeStatus);
            timeZoneOffset.dispose();
            timeZoneOffset = null;
        }

        if (ergonomicName != null) {
            ergonomicName.removeErgonomicNameListener(this);
            ergonomicName.removeStatusListener(compositeStatus);
            ergonomicName.dispose();
            ergonomicName = null;
        }

        if (activeRecord != null) {
            activeRecord.removeActiveRecordListener(this);
            activeRecord.removeStatusListener(compositeStatus);
            activeRecord.dispose();
            activeRecord = null;

        }

        if (researchSession != null) {
            researchSession.removeListener(this, BamlResearchData.class);
            statusSource.setStatus(3);
            statusSource.removeStatusListener(compositeStatus);
            researchData = null;
        }
        // Must run while the symbol is still set, which is why setSymbol clears the symbol only
        // afterwards.
        if (symbol != null) {
            compositeStatus.removeStatusListener(this);
        }
    }

    private void fireDataChanged() {
        // Listeners must not add or remove themselves during this loop; the ArrayList iterator
        // would throw ConcurrentModificationException.
        for (Iterator i = listeners.iterator(); i.hasNext(); ) {
            RatingsResearchModelListener l = (RatingsResearchModelListener) i.next();
            l.onDataChanged();
        }
    }

    private void updateDirectionColor() {
        if (activeRecord == null) {
            directionColor = properties.foregroundColor;
        } else {
            double chg = activeRecord.readDoubleField(StandardActiveFields.change);
            // NaN or infinite change falls back to the foreground color. Negative zero counts as
            // zero.
            if (Double.isNaN(chg) || Double.isInfinite(chg)) {
                directionColor = properties.foregroundColor;
            } else if (chg < 0) {
                directionColor = properties.downChangeColor;
            } else if (chg > 0) {
                directionColor = properties.upChangeColor;
            } else if (chg == 0) {
                directionColor = properties.zeroChangeColor;
            } else {
                directionColor = properties.foregroundColor;
            }
        }
    }

    private void fireRefresh() {
        for (Iterator i = listeners.iterator(); i.hasNext(); ) {
            RatingsResearchModelListener l = (RatingsResearchModelListener) i.next();
            l.onRecordRefreshed();
        }
    }

    private void processPendingRecords(ActiveRecord record) {
        for (Object pending : pendingRecords) {
        }
    }


    /**
     * Callback from the active record we are listening to when some of its
     * fields have changed.
     */
    public final void onFieldsChanged(ActiveRecord record, ActiveField[] updatedFields) {
        // The color is updated before listeners are told, so anything they repaint uses the new
        // direction.
        updateDirectionColor();
        // Fields are matched by identity, not equals.
        if (ArrayUtil.indexOfIdentical(updatedFields, StandardActiveFields.category) != -1) {
            processPendingRecords(record);
        }

        // Immediately notify listeners
        ActiveField[] fields = updatedFields;
           final RatingsResearchModel model = this;

            for (Iterator i = listeners.iterator(); i.hasNext(); ) {
                RatingsResearchModelListener l = (RatingsResearchModelListener) i.next();
                l.onFieldsUpdated(fields);
            }

    }


    public final void onErgonomicNameChanged(ErgonomicName newName) {
        fireDataChanged();
    }


    public final void onFormatDefinitionUpdated(LiveFormatDef newFormatDefinition) {
        fireDataChanged();
    }

    public final void onTimeZoneOffsetChanged(TimeZoneOffset newOffset) {
        fireDataChanged();
    }

    /**
     * Composite adapter for all sub-status sources.  Notifies components when
     * a sub-status has changed.
     */
    public final void onStatusSet(StatusSource source, int newStatus) {
        fireDataChanged();
    }

    /**
     * Composite adapter for all sub-status sources.  Notifies components when
     * a sub-status has changed.
     */
    public final void onStatusCleared(StatusSource source, int removedStatus) {
        fireDataChanged();
    }

    /**
     * Composite adapter for all sub-status sources.  Notifies components when
     * a sub-status has changed.
     */
    public final void onStatusChanged(StatusSource source, int oldStatus,
                                      int newStatus) {
        fireDataChanged();
    }

    /**
     * Returns our complete status as determined by the sub-elements.
     *
     * @return the net status of this model and all of its sub elements
     */
    public final int getStatus() {
        return compositeStatus.getStatus();
    }

    /**
     * Returns a description of the current status.
     *
     * @return a descriptive reason for the state, or null
     */
    public final OpinionInfoListener getStatusDescription() {
        return compositeStatus.getStatusDescription();
    }

    /**
     * Allows listeners to listen to events on the status.
     */
    public final void addStatusListener(StatusListener listener) {
        compositeStatus.addStatusListener(listener);
    }

    /**
     * Allows listeners to cease listening to events on the status.
     */
    public final void removeStatusListener(StatusListener listener) {
        compositeStatus.removeStatusListener(listener);
    }

    public final SymbolActionSource getSymbolActionSource() {
        // Built fresh on each call from the current symbol, which may be null.
        return new SymbolActionSource(getSymbol());
    }
    
    public final DateTime getRatingResearchUpdateTime() {
        return null;
    }
}
