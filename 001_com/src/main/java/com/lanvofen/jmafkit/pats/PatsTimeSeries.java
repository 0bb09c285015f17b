/*
 * Keeps a chart series for one PATS instrument expiry in step with two sources: history batches
 * that arrive through onTimeAndSales and onBarsSet, and live values that a PatsActiveRecord pushes
 * through update. Prices in history batches are multiplied by the record's price level factor
 * before the base class stores them. When a history load completes, the record's cached ticks or
 * one-minute bars are replayed into the series, and firstBarTime becomes the cut-off. The
 * overridden process methods reject history data past that cut-off, while replay and live updates
 * call the base methods directly so the cut-off does not block them. The record is subscribed from
 * the constructor only for tick series or once symbol info is applied, and it is released in
 * unsubscribeActiveRecord.
 */
package com.lanvofen.jmafkit.pats;

import com.lanvofen.imaf.widget.extintegration.InstrumentExpiry;
import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.charts.Aggregation;
import com.lanvofen.jmaf.extintegration.DelayedActiveRecordListener;
import com.lanvofen.jmaf.extintegration.ExternalUpdateListener;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmafkit.marketcenter.BarData;
import com.lanvofen.jmafkit.marketcenter.McTimeSeries;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PatsTimeSeries
	extends McTimeSeries
	implements DelayedActiveRecordListener, ExternalUpdateListener
{
	/**
	 * Its string form names the record to subscribe to, and it is one of the keys the session uses
	 * to remove this series.
	 */
	private InstrumentExpiry expiry;
	/**
	 * Live record that supplies the price factor, the caches and the updates; null while
	 * unsubscribed, which is what isActiveRecordReferenced reports.
	 */
	private PatsActiveRecord activeRecord2;
	// Data at or after this time comes from the PATS record rather than the history feed
	private DateTime firstBarTime;
	
	public PatsTimeSeries(final PatsSession session, final RawSymbolName rawSymbol, final Aggregation aggregation, final int period,
		final InstrumentExpiry expiry)
	{
		// Short form: not all sessions, already loaded, symbol info not applied, and tick filter
		// type 0, which accepts every tick.
		this(session, rawSymbol, aggregation, period, false, true, false, 0, expiry);
	}

	public PatsTimeSeries(final PatsSession session, final RawSymbolName rawSymbol, final Aggregation aggregation, final int period,
		final boolean allSessions, final boolean loaded, final boolean symbolInfoApplied, final int tickFilter, final InstrumentExpiry expiry)
	{
		super(session, rawSymbol, aggregation, period, allSessions, loaded, symbolInfoApplied, tickFilter);
		this.expiry = expiry;
		if (!isActiveRecordReferenced())
			subscribeActiveRecord();
	}
	
	@Override
	public void dispose()
	{
		super.dispose();
		// Only the last reference removes the series from the session, keyed by the same five
		// values it was created with.
		if (refCount == 0)
			((PatsSession)session).removeTimeSeries(expiry, aggregation, intradayMinutes, showAllSessions, tickFilterType);
	}
	
	@Override
	protected final void subscribeActiveRecord()
	{
		// Only tick series, or series whose symbol info has been applied, subscribe; any other
		// call leaves the current subscription as it is.
		if (symbolInfoApplied || aggregation == Aggregation.tick)
		{
			if (expiry == null)
				return;
			// Dropping any earlier record first keeps at most one record, and one pair of listener
			// registrations, per series.
			unsubscribeActiveRecord();
			activeRecord2 = (PatsActiveRecord)session.getActiveRecordFor(new RawSymbolName(expiry.toString()));
			activeRecord2.addDelayedActiveRecordListener(this);
			activeRecord2.addExternalUpdateListener(this);
		}
	}

	@Override
	protected final void unsubscribeActiveRecord()
	{
		if (activeRecord2 != null)
		{
			activeRecord2.removeDelayedActiveRecordListener(this);
			activeRecord2.removeExternalUpdateListener(this);
			// Setting the field to null after dispose makes isActiveRecordReferenced report false
			// and lets a later subscribe start clean.
			activeRecord2.dispose();
			activeRecord2 = null;
		}
	}

	@Override
	protected boolean isActiveRecordReferenced()
	{
		return (activeRecord2 != null);
	}

	/**
	 * Immediate field changes are ignored; the base handling runs only from
	 * onDelayedFieldsChanged.
	 */
	@Override
	public void onFieldsChanged(ActiveRecord record, ActiveField[] fields)
	{}
	
	@Override
	public final void resetSeries()
	{
		super.resetSeries();
		// Clearing the cut-off lets the next load or update set it again.
		firstBarTime = null;
	}

	@Override
	public void onTimeAndSales(final int clientDataId, final String symbol, final BarData[] bars, final boolean fromBuffer)
	{
		if (this.clientDataId != clientDataId) return;
		
		if (!symbol.equals(this.symbol) || aggregation != Aggregation.tick) return;

		// Scales prices before the base class sees them; the BarData objects in the array are
		// changed in place.
		for (int i = 0; i < bars.length; i++)
			onBarAdded(bars[i]);

		final boolean prevLoaded = loaded;
		super.onTimeAndSales(clientDataId, symbol, bars, fromBuffer);
		// Runs once, on the call in which the base class flips loaded from false to true.
		if (loaded && !prevLoaded)
		{
			// Cached ticks at or before the snapshot time, or before the last request time when
			// there is no snapshot, are skipped because history already covers them.
			final ConstDateTime fromTime = (snapshotTime == null ? lastRequestTime : snapshotTime);
			final DateTime firstRecordTime = (DateTime)fromTime;
			final long fromMillis = fromTime.millis;
			// Set before the replay so that later history ticks past the record's first tick are
			// rejected by processTick.
			firstBarTime = activeRecord2.getFirstTickTime();

			final List loop = activeRecord2.getTickCache();
			for (Iterator iter = loop.iterator(); iter.hasNext();)
			{
				final BarData tick = (BarData)iter.next();
				if (!adjustForSymbolInfo(tick) || tick.sessionDate.millis <= fromMillis)
					continue;
				// Calls the base method directly so the cut-off just set does not reject the
				// replayed ticks.
				super.processTick(tick);
			}
		}
		// Observers are notified for every batch that passes the filters, whether or not it
		// completed loading.
		notifyObservers();
	}

	@Override
	public void onBarsSet(final int clientDataId, final String symbol, final short barPeriod, final BarData[] minuteBars)
	{
		if (!symbol.equals(this.symbol)) return;

		if (this.barPeriod != barPeriod) return;
		
		// Integer.MIN_VALUE matches any client data id.
		if (clientDataId != Integer.MIN_VALUE && clientDataId != this.clientDataId) return;
		
		for (int i = 0; i < minuteBars.length; i++)
			onBarAdded(minuteBars[i]);

		// Positive bar periods are intraday and get the replay from the record's one-minute cache;
		// other periods go straight to the base class.
		if (this.barPeriod > 0)
		{
			final boolean prevLoaded = loaded;
			super.onBarsSet(clientDataId, symbol, barPeriod, minuteBars);
			if (loaded && !prevLoaded)
			{
				firstBarTime = activeRecord2.getFirstTime();
				final Collection tmsBar = activeRecord2.get1minIntradayCache();
				for (Iterator iter = tmsBar.iterator(); iter.hasNext();)
				{
					final BarData bar = (BarData)iter.next();
					if (!isIntradayBarAccepted(bar))
						continue;
					super.processIntradayBar(bar);
				}
			}
			markAllDirty();
		} else
			super.onBarsSet(clientDataId, symbol, barPeriod, minuteBars);
	}

	@Override
	protected final void onBarAdded(final BarData bar)
	{
		// Scales the six price fields and leaves volume alone; a factor of 0.01 turns a close of
		// 12345 into 123.45, and a NaN bid or ask stays NaN. Needs activeRecord2 to be set.
		final double priceLevelAdjustmentQ = activeRecord2.getPriceLevelAdjustmentQ();
		bar.open *= priceLevelAdjustmentQ;
		bar.high *= priceLevelAdjustmentQ;
		bar.low *= priceLevelAdjustmentQ;
		bar.close *= priceLevelAdjustmentQ;
		bar.bid *= priceLevelAdjustmentQ;
		bar.ask *= priceLevelAdjustmentQ;
	}

	public void onDelayedFieldsChanged(final ActiveRecord sourceRecord, final ActiveField[] fields)
	{
		// Passes delayed changes to the base handler that this class's onFieldsChanged override
		// skips.
		super.onFieldsChanged(sourceRecord, fields);
	}

	@Override
	public final boolean processTick(final BarData tick)
	{
		// Rejects only ticks strictly later than the cut-off, so a tick stamped exactly at
		// firstBarTime is still taken from history.
		if (firstBarTime != null && tick.sessionDate.millis > firstBarTime.millis)
			return false;
		return super.processTick(tick);
	}

	@Override
	public final boolean processIntradayBar(final BarData bar)
	{
		// Bars use >=, so a bar that starts at the cut-off is left to the record.
		if (firstBarTime != null && bar.startTime.millis >= firstBarTime.millis)
			return false;
		return super.processIntradayBar(bar);
	}

	@Override
	public final boolean processDWMBar(final BarData freshBar, final ActiveRecord ar)
	{
		if (firstBarTime != null && freshBar.startTime.millis >= firstBarTime.millis)
			return false;
		return super.processDWMBar(freshBar, ar);
	}

	/**
	 * Turns the record's new values into ticks, one-minute bars or a daily/weekly/monthly bar,
	 * depending on the series, and feeds them to the base methods directly, past the cut-off.
	 */
	public void update(final Map updatedValues)
	{
		if (aggregation == Aggregation.tick)
		{
			// The cut-off comes from the record first; if that is still null, the first accepted
			// tick sets it.
			if (firstBarTime == null)
				firstBarTime = activeRecord2.getFirstTickTime();
			
			boolean tickAccepted = false;
			for (final Iterator iter = activeRecord2.formTicks(updatedValues).iterator(); iter.hasNext();)
			{
				final BarData freshTick = (BarData)iter.next();
				if (!adjustForSymbolInfo(freshTick))
					continue;
				if (super.processTick(freshTick) && !tickAccepted)
				{
					tickAccepted = true;
					if (firstBarTime == null)
						firstBarTime = freshTick.sessionDate;
				}
			}
			// Observers hear only of batches in which at least one tick was accepted.
			if (tickAccepted)
				notifyObservers();
		} else
		if (barPeriod > 0)
		{
			if (firstBarTime == null)
				firstBarTime = activeRecord2.getFirstTime();
			
			boolean barAccepted = false;
			for (final Iterator iter = activeRecord2.form1minIntradayBar(updatedValues).iterator(); iter.hasNext();)
			{
				final BarData freshBar = (BarData)iter.next();
				if (!isIntradayBarAccepted(freshBar))
					continue;

				if (super.processIntradayBar(freshBar) && !barAccepted)
				{
					barAccepted = true;
					if (firstBarTime == null)
						firstBarTime = freshBar.startTime;
				}
			}
			if (barAccepted)
				markAllDirty();
		} else
		{
			List bars;
			BarData freshBar;
			// Only a two-element result is used, read as the current bar followed by the previous
			// one; any other size produces no bar.
			if ((bars = activeRecord2.formBarsForDailyAndWeeklyMonthly(updatedValues)).size() == 2)
			{
				final BarData bar = (BarData)bars.get(0);
				final BarData prevBar = (BarData)bars.get(1);
				final DateTime sessionDate = bar.sessionDate;
				final DateTime startTime = bar.startTime;
				final double prevVolume = prevBar.volume;
				// Bar period -1 takes the current bar's volume; every other non-intraday period
				// takes the previous bar's.
				final double volume = (barPeriod == -1 ? bar.volume : prevVolume);
				final int openInterest = activeRecord2.readIntField(StandardActiveFields.openInterest);
				final String lastBarDate = getLastBarTime().toDateString();
				final DateTime alignedTime = alignTime(sessionDate);
				// When the series' last bar is on a different date than the aligned session date,
				// the new bar is flat at the previous close with the previous volume; otherwise it
				// carries the current bar's OHLC.
				if (!lastBarDate.equals(alignedTime.toDateString()))
					freshBar = normalizeBar(new BarData(alignedTime, startTime, prevBar.close, prevBar.close, prevBar.close, prevBar.close, Double.NaN, Double.NaN, prevVolume, openInterest));
				else
					freshBar = normalizeBar(new BarData(alignedTime, startTime, bar.open, bar.high, bar.low, bar.close, Double.NaN, Double.NaN, volume, openInterest));
			} else
				freshBar = null;
			if (freshBar != null)
			{
				if (firstBarTime == null)
					firstBarTime = freshBar.startTime;
				boolean dwmAccepted;
				// Marks the series dirty only when the base class accepts the bar.
				if (dwmAccepted = super.processDWMBar(freshBar, activeRecord2))
					markAllDirty();
			}
		}
	}

	// Accepts a tick according to the tick filter type: all, trades only, or quotes only
	private boolean adjustForSymbolInfo(final BarData tick)
	{
		switch (tickFilterType)
		{
		case 0:
			return true;

		case 1:
			return !Double.isNaN(tick.close);

		case 2:
			return !Double.isNaN(tick.bid) || !Double.isNaN(tick.ask);
		}
		// Any filter type other than 0, 1 or 2 rejects every tick.
		return false;
	}
	
	private boolean isIntradayBarAccepted(BarData bar)
	{
		DateTime sessionDate = bar.sessionDate;
    	// Bars outside the instrument's sessions are dropped unless all sessions are shown.
    	if (!showAllSessions && !hasSessionAt(sessionDate))
    		return false;
		return true;
	}
}
