/*
 * Watches one Tradable against optional high and low price limits and a volume limit, keeping one
 * alarm per Tradable in a static registry. Setters validate and store a limit, keep the price
 * subscription on while any limit is enabled, and on a real change notify observers and
 * PriceAlarmMonitor and persist to the contract settings. Each price event re-evaluates the price
 * state and, when the volume moved, the volume state, reporting transitions as alarmOn or
 * alarmOff. restoreFromSettings and refreshFromSettings apply persisted limits.
 */
package com.peltalor.generalgui.ui.settings;

import com.peltalor.api.Price;
import com.peltalor.api.PriceChangeEvent;
import com.peltalor.api.PriceChangeListener;
import com.peltalor.api.Tradable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

import org.apache.log4j.Logger;

public class PriceAlarm extends java.util.Observable implements PriceChangeListener {

    /**
     * Registry of alarms keyed by Tradable; entries are added by getOrCreateAlarm and no method
     * here removes them.
     */
    private static final Map<Tradable, PriceAlarm> alarms = Collections.synchronizedMap(new HashMap<Tradable, PriceAlarm>());
    private static final Logger logger = Logger.getLogger(PriceAlarm.class);
    /**
     * State codes: priceState holds NO_ALARM, HIGH_ALARM or LOW_ALARM, volumeState holds NO_ALARM
     * or VOLUME_ALARM, and the non-zero ones are passed to listeners as the alarm type.
     */
    public static final int NO_ALARM = 0;
    public static final int HIGH_ALARM = 1;
    public static final int LOW_ALARM = 2;
    public static final int VOLUME_ALARM = 3;
    /**
     * Holds the item that this alarm watches.
     */
    private Tradable tradable;
    /**
     * Holds the lower price limit for this alarm.
     */
    private Price lowLimit;
    /**
     * Holds the higher price limit for this alarm.
     */
    private Price highLimit;
    /**
     * This flag indicates if the alarm is set of low price limit.
     */
    private boolean lowEnabled;
    /**
     * This flag indicates if the alarm is set of high price limit.
     */
    private boolean highEnabled;
    /**
     * While false, the next priceChange only sets it and skips evaluation, so the first price
     * after a clear cannot raise the alarm.
     */
    private boolean priceReceived = false;
    private boolean volumeReceived = false;
    /**
     * Holds the volume limit.
     */
    private int volumeLimit;
    /**
     * This flag indicates if the alarm is set of volume limit.
     */
    private boolean volumeEnabled;
    /**
     * Indicates if alarms is subscribed to this item.
     */
    private boolean subscribed = false;

    /**
     * The current status of the alarm depending on current price.
     */
    private int priceState = NO_ALARM;
    /**
     * The current status of the alarm depending on current volume.
     */
    private int volumeState = NO_ALARM;
    /**
     * Holds last volume that price was received.
     */
    private int lastVolume;

    /**
     * A null limit or a volume of -1 means that limit starts disabled; getOrCreateAlarm passes all
     * three, so a new alarm starts unsubscribed.
     */
    private PriceAlarm(Tradable item, Price high, Price low, int volume) {
        super();
        tradable = item;
        highLimit = high;
        lowLimit = low;
        volumeLimit = volume;

        lowEnabled = low != null;
        highEnabled = high != null;
        volumeEnabled = volume != -1;


        updateSubscription();
    }

    public static PriceAlarm getAlarm(Tradable tradable) {
        return alarms.get(tradable);
    }

    /**
     * Looks up first and only creates and registers a fully disabled alarm when none exists, so
     * later calls for the same Tradable return the same alarm.
     */
    public static PriceAlarm getOrCreateAlarm(Tradable item) {
        PriceAlarm alarm = getAlarm(item);
        if (alarm == null) {
            alarm = new PriceAlarm(item, null, null, -1);
            alarms.put(item, alarm);
        }
        return alarm;
    }

    /**
     * Creates alarms for every persisted limit and applies the stored enabled flags. Marking the
     * alarm as received lets the very next price event evaluate the state instead of being
     * skipped. High limits go in before low ones, so a stored low limit not below the alarm's high
     * limit is rejected by setLowLimit with a warning.
     */
    public static void restoreFromSettings() {
        GUIContractSettings settings = GUISettings.getContractSettings();
        // Restore high price alarms
        for (Map.Entry upperPrices : settings.getHighLimits().entrySet()) {
            PriceAlarm alarm = PriceAlarm.getOrCreateAlarm((Tradable) upperPrices.getKey());
            alarm.markPriceReceived();
            alarm.setHighLimit((Price) upperPrices.getValue(), settings.isHighEnabled((Tradable) upperPrices.getKey()));
        }

        // Restore low price alarms
        for (Map.Entry lowerPrices : GUISettings.getContractSettings().getLowLimits().entrySet()) {
            PriceAlarm alarm = PriceAlarm.getOrCreateAlarm((Tradable) lowerPrices.getKey());
            alarm.markPriceReceived();
            alarm.setLowLimit((Price) lowerPrices.getValue(), settings.isLowEnabled((Tradable) lowerPrices.getKey()));
        }

        // Restore volume alarms
        for (Map.Entry volumeLimit : GUISettings.getContractSettings().getVolumeLimits().entrySet()) {
            PriceAlarm alarm = PriceAlarm.getOrCreateAlarm((Tradable) volumeLimit.getKey());
            alarm.markVolumeReceived();
            alarm.setVolumeLimit((Integer) volumeLimit.getValue(), settings.isVolumeEnabled((Tradable) volumeLimit.getKey()));
        }
    }

