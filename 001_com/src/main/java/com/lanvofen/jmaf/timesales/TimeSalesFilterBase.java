package com.lanvofen.jmaf.timesales;

/**
 * Accepts every tick and ignores the filter value. Subclasses override only what they need.
 */
public class TimeSalesFilterBase implements ITimeSalesFilter {

    /**
     * Determines if the specified TimeSalesInfo data should be included in the view.
     *
     * @param tsi The TimeSalesInfo data point to evaluate.
     * @param provider The source provider this data is for.
     * @return true if the specified tsi object should be included, false otherwise.
     */
    public boolean accepts(TimeSalesInfo tsi, TimeSalesProvider provider) {
        return true;
    }

    public void setFilterValue(String filterValue) {
        
    }
}
