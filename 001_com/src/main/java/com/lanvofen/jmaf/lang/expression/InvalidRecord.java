/*
 * Acts as a record for an expression that could not be interpreted. It has no fields, every read
 * returns a fixed sentinel, and its status is always 2 with the description "Invalid Expression".
 * Its display name is the localized "common.invexpr" message filled in with the expression text,
 * and its time zone offset is 0. Nothing about it ever changes, so data, format, name and time
 * zone listeners are ignored. Status listeners are told the fixed status as soon as they are added
 * and told it is cleared when removed. clone hands back this same instance and counts it, so one
 * object serves every view a data source asks for.
 */
package com.lanvofen.jmaf.lang.expression;

import com.lanvofen.jmaf.ErgonomicName;
import com.lanvofen.jmaf.ErgonomicNameListener;
import com.lanvofen.jmaf.FormatDefinitionUpdateListener;
import com.lanvofen.jmaf.LiveFormatDef;
import com.lanvofen.jmaf.StatusListener;
import com.lanvofen.jmaf.TimeZoneOffset;
import com.lanvofen.jmaf.TimeZoneOffsetListener;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveFieldFlag;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.ActiveRecordListener;
import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.jmaf.util.SimpleStatusDescription;
import com.lanvofen.util.FastVector;
import com.lanvofen.util.i18n.LanguageManager;

final class InvalidRecord implements ErgonomicName, LiveFormatDef, TimeZoneOffset, ActiveRecord {
    
    /**
     * Starts at 1 for the creator; each clone adds one and each dispose takes one away.
     */
    private int refCount = 1;
    
    private String expression;
        
    private final OpinionInfoListener statusDescription = new SimpleStatusDescription("Invalid Expression");
    
    private final FormatDefinition formatDefinition = new FormatDefinition(2, 1, 1);
        
    /**
     * Shared by all instances and looked up once, when the class loads.
     */
    private static LanguageManager languageManager = LanguageManager.getInstance();
    
    private FastVector listeners = new FastVector();
    
    InvalidRecord(String expression) {
        this.expression = expression;
    }

    //ActiveRecord methods
    public ActiveField[] getFields() {return new ActiveField[] {};}
    /**
     * With no fields to read, each read gives a sentinel whatever field is passed:
     * Integer.MIN_VALUE here, NaN and null below. hasValue always reports false to match.
     */
    public int readIntField(ActiveField activeField) {return Integer.MIN_VALUE;}        
    public double readDoubleField(ActiveField activeField) {return Double.NaN;}
    public Object readField(ActiveField activeField) {return null;}
    
    public boolean hasGlobalFlag(ActiveField activeField, ActiveFieldFlag activeFieldFlag) {return false;}
    public void clearGlobalFlag(ActiveField activeField, ActiveFieldFlag activeFieldFlag) {/*nothing to do*/}
    
    public boolean hasValue(ActiveField activeField) {return false;}    
    
    public void addActiveRecordListener(ActiveRecordListener activeRecordListener) {/*nothing to do*/}
    public void removeActiveRecordListener(ActiveRecordListener activeRecordListener) {/*nothing to do*/}        
    
    public void addStatusListener(StatusListener statusListener) {
        listeners.addElement(statusListener);
        // The status never changes, so the listener is told it straight away instead of waiting
        // for an event.
        statusListener.onStatusSet(this, 2);
    }
    public void removeStatusListener(StatusListener statusListener) {
        listeners.removeElement(statusListener);
        // Tells the departing listener the status is cleared, so every set it received is paired
        // with a clear.
        statusListener.onStatusCleared(this, 2);    
    }
    
    public boolean amISnapshotRecord() {return false;}
    public void refresh() {/*nothing to do*/}
    
    @Override
    public Object clone() {
        // No copy is made; the counter records one more holder of the shared instance.
        ++refCount;
        return this;
    }
    
    public void dispose() {
        --refCount;
    }
    
    //Opinionated methods
    public int getStatus() {
        return 2;
    }
    public OpinionInfoListener getStatusDescription() {
        return statusDescription;
    }
    
    //Formatted methods
    public FormatDefinition getFormatDefinition() {
        return formatDefinition;
    }
    public void addFormatDefinitionUpdateListener(FormatDefinitionUpdateListener formatDefinitionUpdateListener) {
        /*nothing to do*/
    }
    public void removeFormatDefinitionUpdateListener(FormatDefinitionUpdateListener formatDefinitionUpdateListener) {
        /*nothing to do*/
    }
    
    //Named methods
    public String getShortName() {
        return languageManager.format("common.invexpr", new Object[] {expression});
    }
    public String getLongName() {
        return getShortName();
    }
    
    public void addErgonomicNameListener(ErgonomicNameListener ergonomicNameListener) {/*nothing to do*/}
    public void removeErgonomicNameListener(ErgonomicNameListener ergonomicNameListener) {/*nothing to do*/}
    
       //TimeZoneOffset methods:
    public int getOffsetFromUTCInMinutes() { return 0; }
    public void addTimeZoneOffsetListener(TimeZoneOffsetListener listener) { //never fires
    }
    
    public void removeTimeZoneOffsetListener(TimeZoneOffsetListener listener) {
    }
}