    /**
     * Creates nothing: only alarms already in the registry are updated, and every limit is
     * reapplied with enabled set to false, so each touched limit ends disabled and its state is
     * cleared.
     */
    public static void refreshFromSettings() {
        GUIContractSettings settings = GUISettings.getContractSettings();
        PriceAlarm alarm;

        // Restore high price alarms
        for (Map.Entry upperPrices : settings.getHighLimits().entrySet()) {
            alarm = PriceAlarm.getAlarm((Tradable) upperPrices.getKey());
            if (alarm != null) {
                alarm.setHighLimit((Price) upperPrices.getValue(), false);
            }
        }

        // Restore low price alarms
        for (Map.Entry lowerPrices : GUISettings.getContractSettings().getLowLimits().entrySet()) {
            alarm = PriceAlarm.getAlarm((Tradable) lowerPrices.getKey());
            if (alarm != null) {
                alarm.setLowLimit((Price) lowerPrices.getValue(), false);
            }
        }

        // Restore volume alarms
        for (Map.Entry volumeLimit : GUISettings.getContractSettings().getVolumeLimits().entrySet()) {
            alarm = PriceAlarm.getAlarm((Tradable) volumeLimit.getKey());
            if (alarm != null) {
                alarm.setVolumeLimit((Integer) volumeLimit.getValue(), false);
            }
        }
    }

    public void setLowLimit(Price newLow, boolean enabled) {
        if (!isValidRange(highLimit, newLow)) {
            logger.warn("Price alarm not set since specified lower limit is not valid."
                    + " Upper limit = " + highLimit
                    + "\t Lower limit =" + newLow);
            return;
        }

        applyLowLimit(newLow, enabled);
    }

    private void applyLowLimit(Price newLow, boolean enabled) {
        Price oldLow = lowLimit;
        boolean wasLowEnabled = lowEnabled;

        lowLimit = newLow;
        // A null limit can never be enabled, whatever the caller asked.
        lowEnabled = lowLimit != null && enabled;

        updateSubscription();

        // A change is a switch between null and non-null, a different value by compareValue, or a
        // flipped enabled flag. The reference check keeps compareValue from running when both are
        // null or the same object, so reapplying the same limit sends nothing and writes nothing.
        if ((lowLimit == null && oldLow != null)
                || (oldLow == null && lowLimit != null)
                || (oldLow != lowLimit && lowLimit.compareValue(oldLow) != 0)
                || (wasLowEnabled != lowEnabled)) {
            // Only notify changed if the change was an actual change
            notifyChanged();
            GUISettings.getContractSettings().setLowLimit(tradable, lowLimit, lowEnabled);
        }

        // The price state is shared with the high limit, so disabling the low limit also resets an
        // active high alarm; it is re-evaluated from the second price event after this.
        if (!lowEnabled) {
            clearPriceState();
        }
    }

    public void setLowLimit(Price newLow) {
        setLowLimit(newLow, true);
    }

    public void setHighLimit(Price newHigh, boolean enabled) {
        if (!isValidRange(newHigh, lowLimit)) {
            logger.warn("Price alarm not set since specified upper limit is not valid."
                    + " Upper limit = " + newHigh
                    + "\t Lower limit =" + lowLimit);
            return;
        }

        applyHighLimit(newHigh, enabled);
    }

    private void applyHighLimit(Price newHigh, boolean enabled) {
        Price oldHigh = highLimit;
        boolean wasHighEnabled = highEnabled;

        highLimit = newHigh;
        highEnabled = highLimit != null && enabled;

        updateSubscription();

        if ((highLimit == null && oldHigh != null)
                || (oldHigh == null && highLimit != null)
                || (oldHigh != highLimit && oldHigh.compareValue(highLimit) != 0)
                || (wasHighEnabled != highEnabled)) {
            // Only notify changed if the change was an actual change
            notifyChanged();
            GUISettings.getContractSettings().setHighLimit(tradable, highLimit, highEnabled);
        }

        if (!highEnabled) {
            clearPriceState();
        }
    }

