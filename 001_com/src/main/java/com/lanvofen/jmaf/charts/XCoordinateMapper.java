package com.lanvofen.jmaf.charts;

import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.DateTime;

/**
 * Used to convert between time/date spaces and x coordinate spaces.
 *
 */
public interface XCoordinateMapper {
    /**
     * Both mappings return int x coordinates, so positions are whole units.
     */
    public int dateToX(ConstDateTime dateX);

    public int stepToX(int step, DateTime referenceDate);

    public StretchPeriod getStretchPeriod();
}
