package com.lanvofen.jmaf.charts;

import com.lanvofen.jmaf.util.DateTime;

public interface TimeSeriesIterator {

    /**
     * Increments the iterators time value one iteration towards the head.
     * If the iterator is already at the head, then no action will be taken and the iterator will remain at the head.
     */
    boolean moveForward();

    /**
     * Increments the iterators time value one iteration towards the tail.
     * If the iterator is already at the tail, then no action will be taken and the iterator will remain at the tail.
     **/
    boolean moveBackward();

    /** Seeks the cursor to a value <= the input value.
    * If the input value is greater than the tail,
    * iterator will be left at the head.
    */
    void seekTo(DateTime time);

    /** Returns true if the TimeSeriesIterator is at the head.
    */
    boolean isAtHead();

    /**
     * The int and double variants return primitives, avoiding the Object result of getValue.
     */
    Object getValue(TimeSeriesField field);

    int getIntValue(TimeSeriesField field);

    double getDoubleValue(TimeSeriesField field);

    boolean isHistoryAvailable();

    Object getValueAt(TimeSeriesField field, int offset);

    int getIntValueAt(TimeSeriesField field, int offset);

    double getDoubleValueAt(TimeSeriesField field, int offset);

    /**
     * The copy moves independently of this iterator.
     */
    public TimeSeriesIterator copy();

    public int getBarIndex();
}
