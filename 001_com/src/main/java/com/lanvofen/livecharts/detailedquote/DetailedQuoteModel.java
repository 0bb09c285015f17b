/*
 * Binds one symbol to a detailed quote panel and keeps that panel up to date. setSymbol expands
 * shortcuts and releases the previous symbol's sources. It then gets a record, format definition,
 * time zone offset and ergonomic name, either from an expression record source (formulas and
 * shortcut names) or from session facets. Each source reports changes to this model and reports
 * status to one CompositeStatus, which the model also exposes as its own StatusSource. Callbacks
 * mostly ask the panel to repaint. properties must be non-null before setSymbol runs, because
 * updateDirectionColor reads it without a check; dispose undoes all registrations.
 */
package com.lanvofen.livecharts.detailedquote;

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
import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.ActiveRecordListener;
import com.lanvofen.jmaf.tuple.ActiveRecordSession;
import com.lanvofen.jmaf.tuple.RecordDataSource;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.jmaf.util.CompositeStatus;
import com.lanvofen.livecharts.expressionshortcuts.ExpressionShortcutGlobalListener;
import com.lanvofen.livecharts.expressionshortcuts.ExpressionShortcutsManager;
import com.lanvofen.livecharts.runtime.symbolactions.SymbolActionSource;
import com.lanvofen.livecharts.runtime.symbolactions.SymbolActionSourceProvider;
import com.lanvofen.livecharts.stripcalculator.ExpressionRecordFactory;
import com.lanvofen.util.ArrayUtil;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Color;
import java.util.Set;

/**
 * Contains session related details for the detailed quote panel.
 */

