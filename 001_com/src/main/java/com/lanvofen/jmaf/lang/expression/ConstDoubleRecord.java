/*
 * Represents a fixed double as a live record, so a constant can stand wherever the expression code
 * expects an ActiveRecord, a format definition, a name or a time zone offset. VALUE is its only
 * field, and reads of any other field return null, NaN or Integer.MIN_VALUE. Listener
 * registrations are ignored, except for status listeners. Sharing is counted rather than copied:
 * clone returns this same object after raising refCount, and dispose lowers it.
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
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.jmaf.util.SimpleStatusDescription;
import com.lanvofen.util.FastVector;

final class ConstDoubleRecord implements ErgonomicName, LiveFormatDef,
        TimeZoneOffset, ActiveRecord {

    private double value;
    /**
     * Counts the holders of this shared instance: it starts at one for the creator, clone adds one
     * and dispose subtracts one.
     */
    private int refCount = 1;
    private final OpinionInfoListener statusDescription =
            new SimpleStatusDescription("Constant");

    private final FormatDefinition formatDefinition = new FormatDefinition(
            2, 1, 1);

    /**
     * Holds registered status listeners. The status never changes, so a listener hears from this
     * record only when it is added or removed.
     */
    private FastVector statusListeners = new FastVector();

    ConstDoubleRecord(final double value) {

        this.value = value;

    }

    public final ActiveField[] getFields() {

        return new ActiveField[] { StandardActiveFields.VALUE };

    }

    public final int readIntField(final ActiveField field) {

        // No field holds an int, so every field, VALUE included, reads as Integer.MIN_VALUE.
        return Integer.MIN_VALUE;

    }

    public final double readDoubleField(final ActiveField field) {

        // Only VALUE has data: a record built with 2.5 reads 2.5 for VALUE and NaN for any other
        // field.
        return (field == StandardActiveFields.VALUE ? this.value : Double.NaN);

    }

    public final Object readField(final ActiveField field) {

        return null;

    }

    public final boolean hasGlobalFlag(final ActiveField field,
            final ActiveFieldFlag fieldFlag) {

        return false;

    }

    public final void clearGlobalFlag(
            final ActiveField field,
            final ActiveFieldFlag fieldFlag) {
        //no op.

    }

    public final boolean hasValue(final ActiveField field) {

        // Matches readDoubleField: VALUE is the one field reported as having a value.
        return field == StandardActiveFields.VALUE;

    }

    public final void addActiveRecordListener(
            final ActiveRecordListener listener) {

        //no op.

    }

    public final void removeActiveRecordListener(
            final ActiveRecordListener listener) {

        //no op.

    }

    public final void addStatusListener(final StatusListener listener) {

        this.statusListeners.addElement(listener);
        // Reports the fixed status 0 at once, the same value getStatus returns, so the new
        // listener starts in step with this record.
        listener.onStatusSet(this, 0);

    }

    public final void removeStatusListener(final StatusListener listener) {

        this.statusListeners.removeElement(listener);
        // The cleared notice for status 0 is sent whether or not the listener was registered
        // before.
        listener.onStatusCleared(this, 0);

    }

    /**
     * Returns this same instance rather than a copy and counts the extra holder; each holder gives
     * its count back through dispose.
     */
    @Override
    public final Object clone() {

        this.refCount++;
        return this;

    }

    public final void dispose() {

        this.refCount--;

    }

    public final boolean amISnapshotRecord() {

        return false;

    }

    public final void refresh() { //no op.

    }

    public final int getStatus() {

        return 0;

    }

    public final OpinionInfoListener getStatusDescription() {

        return this.statusDescription;

    }

    public final FormatDefinition getFormatDefinition() {

        return this.formatDefinition;

    }

    public final void addFormatDefinitionUpdateListener(
            final FormatDefinitionUpdateListener listener) { //no op.

    }

    public final void removeFormatDefinitionUpdateListener(
            final FormatDefinitionUpdateListener listener) { //no op.

    }

    public final String getShortName() {

        // Uses Java's double-to-text form, so 3 shows as 3.0; the long name is the same text.
        return String.valueOf(this.value);

    }

    public final String getLongName() {

        return getShortName();

    }

    public final void addErgonomicNameListener(
            final ErgonomicNameListener listener) { //no op.

    }

    public final void removeErgonomicNameListener(
            final ErgonomicNameListener listener) { //no op.

    }

    public final int getOffsetFromUTCInMinutes() {

        return 0;

    }

    public final void addTimeZoneOffsetListener(
            final TimeZoneOffsetListener listener) { //no op.

    }

    public final void removeTimeZoneOffsetListener(
            final TimeZoneOffsetListener listener) {
        //no op.
    }

}