    public void setHighLimit(Price newHigh) {
        setHighLimit(newHigh, true);
    }

    /**
     * Only changes the flag and the subscription; unlike setVolumeLimit it neither notifies
     * listeners nor persists the change.
     */
    public void setVolumeEnabled(boolean enabled) {
        volumeEnabled = enabled;
        updateSubscription();
        if (!volumeEnabled) {
            clearVolumeState();
        }
    }

    public void setVolumeLimit(Integer newVolume, boolean setEnabled) {
        // Null or a value below 1 disables the volume alarm and stores 0 as the limit, so
        // setVolumeLimit(0, true) leaves it disabled. Unlike the price setters, this notifies and
        // persists on every call, changed or not.
        if (newVolume != null && newVolume.intValue() >= 1) {
            volumeLimit = newVolume;
            volumeEnabled = setEnabled;
        } else {
            volumeEnabled = false;
            volumeLimit = 0;
        }
        updateSubscription();

        notifyChanged();
        GUISettings.getContractSettings().setVolumeLimit(tradable, Integer.valueOf(volumeLimit), volumeEnabled);

        if (!volumeEnabled) {
            clearVolumeState();
        }
    }

    /**
     * The range is checked only when both limits are to be enabled; otherwise both are applied
     * unchecked, so high 5 disabled with low 8 enabled is accepted and returns true. High is
     * applied before low; on rejection nothing changes and false is returned.
     */
    public boolean setLimits(Price newHigh, boolean setHighEnabled, Price newLow, boolean setLowEnabled) {
        if (setHighEnabled && setLowEnabled) {
            if (!isValidRange(newHigh, newLow)) {
                logger.warn("Price alarm not set since specified upper/lower limits are not valid."
                        + " Upper limit = " + newHigh
                        + "\t Lower limit =" + newLow);
                return false;
            }
        }

        applyHighLimit(newHigh, setHighEnabled);
        applyLowLimit(newLow, setLowEnabled);

        return true;
    }

    void notifyChanged() {
        // Observable skips its observers unless setChanged is called before notifyObservers.
        setChanged();
        notifyObservers();
        PriceAlarmMonitor.getInstance().notifyAlarmChanged(this);
    }

    public void disableAll() {
        // Passing the current limit keeps it stored while disabling, though a limit of -1 or 0 is
        // stored as 0. The price limits are kept and only disabled.
        setVolumeLimit(volumeLimit, false);
        setLowEnabled(false);
        setHighEnabled(false);
    }

    public void setHighEnabled(boolean set) {
        boolean oldEnabled = isHighEnabled();
        // Enabling is ignored while no high limit is set; listeners and settings hear about it
        // only if the flag actually changed.
        highEnabled = set && highLimit != null;
        updateSubscription();

        if (oldEnabled != highEnabled) {
            notifyChanged();
            GUISettings.getContractSettings().setHighLimit(tradable, highLimit, highEnabled);
        }

        if (!highEnabled) {
            clearPriceState();
        }
    }

    public boolean isHighEnabled() {
        return highEnabled;
    }

    public void setLowEnabled(boolean set) {
        boolean oldEnabled = lowEnabled;
        lowEnabled = set && lowLimit != null;
        updateSubscription();
        if (oldEnabled != lowEnabled) {
            notifyChanged();
            GUISettings.getContractSettings().setLowLimit(tradable, lowLimit, lowEnabled);
        }

        if (!lowEnabled) {
            clearPriceState();
        }
    }

    public boolean isLowEnabled() {
        return lowEnabled;
    }

    private void markPriceReceived() {
        priceReceived = true;
    }

    /**
     * Returns to the not-yet-received state, so the next price event is skipped, and tells the
     * monitor the alarm is off even if it already was.
     */
    private void clearPriceState() {
        priceReceived = false;
        priceState = NO_ALARM;
        notifyPriceState(null);
    }

    private void markVolumeReceived() {
        volumeReceived = true;
    }

    private void clearVolumeState() {
        volumeReceived = false;
        volumeState = NO_ALARM;
        notifyVolumeState(null);
    }

    /**
     * Computes the price status of the alarm based on the given price.
     * @param price The price to check.
     * @return The new status of the alarm.
     */
    private int computePriceState(Price price) {
        if (price != null) {
            // Low is tested first and both tests are strict, so a price equal to a limit raises
            // nothing. With low 10 and high 20: 9.5 gives LOW_ALARM, 20 gives NO_ALARM, 20.5 gives
            // HIGH_ALARM.
            if (lowEnabled && lowLimit != null && price.getValue() < lowLimit.getValue()) {
                return LOW_ALARM;
            } else if (highEnabled && highLimit != null && highLimit.getValue() < price.getValue()) {
                return HIGH_ALARM;
            }
        }
        return NO_ALARM;
    }