public final class DetailedQuoteModel implements ErgonomicNameListener,
    FormatDefinitionUpdateListener,
    StatusListener,
    StatusSource,
    TimeZoneOffsetListener,
    ActiveRecordListener,
    ExpressionShortcutGlobalListener,
    SymbolActionSourceProvider {

    private Session session;
    private String symbol;
    private RecordDataSource dataSource;
    private ActiveRecord activeRecord;
    private TimeZoneOffset timeZoneOffset;
    private LiveFormatDef formatDef;
    private ErgonomicName ergonomicName;
    /**
     * Collects the status of whichever sources are attached; it is created with this model as its
     * source, and getStatus and the status listener methods all delegate to it.
     */
    private CompositeStatus compositeStatus = new CompositeStatus(this);
    /**
     * Fixed at construction. It controls both the global shortcut registration and whether
     * formulas and shortcut names go through ExpressionRecordFactory.
     */
    private boolean shortcutsEnabled;
    private DetailedQuotePanel panel;

    /**
     * Last calculated up / down / zero color.
     * This is set in the ctor to still allow properties to be played
     * with prior to them being used.
     * This is set upon actual symbol change and when the properties change
     */
    private Color directionColor = Color.black;

    /**
     * Read by updateDirectionColor for the four colours with no null check.
     */
    private DetailedQuoteProperties properties;

    /**
     * Selects the countable variants: the countable record source, the countable snapshot record,
     * and the countable flag passed to each property lookup.
     */
    private boolean countable = false;


    public DetailedQuoteModel(boolean enableShortcuts,
        Session session, DetailedQuotePanel panel) {
        this(enableShortcuts, session, panel, false);
    }

    /**
     * Only registers for shortcut changes here; no data is subscribed until setSymbol, so every
     * getter returns null until then.
     */
    public DetailedQuoteModel(boolean enableShortcuts,
        Session session, DetailedQuotePanel panel, boolean countable) {

        this.session = session;
        this.panel = panel;
        this.countable = countable;
        this.shortcutsEnabled = enableShortcuts;
        if (enableShortcuts) {
            ExpressionShortcutsManager.getInstance().addListener(this);
        }
    }

    /**
     * (non-Javadoc)
     * @see ExpressionShortcutGlobalListener#shortcutsChanged(java.util.Set)
     */
    public final void shortcutsChanged(Set removed) {
        // Shortcut might have moved so just re-link the junk.
        String urgh = getSymbol();
        // setSymbol ignores a symbol equal to the current one, ignoring case. The symbol is
        // therefore changed away and then restored, which forces every source to be released and
        // acquired again against the current shortcut definitions.
        setSymbol("");
        setSymbol(urgh);
    }
    
    public final String getSymbol() {
        return symbol;
    }

    public final void setSymbol(String target) {

        // Expansion happens before the comparison below, so a shortcut and the text it expands to
        // count as the same symbol.
        target = ExpressionShortcutsManager.expandShortcut(target);
        // The panel is notified on every call, even when the symbol turns out unchanged.
        panel.symbolChanged();

        // Clears only when something is currently held; the sources are released while symbol is
        // still set, so releaseSources also detaches this model from compositeStatus.
        if (CommonUtils.isEmpty((Object) target) && !CommonUtils.isEmpty((Object) symbol)) {

            releaseSources();
            symbol = null;
            panel.refresh();
            panel.updatePadFlags(null);

        } else if (target != null && !target.equalsIgnoreCase(symbol)) {

            // Old sources must be released before symbol is overwritten, or their listeners would
            // stay attached and keep calling back into this model.
            if (symbol != null) {
                releaseSources();
                panel.updatePadFlags(null);
            }
            symbol = target;

            // A leading "=" or an uppercased name known to the shortcut manager takes the
            // expression path. The stored symbol keeps its casing, so "ibm" after "IBM" keeps the
            // existing subscription.
            if (shortcutsEnabled
                && (symbol.startsWith("=")
                    || ExpressionShortcutsManager.getInstance().isShortcutName(symbol.toUpperCase()))) {

                // First, check for symbol shortcuts
                if (!countable) {
                    dataSource = ExpressionRecordFactory.createRecordSource(session, symbol.toUpperCase().trim(), true);
                } else {
                    dataSource = ExpressionRecordFactory.createCountableRecordSource(session, symbol.toUpperCase().trim(), true);
                }

                // A null source leaves all four fields null, so none of the listener registrations
                // below take place.
                if (dataSource != null) {
                    activeRecord = dataSource.getRecord();
                    formatDef = dataSource.getFormatDef();
                    timeZoneOffset = dataSource.getTimeZoneOffset();
                    ergonomicName = dataSource.getErgonomicName();
                }
            } else {
                
                // Then actively subscribe for it.
                RawSymbolName name = new RawSymbolName(symbol);

                ActiveRecordSession recSess = (ActiveRecordSession)session.getFacet(ActiveRecordSession.class);        
                if (!countable) {
                    activeRecord = recSess.getActiveRecordFor(name);
                } else {
                    activeRecord = recSess.getCountableSnapshotRecordFor(name);
                }
                
                SymbolPropertiesSession props = (SymbolPropertiesSession)session.getFacet(SymbolPropertiesSession.class);
                formatDef = props.getFormatDefinitionFor(name, countable);
                timeZoneOffset = props.getTimeZoneOffsetFor(name, countable);
                ergonomicName = props.getErgonomicNameFor(name, countable);
            }

            // Each source gets this model as change listener and compositeStatus as status
            // listener; releaseSources removes the same pairs.
            if (formatDef != null) {
                formatDef.addFormatDefinitionUpdateListener(this);
                formatDef.addStatusListener(compositeStatus);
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
                
                
                // Integer.MIN_VALUE is treated as no category yet; onFieldsChanged sets the
                // instrument once the category field arrives.
                int category = activeRecord.readIntField(StandardActiveFields.category);
                if (category != Integer.MIN_VALUE) {
                    panel.setInstrumentId(InstrumentFields.getInstrumentIdForCategory(category));
                    panel.updatePadFlags(activeRecord);
                }
            }
            
            // Added on every symbol change, even when no source was obtained. releaseSources
            // removes it only while symbol is non-null, which holds for every symbol set here.
            compositeStatus.addStatusListener(this);
        }

        // Runs on every call, so the colour also follows a symbol that stayed the same.
        updateDirectionColor();
    }

    /**
     * Call this to clear all resources before disposing.
     */
    public final void dispose() {
        // Without this the shortcut manager keeps a reference to this model.
        if (shortcutsEnabled) {
            ExpressionShortcutsManager.getInstance().removeListener(this);
        }

        if (symbol != null) {
            releaseSources();
        }
    }

    /**
     * Null whenever no symbol is set or the lookup returned nothing; the same holds for the next
     * three getters.
     */
    public final ActiveRecord getActiveRecord() {
        return activeRecord;
    }

    public final TimeZoneOffset getTimeZoneOffset() {
        return timeZoneOffset;
    }

    public final LiveFormatDef getLiveFormatDef() {
        return formatDef;
    }

    public final ErgonomicName getErgonomicName() {
        return ergonomicName;
    }

    /**
     * Black only until the first setSymbol or setProperties call replaces it.
     */
    public final Color getDirectionColor() {
        return directionColor;
    }

    /**
     * The colours come from properties, so the current colour is recomputed at once.
     */
    public final void setProperties(DetailedQuoteProperties value) {
        properties = value;
        updateDirectionColor();
    }

    public final DetailedQuoteProperties getProperties() {
        return properties;
    }

    // ****************************************************************
    // *    Helpers
    // ****************************************************************

    private void releaseSources() {
        // Each source is first detached from both listeners, then disposed and nulled. This stops
        // stale callbacks and lets the next setSymbol start from null fields.
        if (formatDef != null) {
            formatDef.removeFormatDefinitionUpdateListener(this);
            formatDef.removeStatusListener(compositeStatus);
            formatDef.dispose();
            formatDef = null;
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
        // Disposed after the record and properties taken from it.
        if (dataSource != null) {
            dataSource.dispose();
            dataSource = null;
        }

        // Matches the registration in setSymbol; callers run this before clearing symbol.
        if (symbol != null) {
            compositeStatus.removeStatusListener(this);
        }
    }

    /**
     * Helper, to update the field direction color.
     */
    private void updateDirectionColor() {
        // With no record there is no change value, so the plain foreground colour is used.
        if (this.activeRecord == null) {
            directionColor = properties.foregroundColor;
            return;
        }

        double change = activeRecord.readDoubleField(StandardActiveFields.change);
        // NaN or infinite falls back to foreground. For example, -0.25 gives downColor and 1.5
        // gives upColor. -0.0 is neither below nor above zero but equals 0, so it gives zeroColor.
        if (Double.isNaN(change) || Double.isInfinite(change)) {
            directionColor = properties.foregroundColor;
        } else if (change < 0) {
            directionColor = properties.downColor;
        } else if (change > 0) {
            directionColor = properties.upColor;
        } else if (change == 0) {
            directionColor = properties.zeroColor;
        } else {
            directionColor = properties.foregroundColor;
        }
    }


    // ****************************************************************
    // *    Listener callbacks
    // ****************************************************************

    /*
     * (non-Javadoc)
     * @see ActiveRecordListener#onFieldsChanged(
     *  ActiveRecord, ActiveField[])
     */
    public final void onFieldsChanged(ActiveRecord subscriber, ActiveField[] fields) {
        // Recomputed on every update, whether or not the change field was among those sent.
        updateDirectionColor();
        
        // Fields are matched by identity, so only the StandardActiveFields.category instance
        // itself counts.
        if (ArrayUtil.indexOfIdentical(fields, StandardActiveFields.category) != -1) {
            int category = subscriber.readIntField(StandardActiveFields.category);
            panel.setInstrumentId(InstrumentFields.getInstrumentIdForCategory(category));
            panel.updatePadFlags(subscriber);
        }



        boolean doRepaint = false;

        // Repaints only if at least one changed field is one the panel shows; the first match ends
        // the loop.
        ActiveField[] panelFields = panel.getFields();
        for (int i = 0, imax = fields.length; i < imax; ++i) {
            if (ArrayUtil.indexOfIdentical(panelFields, fields[i]) != -1) {
                doRepaint = true;
                break;
            }
        }

        if (doRepaint) {
            panel.requestRepaint();

        }
        
        // A change of delay or description is passed to the panel the same way as a symbol change.
        if (ArrayUtil.indexOfIdentical(fields, StandardActiveFields.delay) != -1
            || ArrayUtil.indexOfIdentical(fields, StandardActiveFields.description) != -1) {
            
            panel.symbolChanged();
        }
    }

    /*
     * (non-Javadoc)
     * @see ErgonomicNameListener#onErgonomicNameChanged(
     *  ErgonomicName)
     */
    public final void onErgonomicNameChanged(ErgonomicName subscriber) {
        // Format, time zone and name changes only affect rendering, so each of these callbacks
        // just repaints.
        panel.requestRepaint();
    }

    /*
     * (non-Javadoc)
     * @see FormatDefinitionUpdateListener#onFormatDefinitionUpdated(
     *  LiveFormatDef)
     */
    public final void onFormatDefinitionUpdated(LiveFormatDef subscriber) {
        panel.requestRepaint();
    }

    /*
     * (non-Javadoc)
     * @see TimeZoneOffsetListener#onTimeZoneOffsetChanged(
     *  TimeZoneOffset)
     */
    public final void onTimeZoneOffsetChanged(TimeZoneOffset subscriber) {
        panel.requestRepaint();
    }

    /*
     * (non-Javadoc)
     * @see StatusListener#onStatusSet(StatusSource, int)
     */
    public final void onStatusSet(StatusSource source, int statusBits) {
        // Called by compositeStatus, which this model joined in setSymbol, whenever the combined
        // status moves.
        panel.requestRepaint();

    }

    /*
     * (non-Javadoc)
     * @see StatusListener#onStatusCleared(StatusSource, int)
     */
    public final void onStatusCleared(StatusSource source, int statusBits) {
        panel.requestRepaint();
    }

    /*
     * (non-Javadoc)
     * @see StatusListener#onStatusChanged(
     *  StatusSource, int, int)
     */
    public final void onStatusChanged(StatusSource source, int statusBits, int statusValues) {
        panel.requestRepaint();
    }

    /*
     * (non-Javadoc)
     * @see StatusSource#getStatus()
     */
    public final int getStatus() {
        // Reports the combined status of whatever sources are attached at the moment.
        return compositeStatus.getStatus();
    }

    /*
     * (non-Javadoc)
     * @see StatusSource#getStatusDescription()
     */
    public final OpinionInfoListener getStatusDescription() {
        return compositeStatus.getStatusDescription();
    }

    /*
     * (non-Javadoc)
     * @see StatusSource#addStatusListener(StatusListener)
     */
    public final void addStatusListener(StatusListener statListener) {
        // Outside listeners join the same compositeStatus, so they receive the combined source
        // status directly.
        compositeStatus.addStatusListener(statListener);
    }

    /*
     * (non-Javadoc)
     * @see StatusSource#removeStatusListener(StatusListener)
     */
    public final void removeStatusListener(StatusListener statListener) {
        compositeStatus.removeStatusListener(statListener);
    }

    public final SymbolActionSource getSymbolActionSource() {
        // Built fresh on each call from the stored symbol, which is the expanded text and may be
        // null after a clear.
        return new SymbolActionSource(getSymbol());
    }

}
