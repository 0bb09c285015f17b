package com.lanvofen.jmaf.extintegration;

import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.util.DateTime;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Active record that can be updated externally and gives access to its cached ticks and bars.
 */
public interface DelayedActiveRecord extends ExternallyUpdateable, ActiveRecord {

    /**
     * Returns the ticks cache.
     */
    public List getTickCache();

    /**
     * Returns time of the first tick.
     */
    public DateTime getFirstTickTime();

    /** 
     * Returns ticks formed for the specified parameters.
     */
    public List formTicks(Map params);

    /** 
     * Returns time of the oldest tick or bar.
     */
    public DateTime getFirstTime();

    /**
     * Returns the 1min intraday bars cache. 
     */    
    public Collection get1minIntradayCache();
    
    /** 
     * Returns intraday 1min bars formed for the specified parameters.
     */
    public List form1minIntradayBar(Map params);

    /** 
     * Returns bars. 
     * Note, applicable to <b>daily</b>, <b>weekly</b> and <b>monthly</b> bars only. 
     * For 1min intraday bars ({@link #form1minIntradayBar(Map)})
     * is responsible.
     */
    public List formBarsForDailyAndWeeklyMonthly(Map params);
    

    /**
     * Added listeners receive the record and the delayed fields that changed, via
     * onDelayedFieldsChanged.
     */
    public void addDelayedActiveRecordListener(DelayedActiveRecordListener l);
    /**
     * Removes a listener previously registered with addDelayedActiveRecordListener; other
     * listeners keep receiving delayed-field notifications.
     */
    public void removeDelayedActiveRecordListener(DelayedActiveRecordListener l);
}
