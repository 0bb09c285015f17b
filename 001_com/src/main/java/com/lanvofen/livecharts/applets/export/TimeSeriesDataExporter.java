/*
 * Collects up to 500 of the newest bars of a time series and writes them to a file through a
 * formatter, retrying while the series may still be loading. start registers as series observer
 * and timer listener and makes a first attempt; later attempts come from visible range changes,
 * and a timer tick after ten seconds forces the final write. The file is written once the series
 * holds 500 bars, more than ten attempts have run or ten seconds have passed; listeners then get
 * done or error, and the exporter releases formatter, series, listeners and timer registration.
 */
package com.lanvofen.livecharts.applets.export;

import com.lanvofen.jmaf.charts.TimeSeries;
import com.lanvofen.jmaf.charts.TimeSeriesIterator;
import com.lanvofen.jmaf.charts.TimeSeriesObserver;
import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.SynchronizedTimer;
import com.lanvofen.util.SynchronizedTimerListener;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TimeSeriesDataExporter implements TimeSeriesObserver, SynchronizedTimerListener {
    private static final Logger log = Logger.getLogger(TimeSeriesDataExporter.class);

    private TimeSeries series;
    private IExportFormatter formatter;
    private File file;
    private List listeners = new ArrayList();
    /**
     * The eleventh writeOutput call raises this to 11, which forces the final write.
     */
    private int attempts = 0;
    private long startTime = -1;
    /**
     * Set once the file step has run, so later timer ticks no longer force output.
     */
    private boolean finished = false;
    private SynchronizedTimer timer = new SynchronizedTimer(200, 1);

    public TimeSeriesDataExporter(TimeSeries series, File file, IExportFormatter formatter) {
        this.series = series;
        this.formatter = formatter;
        this.file = file;
    }

    public final void addListener(IExportDataListener listener) {
        listeners.add(listener);
    }

    /**
     * Each range change of the observed series triggers another attempt.
     */
    public final void onVisibleRangeChanged(ConstDateTime newFrom, ConstDateTime newTo) {
        // seek a start position in the series, then try to export again
        series.getSmallerOrEqualTimeIterator(null);
        writeOutput();
    }

    public final void onSeriesChanged(TimeSeries ts, ConstDateTime timeFrom, ConstDateTime timeTo) {
    }

    public final void onDataChanged() {
    }

    /**
     * After ten seconds without a finished export, the listener removes itself and forces a write;
     * since totalTime then exceeds 10000, writeOutput goes straight to the file step.
     */
    public void onTimerTick() {
        long t = System.currentTimeMillis();
        if (t - startTime > 10000 && !finished) {
            timer.removeListener(this);
            writeOutput();
        }
    }

    public final void start() {
        series.addObserver(this);
        startTime = System.currentTimeMillis();
        timer.addListener(this, 500);
        for (int i = 0; i < listeners.size(); i++) {
            IExportDataListener listener = (IExportDataListener) listeners.get(i);
            listener.onExportProgress(file, 0);
        }
        writeOutput();
    }

    /**
     * Synchronized because start, the series callback and the timer tick all call it, so passes on
     * one exporter never overlap.
     */
    private synchronized void writeOutput() {
        long totalTime = System.currentTimeMillis() - startTime;

        int count = 0;

        if (totalTime <= 10000 && attempts <= 10) {
            attempts++;
            TimeSeriesIterator iterator = series.getLastBarIterator();
            // Counts every bar from the newest back to the head.
            while (!iterator.isAtHead()) {
                count++;
                iterator.moveBackward();
            }
            // if we retrieved less then 500 bars
            // then step back
            if (count < 500 && attempts <= 10) {
                iterator.moveBackward();
            }
            log.info("Data export: attempt " + attempts + ", collected " + count + ", export time = " + totalTime + "ms.");

            for (int i = 0; i < listeners.size(); i++) {
                IExportDataListener listener = (IExportDataListener) listeners.get(i);
                listener.onExportProgress(file, Math.min(count, 500));
            }
        }

        // Past ten seconds the counting block is skipped and count stays 0, so the time limit
        // alone triggers the write.
        if (totalTime > 10000 || count >= 500 || attempts > 10) {
            // remove observer to prevent future updates
            series.removeObserver(this);
            StringBuffer sb = new StringBuffer();

            TimeSeriesIterator iterator = series.getLastBarIterator();
            int current = 0;
            // Hands rows to the formatter newest to oldest, at most 500; the shown formatters
            // insert each at the front, so the file lists them oldest first, and writeHeader,
            // called last, puts the header on top.
            for (; current < 500 && !iterator.isAtHead(); current++) {
                formatter.appendRow(sb, iterator);
                iterator.moveBackward();
            }
            formatter.writeHeader(sb);

            FileWriter fw;
            try {
                fw = new FileWriter(file);
                fw.write(sb.toString());
                fw.flush();
                fw.close();

                for (int i = 0; i < listeners.size(); i++) {
                    IExportDataListener listener = (IExportDataListener) listeners.get(i);
                    // Reports the rows actually written, which can be fewer than 500 when the
                    // series is shorter.
                    listener.onExportDone(file, current);
                }
            } catch (IOException e) {
                for (int i = 0; i < listeners.size(); i++) {
                    IExportDataListener listener = (IExportDataListener) listeners.get(i);
                    listener.onExportError(file, e);
                }
            } finally {
                // Cleanup runs whether the write succeeded or failed; nulling formatter and series
                // means each is disposed only once.
                if (formatter != null) {
                    formatter.dispose();
                    formatter = null;
                }
                if (series != null) {
                    series.dispose();
                    series = null;
                }
                listeners.clear();
                timer.removeListener(this);
                finished = true;
            }

            log.info("Data export: " + current + " rows in " + (System.currentTimeMillis() - startTime) + "ms.");
        }
    }
}
