/*
 * Keeps one started daily time-series transformer per symbol, shared by every listener that
 * acquires it. When the last listener leaves, the entry stays cached and a timer sweep, run every
 * 30 seconds on the Swing event thread, disposes entries that have been idle for more than 60
 * seconds. The timer is registered when the first entry is added and removed when a sweep leaves
 * the map empty. evict disposes a symbol's transformer at once.
 */
package com.lanvofen.livecharts.quotegrid;

import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.charts.Aggregation;
import com.lanvofen.jmaf.charts.ChartProperties;
import com.lanvofen.jmaf.charts.SessionChartDataSource;
import com.lanvofen.jmaf.genericchart.TimeSeriesDataTransformer;
import com.lanvofen.jmaf.genericchart.TimeSeriesDataTransformerListener;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.SynchronizedTimer;
import com.lanvofen.util.SynchronizedTimerListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.SwingUtilities;

public class QuoteGridChartCache implements SynchronizedTimerListener
{
	private static final Logger logger = Logger.getLogger(QuoteGridChartCache.class);

	/**
	 * Created on the first getInstance call.
	 */
	private static QuoteGridChartCache instance = null;

	public static QuoteGridChartCache getInstance()
	{
		if (instance == null)
		{
			instance = new QuoteGridChartCache();
		}
		return instance;
	}

	final class DataTransformerCacheEntry
	{
		TimeSeriesDataTransformer transformer = null;
		/**
		 * Set when the entry is created and again whenever its listener count drops to zero; idle
		 * age is measured from it.
		 */
		long lastReleasedTime = -1L;

		private DataTransformerCacheEntry(TimeSeriesDataTransformer transformer)
		{
			this.transformer = transformer;
			this.lastReleasedTime = System.currentTimeMillis();
		}
	}

	private Map entries = new HashMap();

	private QuoteGridChartCache()
	{
	}

	public final TimeSeriesDataTransformer acquireTransformer(String symbol, TimeSeriesDataTransformerListener listener, int maxBars)
	{
		TimeSeriesDataTransformer transformer;
		DataTransformerCacheEntry entry = (DataTransformerCacheEntry) entries.get(symbol);
		if (entry == null)
		{
			transformer = new TimeSeriesDataTransformer();
			transformer.addListener(listener);
			// maxBars is applied only when the transformer is created; later callers share it with
			// the first caller's limit.
			transformer.configure(symbol, new SessionChartDataSource(new RawSymbolName(symbol), LiveChartState.getInstance().getSession(), new ChartProperties(Aggregation.daily, 0, false, false, 0)).getTimeSeries(), maxBars);
			transformer.start();

			// The timer listener is added only when the map is empty before this put, so it is
			// never registered twice.
			if (entries.isEmpty())
			{
				SynchronizedTimer.DEFAULT.addListener(this, 30000L);
				logger.info("Subscribe as timer listener.");
			}

			entries.put(symbol, new DataTransformerCacheEntry(transformer));
		}
		else
		{
			transformer = entry.transformer;
			transformer.addListener(listener);
		}
		return transformer;
	}

	public final void releaseListener(String symbol, TimeSeriesDataTransformerListener listener)
	{
		DataTransformerCacheEntry entry = (DataTransformerCacheEntry) entries.get(symbol);
		if (entry != null)
		{
			entry.transformer.removeListener(listener);
			// The entry is kept for reuse; this only starts its idle clock.
			if (entry.transformer.getListenerCount() == 0)
			{
				entry.lastReleasedTime = System.currentTimeMillis();
			}
		}
	}

	public final void evict(String symbol)
	{
		DataTransformerCacheEntry entry = (DataTransformerCacheEntry) entries.get(symbol);
		if (entry != null)
		{
			// Disposed regardless of any listeners still attached.
			entry.transformer.dispose();
			entries.remove(symbol);
		}
	}

	public void onTimerTick()
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public final void run()
			{
				long currentTime = System.currentTimeMillis();
				Iterator ite = entries.entrySet().iterator();
				while (ite.hasNext())
				{
					Map.Entry mapEntry = (Map.Entry) ite.next();
					String symbol = (String) mapEntry.getKey();
					DataTransformerCacheEntry cacheEntry = (DataTransformerCacheEntry) mapEntry.getValue();
					if (cacheEntry.transformer.getListenerCount() == 0)
					{
						// Example: released at 0 ms, the entry survives sweeps at 30000 and 60000
						// ms, because 60000 is not greater than 60000, and is removed at 90000 ms.
						if (currentTime - cacheEntry.lastReleasedTime > 60000L)
						{
							cacheEntry.transformer.dispose();
							ite.remove();
							logger.info("Removing chart time series from cache for symbol " + symbol);
						}
					}
				}

				if (entries.isEmpty())
				{
					// Removed once nothing is cached; the next new acquire registers the timer
					// again.
					SynchronizedTimer.DEFAULT.removeListener(QuoteGridChartCache.this);
					logger.info("Unsubscribe as timer listener.");
				}
			}
		});
	}
}
