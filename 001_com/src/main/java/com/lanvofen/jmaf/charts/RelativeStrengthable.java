package com.lanvofen.jmaf.charts;

import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.DateTime;

/**
 * A visual object that can be displayed and scaled in a relative strength study.
 */
public interface RelativeStrengthable extends VisualObject
{
    /**
     Returns the value of the object at the given time.

     @param time the time at which the value is requested
     @return the value
     */
    double getValueAt(ConstDateTime time);

    /**
     Updates the given MinMaxFinder with the range of values shown by the object.

     @param minMaxFinder the MinMaxFinder for determining range of values
     @param startTime the start time for the supplied range of values
     @param endTime the end time for the supplied range of values
     @param startValue the value at the start time
     */
    void updateMinMax(MinMaxFinder minMaxFinder, DateTime startTime, DateTime endTime, double startValue);
}
