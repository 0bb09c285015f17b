package com.lanvofen.jmaf.genericchart;

import com.lanvofen.jmaf.charts.StandardFields;
import com.lanvofen.jmaf.charts.TimeSeries;
import com.lanvofen.jmaf.charts.TimeSeriesIterator;
import com.lanvofen.jmaf.charts.TimeSeriesObserver;
import com.lanvofen.jmaf.serverstatus.ServerStatusListener;
import com.lanvofen.jmaf.serverstatus.ServerStatusSession;
import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.util.SynchronizedTimer;
import com.lanvofen.util.SynchronizedTimerListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * At most MAX_ALLOWED_TRANSFORMERS instances collect data at once. The others wait in
 * pendingTransformers, first in first out, until a slot is freed.
 */
public final class TimeSeriesDataTransformer extends ChartDataSource
        implements TimeSeriesObserver, ServerStatusListener, SynchronizedTimerListener
{
    private static final int STATE_NOT_APPLICABLE = 0;
    private static final int STATE_WAITING_FOR_DATA = 1;
    private static final int STATE_NO_DATA = 2;

    private TimeSeries series;
    private List points; // value type is ChartPoint
    private String symbol;
    private int maxBarCount = 100;
    private long refreshIntervalMillis = 20000; // default refresh: 20 seconds
    private ServerStatusSession session = null;
    private long lastUpdateTime = -1;
    private SynchronizedTimer timer = SynchronizedTimer.DEFAULT;
    private boolean waitingForData = false;
    private boolean disposed = false;
    private Collection listeners = new ArrayList();
    private boolean holdsSlot = false;

    private static List pendingTransformers = new ArrayList();
    private static int activeTransformerCount = 0;
    private static final int MAX_ALLOWED_TRANSFORMERS = 5;

    /*
     * Data collection time limit: 20 seconds for up to 100 bars, 30 seconds
     * for 300 bars, computed from the bar count in between.
     */

    public TimeSeriesDataTransformer()
    {
        super();
        points = new ArrayList(0);
        setState(STATE_NOT_APPLICABLE);
    }

    /**
     * Configure the transformer to show data of a particular symbol in an
     * existing time series object.
     * 
     * @param symbol
     * @param series
     * @param maximumNumberOfPoints
     */
    public final void configure(String symbol, TimeSeries series, int maximumNumberOfPoints)
    {
        this.symbol = symbol;
        // Removes this observer from the previous series and disposes it, because the transformer
        // owns its series. The timer listener is kept.
        detachSeries(false);
        this.series = series;
        // Counts outside 1..300 fall back to 100 bars, so 0 and 500 both give 100.
        this.maxBarCount = (maximumNumberOfPoints > 0 && maximumNumberOfPoints <= 300) ? maximumNumberOfPoints
                : 100;
        // The interval is picked from the requested count. Any count up to 100, including zero and
        // negatives, gets 20 seconds.
        if (maximumNumberOfPoints <= 100)
            refreshIntervalMillis = 20000; // default refresh: 20 seconds
        else if (maximumNumberOfPoints >= 300)
            refreshIntervalMillis = 30000; // default refresh: 30 seconds
        else
            refreshIntervalMillis = 20000L + (maximumNumberOfPoints - 100) * 10000L / 200L;
    }

    // TimeSeriesObserver
    //

    public final void onVisibleRangeChanged(ConstDateTime startTime, ConstDateTime endTime)
    {
        series.getSmallerOrEqualTimeIterator(null);
        refreshPoints();
    }

    public final void onSeriesChanged(TimeSeries series, ConstDateTime startTime, ConstDateTime endTime)
    {
    }

    public final void onDataChanged()
    {
    }

    public final void onBarsChanged(List newBars)
    {
    }

    //
    // SynchronizedTimerListener
    //

    public final void onTimerTick()
    {
        // once data collection has finished, detach the series
        if (waitingForData)
        {
            detachSeries(true);
        }
        else
        {
            refreshPoints();
        }
    }

    //

    private synchronized void refreshPoints()
    {
        // A missing series ends collection at once and reports that no data is available.
        if (series == null)
        {
            timer.removeListener(this);
            waitingForData = true;
            setState(STATE_NO_DATA);
            notifyTransformerListeners();
            return;
        }

        long currentTimeMillis = System.currentTimeMillis();
        // lastUpdateTime stays -1 until subscribe runs. In that case elapsedMillis exceeds any
        // interval and the first refresh finishes collection.
        long elapsedMillis = currentTimeMillis - lastUpdateTime;

        final List newPointsList = new ArrayList(0);

        // collect data for the list
        int i = 0;
        TimeSeriesIterator iter = series.getLastBarIterator();
        // Walks from the newest bar backwards, taking at most maxBarCount bars.
        while (i < maxBarCount && !iter.isAtHead())
        {
            // Bars are right-aligned: with maxBarCount 100 and three bars found, x runs 98, 99,
            // 100 from oldest to newest.
            final int xValue = maxBarCount - i;
            final double yValue = iter.getDoubleValue(StandardFields.last);

            // Inserting at index 0 keeps the list ordered oldest first.
            newPointsList.add(0, new ChartPoint()
            {
                public final double getXvalue()
                {
                    return xValue;
                }

                public final double getYvalue()
                {
                    return yValue;
                }
            });

            i++;
            iter.moveBackward();
        }

        // The list is replaced rather than changed in place, so get and getCount read either the
        // old list or the new one.
        points = newPointsList;

        // proceed in one of two ways
        if (elapsedMillis >= refreshIntervalMillis || i >= maxBarCount)
        {
            // we either have all the data or it is time to remove the series
            // and activate next one

            // the pending queue and active count are shared by all transformers
            synchronized (pendingTransformers)
            {
                // we will detach this series, so its channel becomes available
                if (activeTransformerCount > 0)
                    activeTransformerCount--;
                holdsSlot = false;

                // if have candidate in the queue, activate it
                if (!pendingTransformers.isEmpty())
                {
                    TimeSeriesDataTransformer tr = (TimeSeriesDataTransformer) pendingTransformers.remove(0);
                    activeTransformerCount++;
                    tr.holdsSlot = true;
                    tr.connectSession();
                }
            }
            // detach the series and stop the timer
            detachSeries(true);
            waitingForData = true;

            // State is NOT_APPLICABLE if at least one bar was collected, otherwise NO_DATA.
            if (i > 0)
                setState(STATE_NOT_APPLICABLE);
            else
                setState(STATE_NO_DATA);
        }
        else
        {
            // reposition iterator and wait for additional data
            while (!iter.isAtHead())
                iter.moveBackward();
            iter.moveBackward();
            setState(STATE_WAITING_FOR_DATA);
        }

        // After reset marks the transformer disposed, listeners get no further notices from a
        // refresh.
        if (!disposed)
            notifyTransformerListeners();
    }

    /**
     * Disposes the owned series; the flag also stops the timer ticks.
     */
    private void detachSeries(boolean removeSynchronizedTimerListener)
    {
        if (series != null)
        {
            series.removeObserver(this);
            series.dispose();
            series = null;
        }

        if (removeSynchronizedTimerListener)
        {
            timer.removeListener(this);
        }
    }

    /**
     * Resets collection state so a released or finished transformer can be started again.
     */
    public final synchronized void start()
    {
        // when there is no series object, report that no data is available
        lastUpdateTime = -1;
        waitingForData = false;
        disposed = false;
        setState(STATE_WAITING_FOR_DATA);

        if (series == null)
        {
            waitingForData = true;
            setState(STATE_NO_DATA);
            notifyTransformerListeners();
        }
        else
        {
            // the pending queue and active count are shared by all transformers
            synchronized (pendingTransformers)
            {
                // drop a previous entry of this transformer from the queue
                if (pendingTransformers.contains(this))
                    pendingTransformers.remove(this);

                // allow the transformer to connect to the server and retrieve
                // the data if a channel is available
                if (activeTransformerCount < MAX_ALLOWED_TRANSFORMERS)
                {
                    activeTransformerCount++;
                    holdsSlot = true;
                    connectSession();
                }
                else
                {
                    // otherwise save the transformer as a candidate for
                    // reconnect
                    pendingTransformers.add(this);
                }
            }
        }
    }

    public final synchronized void release()
    {
        if (series != null)
        {
            // remove from the pending list, or free the channel this
            // transformer was using
            synchronized (pendingTransformers)
            {
                // A transformer still in the queue never held a slot, so removing it is enough.
                // Otherwise its slot is freed and handed to the next waiting one.
                boolean wasRemoved = pendingTransformers.remove(this);

                reset(); // drops all subscription

                if (!wasRemoved && holdsSlot)
                {
                    // make the previously used channel available and promote
                    // the next pending transformer

                    if (activeTransformerCount > 0)
                        activeTransformerCount--;
                    holdsSlot = false;

                    if (!pendingTransformers.isEmpty())
                    {
                        TimeSeriesDataTransformer t = (TimeSeriesDataTransformer) pendingTransformers.remove(0);
                        activeTransformerCount++;
                        t.holdsSlot = true;
                        t.connectSession();
                    }
                }
            }
        }
        // Runs even without a series, so release always ends disposed with no symbol.
        reset(); // drops all subscription
    }

    private void reset()
    {
        detachSeries(true);
        disconnectSession();
        // Suppresses listener notices in refreshPoints.
        disposed = true;
        symbol = null;
        setState(STATE_NOT_APPLICABLE);
    }

    // ServerStatusListener
    //

    public final void onServerConnectionEstablished()
    {
        // nothing to do -- wait for authenticated connection
    }

    /**
     * The status listener is needed only once, so it is dropped before subscribing.
     */
    public final void onAuthorizedServerConnectionEstablished()
    {
        disconnectSession();
        subscribe();
    }

    public final void onServerConnectionTerminated()
    {
    }

    public final void onServerConnectionPermanentlyTerminated(String reason)
    {
    }

    public final void onSessionExpired()
    {
    }

    //

    private void connectSession()
    {
        // If not connected yet, subscribing is deferred to
        // onAuthorizedServerConnectionEstablished.
        boolean subscribe = false;

        ServerStatusSession ss = (ServerStatusSession) LiveChartState.getInstance().getSession().getFacet(
                ServerStatusSession.class);
        if (ss.isConnected())
        {
            subscribe = true;
        }
        else
        {
            // wait for the server connection before subscribing
            this.session = ss;
            this.session.addServerStatusListener(this);
        }

        if (subscribe)
            this.subscribe();
    }

    private void disconnectSession()
    {
        if (this.session != null)
        {
            this.session.removeServerStatusListener(this);
            this.session = null;
        }
    }

    private void subscribe()
    {
        // Starts the time window that refreshPoints compares against refreshIntervalMillis.
        lastUpdateTime = System.currentTimeMillis();
        series.addObserver(this);
        timer.addListener(this, 1000L);
    }

    //

    @Override
    public final void clear()
    {
        points.clear();
        super.clear();
    }

    /**
     * Replaces the points, as a transformer does after each collection.
     */
    @Override
    public final void setPoints(List newPoints)
    {
        points = new ArrayList(newPoints);
        notifyTransformerListeners();
    }

    @Override
    final public ChartPoint get(int i)
    {
        return (ChartPoint) points.get(i);
    }

    @Override
    public final int size()
    {
        return getCount();
    }

    @Override
    public final int getCount()
    {
        return points.size();
    }

    //

    public final void addListener(TimeSeriesDataTransformerListener listener)
    {
        // Null and duplicate listeners are ignored. A new listener is notified at once so it can
        // read the current points.
        if (listener != null)
        {
            if (!listeners.contains(listener))
            {
                listeners.add(listener);
                listener.onDataChanged2();
            }
        }
    }

    public final void removeListener(TimeSeriesDataTransformerListener listener)
    {
        listeners.remove(listener);
    }

    private void notifyTransformerListeners()
    {
        Iterator iter = listeners.iterator();
        while (iter.hasNext())
        {
            TimeSeriesDataTransformerListener listener = (TimeSeriesDataTransformerListener) iter.next();
            listener.onDataChanged2();
        }
    }

    public final int getListenerCount()
    {
        return listeners.size();
    }

    public final synchronized String getSymbol()
    {
        return symbol;
    }

    public final synchronized int getMaxBarCount()
    {
        return maxBarCount;
    }

    @Override
    public final void dispose()
    {
        super.dispose();

        // Dropped listeners receive no further notices.
        listeners.clear();
    }
}
