/*
 * Binds one symbol to four live server objects (format definition, time-zone offset, display name
 * and active record), obtained through the session facets in start, and keeps them current as
 * their listener. formatValue combines them into display text and falls back to naText. The value
 * getters return NaN, Integer.MIN_VALUE or null before start. stop removes the listeners, disposes
 * the objects and nulls them so start can run again, and subclasses reach the fields directly
 * through the protected members.
 */
package com.lanvofen.livecharts.runtime;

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
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.ActiveRecordListener;
import com.lanvofen.jmaf.tuple.ActiveRecordSession;
import com.lanvofen.jmaf.tuple.ComasFormatter;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.livecharts.applets.ActiveFieldFormatter;
import com.lanvofen.util.common.CommonUtils;

/**
 * Holds the live record and the properties of a single symbol.
 */
public class SymbolRecord
        implements ErgonomicNameListener, FormatDefinitionUpdateListener,
                   StatusListener, TimeZoneOffsetListener, ActiveRecordListener
{
    protected String symbol;
    protected ActiveRecord activeRecord;
    protected LiveFormatDef liveFormatDef;
    private TimeZoneOffset timeZoneOffset;
    private ErgonomicName ergonomicName;
    /**
     * Holds the last status value reported by the active record's callbacks, seeded in start.
     */
    protected int status = 0;
    protected boolean useFormatDefault = true;
    /**
     * Returned by formatValue whenever no formatted text was produced.
     */
    protected String naText = "N/A";
    private boolean loadFromPersistantStorage = false;

    public SymbolRecord(String symbolString)
    {
        // The one-argument constructor upper-cases the symbol ("abc" becomes "ABC"), while the
        // two-argument one keeps the case as given.
        this.symbol = (symbolString != null) ? symbolString.toUpperCase() : null;
    }

    public SymbolRecord(String symbolString, boolean loadFromPersistantStorage)
    {
        this.symbol = symbolString;
        this.loadFromPersistantStorage = loadFromPersistantStorage;
    }

    public void onErgonomicNameChanged(ErgonomicName data)
    {
        this.ergonomicName = data;
    }

    public void onFormatDefinitionUpdated(LiveFormatDef data)
    {
        this.liveFormatDef = data;
    }

    public void onTimeZoneOffsetChanged(TimeZoneOffset data)
    {
        this.timeZoneOffset = data;
    }

    public void onStatusSet(StatusSource statSource, int stat)
    {
        this.status = stat;
    }

    public void onStatusCleared(StatusSource statSource, int stat)
    {
        this.status = stat;
    }

    public void onStatusChanged(StatusSource statSource, int statSet, int statCleared)
    {
        // Keeps the statCleared argument; statSet is not stored.
        this.status = statCleared;
    }

    public final String getFormattedValue(ActiveField af)
    {
        return getFormattedValueWithOptions(af, true, true);
    }

    public final String getFormattedValueWithOptions(ActiveField af, boolean useOfBigDecimalToFormatStrings,
                                                     boolean placeGMTOffset)
    {
        return formatValue(af, useOfBigDecimalToFormatStrings, placeGMTOffset, true);
    }

    public final String formatValue(ActiveField af, boolean preferBigDeciDouble, boolean placeGMTOffset,
                                    boolean useLongName)
    {
        // Before start, the symbol field still reports the raw symbol text rather than naText.
        if (this.activeRecord == null && af == StandardActiveFields.symbol)
        {
            return this.symbol;
        }

        String value = null;

        // Formatting needs all four live objects; if any is missing, value stays null and naText
        // is returned.
        if (this.activeRecord != null && af != null && this.ergonomicName != null && this.liveFormatDef != null &&
            this.timeZoneOffset != null)
        {
            // The flag picks which quick formatter runs first. If it yields null, the full
            // formatter below runs instead.
            if (preferBigDeciDouble)
            {
                value = ComasFormatter.formatWithCommas(this.activeRecord, af);
            }
            else
            {
                value = ActiveFieldFormatter.formatNumber(this.activeRecord, af);
            }

            if (value == null)
            {
                // The chart time zone is read fresh on every call, not cached.
                int timeZone = LiveChartState.getInstance().getTimeZone();
                value = ActiveFieldFormatter
                        .formatFieldFully(this.activeRecord, af, this.ergonomicName, this.liveFormatDef
                                .getFormatDefinition(), this.useFormatDefault, true, useLongName,
                                          false, false, timeZone, this.timeZoneOffset, placeGMTOffset);
            }
        }

        return CommonUtils.nonEmptyStringOrDefault(value, this.naText);
    }

    public final double getDoubleValue(ActiveField af)
    {
        if (this.activeRecord != null)
        {
            return this.activeRecord.readDoubleField(af);
        }

        // NaN, Integer.MIN_VALUE and null serve as the not-started results, so callers test for
        // them, for example with Double.isNaN.
        return Double.NaN;
    }

    public final int getIntValue(ActiveField af)
    {
        if (this.activeRecord != null)
        {
            return this.activeRecord.readIntField(af);
        }

        return Integer.MIN_VALUE;
    }

    public final boolean hasValue(ActiveField af)
    {
        // Unlike the other getters, this one has no null check, so call it only after start.
        return this.activeRecord.hasValue(af);
    }

    public final Object getRawValue(ActiveField af)
    {
        if (this.activeRecord != null)
        {
            return this.activeRecord.readField(af);
        }
        else
        {
            return null;
        }
    }

    public void onFieldsChanged(ActiveRecord data, ActiveField[] fields)
    {
    }

    @Override
    public final String toString()
    {
        return this.symbol;
    }

    public void start()
    {
        // activeRecord is assigned last in start, so a non-null value means a previous start
        // finished, and a repeat call does nothing.
        if (this.activeRecord != null)
        {
            return;
        }

        LiveChartState lcState = LiveChartState.getInstance();
        Session session = lcState.getSession();

        SymbolPropertiesSession opinionInterface = (SymbolPropertiesSession) session
                .getFacet(SymbolPropertiesSession.class);
        ActiveRecordSession activeRecordSession = (ActiveRecordSession) session.getFacet(ActiveRecordSession.class);

        RawSymbolName symbolName = new RawSymbolName(this.symbol);

        // The persistent-storage flag is passed to every lookup, so all four objects come from the
        // same source.
        this.liveFormatDef =
            opinionInterface.getFormatDefinitionFor(symbolName, this.loadFromPersistantStorage);
        // Each object gets this record as listener right after it is fetched; stop removes each
        // one.
        this.liveFormatDef.addFormatDefinitionUpdateListener(this);

        this.timeZoneOffset =
            opinionInterface.getTimeZoneOffsetFor(symbolName, this.loadFromPersistantStorage);
        this.timeZoneOffset.addTimeZoneOffsetListener(this);

        this.ergonomicName =
            opinionInterface.getErgonomicNameFor(symbolName, this.loadFromPersistantStorage);
        this.ergonomicName.addErgonomicNameListener(this);

        this.activeRecord = activeRecordSession.getActiveRecordFor(symbolName, this.loadFromPersistantStorage);
        this.activeRecord.addActiveRecordListener(this);
        this.activeRecord.addStatusListener(this);

        // Seeding the status here makes getRecordStatus meaningful before any status callback
        // arrives.
        this.status = this.activeRecord.getStatus();
    }

    public void stop()
    {
        // Each object is null-checked on its own, so stop also works when start never ran or
        // stopped partway.
        if (this.liveFormatDef != null)
        {
            this.liveFormatDef.removeFormatDefinitionUpdateListener(this);
            this.liveFormatDef.dispose();
        }
        if (this.timeZoneOffset != null)
        {
            this.timeZoneOffset.removeTimeZoneOffsetListener(this);
            this.timeZoneOffset.dispose();
        }
        if (this.ergonomicName != null)
        {
            this.ergonomicName.removeErgonomicNameListener(this);
            this.ergonomicName.dispose();
        }
        if (this.activeRecord != null)
        {
            this.activeRecord.removeActiveRecordListener(this);
            this.activeRecord.removeStatusListener(this);
            this.activeRecord.dispose();
        }

        // Clearing the references reopens the guard in start, so a later start fetches fresh
        // objects.
        this.liveFormatDef = null;
        this.timeZoneOffset = null;
        this.ergonomicName = null;
        this.activeRecord = null;
    }

    public String getSymbol()
    {
        return symbol;
    }

    public ActiveRecord getActiveRecord()
    {
        return activeRecord;
    }

    public LiveFormatDef getLiveFormatDef()
    {
        return this.liveFormatDef;
    }

    public TimeZoneOffset getTimeZoneOffset()
    {
        return this.timeZoneOffset;
    }

    public ErgonomicName getErgonomicName()
    {
        return this.ergonomicName;
    }

    public int getRecordStatus()
    {
        return status;
    }

}
