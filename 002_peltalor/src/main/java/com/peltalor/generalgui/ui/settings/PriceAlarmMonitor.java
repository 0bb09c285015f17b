/*
 * Process-wide dispatcher that forwards PriceAlarm limit changes and on/off transitions to
 * registered PriceAlarmListeners in registration order. Only classes in this package can trigger
 * notifications, while any caller can register.
 */
package com.peltalor.generalgui.ui.settings;

import com.peltalor.api.Price;

import java.util.ArrayList;

public class PriceAlarmMonitor {

    private static PriceAlarmMonitor instance = new PriceAlarmMonitor();
    /**
     * Created on the first addListener; while null, notifications and removals do nothing. A
     * listener added twice is called twice, and remove drops one occurrence.
     */
    private ArrayList listeners;

    public static PriceAlarmMonitor getInstance() {
        return instance;
    }

    private PriceAlarmMonitor() {
    }

    public synchronized void addListener(PriceAlarmListener listener) {
        if (listeners == null) {
            listeners = new ArrayList();
        }
        listeners.add(listener);
    }

    public synchronized void removeListener(PriceAlarmListener listener) {
        if (listeners == null) {
            return;
        }
        listeners.remove(listener);
    }

    synchronized void notifyAlarmChanged(PriceAlarm alarm) {
        if (listeners == null) {
            return;
        }
        // All methods synchronize on the monitor, so callbacks run holding its lock and must not
        // add or remove listeners: the list is iterated directly and would fail with
        // ConcurrentModificationException.
        for (Object o : listeners) {
            PriceAlarmListener listener = (PriceAlarmListener) o;
            listener.alarmChanged(alarm);
        }
    }

    synchronized void notifyAlarmOn(PriceAlarm alarm, int alarmType, Price price) {
        if (listeners == null) {
            return;
        }
        for (Object o : listeners) {
            PriceAlarmListener listener = (PriceAlarmListener) o;
            listener.alarmOn(alarm, alarmType, price);
        }
    }

    synchronized void notifyAlarmOff(PriceAlarm alarm) {
        if (listeners == null) {
            return;
        }
        for (Object o : listeners) {
            PriceAlarmListener listener = (PriceAlarmListener) o;
            listener.alarmOff(alarm);
        }
    }

    public interface PriceAlarmListener {

        void alarmOn(PriceAlarm alarm, int alarmType, Price price);

        void alarmOff(PriceAlarm alarm);

        void alarmChanged(PriceAlarm alarm);
    }
}