    /**
     * Computes the volume status of the alarm based on the given volume.
     * @param volume The volume to check.
     * @return The new status of the alarm.
     */
    private int computeVolumeState(int volume) {
        // Reaching the limit counts: with limit 1000, volume 1000 gives VOLUME_ALARM and 999 gives
        // NO_ALARM.
        if (volumeEnabled && volumeLimit != -1 && volume >= volumeLimit) {
            return VOLUME_ALARM;
        } else {
            return NO_ALARM;
        }
    }

    private void updateSubscription() {
        // subscribe and unsubscribe check the subscribed flag, so calling this after every change
        // registers the alarm with the Tradable at most once.
        if (((lowLimit != null) && lowEnabled)
                || ((highLimit != null) && highEnabled)
                || volumeEnabled) {
            subscribe();
        } else {
            unsubscribe();
        }
    }

    public Price getLowLimit() {
        return lowLimit;
    }

    public Price getHighLimit() {
        return highLimit;
    }

    public boolean isLowActive() {
        return lowEnabled;
    }

    public boolean isHighActive() {
        return highEnabled;
    }

    public boolean isVolumeEnabled() {
        return volumeEnabled;
    }

    public int getVolumeLimit() {
        return volumeLimit;
    }

    public Tradable getTradable() {
        return tradable;
    }

    private void subscribe() {
        if (subscribed == false) {
            subscribed = true;
            tradable.subscribePrices(this);
        }
    }

    private void unsubscribe() {
        if (subscribed == true) {
            subscribed = false;
            tradable.unsubscribePrices(this);
        }
    }

    private void updatePriceState() {
        // The state comes from the Tradable's current price rather than from the event, and
        // listeners hear only about transitions.
        Price price = tradable.getPrice(5);
        int oldState = priceState;

        if (price != null) {
            priceState = computePriceState(price);
        } else {
            priceState = NO_ALARM;
        }

        // Only notify when the state changes.
        if (priceState != oldState) {
            notifyPriceState(price);
        }
    }

    /**
     * Unlike updatePriceState, this notifies on every call even when the state is unchanged;
     * priceChange calls it only when the event volume differs from the previous one.
     */
    private void updateVolumeState() {
        Price price = tradable.getPrice(5);
        if (price != null) {
            volumeState = computeVolumeState(price.getVolume());
        } else {
            volumeState = NO_ALARM;
        }
        notifyVolumeState(price);
    }

    private void notifyPriceState(Price activatingPrice) {
        // Off states reach only the monitor; on states also notify the Observable observers, and
        // reach the monitor's alarmOn only with a non-null price.
        if (priceState == NO_ALARM) {
            PriceAlarmMonitor.getInstance().notifyAlarmOff(this);
        } else {
            setChanged();
            notifyObservers();
            if (activatingPrice != null) {
                PriceAlarmMonitor.getInstance().notifyAlarmOn(this, priceState, activatingPrice);
            }
        }
    }

    private void notifyVolumeState(Price activatingPrice) {
        if (volumeState == NO_ALARM) {
            PriceAlarmMonitor.getInstance().notifyAlarmOff(this);
        } else {
            setChanged();
            notifyObservers();
            if (activatingPrice != null) {
                PriceAlarmMonitor.getInstance().notifyAlarmOn(this, volumeState, activatingPrice);
            }
        }
    }

    /**
     * Checks the price alarm state and, when the volume has changed, the volume alarm state.
     * @param evt The event with the price item details.
     */
    @Override
    public void priceChange(PriceChangeEvent evt) {
        // Don't check the state of the alarm as of the last set price
        // Wait until everything is initialised for a particular tradable
        if (priceReceived) {
            updatePriceState();
        } else {
            markPriceReceived();
        }

        if (volumeReceived) {
            // lastVolume starts at 0 and is updated on every event, including the first, so this
            // compares against the previous event. On a fresh alarm, events with volumes 100, 100,
            // 150 trigger one volume check, on the third event.
            if (lastVolume != evt.getVolume()) {
                updateVolumeState();
            }
        } else {
            markVolumeReceived();
        }

        lastVolume = evt.getVolume();
    }

    public int getPriceState() {
        return priceState;
    }

    public int getVolumeState() {
        return volumeState;
    }

    private boolean isValidRange(Price newHigh, Price newLow) {
        boolean isValid = false;
        // Valid when either limit is missing or high is strictly above low: high 10 with low 9
        // passes, high 10 with low 10 fails.
        if ((newLow == null) || (newHigh == null)) {
            isValid = true;
        } else if (newHigh.getValue() > newLow.getValue()) {
            isValid = true;
        }

        return isValid;
    }


    /**
     * Returns the live synchronized registry, not a copy; as with any Collections.synchronizedMap,
     * iterating it needs a synchronized block on the map.
     */
    public static Map<Tradable, PriceAlarm> getAlarms() {
        return alarms;
    }

}
