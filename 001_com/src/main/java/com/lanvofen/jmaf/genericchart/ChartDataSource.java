package com.lanvofen.jmaf.genericchart;

import com.lanvofen.jmaf.StatusListener;
import com.lanvofen.jmaf.StatusSource;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;
import com.lanvofen.jmaf.util.SimpleStatusDescription;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A data sources sets a set of points (ChartPoint) to
 * charting component (ChartDataListener) and notifies these
 * listeners whenther it is changed.
 */
public abstract class ChartDataSource
        implements StatusSource {

    /**
     * Status codes: 0 initial, 1 downloading, 2 error, 3 ok, 4 hibernated; Chart shows messages
     * only for 1 and 2.
     */
    int status = 0;
    SimpleStatusDescription statusDescription =
            new SimpleStatusDescription("OK");

    /**
     * While false, notifyListeners does nothing and skipped notifications are not queued.
     */
    protected boolean notificationsEnabled = true;
    /**
     * Sets register a listener only once, and notification order is unspecified.
     */
    protected Set statusListeners = new HashSet();
    protected Set chartListeners = new HashSet();

    /**
     * Refreshes this data source and notifies all attached
     * <code>ChartDataListener</code>s.
     */
    public void refresh() {
        // The base version only notifies; subclasses may also change data first.
        notifyListeners();
    }

    /**
     * Get the size of the data source.
     *
     * @return number of <code>ChartPoints</code> in this source
     */
    public abstract int size();

    /**
     * The name some sources use for size().
     */
    public int getCount() {
        return size();
    }

    /**
     * Gets the <code>k</code>th chart point element.
     *
     * @param k ehe position number x
     */
    public abstract ChartPoint get(int k);

    /**
     * Adds a list of points eleents (ChartPoint)
     *
     * @param points the points to add
     */
    public abstract void setPoints(List points);

    /**
     * Adds a listener.
     *
     * @param listener the listener to be added
     */
    public void addListener(ChartDataListener listener) {
        chartListeners.add(listener);
    }

    /**
     * Removes an existing listener.
     *
     * @param listener the listener to be removed
     */
    public void removeListener(ChartDataListener listener) {
        chartListeners.remove(listener);
    }

    /**
     * Removes all listeners
     */
    public void clearListeners() {
        chartListeners.clear();
        statusListeners.clear();
    }

    /**
     * Calls fireChanged() function on all registered listeners
     * to notify them that data has changed
     */
    public void notifyListeners() {
        if (notificationsEnabled) {
            // notify clients
            Iterator i = chartListeners.iterator();
            while (i.hasNext()) {
                ChartDataListener listener = (ChartDataListener) i.next();
                // Listeners are called on the caller's thread; adding or removing a chart listener
                // from inside fireChanged breaks this iteration.
                listener.fireChanged();
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // StatusSource interface delegation
    ////////////////////////////////////////////////////////////////////////

    public void addStatusListener(StatusListener listener) {
        statusListeners.add(listener);
    }

    public void removeStatusListener(StatusListener listener) {
        statusListeners.remove(listener);
    }

    public void setState(int status) {
        final int old = this.status;
        // The status is stored and described before listeners run, and they are notified even when
        // the status is unchanged.
        this.status = status;
        switch (status) {
            case 1:
                statusDescription = new SimpleStatusDescription("Downloading...");
                break;
            case 2:
                statusDescription = new SimpleStatusDescription("ERROR!");
                break;
            case 3:
                statusDescription = new SimpleStatusDescription("OK");
                break;
            case 4:
                statusDescription = new SimpleStatusDescription("HIBERNATED");
                break;
            case 0:
                statusDescription = new SimpleStatusDescription("OK.");
                break;
            default:
                statusDescription = new SimpleStatusDescription("UNKNOWN");
                break;
        }
        Iterator i = statusListeners.iterator();
        while (i.hasNext()) {
            StatusListener l = (StatusListener) i.next();
            l.onStatusChanged(this, old, this.status);
        }
    }

    public int getStatus() {
        return status;
    }

    /**
     * Called after a subclass dropped its points: the charts are told to redraw.
     */
    public void clear() {
        notifyListeners();
    }

    /**
     * Releases every chart and status listener.
     */
    public void dispose() {
        clearListeners();
    }

    public OpinionInfoListener getStatusDescription() {
        return statusDescription;
    }
}
