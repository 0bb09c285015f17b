/*
 * Turns a source record into Black Scholes output fields by pairing it with an underlier record.
 * Construction subscribes to the source. Once the source's category is readable, refresh decides
 * whether the record qualifies, works out put or call, and attaches the underlier, stepping
 * through alternate symbol extensions while the underlier reports no entitlement. When both
 * records are ready a calculator is created and run. Later field changes on either record mark the
 * cached values stale and post one notification to the listener. Reads through readDoubleField
 * recompute lazily and return values from this record's BlackScholesValues.
 */
package com.lanvofen.jmaf.blackscholes;

import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.StatusListener;
import com.lanvofen.jmaf.StatusSource;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.ActiveRecordListener;
import com.lanvofen.jmaf.tuple.ActiveRecordSession;
import com.lanvofen.jmaf.tuple.AnalyticsRecord;
import com.lanvofen.jmaf.tuple.AnalyticsRecordListener;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.EventPoster;
import com.lanvofen.util.common.CommonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Tracks source record (option or futures) and underlying record (futures)
 * and performs Black Scholes calculations on behalf of the master calculation
 * object.
 */
public class BlackScholesRecord implements StatusListener, ActiveRecordListener,
                                           AnalyticsRecord {


    private static final Logger logger = Logger.getLogger(BlackScholesRecord.class);

    private ActiveRecord    sourceRecord    = null;
    private ActiveRecordSession session        = null;
    private ActiveRecord    underlierRecord = null;
    private ActiveRecordListener listener        = null;
    /**
     * optionReady turns true once the source category has been read, and underlierReady once
     * startCalculation has run; reads recalculate only when both are true.
     */
    private boolean         optionReady     = false;
    private boolean         underlierReady  = false;
    /**
     * Index into the alternate underlier extensions; -1 means the plain underlying symbol is used,
     * and each not-entitled failure advances it by one.
     */
    private int             alternateIndex  = -1;
    /**
     * Cleared for source categories other than 3 and 5, or when the source has no underlying
     * symbol; such records skip the calculation.
     */
    private boolean         isActive        = true;
    //Calculator type, chosen from the categories of the source and underlier records
    private byte calcType = 0;
    //Whether the source is a put option
    private boolean isPutOption = false;
    //Keep track of programmatic listeners
    private List    listeners   = new ArrayList();
    //Front line variables for clients
    private String symbol;
    private BlackScholesModel model;
    /**
     * Holds the results and the full-recalc flag, and is passed to every calculate call.
     */
    private BlackScholesValues values = new BlackScholesValues();
    private BlackScholesCalculator calculator = null;
    /**
     * Set when an input field changes; the next readDoubleField recomputes and clears it.
     */
    private boolean needsRecalc = true;
    //All output fields
    private static ActiveField[] outputFields = null;

    /**
     * Subscribes to the source before anything else, so later updates reach onFieldsChanged.
     * refresh runs at once only when the source status is 0; otherwise the first source update
     * triggers it.
     */
    public BlackScholesRecord(final String         symbol,
                            final BlackScholesModel model,
                            final ActiveRecord sourceRecord,
                            final ActiveRecordSession session,
                            final ActiveRecordListener    listener) {
        logger.info("BlackScholesRecord created for " + symbol + " and model " +
                    model + ", snapshot=" + sourceRecord.amISnapshotRecord());
        // The static output field list is built once, by the first instance, from reservedAp
        // followed by the model's output fields, and is then shared by all instances.
        if (outputFields == null) {
            List all = new ArrayList();
            all.add(StandardActiveFields.reservedAp);
            all.addAll(Arrays.asList(BlackScholesModel.getAllOutputFields()));
            outputFields = (ActiveField[])all.toArray(new ActiveField[all.size()]);
        }
        this.sourceRecord = sourceRecord;
        this.session = session;
        this.symbol = symbol;
        this.model = model;
        this.listener = listener;
        this.sourceRecord.addActiveRecordListener(this);

        if (this.sourceRecord.getStatus() == 0) {
            refresh();
        }
    }

    /**
     * Does nothing while the category is absent, so it can be retried from each source update for
     * as long as optionReady stays false.
     */
    private void refresh() {
        //Determine if the source record is an option or a futures instrument
        Integer cat;
        if((cat = (Integer)sourceRecord.readField(StandardActiveFields.category)) != null) {
            isActive = cat.intValue() == 3 || cat.intValue() == 5;
            //Set to true because we don't need to re-request the category and other one-time fields
            //for every recalculation we do
            optionReady = true;
            //If this is not an option just bail out of the recalc.
            //Notify the client that this record has been updated by default
            if (!isActive) {
                AnalyticsRecordListener client;
                // Iterates over a copy so a client may add or remove listeners from inside its
                // callback; a failing client is logged and the remaining clients are still called,
                // each with the key symbol|model.
                for (final AnalyticsRecordListener element : new ArrayList<AnalyticsRecordListener>(listeners)) {
                    client = element;
                    try {
                        client.onRecordChanged(symbol + "|" + model, this);
                    } catch (final Exception e) {
                        logger.error("", e);
                    }
                }
                return;
            }
            //If this is an option the record must have an underlying
            final String underlier;
            // With no underlying symbol the record is made inactive and no underlier is attached,
            // while optionReady stays true.
            if (CommonUtils.isEmpty((Object) (underlier = (String)sourceRecord.readField(StandardActiveFields.underlying)))) {
                isActive = false;
                return;
            }
                //For category 3 the put marker is parsed from the symbol,
                //otherwise it comes from the option type field
                if (cat.intValue() == 3) {
                    // Category 3 fixes calcType at 3, and startCalculation then leaves it
                    // unchanged.
                    calcType = 3;
                    int prodEnd = symbol.indexOf(" ");
                    int dashIndex;
                    if ((dashIndex = symbol.indexOf("-")) < 0) {
                        dashIndex = symbol.length();
                    }
                    // The put marker is a P after the first space and before the first dash, or
                    // before the end when there is no dash; for "ABC P100", prodEnd is 3,
                    // dashIndex 8 and pIndex 4, so the option is a put.
                    int pIndex = symbol.indexOf("P", prodEnd);
                    isPutOption = pIndex > prodEnd && pIndex < dashIndex;
                }
                else {
                    isPutOption = "P".equalsIgnoreCase((String)sourceRecord.readField(StandardActiveFields.optionType));
                }
                attachUnderlier(underlier);
        }
    }

    /**
     * Attaches to the underlier, using the next alternate extension if the current underlier has
     * failed
     */
    private void attachUnderlier(String underlierSymbol) {
        // With alternateIndex -1 the bare symbol is requested; with 0 it is the symbol plus the
        // first alternate extension, and so on.
        underlierRecord = session.getActiveRecordFor(new RawSymbolName((alternateIndex == -1) ? underlierSymbol :
                                                                           underlierSymbol + BlackScholesAnalyticsValueProvider.getAlternateUnderlierExtensions()[alternateIndex]));
        // Both listeners are added before the status is read, so a later status change or field
        // update still arrives when the underlier is not yet ready.
        underlierRecord.addActiveRecordListener(this);
        underlierRecord.addStatusListener(this);
        int status = underlierRecord.getStatus();
        // Status 0 starts the calculation at once. Other statuses wait for the underlier's field
        // updates or status changes, except that status 2 with a not-entitled description moves
        // straight on to the next alternate.
        if (status == 0) {
            //Start recalc
            startCalculation();
        }
        else if (status == 2) {
            //Only a missing entitlement moves on to the next alternate underlier
            if (isNotEntitled(underlierRecord)) {
                tryNextAlternate();
            }
        }
    }

    /**
     * Determines if the status description represents a non-entitlement condition
     */
    private static boolean isNotEntitled(StatusSource source) {
        // Prefix match on the upper-cased description, so "Not entitled" and "NOT ENTITLED" both
        // match.
        return source.getStatusDescription().toString().toUpperCase().startsWith("NOT ENT");
    }

    /**
     * Unsubscribes from and disposes the current underlier before advancing. Once alternateIndex
     * reaches the number of extensions, no underlier is attached and underlierRecord stays null.
     */
    private void tryNextAlternate() {
        if (underlierRecord != null) {
            underlierRecord.removeStatusListener(this);
            underlierRecord.removeActiveRecordListener(this);
            underlierRecord.dispose();
            underlierRecord = null;
        }
        underlierReady = false;
        ++alternateIndex;
        if (alternateIndex < BlackScholesAnalyticsValueProvider.getAlternateUnderlierExtensions().length) {
            // The underlying symbol is read again from the source, so each alternate is built from
            // the bare symbol and not from the previous alternate.
            String underlierSymbol   = (String)sourceRecord.readField(StandardActiveFields.underlying);
            attachUnderlier(underlierSymbol);
        }
    }

    /**
     * Status callbacks; only an underlier failure for lack of entitlement is acted upon,
     * by moving on to the next alternate underlier
     */
    public final void onStatusSet(final StatusSource source, int oldStatus) {
    }

    public final void onStatusCleared(final StatusSource source, int oldStatus) {
    }

    /**
     * Any StatusSource this record is registered with is checked here; only underliers are
     * registered for status.
     */
    public final void onStatusChanged(final StatusSource source, int oldStatus, int newStatus) {
        if (newStatus == 2 && isNotEntitled(source)) {
            tryNextAlternate();
        }
    }

    private void startCalculation() {
        //Pick the calculation type from the underlier's category unless the source already fixed it
        Integer cat;
        // The underlier's category picks calcType 2 for category 6 and 1 for any other value; if
        // that category is absent, the earlier calcType is kept.
        if ((calcType != 3) && (cat = (Integer)underlierRecord.readField(StandardActiveFields.category)) != null) {
            if (cat.intValue() == 6) {
                calcType = 2;
            }
            else {
                calcType = 1;
            }
        }
        underlierReady = true;
        // A new calculator is created on each call, with the put flag fixed when it is created.
        calculator = BlackScholesCalculator.createCalculator(calcType, isPutOption);
        //Perform the calculation and save the results
        calculator.calculate(sourceRecord, underlierRecord, model, values);
        //Notify the client of the new changes, which will start the delayed notification process
        needsRecalc = true;
        // Reported as a source update of the option price field. Because optionReady is already
        // true, this takes the else branch, which sees needsRecalc set and posts the notification;
        // the next read then calculates once more.
        onFieldsChanged(sourceRecord, new ActiveField[] { model.getOptionImpVolPriceField() });
    }



    /**
     * Runs later through EventPoster. The listener is checked inside the runnable because dispose
     * may clear it first. The record argument is null and every output field is reported,
     * whichever fields actually changed.
     */
    private void notifyFieldsChanged() {
        EventPoster.postRunnable(new Runnable() {
            public final void run() {
                if (listener != null) {
                    listener.onFieldsChanged(null, outputFields);
                }
            }
        });
    }

    /**
     * Recomputes at most once per change, and only when both records are ready. Otherwise it
     * returns whatever values holds, which is NaN after a reset or before any calculation. Fields
     * other than the nine mapped here give NaN.
     */
    public final double readDoubleField(final ActiveField field) {
        //Do the calculation, if needed
        if(needsRecalc && optionReady && underlierReady) {
        calculator.calculate(sourceRecord, underlierRecord, model, values);
            needsRecalc = false;
        }
        if (field == StandardActiveFields.theoreticalPrice) {
            return values.price;
        }
        if (field == StandardActiveFields.delta) {
            return values.delta;
        }
        if (field == StandardActiveFields.gamma) {
            return values.gamma;
        }
        if (field == StandardActiveFields.theta) {
            return values.theta;
        }
        if (field == StandardActiveFields.vega) {
            return values.vega;
        }
        if (field == StandardActiveFields.rho) {
            return values.rho;
        }
        if (field == StandardActiveFields.psi) {
            return values.yieldRho;
        }
        if (field == StandardActiveFields.impliedVol) {
            return values.optionVol;
        }
        // oldSetIv maps to the volatility implied from the settlement prices.
        if (field == StandardActiveFields.oldSetIv) {
            return values.underlierVol;
        }
        return Double.NaN;
    }

    public final Object readField(final ActiveField field) {
        // Boxes the double result, so every field, mapped or not, reads back as a Double.
        return readDoubleField(field);
    }

    public final boolean hasValue(final ActiveField field) {
        //Availability is taken from the source record
        return sourceRecord.hasValue(field);
    }

    public final void addListener(final AnalyticsRecordListener listener) {
        // A listener that is already present is not added a second time.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public final void removeListener(final AnalyticsRecordListener listener) {
        listeners.remove(listener);
    }

    /**
     * Bow out, de-register
     */
    public void dispose() {
        logger.info("BlackScholesRecord disposed for " + symbol + " and model " +
                    model + ", snapshot=" + (sourceRecord != null ? "" + sourceRecord.amISnapshotRecord() : "?"));
        // The underlier is unsubscribed and disposed, whereas the source is only unsubscribed and
        // not disposed.
        if (underlierRecord != null) {
            underlierRecord.removeStatusListener(this);
            underlierRecord.removeActiveRecordListener(this);
            underlierRecord.dispose();
            underlierRecord = null;
        }
        if (sourceRecord != null) {
            sourceRecord.removeActiveRecordListener(this);
            sourceRecord = null;
        }
        // With listener null, any notification runnable already posted finds nothing to call.
        listener = null;
        listeners.clear();
    }

    public String getSymbol() {
        return symbol;
    }
    
    /**
     * Both branches follow one pattern: the first update from a record completes setup, and later
     * updates decide whether values are stale and, if so, post one notification.
     */
    public void onFieldsChanged(final ActiveRecord record, final ActiveField[] updatedFields) {
        if (record == sourceRecord) {
            // refresh may leave optionReady false while the category is still missing; the method
            // then waits for the next source update.
            if (!optionReady) {
                refresh();
                if (!optionReady) {
                    return;
                }
                //If not an option, we don't need to do a calculation
                if (!isActive) {
                    return;
                }
            }
            else {
                //Check to see if some field not used in the calculation has changed
                final BlackScholesValues vals = values;
                // Starts from the pending full-recalc flag; when that flag is already true, the
                // loop ends after the first field.
                boolean recalcStep = vals.needFullRecalc;
                final ActiveField ivField = model.getOptionImpVolPriceField();
                for (final ActiveField element : updatedFields) {
                    ActiveField field;
                    field = element;
                    // Reaching reservedAp in the list ends the method with no recalc and no
                    // notification.
                    if (field == StandardActiveFields.reservedAp) {
                        return;
                    }
                    // Price, settlement or strike changes need only the normal recalculation,
                    // which reuses the calculator's cached time terms.
                    if (!needsRecalc && (field == ivField ||
                            field == StandardActiveFields.oldSettlement ||
                            field == StandardActiveFields.strike)) {
                        needsRecalc = true;
                    }
                    // A change to days to expiry or expiration also makes the calculator rebuild
                    // its time-based terms.
                    if (!recalcStep && (field == StandardActiveFields.dte ||
                            field == StandardActiveFields.expiration)) {
                        recalcStep = true;
                    }
                    if(recalcStep) {
                        break;
                    }
                }
                if(recalcStep) {
                    values.setNeedFullRecalc(true);
                }
                // A full recalc implies a normal one, so a notification is posted in either case.
                needsRecalc = needsRecalc || recalcStep;
                
                if(needsRecalc) {
                    notifyFieldsChanged();
                }
                return;
            }
        }
        else if (record == underlierRecord) {
            // The first underlier update after attaching starts the calculation; this covers
            // underliers that were not at status 0 when they were attached.
            if (!underlierReady) {
                startCalculation();
            }
            else {
                final BlackScholesValues vals = values;
                boolean recalcStep = vals.needFullRecalc;
                // Same scan as for the source, but the underlier's own price field applies, and
                // dividend fields trigger the full recalc.
                final ActiveField ivField = model.getUnderlyingImpVolPriceField();
                for (final ActiveField element : updatedFields) {
                    ActiveField field;
                    field = element;
                    if (field == StandardActiveFields.reservedAp) {
                        return;
                    }
                    if (!needsRecalc && (field == ivField ||
                            field == StandardActiveFields.oldSettlement ||
                            field == StandardActiveFields.strike)) {
                        needsRecalc = true;
                    }
                    if (!recalcStep && (field == StandardActiveFields.dividend ||
                            field == StandardActiveFields.xDivDate ||
                            field == StandardActiveFields.dividendInterval)) {
                        recalcStep = true;
                    }
                    if(recalcStep) {
                        break;
                    }
                }
                if(recalcStep) {
                    values.setNeedFullRecalc(true);
                }
                needsRecalc = needsRecalc || recalcStep;
                if(needsRecalc) {
                    notifyFieldsChanged();
                }
                return;
            }
        }
    }
}
